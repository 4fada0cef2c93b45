package com.midero.teaching.activity;

import android.app.Activity;

import com.midero.teaching.login.LoginManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;

/**
 * The log-in of an account of the partner app that starts YXTUserLoginActivity: the partner's
 * token names the account as a third-party id (account type 5, next to QQ 2, Sina Weibo 3 and
 * WeChat 4), logged in with the third-party password, to the backend and to XMPP. The answer goes
 * to the activity's onActivityResult as result code 112 (logged in) or 0.
 */
class LoginRequestTask implements Runnable {
	static final int ACCOUNT_TYPE_YXT = 5;

	private final YXTUserLoginActivity activity;
	private final String token;

	LoginRequestTask(YXTUserLoginActivity activity, String token) {
		this.activity = activity;
		this.token = token;
	}

	@Override
	public void run() {
		LoginManager.getInstance().loginWithXmpp(token, LoginManager.THIRD_PARTY_PASSWORD, ACCOUNT_TYPE_YXT,
				new OnResponseListener() {
					@Override
					public void onResponse(NetResponse response) {
						activity.onActivityResult(0, NetResponse.isSucess(response) ? 112 : Activity.RESULT_CANCELED, null);
					}
				});
	}
}
