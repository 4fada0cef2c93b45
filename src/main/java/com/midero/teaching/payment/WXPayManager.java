/*
 * Sends WeChat payments through a lazily created singleton. pay registers the app id with a fresh
 * IWXAPI, turns WXPayParams into a PayReq and sends it to the WeChat client. Two helpers report
 * whether the client is installed, checked through the social-share handler, and whether it
 * supports the API.
 */
package com.midero.teaching.payment;

import android.app.Activity;
import android.content.Context;

import com.midero.uplus.model.WXPayParams;
import com.midero.uplus.util.AppLogger;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * 微信支付
 */
public class WXPayManager {

	private WXPayManager() {
	}

	private static WXPayManager instance = null;

	public static synchronized WXPayManager getInstance() {
		if (instance == null) {
			instance = new WXPayManager();
		}
		return instance;
	}

	/**
	 * Copies the signed prepay fields one by one; returns null when params is null, and pay passes
	 * that result to sendReq unchanged.
	 */
	private PayReq buildPayReq(WXPayParams params) {
		PayReq req = null;
		if (params != null) {
			req = new PayReq();
			req.appId = params.getAppId();
			req.partnerId = params.getPartnerId();
			req.prepayId = params.getPrepayId();
			req.packageValue = params.getPackageValue();
			req.nonceStr = params.getNonceStr();
			req.timeStamp = params.getTimeStamp();
			req.sign = params.getSign();			
			
			AppLogger.debug("CustomWxPayManager","Wx PayReq: " + 
					"req.appId = " + req.appId +
					" req.partnerId = " + req.partnerId + " req.prepayId = " + req.prepayId);
		}
		return req;
	}
	
	public void pay(Context mContext,WXPayParams wxPayParams) {
		// The API is created with a null app id and registered just after, so the id is attached
		// before sendReq.
		IWXAPI api = WXAPIFactory.createWXAPI(mContext, null);
		api.registerApp("YOUR_WX_APP_ID");
		PayReq req = buildPayReq(wxPayParams);
		api.sendReq(req);
	}
	
	public boolean isWeixinInstalled(Activity mContext) {
		UMWXHandler handler = new UMWXHandler(mContext, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		return handler.isClientInstalled();
	}
	
	public boolean isWxAppSupportApi(Context context){
		IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
		return api.isWXAppSupportAPI();
	}

}
