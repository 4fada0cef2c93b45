package com.midero.teaching.activity;

import com.midero.teaching.account.AccountRequests;

/**
 * Sends a password-reset code (code type 1) to the e-mail address the screen holds; answers with
 * message 0 (code sent) or 1 (sendCodeTip says why).
 */
class EmailSendCodeTask implements Runnable {
	private final FindPwdEmailActivity activity;

	EmailSendCodeTask(FindPwdEmailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AccountRequests.sendAuthCode(activity.getEmail(), 0, 1, new EmailRequestAnswer(activity, 0, 1) {
			@Override
			void onFailure(String desc) {
				activity.sendCodeTip = desc;
			}
		});
	}
}
