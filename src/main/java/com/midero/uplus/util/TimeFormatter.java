/*
 * Converts epoch milliseconds and durations into display strings. A lazily created instance holds
 * one SimpleDateFormat per pattern, all using Locale.CHINESE. Only the full date-time and
 * file-timestamp formats are pinned to GMT+8; the rest follow the device's default time zone. The
 * duration helpers do their own arithmetic instead of date formatting, and some are static, so
 * they can be used without the instance.
 */
package com.midero.uplus.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {

	public static final String tag = TimeFormatter.class.getSimpleName();

	private static TimeFormatter instance = null;

	/**
	 * Must be declared before the formats that use it. Field initializers run top to bottom, so a
	 * later declaration would leave it null there, and createFormatWithZone would skip setting the
	 * zone.
	 */
	private TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
	private final SimpleDateFormat dateTimeFormat = createFormatWithZone("yyyy-MM-dd HH:mm:ss", timeZone);
	private final SimpleDateFormat dateTimeMillisFormat = createFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final SimpleDateFormat hourMinuteFormat = createFormat("H:mm");
	private final SimpleDateFormat monthDayFormat = createFormat("M-d");
	private final SimpleDateFormat monthDayTimeFormat = createFormat("MM月dd日 HH:mm");
	private final SimpleDateFormat weekdayFormat = createFormat("EE");
	private final SimpleDateFormat chineseMonthDayFormat = createFormat("M月d日");
	private final SimpleDateFormat chineseDateFormat = createFormat("yyyy年M月d日");
	private final SimpleDateFormat shortDateFormat = createFormat("yy-MM-dd");
	private final SimpleDateFormat fileTimestampFormat = createFormatWithZone("yyyy_MM_dd_HH_mm_ss", timeZone);
	/**
	 * Same pattern as dateTimeFormat but in the device zone, so the two outputs differ by the
	 * device's offset from GMT+8.
	 */
	private final SimpleDateFormat dateTimeNoZoneFormat = createFormat("yyyy-MM-dd HH:mm:ss");
	private final SimpleDateFormat durationFormat = createFormat("HHH:mm:ss");
	private final SimpleDateFormat timeFormat = createFormat("HH:mm:ss");
	private final SimpleDateFormat yearMonthFormat = createFormat("yyyy年MM月");
	private final SimpleDateFormat dottedDateFormat = createFormat("yyyy.MM.dd");
	private final SimpleDateFormat isoDateFormat = createFormat("yyyy-MM-dd");
	private final SimpleDateFormat shortIsoDateFormat = createFormat("yyyy-M-d");
	private final SimpleDateFormat minuteSecondFormat = createFormat("mm:ss");
	private final SimpleDateFormat hourMinuteShortFormat = createFormat("HH:mm");
	private final SimpleDateFormat chineseFullDateFormat = createFormat("yyyy年M月d日");
	private final SimpleDateFormat chineseDateTimeFormat = createFormat("yyyy年M月d日 HH:mm");
	
	private TimeFormatter() {
		
	}

	public static TimeFormatter getInstance() {
		if (instance == null) {
			synchronized (TimeFormatter.class) {
				instance = new TimeFormatter();
			}
		}
		return instance;
	}

	public String formatDateTime(long timeMillis) {
		return dateTimeFormat.format(new Date(timeMillis));
	}

	public String formatHourMinute(long timeMillis) {
		return hourMinuteFormat.format(new Date(timeMillis));
	}

	public String formatWeekday(long timeMillis) {
		return weekdayFormat.format(new Date(timeMillis));
	}

	public String formatMonthDay(long timeMillis) {
		return monthDayFormat.format(new Date(timeMillis));
	}
	
	public String formatMonthDayTime(long timeMillis) {
		return monthDayTimeFormat.format(new Date(timeMillis));
	}
	
	public String formatChineseMonthDay(long timeMillis) {
		return chineseMonthDayFormat.format(new Date(timeMillis)) + "";
	}

	public String formatChineseDateTime(long timeMillis) {
		return chineseDateTimeFormat.format(new Date(timeMillis));
	}
	
	public String formatMinuteSecond(long timeMillis) {
		return minuteSecondFormat.format(new Date(timeMillis)) + "";
	}

	public String formatShortDate(long timeMillis) {
		return shortDateFormat.format(new Date(timeMillis));
	}
	public String formatChineseDate(long timeMillis) {
		return chineseDateFormat.format(new Date(timeMillis));
	}

	public String formatFileTimestamp(long timeMillis) {
		return fileTimestampFormat.format(new Date(timeMillis));
	}

	/**
	 * Formats the current clock reading with the underscore-separated file timestamp pattern, in
	 * GMT+8.
	 */
	public String formatNow() {
		return formatFileTimestamp(ClockTimer.getClockMillis());
	}
	
	public String formatDateTimeNoZone(long timeMillis) {
		return dateTimeNoZoneFormat.format(new Date(timeMillis));
	}

	public String formatYearMonth(long timeMillis) {
		return yearMonthFormat.format(new Date(timeMillis));
	}
	
	public String formatDottedDate(long timeMillis) {
		return dottedDateFormat.format(new Date(timeMillis));
	}

	public String formatIsoDate(long timeMillis) {
		return isoDateFormat.format(new Date(timeMillis));
	}

	public String formatShortIsoDate(long timeMillis) {
		return shortIsoDateFormat.format(new Date(timeMillis));
	}
	
	/**
	 * Integer division drops the remainder, so 1999 ms becomes 1 s and prints 00:00:01.
	 */
	public String formatDurationMillis(long durationMillis) {
		return formatClock(null, durationMillis / 1000);
	}
	
	public String formatDurationSeconds(long durationSeconds) {
		return formatClock(null, durationSeconds);
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds and pads each part to two digits. Hours are
	 * not capped, so 3725 gives 01:02:05 and 360000 gives 100:00:00. A builder that is passed in
	 * is cleared and reused, and its content is also the return value.
	 */
	public static String formatClock(StringBuilder sb, long time) {
		long hours = 0;
		long minutes = 0;
		long seconds = 0;
		
		if (time >= 3600) {
			hours = time / 3600;
			time -= hours * 3600;
		}
		if (time >= 60) {
			minutes = time / 60;
			time -= minutes * 60;
		}
		seconds = time;
		
		if (sb == null) {
			sb = new StringBuilder(8);
		} else {
			sb.setLength(0);
		}

		if (hours < 10) {
			sb.append("0");
		}
		sb.append(hours + ":");
		if (minutes < 10) {
			sb.append("0");
		}
		sb.append(minutes + ":");
		if (seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);
		
		return sb.toString();
	}

	/**
	 * Any leftover past a full hour rounds up, so 3601 gives 2小时 and 7200 gives 2小时. Under an hour
	 * it truncates to whole minutes, so 3599 gives 59分钟 and 59 gives 0分钟.
	 */
	public String formatDurationRounded(int durationSeconds) {
		int hours = durationSeconds / 3600;
		int remains = durationSeconds % 3600;
		if (hours >= 1 && remains > 0) {
			hours++; // 有余数时向上取整到整小时
		}
		if (hours >= 1) {
			return hours + "小时";
		}
		int minutes = durationSeconds / 60;
		return minutes + "分钟";
	}

	/**
	 * Minutes round up, and when there are no hours the minimum is 1. So 3601 gives 1小时1分钟, 30 and
	 * 0 both give 1分钟, and 3599 gives 60分钟 rather than an hour.
	 */
	public String formatHoursMinutes(int durationSeconds) {
		int hours = durationSeconds / 3600;
		int mins = (int) Math.ceil(1.0f * (durationSeconds % 3600) / 60);
		String text = "";
		if (hours > 0) {
			text += hours + "小时"; 
			if (mins > 0) {
				text += mins + "分钟"; 
			}
		} else {
			if (mins == 0) {
				mins = 1;
			}
			text += mins + "分钟";
		}
		return text;
	}

	/**
	 * The leftover seconds round the minutes half up. So 3630 gives 1小时1分钟, 3629 gives 1小时 and
	 * 3599 gives 60分钟; under an hour the minimum shown is 1分钟.
	 */
	public String formatHoursMinutesRounded(int durationSeconds) {
		int hours = durationSeconds / 3600;
		int remains = durationSeconds % 3600;
		int minutes = remains / 60;
		int seconds = remains % 60;
		if (seconds >= 30) {
			minutes++;
		}
		String text = "";
		if (hours > 0) {
			text = hours + "小时";
			if (minutes > 0) {
				text += minutes + "分钟";
			}
		} else {
			if (minutes == 0) {
				// 不足一分钟显示1分钟
				minutes = 1;
			}
			text = minutes + "分钟";
		}
		return text;
	}

	/**
	 * Minutes are not wrapped into hours, so 3725 gives 62:05; both parts are padded to at least
	 * two digits.
	 */
	public String formatMinutesSeconds(int durationSeconds) {
		StringBuilder sb = new StringBuilder();
		int minutes = durationSeconds / 60;
		int seconds = durationSeconds % 60;

		if (minutes > 0) {
			if (minutes > 9) {
				sb.append(minutes);
			} else {
				sb.append("0" + minutes);
			}
			sb.append(":");
		} else {
			sb.append("00:");
		}
		if (seconds > 9) {
			sb.append(seconds);
		} else {
			sb.append("0" + seconds);
		}
		return sb.toString();
	}
	
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 3.14159 gives 3.14 and 2.0 gives 2.
	 * An argument that is not a Number makes DecimalFormat throw IllegalArgumentException.
	 */
	public static String formatDecimal(Object decimal){
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(decimal);
	}
	
	/**
	 * Values of 3600 seconds or more print hours to one decimal, 60 to 3599 print whole minutes,
	 * and any other non-zero value prints 1 分钟. For example, 5400 gives 1.5 小时 and 90 gives 2 分钟.
	 * String.format uses the default locale, so the decimal separator can vary.
	 */
	public static String formatStudyTime(long scond){
		String time;
		AppLogger.debug(tag, "scond" + scond);
		if((scond/60f)>=1){
			if((scond/60f/60)>=1){
				 time = String.format("%.1f", scond/60f/60)+" 小时";
			}else{
				 time = String.format("%.0f", scond/60f)+" 分钟";
			}
		} else if(scond != 0){
			time = "1 分钟";
		} else {
			time = "0 分钟";
		}
		return time;
	}
	
	public String formatHourMinuteShort(long timeMillis) {
		return hourMinuteShortFormat.format(new Date(timeMillis));
	}
	
	public String formatChineseFullDate(long timeMillis){
		return chineseFullDateFormat.format(new Date(timeMillis));
	}
	
	/**
	 * Passing no zone leaves the device's default zone in place.
	 */
	private SimpleDateFormat createFormat(String pattern) {
		return createFormatWithZone(pattern, null);
	}
	
	private SimpleDateFormat createFormatWithZone(String pattern, TimeZone timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINESE);
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		return format;
	}
}
