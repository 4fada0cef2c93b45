// Stand-in for the Umeng social SDK: UMWXHandler, WeChat sign-in/share, which only checks whether WeChat is installed.
package com.umeng.socialize.weixin.controller;

import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final Context context;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.context = context;
    }

    /** True when the package manager knows the WeChat app. */
    public boolean isClientInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
