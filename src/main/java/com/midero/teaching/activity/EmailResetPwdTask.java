package com.midero.teaching.activity;

import com.midero.teaching.account.AccountRequests;

/**
 * Sets the new password of the e-mail account with the checked code; answers with message 4
 * (done, the screen closes) or 5 (resetTip says why).
 */
class EmailResetPwdTask implements Runnable {
	private final FindPwdEmailActivity activity;

	EmailResetPwdTask(FindPwdEmailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AccountRequests.resetPassword(activity.getEmail(), activity.newPwd, activity.verifCode,
				new EmailRequestAnswer(activity, 4, 5) {
					@Override
					void onFailure(String desc) {
						activity.resetTip = desc;
					}
				});
	}
}
