/*
 * Starts a QQ wallet payment. pay first checks that mobile QQ is installed and supports the "pay"
 * API, and shows a long toast and stops if either check fails. Otherwise it copies the supplied
 * QQPayParams into a PayApi, lets the SDK validate them, and executes the request. copyParams
 * stamps each request with a serial number taken from an instance counter, so serials increase
 * across calls on the singleton within one process.
 */
package com.midero.teaching.payment;

import android.content.Context;
import android.widget.Toast;

import com.midero.teaching.R;
import com.midero.uplus.model.QQPayParams;
import com.midero.uplus.util.AppLogger;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

/**
 * QQ钱包商务支付
 */
public class QQPayManager
{
    public static QQPayManager instance;

    private QQPayManager()
    {
    }

    public static synchronized QQPayManager getInstance()
    {
        if (instance == null)
        {
            instance = new QQPayManager();
        }
        return instance;
    }

    /**
     * Shared by every pay call on this instance; it starts at 1 and is never reset, so the first
     * request gets serial "1", the next "2", and so on.
     */
    int requestCounter = 1;

    public void pay(Context context, QQPayParams qqParams)
    {
        // The open API object is fetched on each call with its own fixed app id, separate from the
        // qqParams.appId copied into the request.
        IOpenApi openApi = OpenApiFactory.getInstance(context, "YOUR_QQ_APP_ID");

        boolean isPayQQInstalled = openApi.isMobileQQInstalled();
        boolean isPaySupported = openApi.isMobileQQSupportApi("pay");

        // Installation is checked before API support, so a device without QQ gets only the
        // not-installed toast.
        if (!isPayQQInstalled) {
            Toast.makeText(context, context.getString(R.string.no_install_qq), Toast.LENGTH_LONG).show();
        } else if (!isPaySupported) {
            Toast.makeText(context, context.getString(R.string.no_suport_qq_pay), Toast.LENGTH_LONG).show();
        }
        else
        {
            PayApi api = new PayApi();
            copyParams(api, qqParams);

            AppLogger.debug("CustomQQpayManager", "QQPayApi:" + qqParams.toString());

            // checkParams is the SDK's validation of the copied fields; if it fails, a
            // parameter-error toast is shown and no request is sent.
            boolean isParamsLegal = api.checkParams();
            if (isParamsLegal) {
                openApi.execApi(api);
            } else {
                Toast.makeText(context,
                        context.getString(R.string.call_fail_param_error),
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    public void copyParams(PayApi api, QQPayParams qqParams)
    {
        api.appId = qqParams.appId;
        // Post-increment: the current value becomes the serial as a string, then the counter moves
        // on.
        api.serialNumber = ((requestCounter++) + "");
        api.callbackScheme = qqParams.callbackScheme;
        api.tokenId = qqParams.tokenId;
        api.pubAcc = qqParams.pubAcc;
        api.pubAccHint = qqParams.pubAccHint;
        api.nonce = qqParams.nonce;
        api.timeStamp = qqParams.timeStamp;

        api.bargainorId = qqParams.bargainorId;
        api.sig = qqParams.sig;
        api.sigType = qqParams.sigType;
    }

}
