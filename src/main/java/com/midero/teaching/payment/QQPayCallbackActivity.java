/*
 * Receives the QQ wallet payment callback. The activity hands its launching intent, and any later
 * intent delivered to the same instance, to the QQ open API, which reports back through
 * onOpenResponse. A pay response is logged and republished on the default EventBus as a
 * QqPayResultEvent tagged "get_qq_pay_result" with its return code and message. The activity then
 * closes itself.
 */
package com.midero.teaching.payment;

import android.content.Intent;
import android.os.Bundle;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.uplus.event.QqPayResultEvent;
import com.midero.uplus.util.AppLogger;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import de.greenrobot.event.EventBus;

public class QQPayCallbackActivity extends BaseActivity  implements IOpenApiListener {

    IOpenApi openApi;

    String appId = "YOUR_QQ_PAY_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);

        openApi = OpenApiFactory.getInstance(this,
                appId);
        openApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest callback intent instead of the one
        // that created the activity.
        setIntent(intent);
        openApi.handleIntent(intent, this);
    }

    @Override
    public void onOpenResponse(BaseResponse openResponse)
    {
        // A null or non-pay response returns early, so finish is not reached and the activity
        // stays open in that case.
        if (null == openResponse || !(openResponse instanceof PayResponse))
            return;

        PayResponse response = (PayResponse) openResponse;
        AppLogger.debug(TAG, "retCode" + openResponse.retCode+ "retMsg" + openResponse.retMsg);

        EventBus.getDefault().post(new QqPayResultEvent("get_qq_pay_result", response.retCode,
                response.retMsg));
        // Closing right after posting the event means subscribers, not this screen, must show the
        // outcome.
        finish();
    }
}
