package com.midero.teaching.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Last step of the authentication: the material has been sent. The new status is already set by
 * TeacherAuthManager; Done closes the authentication through the host activity.
 */
public class AuthUploadSuccessFragment extends BaseFragment implements
		OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.auth_msg_send_success_fragment,
				container, false);
		Button doneButton = (Button) root.findViewById(R.id.done_btn);
		doneButton.setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_btn:
			EventTracker tracker = (EventTracker) getActivity();
			tracker.trackEvent("fragment_action_upload_sucess", null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Map<String, Object> extra = new HashMap<String, Object>();
		// Type 5 tells the host activity that the upload is done, so Back closes it.
		extra.put("fragment_extra_type", 5);
		EventTracker tracker = (EventTracker) getActivity();
		tracker.trackEvent("fragment_action_set_type", extra);
	}
}
