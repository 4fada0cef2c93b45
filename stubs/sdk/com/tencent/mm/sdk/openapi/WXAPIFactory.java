// Stand-in for the WeChat SDK (libammsdk): WXAPIFactory and its IWXAPI, which pay nothing; a pay request is answered "cancelled" (errCode -2) unless a test sets another answer.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    /** The WeChat app's package; "installed" means the package manager knows it. */
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    static final String EXTRA_RESP_TYPE = "standin_wx_resp_type";
    static final String EXTRA_ERR_CODE = "standin_wx_err_code";
    static final String EXTRA_ERR_STR = "standin_wx_err_str";

    /** What WeChat answers when the user backs out of a payment. */
    public static final int ERR_USER_CANCEL = -2;

    private static Integer nextErrCode = null;
    private static String nextErrStr = null;
    private static BaseReq lastRequest = null;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context, appId);
    }

    /** Test hook: the errCode/errStr the next pay request is answered with (used once). */
    public static synchronized void setNextPayResult(int errCode, String errStr) {
        nextErrCode = errCode;
        nextErrStr = errStr;
    }

    /** Test hook: the last request handed to sendReq, or null. */
    public static synchronized BaseReq getLastRequest() {
        return lastRequest;
    }

    private static synchronized BaseResp takePayAnswer(BaseReq req) {
        lastRequest = req;
        PayResp resp = new PayResp();
        resp.errCode = nextErrCode != null ? nextErrCode : ERR_USER_CANCEL;
        resp.errStr = nextErrStr;
        nextErrCode = null;
        nextErrStr = null;
        return resp;
    }

    private static class StandInWXAPI implements IWXAPI {

        private final Context context;
        private String appId;

        StandInWXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        private boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return isWXAppInstalled();
        }

        /**
         * Plays the WeChat app's part for a PayReq: nothing is paid, and the answer goes back to
         * the app's .wxapi.WXPayEntryActivity the way WeChat delivers it.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq) || !isWXAppInstalled()) {
                return false;
            }
            BaseResp resp = takePayAnswer(req);
            String pkg = context.getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_RESP_TYPE, resp.getType());
            intent.putExtra(EXTRA_ERR_CODE, resp.errCode);
            intent.putExtra(EXTRA_ERR_STR, resp.errStr);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }

        /** Hands an answer that WeChat delivered in intent to handler; false for any other intent. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null
                    || intent.getIntExtra(EXTRA_RESP_TYPE, 0) != PayResp.TYPE_PAY) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
