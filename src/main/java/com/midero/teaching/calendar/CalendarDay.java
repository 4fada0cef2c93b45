/*
 * Holds one calendar cell as the day's time in milliseconds plus a type code. equals and hashCode
 * compare both fields, so the same day with two different types counts as two values, and
 * setDayType changes the hash of an instance already stored in a hash-based collection.
 */
package com.midero.teaching.calendar;

/**
 * 日历中的每一天
 */
public class CalendarDay {
	/**当天时间毫秒数*/
	private long time;
	/**天类型（历史、未来、今天，以及不可预约标志位）*/
	private int dayType;

	public CalendarDay(long time,int dayType){
		this.time = time;
		this.dayType = dayType;
	}
	public long getTime() {
		return time;
	}
	public int getDayType() {
		return dayType;
	}
	public void setDayType(int dayType) {
		this.dayType = dayType;
	}
	
	@Override
	public String toString() {
		return "CalendarDay [time=" + time + ", dayType=" + dayType + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dayType;
		// Folds the 64-bit time into the hash by XOR of its high and low halves.
		result = prime * result + (int) (time ^ (time >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CalendarDay other = (CalendarDay) obj;
		if (dayType != other.dayType)
			return false;
		if (time != other.time)
			return false;
		return true;
	}
	
	
}
