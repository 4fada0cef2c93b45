package com.midero.uplus.util;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	private static final TimeZone CHINA_TIME_ZONE = TimeZone.getTimeZone("GMT+8");

	/** A calendar in China time (GMT+8) set to the server-corrected current time. */
	public static Calendar getChinaCalendar() {
		Calendar calendar = Calendar.getInstance(CHINA_TIME_ZONE, Locale.CHINESE);
		calendar.setTimeInMillis(ClockTimer.getClockMillis());
		return calendar;
	}
}
