package com.midero.uplus.event;

/**
 * The result of a WeChat payment, posted by WXPayEntryActivity
 * with action "get_wx_pay_result"; resultCode is BaseResp.errCode (0 = paid).
 */
public class PayResultEvent {
    private final String action;
    private final int resultCode;
    private final String resultInfo;

    public PayResultEvent(String action, int resultCode, String resultInfo) {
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
