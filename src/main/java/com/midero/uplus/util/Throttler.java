package com.midero.uplus.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 用来对频繁调用的事件做限制。define a throttler which runs the last callback in its designative interval</br>
 */
public final class Throttler {
    private Handler handler;
    private long lastRunTime; //milliseconds
    private long intervalMillis = 0;
    private Runnable pendingTask; //the last task to the executed
    private boolean cancelled = false;
    /**
     * Runs on the handler's thread. Removing its own callbacks drops any duplicate post, so one
     * flush runs the pending task once.
     */
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            //ensure to remove message
            handler.removeCallbacks(flushRunnable);
            runPending();
        }
    };

    /**
     * Create a throttler which run the last task among multiple times of submits in the given interval
     */
    public Throttler(long intervalMillis) {
        // Tasks run on the main thread, whichever thread makes the throttler (the reserved-lesson
        // manager can first be made on the XMPP listener's thread, which has no Looper).
        this.handler = new Handler(Looper.getMainLooper());
        this.intervalMillis = intervalMillis;
    }

    private void runPending() {
        if (!cancelled && pendingTask != null) {
            pendingTask.run();
        }
    }

    /**
     * reset the throttler</br>
     */
    public final synchronized void reset() {
        // Clearing lastRunTime lets the next submit post with zero delay.
        lastRunTime = 0;
    }

    private void cancelPending() {
        pendingTask = null;
        handler.removeCallbacks(flushRunnable);
        lastRunTime = 0;
    }

    /**
     * on called, the actions submitted before will be aborted</br>
     */
    public final synchronized void cancel() {
        // Permanent: cancelled is never cleared, so every later submit is ignored.
        cancelled = true;
        cancelPending();
    }

    /**
     * add task, the last task will be run over every interval period</br>
     */
    public final void submit(Runnable task) {
        if (cancelled) {
            return;
        }
        // Replaced on every submit, so only the latest task before a flush runs.
        this.pendingTask = task;
        long now = elapsedRealtime();
        //first test
        if (now > lastRunTime) {
            synchronized (this) {
                //atomic test
                if (now > lastRunTime) {
                    // Example: interval 1000, lastRunTime 5000, submit at 5300 gives delay 700 and
                    // lastRunTime 6000. Submits before 6000 only replace the task.
                    long delay = Math.max(lastRunTime + intervalMillis - now, 0);
                    lastRunTime = now + delay;
                    postWithDelay(delay);
                }
            }
        }
    }

    private void postWithDelay(long m) {
        handler.postDelayed(flushRunnable, m);
    }

    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

}
