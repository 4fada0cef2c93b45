// Stand-in for Square's LeakCanary (com.squareup.leakcanary:leakcanary-android 1.x): install(Application) starts leak watching; here no activity is watched and nothing is reported.
package com.squareup.leakcanary;

import android.app.Application;

public final class LeakCanary {

    private LeakCanary() {
    }

    /** Accepts the application; watches nothing. */
    public static void install(Application application) {
    }
}
