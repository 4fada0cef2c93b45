package com.midero.uplus.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

	private static final AtomicInteger sequence = new AtomicInteger();

	/**
	 * An id unique within the process: the time as yyyyMMddHHmmssSSS followed by a three-digit
	 * sequence number, e.g. "20160503140501123007".
	 */
	public static String generate(long timeMillis) {
		int seq = (sequence.getAndIncrement() & 0x7fffffff) % 1000;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(timeMillis))
				+ String.format(Locale.US, "%03d", seq);
	}

	/** "2016-05-03 14:05:01.123". */
	public static String formatTime(long timeMillis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
	}
}
