package com.midero.uplus.data;

import android.content.Context;

/**
 * The account of the settings screens (BaseSettingActivity, ChangeUserIDActivity, the
 * find-password-by-email screen): the id of the account logged in on this device, as the
 * preferences keep it.
 */
public class AccountHelper {

	private final AppPreferences preferences;

	public AccountHelper(Context context) {
		preferences = new AppPreferences(context);
	}

	public String getAccountId() {
		return preferences.getUserId();
	}
}
