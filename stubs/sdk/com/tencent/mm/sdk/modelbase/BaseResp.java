// Stand-in for the WeChat SDK (libammsdk): BaseResp, the answer WeChat hands back to the app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;

    public String errStr;

    /** The kind of request this answers (5 = pay). */
    public abstract int getType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", errCode=" + errCode + ", errStr=" + errStr + "]";
    }
}
