// Stand-in for the QQ wallet open-pay SDK: BaseResponse, an answer from mobile QQ.
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {

    public int retCode;

    public String retMsg;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[retCode=" + retCode + ", retMsg=" + retMsg + "]";
    }
}
