// Stand-in for the Umeng social SDK: SocializeListeners, the callbacks of third-party sign-in (UMAuthListener) and of signing out (SocializeClientListener).
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {

    private SocializeListeners() {
    }

    public interface UMAuthListener {

        void onStart(SHARE_MEDIA platform);

        /** Signed in: value holds "uid" and "access_token". */
        void onComplete(Bundle value, SHARE_MEDIA platform);

        void onError(SocializeException e, SHARE_MEDIA platform);

        /** The user left the platform's sign-in without signing in. */
        void onCancel(SHARE_MEDIA platform);
    }

    public interface SocializeClientListener {

        void onStart();

        /** status 200 means done. */
        void onComplete(int status);
    }
}
