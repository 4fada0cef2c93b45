/*
 * Inflates a guide screen whose single button opens TeacherOnDutyMsgActivity.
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
import com.midero.teaching.activity.TeacherOnDutyMsgActivity;
import com.midero.uplus.fragment.BaseFragment;

public class AuthGuideCheckingFragment extends BaseFragment implements OnClickListener {

	private Button goButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.auth_guide_checking_fragment, container, false);
		bindViews(root);

		return root;
	}

	private void bindViews(View parent) {

		// This button is the only view bound and the only click source handled.
		goButton = (Button) parent.findViewById(R.id.go_btn);
		goButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.go_btn:
			openTeacherOnDutyMsg();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the activity with an explicit intent carrying no extras.
	 */
	private void openTeacherOnDutyMsg() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), TeacherOnDutyMsgActivity.class);
		startActivity(intent);
	}
}
