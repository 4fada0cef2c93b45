package com.midero.teaching.activity;

import com.midero.uplus.httpservice.NetResponse;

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
		NetResponse response = activity.requestHelper.sendCode(activity.newAccount, activity.accountType);
		activity.handler.sendEmptyMessage(answer(response));
	}

	private int answer(NetResponse response) {
		if (NetResponse.isSucess(response)) {
			return 0;
		}
		if (response.getCode() == NetResponse.CODE_NET_ERROR) {
			return 222;
		}
		if (response.getCode() == NetResponse.CODE_NO_NET) {
			return 333;
		}
		activity.errMsg = response.getDesc();
		return 1;
	}
}
