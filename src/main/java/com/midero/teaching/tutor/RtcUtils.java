package com.midero.teaching.tutor;

import android.os.Build;
import android.util.Log;

/**
 * Small helpers for the call audio code.
 */
public final class RtcUtils {

	private RtcUtils() {
	}

	/**
	 * Fails fast on a broken invariant, such as selecting an audio device that is not available.
	 */
	public static void assertIsTrue(boolean condition) {
		if (!condition) {
			throw new AssertionError("Expected condition to be true");
		}
	}

	/**
	 * The current thread's name and id, for log lines.
	 */
	public static String getThreadInfo() {
		return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
	}

	public static void logDeviceInfo(String tag) {
		Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE + ", Brand: "
				+ Build.BRAND + ", Device: " + Build.DEVICE + ", Id: " + Build.ID + ", Hardware: " + Build.HARDWARE
				+ ", Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT);
	}
}
