/*
 * Logs each WeChat request and response at debug level, then hands it on to the Umeng
 * WXCallbackActivity base class, which does the actual handling.
 */
package com.midero.teaching.wxapi;

import com.midero.uplus.util.AppLogger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
    
    @Override
    public void onResp(BaseResp resp) {
        AppLogger.debug("WXEntryActivity", "responce: "+resp.toString());
        // The super call must stay, or the base class never sees the response.
        super.onResp(resp);
    }
    
    @Override
    public void onReq(BaseReq req) {
        AppLogger.debug("WXEntryActivity", "request: "+req.toString());
        super.onReq(req);
    }
}
