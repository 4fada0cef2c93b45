/*
 * Receives WeChat payment callbacks. On create, and again on each new intent, the intent is passed
 * to an IWXAPI, which calls back onReq or onResp on this activity. A payment response becomes a
 * PayResultEvent on the default EventBus and the activity finishes. Other responses are only
 * logged, and the activity stays open.
 */
package com.midero.teaching.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.midero.uplus.event.PayResultEvent;
import com.midero.uplus.util.AppLogger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "com.midero.teaching.wxapi.WXPayEntryActivity";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = "YOUR_WX_APP_ID";
        api = WXAPIFactory.createWXAPI(this, appId);
        api.handleIntent(getIntent(), this);
    }
	@Override  
	protected void onNewIntent(Intent intent) { 
	    super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent for anything that reads it later.
		setIntent(intent);
		// api was created in onCreate, which runs before any onNewIntent.
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
        AppLogger.debug(TAG, "onReq: "+req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		AppLogger.debug(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5 is the response type of a WeChat payment
		if(resp.getType()==5){
		    // The event carries the string tag, WeChat's errCode and errStr, so subscribers on the
		    // default bus can tell success from failure.
		    EventBus.getDefault().post(new PayResultEvent("get_wx_pay_result",resp.errCode,resp.errStr));
		    // Only payment responses close the activity.
		    finish();
		}
	}
}
