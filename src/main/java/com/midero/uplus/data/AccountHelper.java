package com.midero.uplus.data;

import android.content.Context;

import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.ServiceInterface;
import com.midero.uplus.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account of the settings screens (BaseSettingActivity, ChangeUserIDActivity,
 * DeleteUserIDActivity, the find-password-by-email screen): the id of the account logged in on
 * this device, as the preferences keep it, and the account's deletion.
 */
public class AccountHelper {

	private final AppPreferences preferences;

	public AccountHelper(Context context) {
		preferences = new AppPreferences(context);
	}

	public String getAccountId() {
		return preferences.getUserId();
	}

	/**
	 * Deletes the account on the server (uc_DeleteAccount), blocking; extraParams go with the
	 * request. Null when it is deleted, else the server's reason.
	 */
	public String deleteAccount(UserInfo userInfo, Map<String, String> extraParams) {
		Map<String, Object> params = new HashMap<String, Object>(extraParams);
		params.put("user_id", userInfo.getAccountId());
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(ServiceInterface.Delete_Account_ServiceId, params);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				return response;
			}
		});
		NetResponse response = NetManager.getInstance().sendSync(request);
		if (NetResponse.isSucess(response)) {
			return null;
		}
		return response != null && response.getDesc() != null ? response.getDesc() : "";
	}
}
