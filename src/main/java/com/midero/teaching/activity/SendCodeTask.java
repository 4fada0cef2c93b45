package com.midero.teaching.activity;

import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;

/**
 * Sends a code to the new account typed on the change-account screen; answers its handler with
 * message 0 (sent), 1 (errMsg says why), 222 (network error) or 333 (no network).
 */
class SendCodeTask implements Runnable {
	private final ChangeUserIDActivity activity;

	SendCodeTask(ChangeUserIDActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.requestHelper.sendCode(activity.newAccount, activity.accountType, new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				activity.handler.sendEmptyMessage(answer(response, 0, 1));
			}
		});
	}

	int answer(NetResponse response, int success, int failure) {
		if (NetResponse.isSucess(response)) {
			return success;
		}
		if (response.getCode() == NetResponse.CODE_NET_ERROR) {
			return 222;
		}
		if (response.getCode() == 10002) {
			return 333;
		}
		activity.errMsg = response.getDesc();
		return failure;
	}
}
