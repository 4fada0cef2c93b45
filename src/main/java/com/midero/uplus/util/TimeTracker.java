/*
 * Measures elapsed wall-clock time between startTiming and stopTiming calls that share a name, and
 * logs the result. Start times live in one map, and every access synchronizes on it.
 */
package com.midero.uplus.util;

import java.util.HashMap;
import java.util.Map;

/**
 * @category 计时器.
 */
public class TimeTracker {
    private static final String TAG = TimeTracker.class.getSimpleName();
    private static Map<String, Long> startTimes = new HashMap<String, Long>();

    /**
     * 开始计数
     *
     * @param name
     */
    public static void startTiming(String name) {
        startTiming(TAG, name);
    }

    /**
     * 开始计数
     *
     * @param tag
     * @param name
     */
    public static void startTiming(String tag, String name) {
        long time = System.currentTimeMillis();
        synchronized (startTimes) {
            // Keyed by name only: the tag does not separate entries, and a second start under the
            // same name overwrites the first.
            startTimes.put(name, time);
        }
    }

    /**
     * 停止计数
     *
     * @param name
     */
    public static void stopTiming(String name) {
        stopTiming(TAG, name);
    }

    /**
     * 停止计数
     *
     * @param tag
     * @param name
     */
    public static void stopTiming(String tag, String name) {
        long endTime = System.currentTimeMillis();
        synchronized (startTimes) {
            Long startTime = startTimes.get(name);
            // A stop without a matching start logs nothing, and the entry is removed, so a
            // repeated stop is also silent. A timer started at 1000 ms and stopped at 1350 ms logs
            // 350 under the given tag.
            if (startTime != null) {
                startTimes.remove(name);
                long timeUsed = endTime - startTime;
                AppLogger.info(tag, name + " during = " + timeUsed);

            }
        }
    }
}
