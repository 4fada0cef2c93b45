/*
 * Turns a raw HTTP result string into a NetResponse. parse extracts the body and reads the shared
 * result code and description into a base response. It then hands the JSON object and that
 * response to the subclass's abstract parse, which fills in service-specific data. Any exception
 * along the way gives null.
 */
package com.midero.uplus.httpservice;

import android.text.TextUtils;

import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseParser extends ResponseParser{

	@Override
	public NetResponse parse(String resultContent) {
		NetResponse response = null;
		try {
			// Empty input, or a body that extracts to empty, returns null rather than a response.
			if(!TextUtils.isEmpty(resultContent)) {
				resultContent = UplusUtils.getBodyContent(resultContent);
				if(!TextUtils.isEmpty(resultContent)) {
					JSONObject json = new JSONObject(resultContent);
					response = getResponse(json);
					response = parse(json, response);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.warn("JsonResponseParser", e.getMessage());
			response = null;
		}
		return response;
	}
	
	private NetResponse getResponse(JSONObject jsonObj) {
		NetResponse response = new NetResponse();
		// A missing code defaults to -1, the same value as CODE_FAIL_UNKNOWE, so isSucess stays
		// false.
		int code = jsonObj.optInt("_APP_RESULT_OPT_CODE", -1);
		response.setCode(code);
		
		String desc = jsonObj.optString("_APP_RESULT_OPT_DESC");
		response.setDesc(desc);
		
		return response;
	}


	public abstract NetResponse parse(JSONObject jsonObj, NetResponse response) throws JSONException;

}
