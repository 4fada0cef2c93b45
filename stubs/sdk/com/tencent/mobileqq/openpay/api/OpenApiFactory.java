// Stand-in for the QQ wallet open-pay SDK: OpenApiFactory and its IOpenApi, which pay nothing; a pay request is answered "cancelled" (retCode -1) unless a test sets another answer.
package com.tencent.mobileqq.openpay.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {

    /** Mobile QQ's package; "installed" means the package manager knows it. */
    static final String QQ_PACKAGE = "com.tencent.mobileqq";

    static final String EXTRA_PAY_ANSWER = "standin_qq_pay_answer";
    static final String EXTRA_RET_CODE = "standin_qq_ret_code";
    static final String EXTRA_RET_MSG = "standin_qq_ret_msg";

    /** What mobile QQ answers when the user backs out of a payment. */
    public static final int RET_USER_CANCEL = -1;

    private static Integer nextRetCode = null;
    private static String nextRetMsg = null;
    private static PayApi lastRequest = null;

    private OpenApiFactory() {
    }

    public static IOpenApi getInstance(Context context, String appId) {
        return new StandInOpenApi(context, appId);
    }

    /** Test hook: the retCode/retMsg the next pay request is answered with (used once). */
    public static synchronized void setNextPayResult(int retCode, String retMsg) {
        nextRetCode = retCode;
        nextRetMsg = retMsg;
    }

    /** Test hook: the last PayApi handed to execApi, or null. */
    public static synchronized PayApi getLastRequest() {
        return lastRequest;
    }

    private static synchronized PayResponse takePayAnswer(PayApi api) {
        lastRequest = api;
        PayResponse resp = new PayResponse();
        resp.retCode = nextRetCode != null ? nextRetCode : RET_USER_CANCEL;
        resp.retMsg = nextRetMsg;
        nextRetCode = null;
        nextRetMsg = null;
        return resp;
    }

    private static class StandInOpenApi implements IOpenApi {

        private final Context context;
        private final String appId;

        StandInOpenApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isMobileQQInstalled() {
            try {
                context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isMobileQQSupportApi(String apiName) {
            return "pay".equals(apiName) && isMobileQQInstalled();
        }

        /**
         * Plays mobile QQ's part: nothing is paid, and the answer goes back to the app through
         * the order's callbackScheme, the way mobile QQ delivers it.
         */
        @Override
        public boolean execApi(PayApi api) {
            if (api == null || !api.checkParams() || !isMobileQQInstalled()) {
                return false;
            }
            PayResponse resp = takePayAnswer(api);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(api.callbackScheme + "://pay"));
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_PAY_ANSWER, true);
            intent.putExtra(EXTRA_RET_CODE, resp.retCode);
            intent.putExtra(EXTRA_RET_MSG, resp.retMsg);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }

        /** Hands an answer that mobile QQ delivered in intent to listener; false for any other intent. */
        @Override
        public boolean handleIntent(Intent intent, IOpenApiListener listener) {
            if (intent == null || listener == null || !intent.getBooleanExtra(EXTRA_PAY_ANSWER, false)) {
                return false;
            }
            PayResponse resp = new PayResponse();
            resp.retCode = intent.getIntExtra(EXTRA_RET_CODE, RET_USER_CANCEL);
            resp.retMsg = intent.getStringExtra(EXTRA_RET_MSG);
            listener.onOpenResponse(resp);
            return true;
        }
    }
}
