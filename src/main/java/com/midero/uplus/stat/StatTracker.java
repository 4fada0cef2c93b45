/*
 * Static statistics entry points whose methods all do nothing except setTrigger, which stores its
 * argument in StatTrigger.current.
 */
package com.midero.uplus.stat;

import android.content.Context;

/**
 * 统计接口（空实现）
 */
public class StatTracker {

    static private int launchCount = 0;

    public static void init (Context ctx) {
    }

    public static void bindContext(Context context) {
    }

    public static void onAppStart() {
    }

    public static void onAppStop() {
    }

    public static void onEvent(String eventName) {
    }

    public static void sendEvent(String category, String action, String label, String... values) {
    }

    /**
     * Replaces the process-wide value read through StatTrigger.current; a null argument is stored
     * as null.
     */
    public static void setTrigger(StatTrigger trigger) {
        StatTrigger.current = trigger;
    }

    public static void flush() {

    }

    public static void upload() {

    }
}
