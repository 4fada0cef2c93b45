/*
 * Inflates a static layout; bindViews binds no views and every click falls to the default case.
 */
package com.midero.teaching.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;

public class AuthGuideVerifyFragment extends BaseFragment implements OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.auth_guide_verify_fragment,
				container, false);
		bindViews(root);

		return root;
	}

	private void bindViews(View parent) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}
}
