/*
 * Holds shared helpers for the teaching screens behind a lazily created singleton. It keeps a
 * thread-safe map of named boolean flags. It builds and sends two HTTP requests, for a school list
 * and for a banner. Each request gets an action name, a parameter map, the caller's listener and a
 * JSON parser that copies result fields into the response, is sent through NetManager, and is
 * returned so the caller keeps a handle on it. Sharing first loads the image with a blocking call,
 * then posts to the activity's UI thread to hand a Bundle to a ShareHandler that is created once
 * and reused.
 */
package com.midero.teaching;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.midero.share.ShareHandler;
import com.midero.teaching.web.ShareContent;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.model.School;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.BitmapLoader;
import com.midero.uplus.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授课帮助
 * 
 */
public class TeachingHelper {
	/**
	 * Created on first getInstance; resetInstance clears it, so the next call builds a new helper
	 * with an empty flag map and no ShareHandler.
	 */
	private static TeachingHelper instance;

	private ShareHandler shareManager;
	private String className = TeachingHelper.class.getName();

	/**
	 * Wrapped with Collections.synchronizedMap so flags can be read and written from several
	 * threads.
	 */
	private Map<String, Boolean> flags = Collections
			.synchronizedMap(new HashMap<String, Boolean>());

	public static synchronized TeachingHelper getInstance() {
		if (instance == null) {
			instance = new TeachingHelper();
		}
		return instance;
	}

	public void resetInstance() {
		instance = null;
	}

	public boolean getFlag(String key) {
		Boolean b = flags.get(key);
		// A key that was never set reads as false, the same as one set to false.
		return b == null ? false : b.booleanValue();
	}

	public void setFlag(String key, boolean flag) {
		flags.put(key, flag);
	}

	/**
	 * Static, unlike getYellowBanner. Students also send org_type 1, so for them the area query
	 * gets an extra filter.
	 */
	public static NetRequest getSchoolList(int areaId, OnResponseListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		boolean isStudent =  UserInfoManager.getInstance().getUserInfo().isStudent();
		if(isStudent){
			params.put("org_type", 1);
		}
		
		params.put("area_id", areaId);
		
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams("get_school_list", params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			
			@Override
			public NetResponse parse(JSONObject json, NetResponse response)
					throws JSONException {
				if(NetResponse.isSucess(response)){
					// Each array element is read as a string and parsed on its own; elements that
					// fromJsonSafe returns null for are skipped, so three entries with one bad one
					// yield two schools.
					JSONArray schoolArrJson = json.getJSONArray("_APP_RESULT_OPT_DATA");
					final int len = schoolArrJson.length();
					List<School> schoolList = new ArrayList<School>(len);
					for (int i = 0; i < len; i++) {
						School school = JsonUtils.fromJsonSafe(schoolArrJson.getString(i), School.class);
						if(school!=null) schoolList.add(school);
					}
					
					// The list is stored under "result" only on success; on failure the listener
					// gets the response without it.
					response.putData("result", schoolList);
				}
				return response;
			}
		});
		NetManager.getInstance().send(request);
		
		return request;
	}
	
	/**
	 * 获取教学黄条显示信息
	 * @param bussType 业务类型
	 * @param itemId 业务id
	 */
	public NetRequest getYellowBanner(int bussType, String itemId, OnResponseListener listener){
		// item_id is sent only when bussType is not 1; for example bussType 1 sends only
		// buss_type, and bussType 2 sends both.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("buss_type", bussType);
		if(bussType!=1) params.put("item_id", itemId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(params);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams("get_yellow_banner", params);
		request.setOnResponseListener(listener);
		request.setResponseParseListener(new JsonResponseParser() {
			
			@Override
			public NetResponse parse(JSONObject json, NetResponse response)
					throws JSONException {
				if(response.getCode() == NetResponse.CODE_SUCESS){
					JSONObject retJson = json.getJSONObject("_APP_RESULT_OPT_DATA");
					// optBoolean and optString give false and an empty string when the keys are
					// absent, so the listener always finds both values on success.
					boolean isShowBanner = retJson.optBoolean("show_banner");
					String showText = retJson.optString("show_text");
					response.putData("show_banner", isShowBanner);
					response.putData("show_text", showText);
				}
				return response;
			}
		});
		NetManager.getInstance().send(request);
		return request;
		
	}

	// ////////////////////////////////////////////////////////////////
	// 分享功能代码区
	// ////////////////////////////////////////////////////////////////
	public void share(Context context, ShareContent content) { 
		// The bitmap is fetched on the caller's thread before anything is posted to the UI thread,
		// so this call blocks until the image load returns.
		content.setShareImg(BitmapLoader.loadBitmapSync(content.getImageUrl()));
		shareOnUiThread(context, content);
	}

	/**
	 * The context is cast to Activity, so only an Activity can be passed; the ShareHandler is made
	 * on first use with a fixed action string and kept for later shares.
	 */
	private void shareOnUiThread(final Context context, final ShareContent content) {
		if (shareManager == null) {
			shareManager = new ShareHandler("com.midero.share.operation");
		}
		// A null content shares nothing and gives no sign of it.
		if(content != null){
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					shareManager.share((Activity) context, buildShareBundle(content));
				}
			});
		}
	}

	/**
	 * "type" and "imageObj" are set for any non-null content; title, text and the target URLs are
	 * added only for type 0. Null content gives an empty Bundle.
	 */
	private Bundle buildShareBundle(ShareContent content) {
		Bundle shareBundle = new Bundle();
		if(content != null){
			int shareType = content.getType();
			shareBundle.putInt("type", shareType);
			if (shareType == 0) {
				shareBundle.putString("tittle", content.getTitle());
				shareBundle.putString("content", content.getContent());
				String targetUrl = content.getTargetUrl();
				shareBundle.putString("targetUrl", targetUrl);
				// The same target URL goes under two keys; the QQ URL is read separately from the
				// content.
				shareBundle.putString("wxTargetUrl", targetUrl);
				shareBundle.putString("target_url_forQQ", content.getTargetUrlForQQ());
			}
			shareBundle.putParcelable("imageObj", content.getShareImg());
		}
		return shareBundle;
	}
	// ////////////////////////////////////////////////////////////////
	// 分享功能代码区
	// ////////////////////////////////////////////////////////////////
}
