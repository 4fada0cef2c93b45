package com.midero.teaching.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.activity.CompleteUserInfoAct;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in: auth_userLogin on the backend, then the XMPP server with the same password.
 * The user the backend answers is stored (AppPreferences "userId" and the user database, with
 * account, password and account type), so the next start can log in again by itself.
 */
public class LoginManager {

	private static final String TAG = "LoginManager";
	/** The backend's answer to a log-in with a third-party account it does not know. */
	private static final int CODE_NO_USER = 202;
	/**
	 * The password of a third-party account: the app logs such accounts in with the platform's
	 * uid and this password, as CompleteUserInfoAct does after the sign-up.
	 */
	public static final String THIRD_PARTY_PASSWORD = "111111";

	private static LoginManager instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Set by a successful login, cleared by reset (logout). */
	private volatile boolean loggedIn = false;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * The saved login (DATA_EXTRA_ACCOUNT, DATA_EXTRA_PWD, DATA_EXTRA_ACCOUNT_TYPE); empty when no
	 * user has logged in on this device, after logout, or when the stored user lacks account or
	 * password.
	 */
	public Bundle getSavedLoginExtras() {
		Bundle bundle = new Bundle();
		Context context = AppContext.sharedContext;
		if (context == null) {
			return bundle;
		}
		AppPreferences preferences = new AppPreferences(context);
		String accountId = preferences.getUserId();
		if (TextUtils.isEmpty(accountId) || preferences.isCancelled()) {
			return bundle;
		}
		UserInfo user = DaoManager.getInstance().getUserDatabaseDao().getUserInfo(accountId);
		if (user == null || TextUtils.isEmpty(user.getAccount()) || TextUtils.isEmpty(user.getPwd())) {
			return bundle;
		}
		bundle.putString("DATA_EXTRA_ACCOUNT", user.getAccount());
		bundle.putString("DATA_EXTRA_PWD", user.getPwd());
		bundle.putInt("DATA_EXTRA_ACCOUNT_TYPE", user.getAccountType());
		return bundle;
	}

	/**
	 * Logs in with account and password (for third-party types 2-4: the platform's uid and
	 * THIRD_PARTY_PASSWORD), then to the XMPP server. The listener hears on the main thread: success, the
	 * backend's error, or NetResponse.CODE_XMPP_ERROR when the XMPP login failed.
	 */
	public void loginWithXmpp(String account, String pwd, int accountType, OnResponseListener listener) {
		login(account, pwd, accountType, true, listener);
	}

	/**
	 * Logs in again with the saved login, to refresh the user's data; the XMPP connection is kept
	 * when it is up. Without a saved login the listener (may be null) hears a failure.
	 */
	public void autoLogin(OnResponseListener listener) {
		Bundle saved = getSavedLoginExtras();
		if (saved.isEmpty()) {
			AppLogger.info(TAG, "autoLogin: no saved login");
			answer(listener, new NetResponse());
			return;
		}
		login(saved.getString("DATA_EXTRA_ACCOUNT"), saved.getString("DATA_EXTRA_PWD"),
				saved.getInt("DATA_EXTRA_ACCOUNT_TYPE"), false, listener);
	}

	private void login(final String account, final String pwd, final int accountType, final boolean forceXmpp,
			final OnResponseListener listener) {
		BackgroundExecutor.executeAsync(new Runnable() {
			@Override
			public void run() {
				NetResponse response = requestLogin(account, pwd, accountType);
				if (NetResponse.isSucess(response)) {
					UserInfo user = response.getData(NetResponse.DATA_KEY_RESULT);
					saveUser(user, account, pwd, accountType);
					if (forceXmpp || !XmppManager.getInstance().isConnected()) {
						if (loginXmpp(user, pwd)) {
							loggedIn = true;
						} else {
							response.setCode(NetResponse.CODE_XMPP_ERROR);
							response.setDesc(ResourceCache.getString(R.string.xmpp_login_failed));
						}
					} else {
						loggedIn = true;
					}
				}
				AppLogger.info(TAG, "login " + account + " code:" + response.getCode());
				answer(listener, response);
			}
		});
	}

