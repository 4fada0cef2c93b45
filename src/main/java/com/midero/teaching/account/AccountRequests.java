/*
 * Builds and sends the account HTTP calls: sending and checking verification codes, binding a
 * phone, resetting a password and registering. Each static method fills a parameter map, wraps it
 * with a service id, takes a request from NetRequestFactory, attaches the caller's listener plus a
 * JsonResponseParser, dispatches it through the NetManager singleton and returns the same request.
 * All methods except register serialize the map through ParamEntity into a JSON "param" field.
 * Register also reports statistics events: one before sending and one from its parser when the
 * reply arrives.
 */
package com.midero.teaching.account;

import android.text.TextUtils;

import com.midero.statistics.AccountType;
import com.midero.statistics.Statistics;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequests {
	/**
	 * 发送验证码
	 */
	public static NetRequest sendAuthCode(String account,int accountType,int codeType,OnResponseListener listener){
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("account", account);
		// account_type is stored as a string here, while code_type stays an int, so the two arrive
		// in the JSON with different types.
		paramMap.put("account_type", String.valueOf(accountType));
		paramMap.put("code_type", codeType);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		// The serialized map becomes the single "param" value, and serviceId beside it selects the
		// server operation.
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "send_auth_code");
		params.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject resJsonObj,
					NetResponse response) throws JSONException {
				// Only on success is the code copied into the "result" data slot; optString yields
				// an empty string rather than throwing when the key is absent.
				if (NetResponse.isSucess(response)) {
					String authCode = resJsonObj
							.optString("_APP_RESULT_OPT_DATA");
					AppLogger.debug("RegisterManager", "authCode received");
					response.putData("result", authCode);
				}
				return response;
			}
		});
		// The request is returned after dispatch, so callers hold the same object that carries
		// their listener.
		NetManager.getInstance().send(request);
		return request;
	}
	
	public static NetRequest checkAuthCode(String account,String codeValue,int codeType,OnResponseListener listener){
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("account", account);
		paramMap.put("code_type", codeType);
		paramMap.put("code_value", codeValue);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "check_auth_code");
		params.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject resJsonObj,
					NetResponse response) throws JSONException {
				// The parser adds no data; the listener must judge the outcome from the response
				// code alone.
				AppLogger.debug("RegisterManager", "checkAuthCode:" + response.getCode());
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}
	
	public static NetRequest bindPhone(String account,String mobilePhone,String authCode,OnResponseListener listener){
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Only mobile_phone and auth_code are sent under the binding_phone service.
		paramMap.put("mobile_phone", mobilePhone);
		paramMap.put("auth_code", authCode);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "binding_phone");
		params.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject resJsonObj,
					NetResponse response) throws JSONException {
				AppLogger.debug("RegisterManager", "bindPhone:" + response.getCode());
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}
	
	/**
	 * Sends the new password with the verification code under the user_find_password service; the
	 * parser only logs and passes the response through.
	 */
	public static NetRequest resetPassword(String account,String newPassword,String authCode,OnResponseListener listener){
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("account", account);
		paramMap.put("new_password", newPassword);
		paramMap.put("auth_code", authCode);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(paramMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "user_find_password");
		params.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject resJsonObj,
					NetResponse response) throws JSONException {
				AppLogger.debug("RegisterManager", "bindPhone:" + response.getCode());
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}
	
	public static NetRequest register(UserInfo userInfo, String authCode,OnResponseListener listener){
		AppLogger.debug("RegisterManager", "register userInfo:" + userInfo);
		// Computed once and captured final, so the start event and the result events in the parser
		// report the same account type name.
		final String accountTypeName = AccountType.getAccountTypeName(userInfo.getAccountType());
		// 注册开始
		Statistics.getInstance().trackEvent(2,
				accountTypeName);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		int accountType = userInfo.getAccountType();
		paramMap.put("account_type", accountType);
		// Exactly one identifying key is sent: third_party_id from the open id when this check is
		// true, otherwise account.
		if (UplusUtils.isNotBinaryValue(accountType)) { //第3方登陆的时候
			paramMap.put("third_party_id", userInfo.getOpenId());
		} else {
			paramMap.put("account", userInfo.getAccount());
		}
		paramMap.put("password", userInfo.getPwd());
		paramMap.put("auth_code", authCode);
		paramMap.put("full_name", userInfo.getUserName());
		paramMap.put("identity", userInfo.getIdentityType());
		paramMap.put("mobile_phone", userInfo.getPhoneNum());//手机号
		// A negative sex value omits the key entirely, so the server receives no sex field rather
		// than a placeholder.
		if (userInfo.getSex() >= 0) {
			paramMap.put("sex", userInfo.getSex());
		}
		// Identity 0 sends study phase and grade; any other identity sends last_name instead.
		if (userInfo.getIdentityType() == 0){
			paramMap.put("phase_id", userInfo.getStudyPhase());
			paramMap.put("grade_id", userInfo.getGradeId());
		} else {
			paramMap.put("last_name", userInfo.getLastName());
		}
		// Channel, app version, composed device id and MAC address are attached to every
		// registration.
		paramMap.put("channel", UplusUtils.getChannelId());
		paramMap.put("version", DeviceInfo.getCachedVersionName());
		paramMap.put("reg_device_id", DeviceInfo.getComposedDeviceId());
		paramMap.put("mac", DeviceInfo.getCachedMacAddress());
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		// Unlike the other calls, this passes the service id and the raw map straight to setParams
		// rather than wrapping them with entityToJson.
		request.setParams("user_register", paramMap);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject resJsonObj,
					NetResponse response) throws JSONException {
				// 上报注册结果
				notifyRegisterResult(response, accountTypeName);
				// The result is reported before the success check, so failures are tracked too; on
				// success getString throws JSONException if _APP_RESULT_OPT_DATA is missing.
				if (NetResponse.isSucess(response)) {
					UserInfo userInfo = JsonUtils.fromJsonSafe(resJsonObj
							.getString("_APP_RESULT_OPT_DATA"),
							UserInfo.class);
					response.putData("result", userInfo);
				}
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
	}
	
	/**
	 * 上报注册结果
	 */
	private static void notifyRegisterResult(NetResponse response,
			String accountTypeName) {
		// Success records event 3 with the account type name; every failure with a non-null
		// response records exactly one event 4 with a reason.
		if (NetResponse.isSucess(response)) {
			// 注册成功
			Statistics.getInstance().trackEvent(
					3, accountTypeName);
		} else {
			// A response that is null and not judged successful records no event at all.
			if (response != null) {
				String resultName = null;
				// Only the two network codes name a reason here; any other code leaves resultName
				// null for the fallbacks below.
				switch (response.getCode()) {
				case NetResponse.CODE_NET_ERROR:
					// 网络错误
					resultName = "net_error";
					Statistics.getInstance().trackEvent(
							4, resultName);
					break;
				case NetResponse.CODE_NO_NET:
					// 没有网络
					resultName = "no_net";
					Statistics.getInstance().trackEvent(
							4, resultName);
					break;
				}
				// The server's description is used when no network reason matched and it is
				// non-empty.
				if(resultName == null){
					String desc = response.getDesc();
					if(!TextUtils.isEmpty(desc)){
						resultName = desc;
						Statistics.getInstance().trackEvent(
								4, resultName);
					}
				}
				// Last resort: for example, a server error code with an empty description ends
				// here and is tracked as "unkown".
				if(resultName == null){
					Statistics.getInstance().trackEvent(
						4, "unkown");
				}
			}
		}
	}
}
