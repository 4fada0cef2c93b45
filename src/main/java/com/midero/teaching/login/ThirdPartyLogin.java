package com.midero.teaching.login;

import android.app.Activity;
import android.os.Bundle;

import com.midero.uplus.util.AppLogger;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

/**
 * Sign-in with a third-party platform through the Umeng social service. Account types: 2 QQ,
 * 3 Sina Weibo, 4 WeChat.
 */
public class ThirdPartyLogin {

	private static final String TAG = "ThirdPartyLogin";

	/**
	 * Answer of a sign-in, on the main thread.
	 */
	public interface AuthListener {
		/** Signed in; uid identifies the user on the platform. */
		void onSignedIn(String uid, String accessToken);

		/** Cancelled or failed. */
		void onNotSignedIn();
	}

	private final Activity activity;
	private final int accountType;
	private final UMSocialService socialService;

	public ThirdPartyLogin(Activity activity, int accountType) {
		this.activity = activity;
		this.accountType = accountType;
		this.socialService = UMServiceFactory.getUMSocialService("com.umeng.login");
	}

	/**
	 * The platform of the account type; null for types that are not third-party.
	 */
	private SHARE_MEDIA getPlatform() {
		switch (accountType) {
		case 2:
			return SHARE_MEDIA.QQ;
		case 3:
			return SHARE_MEDIA.SINA;
		case 4:
			return SHARE_MEDIA.WEIXIN;
		default:
			return null;
		}
	}

	/**
	 * Asks the platform to sign the user in.
	 */
	public void authorize(final AuthListener listener) {
		SHARE_MEDIA platform = getPlatform();
		if (platform == null) {
			listener.onNotSignedIn();
			return;
		}
		socialService.doOauthVerify(activity, platform, new SocializeListeners.UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {
				AppLogger.info(TAG, "authorize start " + platform);
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				String uid = value != null ? value.getString("uid") : null;
				if (uid == null || uid.length() == 0) {
					AppLogger.warn(TAG, "authorize " + platform + " without uid");
					listener.onNotSignedIn();
				} else {
					listener.onSignedIn(uid, value.getString("access_token"));
				}
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				AppLogger.warn(TAG, "authorize " + platform + " error:" + e.getMessage());
				listener.onNotSignedIn();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				AppLogger.info(TAG, "authorize " + platform + " cancelled");
				listener.onNotSignedIn();
			}
		});
	}

	/**
	 * Drops the app's sign-in with the platform (logout).
	 */
	public void revokeOauth() {
		SHARE_MEDIA platform = getPlatform();
		if (platform == null) {
			return;
		}
		socialService.deleteOauth(activity, platform, new SocializeListeners.SocializeClientListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status) {
				AppLogger.info(TAG, "revokeOauth status:" + status);
			}
		});
	}
}
