// Stand-in for the Umeng social SDK: UMSocialService, third-party sign-in and sign-out; no platform app is reached, so a sign-in answers "not signed in" (cancelled) unless a test has set an identity with UMServiceFactory.setSignedInIdentity.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

public interface UMSocialService {

    /** Signs in with platform; the answer comes to listener on the main thread. */
    void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener);

    /** Drops the sign-in with platform; the answer comes to listener on the main thread. */
    void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener);
}
