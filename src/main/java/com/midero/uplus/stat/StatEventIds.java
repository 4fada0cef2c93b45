package com.midero.uplus.stat;

/**
 * Holds the event ids for the app start, interval and page statistics items, kept as strings.
 */
public class StatEventIds {

    // app start 统计项
    public static String startEventId = "116";

    // 间隔统计项
    public static String timeEventId = "117";

    // 页面统计项
    public static String pageEventId = "160";
}
