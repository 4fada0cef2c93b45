// Stand-in for the Umeng social SDK: UMServiceFactory, which hands out the sign-in service; a sign-in answers "not signed in" unless a test has set an identity for that platform.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.EnumMap;
import java.util.Map;

public class UMServiceFactory {

    private static final Map<SHARE_MEDIA, Bundle> IDENTITIES = new EnumMap<SHARE_MEDIA, Bundle>(SHARE_MEDIA.class);

    private UMServiceFactory() {
    }

    public static UMSocialService getUMSocialService(String descriptor) {
        return new StandInSocialService();
    }

    /**
     * Test hook: the next sign-ins with platform succeed with this uid and access token; a null
     * uid makes them answer "not signed in" again.
     */
    public static synchronized void setSignedInIdentity(SHARE_MEDIA platform, String uid, String accessToken) {
        if (uid == null) {
            IDENTITIES.remove(platform);
            return;
        }
        Bundle value = new Bundle();
        value.putString("uid", uid);
        value.putString("access_token", accessToken);
        IDENTITIES.put(platform, value);
    }

    private static synchronized Bundle identityOf(SHARE_MEDIA platform) {
        Bundle value = IDENTITIES.get(platform);
        return value != null ? new Bundle(value) : null;
    }

    private static class StandInSocialService implements UMSocialService {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void doOauthVerify(Context context, final SHARE_MEDIA platform,
                final SocializeListeners.UMAuthListener listener) {
            listener.onStart(platform);
            final Bundle value = identityOf(platform);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (value != null) {
                        listener.onComplete(value, platform);
                    } else {
                        listener.onCancel(platform);
                    }
                }
            });
        }

        @Override
        public void deleteOauth(Context context, SHARE_MEDIA platform,
                final SocializeListeners.SocializeClientListener listener) {
            listener.onStart();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(200);
                }
            });
        }
    }
}
