package com.midero.uplus.event;

/**
 * The result of a QQ wallet payment, posted by QQPayCallbackActivity
 * with action "get_qq_pay_result"; resultCode is the response's retCode (0 = paid).
 */
public class QqPayResultEvent {
    private final String action;
    private final int resultCode;
    private final String resultInfo;

    public QqPayResultEvent(String action, int resultCode, String resultInfo) {
        this.action = action;
        this.resultCode = resultCode;
        this.resultInfo = resultInfo;
    }

    public String getAction() {
        return action;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultInfo() {
        return resultInfo;
    }
}
