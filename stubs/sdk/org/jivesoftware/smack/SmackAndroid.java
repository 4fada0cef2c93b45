// Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid (Smack 3.4 for Android): init(Context) prepares Smack for the app; on this class path Smack needs no Android set-up, so it only keeps the context.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid instance;

    private final Context context;

    private SmackAndroid(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Called once at application start; later calls return the same instance. */
    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid(context);
        }
        return instance;
    }
}
