package com.midero.uplus.session;

import android.content.Context;
import android.text.TextUtils;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.event.SyncEvent;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user. The user is kept in memory once logged in; after a restart it is read back
 * from the user database under the stored account id (AppPreferences "userId"), unless the user
 * has logged out. Account ids are bare XMPP addresses, "node@domain", where the domain is the XMPP
 * host.
 */
public class UserInfoManager {

	private static final String TAG = "UserInfoManager";

	private static UserInfoManager instance;

	private UserInfo userInfo;

	public static synchronized UserInfoManager getInstance() {
		if (instance == null) {
			instance = new UserInfoManager();
		}
		return instance;
	}

	/**
	 * The current user; null when nobody is logged in.
	 */
	public synchronized UserInfo getUserInfo() {
		if (userInfo == null) {
			userInfo = loadStoredUser();
		}
		return userInfo;
	}

	public UserInfo getCurrentUser() {
		return getUserInfo();
	}

	/**
	 * Set by the login once the server has answered with the user.
	 */
	public synchronized void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Account id of the last user who logged in on this device; "" when none.
	 */
	public String getStoredAccount() {
		Context context = AppContext.sharedContext;
		if (context == null) {
			return "";
		}
		return new AppPreferences(context).getUserId();
	}

	/**
	 * The user's study phase; primary school when nobody is logged in.
	 */
	public int getStudyPhase() {
		UserInfo user = getUserInfo();
		return user != null ? user.getStudyPhase() : UserInfo.DEFAULT_STUDY_PHASE;
	}

	/**
	 * The user's account id; "" when nobody is logged in.
	 */
	public String getAccountIdString() {
		UserInfo user = getUserInfo();
		if (user == null || user.getAccountId() == null) {
			return "";
		}
		return user.getAccountId();
	}

	private UserInfo loadStoredUser() {
		Context context = AppContext.sharedContext;
		if (context == null) {
			return null;
		}
		AppPreferences preferences = new AppPreferences(context);
		String accountId = preferences.getUserId();
		if (TextUtils.isEmpty(accountId) || preferences.isCancelled()) {
			return null;
		}
		try {
			return DaoManager.getInstance().getUserDatabaseDao().getUserInfo(accountId);
		} catch (Exception e) {
			AppLogger.warn(TAG, "loadStoredUser failed:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Uploads a new head portrait. On success the user's photo URL (answered by the server as
	 * photo_path) is stored in memory and in the user database, and is the response's "result".
	 */
	public NetRequest uploadHeadPortrait(File file, OnResponseListener listener) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "rtc_upload_avatar");
		params.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setOnResponseListener(listener);
		try {
			params.put("_APP_REQUEST_FILE", file);
		} catch (FileNotFoundException e) {
			AppLogger.warn(TAG, "uploadHeadPortrait no file:" + file);
			NetResponse response = new NetResponse();
			response.setCode(NetResponse.CODE_FAIL_UNKNOWE);
			if (listener != null) {
				listener.onResponse(response);
			}
			return request;
		}
		request.setParams(params);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				if (NetResponse.isSucess(response)) {
					JSONObject data = json.getJSONObject("_APP_RESULT_OPT_DATA");
					String url = data.getString("photo_path");
					UserInfo user = getUserInfo();
					if (user != null) {
						user.setHeadPortraitUrl(url);
						DaoManager.getInstance().getUserDatabaseDao().updateHeadPortraitUrl(user.getAccountId(), url);
					}
					response.putData("result", url);
				}
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}

	/**
	 * Forgets the user in memory and marks the stored account as logged out, so it is neither
	 * read back nor logged in again automatically.
	 */
	public synchronized void logout() {
		userInfo = null;
		Context context = AppContext.sharedContext;
		if (context != null) {
			new AppPreferences(context).setCancelled(true);
		}
	}

	/**
	 * Tells the screens and caches that depend on the user's data (study phase) that it changed
	 * (SyncEvent).
	 */
	public void postSyncEvent() {
		EventBus.getDefault().post(new SyncEvent());
	}

	/**
	 * "10001" becomes "10001@" + the XMPP host; an id that already has a domain is kept.
	 */
	public static String appendMailDomain(String id) {
		if (TextUtils.isEmpty(id) || id.indexOf('@') >= 0) {
			return id;
		}
		return id + "@" + AppConfig.xmppHost;
	}

	/**
	 * "10001@host" becomes "10001"; a name without a domain is kept.
	 */
	public static String stripMailDomain(String name) {
		if (TextUtils.isEmpty(name)) {
			return name;
		}
		int index = name.indexOf('@');
		return index >= 0 ? name.substring(0, index) : name;
	}
}
