/*
 * Result of one network call: a numeric code, a description and an optional map of extra data
 * filled by parsers. Only code 110 counts as success; the other constants name failure codes.
 * Codes 10001 and 10002 are set by NetManager for network errors rather than read from the server.
 * The static helpers accept a null response.
 */
package com.midero.uplus.httpservice;

import android.text.TextUtils;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;

import java.util.HashMap;
import java.util.Map;

public class NetResponse {
	
	public static final String DATA_KEY_RESULT = "result";
	
	public static final String DATA_KEY_CONTENT = "content";
	
	public static final int CODE_SUCESS = 110;
	
	public static final int CODE_FAIL_UNKNOWE = -1;
	
	public static final int CODE_FAIL_SERVER = 90;
	
	public static final int CODE_NET_ERROR = 10001;
	
	public static final  int CODE_NO_NET = 10002;
	
	public static final int CODE_XMPP_ERROR = 10011;
	
	public static final int CODE_WRONG_PARAM = 92;
	
	public static final int CODE_RESERVE_PREFERENTIAL_NO = 95;
	
	public static final int CODE_COURSE_CONFLICT_ERROR = 94;
	
	public static final int CODE_PRICE_CALCULATE_ERROR = 70;
	
	/**
	 * Both texts are read from string resources once, when the class is first initialised.
	 */
	public static final String DESC_NO_NET = ResourceCache.getString(R.string.nonet_desc);
	public static final String DESC_NET_ERROR = ResourceCache.getString(R.string.toakt_net_error);
	
	private String cmd;
	
	/**
	 * A response that never had its code set reads -1 and is therefore not a success.
	 */
	private int code = CODE_FAIL_UNKNOWE;
	
	private String desc;
	
	private Map<String , Object> data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getDesc(String defaultValue) {
		String result = desc;
		if (TextUtils.isEmpty(result)) {
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * The map is created lazily, so getData returns null for every key until something is stored.
	 */
	public void putData(String key, Object value) {
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		data.put(key, value);
	}
	
	/**
	 * The cast is unchecked, so a value of the wrong type fails with ClassCastException where the
	 * caller assigns it.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getData(String key) {
		T value = null;
		if (data != null) {
			value = (T)data.get(key);
		}
		return value;
	}

	@Override
	public String toString() {
		return "NetResponse [code=" + code + ", desc=" + desc + ", data="
				+ data + "]";
	}
	
	public static String getDesc(NetResponse response) {
		return getDesc(response, null);
	}
	
	public static String getDesc(NetResponse response, String defaultValue) {
		return getDesc(response, defaultValue, false);
	}
	
	/**
	 * With ignoreNoNetAndNetError set, the stored text of codes 10001 and 10002 is skipped. For
	 * example, a 10002 response that has a desc yields defaultValue instead. Empty text also falls
	 * back to defaultValue.
	 */
	public static String getDesc(NetResponse response, String defaultValue, boolean ignoreNoNetAndNetError) {
		String result = null;
		if (response != null) {
			if (!ignoreNoNetAndNetError || (response.getCode() != CODE_NO_NET && response.getCode() != CODE_NET_ERROR)) {
				result = response.getDesc();
			}
		}
		if (TextUtils.isEmpty(result)) {
			result = defaultValue;
		}
		return result;
	}
	
	public boolean isSucess() {
		return CODE_SUCESS == code;
	}
	
	public static boolean isSucess(NetResponse response) {
		return !(response == null) && response.isSucess();
	}
}
