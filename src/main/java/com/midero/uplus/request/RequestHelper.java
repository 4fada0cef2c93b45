package com.midero.uplus.request;

import android.content.Context;

import com.midero.teaching.account.AccountRequests;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.session.UserInfoManager;

/**
 * The requests of the change-account screen (ChangeUserIDActivity): a code to the new phone, then
 * the new phone bound to the account logged in, which the account then logs in with.
 */
public class RequestHelper {

	public RequestHelper(Context context) {
	}

	/** Sends a code (code type 6, binding a phone) to the new account. */
	public void sendCode(String account, int accountType, OnResponseListener listener) {
		AccountRequests.sendAuthCode(account, accountType, 6, listener);
	}

	/** Binds the new phone to the account logged in, with the code sent to it. */
	public void changeAccount(String newAccount, String authCode, OnResponseListener listener) {
		AccountRequests.bindPhone(UserInfoManager.getInstance().getStoredAccount(), newAccount, authCode, listener);
	}
}
