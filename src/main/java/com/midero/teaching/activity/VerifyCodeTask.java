package com.midero.teaching.activity;

import com.midero.uplus.httpservice.NetResponse;

/**
 * Changes the account to the new one with the code typed; answers the change-account screen's
 * handler with message 2 (changed), 3 (emailMsg says why), 222 (network error) or 333 (no
 * network).
 */
class VerifyCodeTask implements Runnable {
	private final ChangeUserIDActivity activity;

	VerifyCodeTask(ChangeUserIDActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		NetResponse response = activity.requestHelper.changeAccount(activity.newAccount, activity.accountType,
				activity.authCode);
		int what;
		if (NetResponse.isSucess(response)) {
			what = 2;
		} else if (response.getCode() == NetResponse.CODE_NET_ERROR) {
			what = 222;
		} else if (response.getCode() == NetResponse.CODE_NO_NET) {
			what = 333;
		} else {
			activity.emailMsg = response.getDesc();
			what = 3;
		}
		activity.handler.sendEmptyMessage(what);
	}
}
