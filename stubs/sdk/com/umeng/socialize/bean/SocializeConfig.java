// Stand-in for the Umeng social SDK: SocializeConfig, which holds no sign-in handlers.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    private static final SocializeConfig INSTANCE = new SocializeConfig();

    private SocializeConfig() {
    }

    public static SocializeConfig getSocializeConfig() {
        return INSTANCE;
    }

    /** The handler waiting for requestCode's result: none, since no third-party sign-in is started here. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
