/*
 * Mutable year and month pair; MonthAdapter prints each one as the year, 年, the month and 月.
 */
package com.midero.teaching.teacher;

public class YearMonth {

	private int year;
	private int month;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

}
