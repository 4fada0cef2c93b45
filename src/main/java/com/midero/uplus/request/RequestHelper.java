package com.midero.uplus.request;

import android.content.Context;

import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.ServiceInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The two steps of the change-account screen (ChangeUserIDActivity), each a blocking request for
 * its worker thread: a code sent to the new account, then the account changed to it with that
 * code. The account changed is the one logged in (the request's common user id).
 */
public class RequestHelper {

	public RequestHelper(Context context) {
	}

	/** First step: sends a code to the new phone (account type 1) or e-mail (0). */
	public NetResponse sendCode(String account, int accountType) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", account);
		params.put("account_type", accountType);
		return send(ServiceInterface.Update_Account1_ServiceId, params);
	}

	/** Second step: the account logged in becomes the new one, when the code is the one sent. */
	public NetResponse changeAccount(String account, int accountType, String authCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", account);
		params.put("account_type", accountType);
		params.put("auth_code", authCode);
		return send(ServiceInterface.Update_Account2_ServiceId, params);
	}

	private NetResponse send(String serviceId, Map<String, Object> params) {
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(serviceId, params);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				return response;
			}
		});
		NetResponse response = NetManager.getInstance().sendSync(request);
		return response != null ? response : new NetResponse();
	}
}
