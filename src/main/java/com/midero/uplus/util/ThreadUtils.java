package com.midero.uplus.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread posting and background execution.
 */
public class ThreadUtils {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Handler of the main looper. */
	public static Handler getHandler() {
		return handler;
	}

	private static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Runs at once when called on the main thread, otherwise posts to it. */
	public static void runOnMainThread(Runnable runnable) {
		if (isMainThread()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public static void runOnUiThread(Runnable runnable) {
		runOnMainThread(runnable);
	}

	/** Always queued on the main thread, also when called there. */
	public static void post(Runnable runnable) {
		handler.post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

	/** Runs in the background, one task after another in submission order. */
	public static void execute(Runnable runnable) {
		BackgroundExecutor.executeSerial(runnable);
	}
}
