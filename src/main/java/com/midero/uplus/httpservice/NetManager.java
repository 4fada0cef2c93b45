/*
 * Singleton that sends NetRequests over HTTP. send queues work on BackgroundExecutor, calls
 * sendSync there and posts the result through a Handler on the main looper. sendSync turns the
 * request parameters into an HttpEntity, fetches the raw text through NetworkService and lets the
 * request's parser build the NetResponse. Cancellation is checked before sending and again just
 * before the listener runs, so a request cancelled while in flight is still sent but never calls
 * back.
 */
package com.midero.uplus.httpservice;

import android.os.Handler;
import android.os.Looper;

import com.midero.uplus.exception.AppException;
import com.midero.uplus.exception.ServiceException;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.AppLogger;

import org.apache.http.HttpEntity;

public class NetManager {

	private final String TAG = "NetManager";

	private static NetManager instance;

	public static synchronized NetManager getInstance() {
		if (instance == null) {
			instance = new NetManager();
		}
		return instance;
	}

	private NetManager() {
		handler = new Handler(Looper.getMainLooper());
		workService = new NetworkService();
	}

	private Handler handler;

	private NetworkService workService;

	public synchronized void destroy() {
		instance = null;
	}

	public void send(final NetRequest request) {
		BackgroundExecutor.executeAsync(new Runnable() {
			@Override
			public void run() {
				if (!request.isCancelled()) {
					final NetResponse response = sendSync(request);
					if (request.getOnResponseListener() != null) {
						// A null parse result is replaced by an empty response with code -1, so
						// the listener never receives null.
						final NetResponse fResponse = response == null ? new NetResponse() : response;
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!request.isCancelled()) {
									request.getOnResponseListener().onResponse(
											fResponse);
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * ServiceException maps to CODE_NET_ERROR and AppException to CODE_NO_NET. Any other exception
	 * leaves the initial response at -1. Non-HTTP request types return that unknown-code response
	 * untouched, and a null from the parser is returned as null.
	 */
	public NetResponse sendSync(NetRequest request) {
		NetResponse response = new NetResponse();
		if (request.getRequestType() == NetRequest.RequestType.HTTP) {
			try {
				HttpEntity entity = paramsToEntity(request.getParams());
				boolean isUpload = isUploadFile(request.getParams());
				String resultContent = workService.getResult(entity, isUpload);
				response = request.parse(resultContent);
			}catch (ServiceException se) {
				response.setCode(NetResponse.CODE_NET_ERROR);
				response.setDesc(NetResponse.DESC_NET_ERROR);
			} catch (AppException e) {
				response.setCode(NetResponse.CODE_NO_NET);
				response.setDesc(NetResponse.DESC_NO_NET);
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.warn(TAG, "sendSync:" + e.getMessage());
			}
			// Failures are logged with the serviceId parameter so the failing call can be
			// identified.
			if (( response != null) && ( !response.isSucess())) {
				AppLogger.warn("NetworkService", "serviceId:" + getServiceId(request.getParams())  + ",code:" + response.getCode() + ",desc:" + response.getDesc());
			}
		}

		return response;
	}

	private HttpEntity paramsToEntity(RequestParams params) {
		HttpEntity entity = null;
		if (params != null) {
			entity = params.getEntity();
			AppLogger.debug("NetworkService", "paramsToEntity:" + params.getParamMapString());
		}
		return entity;
	}

	private String getServiceId(RequestParams params) {
		String serviceId = null;
		if (params != null) {
			serviceId = params.get("serviceId");
		}
		return serviceId;
	}
	
	private boolean isUploadFile(RequestParams params) {
		boolean isUpload = false;
		if (params != null) {
			isUpload = !params.isFileParamsEmpty();
			AppLogger.debug("NetworkService", "serviceId:" + getServiceId(params) + ",isUploadFile:" + isUpload);
		}
		return isUpload;
	}

	
}
