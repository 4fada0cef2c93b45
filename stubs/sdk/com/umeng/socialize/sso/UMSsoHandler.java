// Stand-in for the Umeng social SDK: UMSsoHandler, the base of the third-party sign-in handlers.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

    /** Takes the result of a sign-in screen; no sign-in screen is ever opened here, so nothing is signed in. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
