/*
 * Holds one request: its parameters, the parser that turns raw result text into a NetResponse, the
 * result listener and a cancel flag. NetManager reads the parameters, calls parse with the fetched
 * text and checks isCancelled before sending and before calling back.
 */
package com.midero.uplus.httpservice;

import com.midero.uplus.util.UplusUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetRequest {

	public static enum RequestType {
		HTTP, XMPP
	}

	private OnResponseListener onResponseListener;

	private ResponseParser responseParseListener;

	private RequestType requestType = RequestType.HTTP;

	private RequestParams params;

	/**
	 * Atomic so that a cancel issued on the main thread is seen by the background thread running
	 * the send.
	 */
	private final AtomicBoolean mCancelled = new AtomicBoolean();

	public OnResponseListener getOnResponseListener() {
		return onResponseListener;
	}

	public void setOnResponseListener(OnResponseListener onResponseListener) {
		this.onResponseListener = onResponseListener;
	}

	public ResponseParser getResponseParseListener() {
		return responseParseListener;
	}

	public void setResponseParseListener(
			ResponseParser responseParseListener) {
		this.responseParseListener = responseParseListener;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	/**
	 * Without a parser the result is null; with one, afterParse runs after parse even when parse
	 * returned null.
	 */
	public NetResponse parse(String result) {
		NetResponse response = null;
		if(responseParseListener != null) {
			response = responseParseListener.parse(result);
			responseParseListener.afterParse(response);
		}
		return response;
	}

	public RequestParams getParams() {
		return params;
	}

	public void setParams(RequestParams params) {
		this.params = params;
	}

	/**
	 * The map is serialised to JSON under the key "param" and serviceId is added beside it,
	 * replacing any earlier params object.
	 */
	public void setParams(String serviceId, Map<String, Object> params) {
		this.params = mapToRequestParams(params);
		this.params.put("serviceId", serviceId);
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final void cancel() {
		mCancelled.set(true);
	}

	public static RequestParams mapToRequestParams(Map<String, Object> params) {
		RequestParams requestParams = new RequestParams();
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(params);
		requestParams.put("param", UplusUtils.entityToJson(paramEntity));
		return requestParams;
	}
}
