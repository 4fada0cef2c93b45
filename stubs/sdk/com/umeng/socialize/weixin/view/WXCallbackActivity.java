// Stand-in for the Umeng social SDK: WXCallbackActivity, the screen WeChat answers share/sign-in requests to; it hands the answer on and closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Finishes when handleIntent rejects the intent, and after onReq or onResp, handing neither
 * request nor answer anywhere.
 */
public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    public void onReq(BaseReq req) {
        finish();
    }

    public void onResp(BaseResp resp) {
        finish();
    }
}
