/*
 * Answers the teaching information page's submit request on the activity: the progress indicator
 * goes first, then a success toast and finish, or the server's description with the upload-failed
 * text as fallback.
 */
package com.midero.teaching.activity;

import com.midero.teaching.R;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;

/**
 * The teaching information page's submission: on success the page closes, else it shows why.
 */
class AuthSubmitListener extends OnResponseListener {

	private final TeachingMsgActivity activity;

	AuthSubmitListener(TeachingMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(NetResponse response) {
		// Dismissed before both branches, so neither outcome leaves the indicator showing.
		activity.dismissProgress();
		if (NetResponse.isSucess(response)) {
			activity.showToast(activity.getString(R.string.changed_success_wait_for_auth));
			activity.finish();
		} else {
			activity.showToast(NetResponse.getDesc(response, activity.getString(R.string.upload_faild)));
		}
	}
}
