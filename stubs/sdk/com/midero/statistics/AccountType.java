// Part of the stand-in for the statistics service (see Statistics): names of the account types
// used as event labels.
package com.midero.statistics;

public class AccountType {

	/**
	 * 0 e-mail, 1 phone (the app's own accounts), 2 QQ, 3 Sina Weibo, 4 WeChat (third-party
	 * logins); any other value is "unknown".
	 */
	public static String getAccountTypeName(int accountType) {
		switch (accountType) {
		case 0:
			return "email";
		case 1:
			return "phone";
		case 2:
			return "qq";
		case 3:
			return "sina";
		case 4:
			return "weixin";
		default:
			return "unknown";
		}
	}
}