	private NetResponse requestLogin(String account, String pwd, int accountType) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account_type", accountType);
		if (UplusUtils.isNotBinaryValue(accountType)) {
			params.put("third_party_id", account);
		} else {
			params.put("account", account);
		}
		params.put("password", pwd);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams("auth_userLogin", params);
		request.setResponseParseListener(new UserInfoParser());
		NetResponse response = NetManager.getInstance().sendSync(request);
		return response != null ? response : new NetResponse();
	}

	/**
	 * Logs the user in to the XMPP server (user name: the account id without its domain); a
	 * teacher's accept-calls status is then sent.
	 */
	private boolean loginXmpp(UserInfo user, String pwd) {
		try {
			XmppManager xmppManager = XmppManager.getInstance();
			boolean ok = xmppManager.login(user.getAccountId(), pwd);
			if (ok && !user.isStudent()) {
				xmppManager.syncPresence();
			}
			return ok;
		} catch (Exception e) {
			AppLogger.warn(TAG, "xmpp login failed:" + e.getMessage());
			return false;
		}
	}

	/**
	 * Makes user the current user and stores it, with what only the device knows: the account it
	 * logged in with, its password and account type.
	 */
	private void saveUser(UserInfo user, String account, String pwd, int accountType) {
		user.setAccount(account);
		user.setPwd(pwd);
		user.setAccountType(accountType);
		if (UplusUtils.isNotBinaryValue(accountType)) {
			user.setOpenId(account);
		}
		new AppPreferences(AppContext.sharedContext).setUserId(user.getAccountId());
		DaoManager.getInstance().getUserDatabaseDao().replaceUserInfo(user);
		UserInfoManager.getInstance().setUserInfo(user);
	}

	/**
	 * Stores a user the server answered in place of the current one, keeping what only the device
	 * knows (account, password, account type, open id).
	 */
	private void replaceCurrentUser(UserInfo user) {
		UserInfo current = UserInfoManager.getInstance().getUserInfo();
		if (current != null) {
			user.setAccount(current.getAccount());
			user.setPwd(current.getPwd());
			user.setAccountType(current.getAccountType());
			user.setOpenId(current.getOpenId());
		}
		DaoManager.getInstance().getUserDatabaseDao().replaceUserInfo(user);
		UserInfoManager.getInstance().setUserInfo(user);
	}

	/**
	 * Fetches the current user again (user_info) and stores it; the user is the response's
	 * "result". The listener may be null.
	 */
	public NetRequest refreshUserInfo(OnResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", UserInfoManager.getInstance().getAccountIdString());
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams("user_info", params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new UserInfoParser() {
			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				super.parse(json, response);
				if (NetResponse.isSucess(response)) {
					UserInfo user = response.getData(NetResponse.DATA_KEY_RESULT);
					replaceCurrentUser(user);
				}
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	/**
	 * Sends the user's editable data (rtc_update_user_info). On success the edited user becomes
	 * the current one and is stored; a changed study phase is announced (SyncEvent).
	 */
	public NetRequest updateUserInfo(final UserInfo editedUserInfo, OnResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", editedUserInfo.getAccountId());
		params.put("full_name", editedUserInfo.getUserName());
		params.put("last_name", editedUserInfo.getLastName());
		params.put("sex", editedUserInfo.getSex());
		params.put("qq", editedUserInfo.getQq());
		params.put("email", editedUserInfo.geteMail());
		params.put("parent_phone", editedUserInfo.getParentPhoneNum());
		params.put("parent_email", editedUserInfo.getParentEMail());
		params.put("phase_id", editedUserInfo.getStudyPhase());
		params.put("grade_id", editedUserInfo.getGradeId());
		params.put("city_id", editedUserInfo.getCityId());
		params.put("school_id", editedUserInfo.getSchoolId());
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams("rtc_update_user_info", params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				if (NetResponse.isSucess(response)) {
					int oldPhase = UserInfoManager.getInstance().getStudyPhase();
					replaceCurrentUser(editedUserInfo);
					if (oldPhase != editedUserInfo.getStudyPhase()) {
						UserInfoManager.getInstance().postSyncEvent();
					}
				}
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	/**
	 * Signs in with a third-party platform (account type 2 QQ, 3 Sina Weibo, 4 WeChat), then logs
	 * in with it. Success opens the main screen (with the open-activity params activity was
	 * started with) and finishes activity; an account the backend does not know yet opens the
	 * sign-up's completion (CompleteUserInfoAct); otherwise a toast says why.
	 */
	public void thirdPartyLogin(final Activity activity, final int accountType) {
		new ThirdPartyLogin(activity, accountType).authorize(new ThirdPartyLogin.AuthListener() {

			@Override
			public void onSignedIn(String uid, String accessToken) {
				loginWithXmpp(uid, THIRD_PARTY_PASSWORD, accountType, new OnResponseListener() {
					@Override
					public void onResponse(NetResponse response) {
						if (activity.isFinishing()) {
							return;
						}
						if (NetResponse.isSucess(response)) {
							Bundle openParams = activity.getIntent().getParcelableExtra(
									"com.midero.teaching.extra.OPEN_ACTIVITY_PARAMS");
							ActivityNavigator.openMainActivity(activity, openParams);
							activity.finish();
						} else if (response.getCode() == CODE_NO_USER) {
							Intent intent = new Intent(activity, CompleteUserInfoAct.class);
							intent.putExtra("accountType", accountType);
							intent.putExtra("openId", uid);
							activity.startActivity(intent);
						} else {
							UplusUtils.showCenterToast(NetResponse.getDesc(response,
									activity.getString(R.string.login_failed)));
						}
					}
				});
			}

			@Override
			public void onNotSignedIn() {
				UplusUtils.showCenterToast(activity.getString(R.string.login_failed));
			}
		});
	}

	/**
	 * Forgets the login (logout); the saved login stays for the login screen.
	 */
	public void reset() {
		loggedIn = false;
	}

	private void answer(final OnResponseListener listener, final NetResponse response) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onResponse(response);
			}
		});
	}

	/**
	 * Puts the user of a successful answer (_APP_RESULT_OPT_DATA) under "result".
	 */
	private static class UserInfoParser extends JsonResponseParser {
		@Override
		public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
			if (NetResponse.isSucess(response)) {
				String data = json.getString("_APP_RESULT_OPT_DATA");
				UserInfo user = JsonUtils.fromJsonSafe(data, UserInfo.class);
				if (user == null || TextUtils.isEmpty(user.getAccountId())) {
					response.setCode(NetResponse.CODE_FAIL_UNKNOWE);
					response.setDesc(null);
				} else {
					response.putData(NetResponse.DATA_KEY_RESULT, user);
				}
			}
			return response;
		}
	}
}
