/*
 * Answers the request that loads the teacher's certification info: the progress indicator is
 * dismissed, then the result is stored in the activity's authMsg and filled in, or a load-failed
 * message is shown.
 */
package com.midero.teaching.activity;

import com.midero.teaching.R;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.TeacherAuthMsg;

/**
 * The teaching information page's load of the certification info: the page shows what arrives.
 */
class ProfileLoadListener extends OnResponseListener {

	private final TeachingMsgActivity activity;

	ProfileLoadListener(TeachingMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(NetResponse response) {
		activity.dismissProgress();
		if (NetResponse.isSucess(response)) {
			// The result is cast to TeacherAuthMsg, so any other data type under this key throws
			// ClassCastException.
			activity.authMsg = (TeacherAuthMsg) response.getData("result");
			activity.fillFromAuthMsg();
		} else {
			activity.showToast(NetResponse.getDesc(response, activity.getString(R.string.data_loaded_failed)));
		}
	}
}
