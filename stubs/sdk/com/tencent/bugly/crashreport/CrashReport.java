// Stand-in for the Tencent Bugly crash-report SDK: CrashReport, which records nothing and sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private CrashReport() {
    }

    /** Accepts the settings and reports nothing: no crash handler is installed, no network is used. */
    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
    }

    public static class UserStrategy {

        private String appChannel;

        public UserStrategy(Context context) {
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }
    }
}
