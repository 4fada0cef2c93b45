/*
 * Shows the reason an authentication attempt failed, read from the current user's info on every
 * resume, and hides the reason area when there is none. The click handler has only a default case,
 * so clicks change nothing.
 */
package com.midero.teaching.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

public class AuthGuideVerifyFailedFragment extends BaseFragment implements OnClickListener {

	private TextView reasonText;
	private View reasonLayout;

	private UserInfo userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.auth_guide_verify_failed_fragment, container, false);
		bindViews(root);

		return root;
	}

	private void bindViews(View parent) {

		reasonText = (TextView) parent.findViewById(R.id.tip_text_reason);
		reasonLayout = parent.findViewById(R.id.reason_layout);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereading on each resume makes a reason that changed while the screen was away show up.
		userInfo = UserInfoManager.getInstance().getUserInfo();
		showReason();
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		default:
			break;
		}
	}

	private void showReason() {
		// A missing user or an empty reason both hide the reason layout instead of showing blank
		// text.
		String reason = null;
		if (userInfo != null) {
			reason = userInfo.getAuthReason();
		}
		if (!TextUtils.isEmpty(reason)) {
			reasonText.setText(reason);
			reasonLayout.setVisibility(View.VISIBLE);
		} else {
			reasonLayout.setVisibility(View.GONE);
		}
	}
}
