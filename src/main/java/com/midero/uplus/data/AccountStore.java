package com.midero.uplus.data;

import android.content.Context;

/**
 * The login state that the delete-account screen reads and clears, kept in the app's preferences
 * (AppPreferences): the two remembered accounts the login screen offers (first, second), the id
 * of the account logged in, its third-party nick name, and whether a new login is needed.
 */
public class AccountStore {

	/** What a remembered account reads when none is kept. */
	public final String defaultValue = "NO";

	private final AppPreferences preferences;

	public AccountStore(Context context) {
		preferences = new AppPreferences(context);
	}

	public String getStoredUserName() {
		return preferences.getFirstValue();
	}

	public void setStoredUserName(String userName) {
		preferences.setFirstValue(userName);
	}

	public String getStoredAccount() {
		return preferences.getSecondValue();
	}

	public void setStoredAccount(String account) {
		preferences.setSecondValue(account);
	}

	public String getCurrentAccountId() {
		return preferences.getUserId();
	}

	public String getNickName() {
		return preferences.getNickname();
	}

	/** A new login is needed: the next start does not log the account in by itself. */
	public void setNeedLogin(boolean needLogin) {
		preferences.setCancelled(needLogin);
	}
}
