package com.midero.teaching.activity;

import com.midero.teaching.account.AccountRequests;

/**
 * Checks the code typed for the e-mail address; answers with message 2 (go on to the new
 * password) or 3 (verifyTip says why).
 */
class EmailVerifyCodeTask implements Runnable {
	private final FindPwdEmailActivity activity;

	EmailVerifyCodeTask(FindPwdEmailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AccountRequests.checkAuthCode(activity.getEmail(), activity.verifCode, 1, new EmailRequestAnswer(activity, 2, 3) {
			@Override
			void onFailure(String desc) {
				activity.verifyTip = desc;
			}
		});
	}
}
