/*
 * Entry guide screen whose single button opens TeacherAuthActivity.
 */
package com.midero.teaching.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;

public class AuthGuideNewFragment extends BaseFragment implements OnClickListener {
	
	private Button goButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.auth_guide_new_fragment, container, false);
		bindViews(root);
		return root;
	}
	
	private void bindViews(View parent) {
		// Only the go button is bound; onClick handles no other view.
		goButton = (Button) parent.findViewById(R.id.go_btn);
		goButton.setOnClickListener(this);
	}
	
	private void onGoClicked() {
		openAuthActivity(1);
	}
	
	/**
	 * Starts TeacherAuthActivity with an explicit intent that carries no extras.
	 */
	private void openAuthActivity(int flag){
		Intent intent = new Intent();
		intent.setClass(getActivity(), TeacherAuthActivity.class);
		this.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.go_btn:
			onGoClicked();
			break;
		default:
			break;
		}
	}
}
