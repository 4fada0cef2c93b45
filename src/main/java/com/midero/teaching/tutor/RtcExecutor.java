package com.midero.teaching.tutor;

import com.midero.uplus.util.AppLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * One worker thread per tutoring session. Tasks run one at a time in the order they were posted, so
 * signalling, WebRTC callbacks and disconnects never overlap.
 */
public class RtcExecutor {
	private static final String TAG = "RtcExecutor";
	private static int threadCount = 0;
	private ExecutorService executor;

	/**
	 * Starts the worker thread. A second call keeps the running one.
	 */
	public synchronized void prepare() {
		if (executor == null) {
			final String name = "RtcExecutor-" + (++threadCount);
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, name);
					thread.setDaemon(true);
					return thread;
				}
			});
		}
	}

	/**
	 * Tasks posted before release still run, so a disconnect queued just before release is sent.
	 * Later tasks are dropped.
	 */
	public synchronized void release() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * A task posted before prepare or after release is logged and dropped. A task that throws is
	 * logged, and the worker goes on with the next one.
	 */
	public synchronized void execute(final Runnable runnable) {
		if (executor == null) {
			AppLogger.warn(TAG, "execute after release, task dropped");
			return;
		}
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						runnable.run();
					} catch (RuntimeException e) {
						AppLogger.error(TAG, "task failed: " + e);
						e.printStackTrace();
					}
				}
			});
		} catch (RejectedExecutionException e) {
			AppLogger.warn(TAG, "execute rejected, task dropped");
		}
	}
}
