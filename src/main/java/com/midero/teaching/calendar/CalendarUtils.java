/*
 * Builds the dates for the calendar grid from TimeUtils.getChinaCalendar, with Monday as the first
 * day of the week. getToday and getWeekStartDate zero the time-of-day fields, so buildMonthDays
 * can match today by exact millisecond equality while stepping one day at a time through 35 days
 * from this week's Monday. Each day is typed past, today or future, and days 30 or more after
 * today also get the 0x40 bit.
 */
package com.midero.teaching.calendar;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarUtils {

	public static Calendar getToday() {
		Calendar date = createWeekCalendar();
		clearTime(date);
		return date;
	}

	public static long getTodayMillis() {
		return getToday().getTimeInMillis();
	}

	public static Calendar getWeekStartDate() {
		Calendar date = createWeekCalendar();
		clearTime(date);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so the subtraction gives days since
		// Monday: Wednesday 4 gives 2, and Sunday gives -1, which wraps to 6.
		int dayOfWeek = date.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		if (dayOfWeek < 0) {
			dayOfWeek += 7;
		}
		date.add(Calendar.DAY_OF_WEEK, -dayOfWeek);
		return date;
	}

	public static Calendar createWeekCalendar() {
		Calendar c = TimeUtils.getChinaCalendar();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		return c;
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static boolean isSameMinute(long time1, long time2) {
		// Compares whole minutes since the epoch by integer division, so any two times within the
		// same calendar minute match.
		int minutes1 = (int) (time1 / (60 * 1000));
		int minutes2 = (int) (time2 / (60 * 1000));
		return minutes1 == minutes2;
	}

	/**
	 * Every day shows its number except the 1st of a month other than today's, which shows the
	 * month; the 1st of March while today is in February gives "3" followed by the calendar_month
	 * text.
	 */
	public static String formatDayLabel(Calendar date, Calendar today) {
		int day = date.get(Calendar.DAY_OF_MONTH);
		if (day != 1) {
			return day + "";
		}
		int month = date.get(Calendar.MONTH);
		if (month == today.get(Calendar.MONTH)) {
			return day + "";
		}
		return (month + 1) + ResourceCache.getString(R.string.calendar_month);
	}

	public static List<CalendarDay> buildMonthDays() {
		List<CalendarDay> days = new ArrayList<CalendarDay>();
		Calendar startDate = getWeekStartDate();
		long todayMillis = getTodayMillis();
		int todayIndex = 0;
		// 从本周一起共五周 35 天
		int cs = 35;
		for (int i = 0; i < cs; i++) {
			if (i > 0) {
				startDate.add(Calendar.DAY_OF_MONTH, 1);
			}
			int type;
			long time = startDate.getTimeInMillis();
			// Types are 2 for today, 0 for past days and 1 for future days; today always lies in
			// the first 7 days because the run starts on this week's Monday.
			if (time == todayMillis) {
				// 今天
				type = 2;
				todayIndex = i;
			} else if (time < todayMillis) {
				// 历史
				type = 0;
			} else {
				// 未来
				type = 1;
			}
			// 距今天 30 天及以后的日期加上不可预约标志
			if (i - todayIndex >= 30) {
				// todayIndex is 0 until today is reached, and earlier days have i below 7, so only
				// days after today can qualify; with today on Wednesday at index 2, indexes 32 to
				// 34 get the bit.
				type |= 0x40;
			}
			CalendarDay day = new CalendarDay(time, type);
			days.add(day);
		}
		return days;
	}
}
