// Stand-in for the Tencent open SDK (QQ sign-in): Tencent, which never signs anyone in.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Ends the QQ session; nobody is ever signed in here, so there is nothing to revoke. */
    public void logout(Context context) {
    }
}
