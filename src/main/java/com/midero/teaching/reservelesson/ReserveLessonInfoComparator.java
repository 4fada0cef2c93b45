/*
 * Orders reservation lessons by begin time, earliest first, for use where an untyped Comparator is
 * expected; each argument must be a ReserveLessonInfo.
 */
package com.midero.teaching.reservelesson;

import com.midero.uplus.model.ReserveLessonInfo;

import java.util.Comparator;

/**
 * 预约课程信息比较器，按时间从小到大<br>
 * 
 */
public class ReserveLessonInfoComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareBeginTime((ReserveLessonInfo) lhs, (ReserveLessonInfo) rhs);
	}

	/**
	 * 按课程开始时间比较大小,开始时间越大的，越在list后面<br>
	 */
	public int compareBeginTime(ReserveLessonInfo lhs, ReserveLessonInfo rhs) {
		// The millisecond difference is divided to whole seconds, so begin times 5000 and 2000
		// give 3; gaps under one second compare as 0.
		return (int) ((lhs.getBeginTime() - rhs.getBeginTime()) / 1000);
	}
}
