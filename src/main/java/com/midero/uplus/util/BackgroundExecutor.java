/*
 * Runs Runnables off the calling thread through two process-wide pools. The cached pool may run
 * tasks concurrently and in any order; the single-thread pool runs them one after another in
 * submission order.
 */
package com.midero.uplus.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @category 后台任务执行器.
 */
public class BackgroundExecutor {

    private static ExecutorService cachedPool = Executors.newCachedThreadPool();
    private static ExecutorService singlePool = Executors.newSingleThreadExecutor();

    public static void executeAsync(Runnable runnable) {
        // Submission errors are printed and swallowed here, whereas executeSerial lets them reach
        // the caller.
        try {
            cachedPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void executeSerial(Runnable runnable) {
        singlePool.execute(runnable);
    }
}
