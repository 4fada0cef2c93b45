/*
 * Holds income counters. Only score and fans carry explicit JSON key names, and only the flower
 * and high-evaluation counts are exposed through getters.
 */
package com.midero.teaching.teacher;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IncomeStatistics {
	private int flowerCount;
	private int evaluateHighCount;

	private long tutorTime;
	private int tutorStudentCount;
	@JsonProperty("score")
	private String score;
	@JsonProperty("fans")
	private int fans;

	public int getFlowerCount() {
		return flowerCount;
	}

	public int getEvaluateHighCount() {
		return evaluateHighCount;
	}

	/**
	 * The score field is printed under the label googResponse.
	 */
	@Override
	public String toString() {
		return "IncomeStatistics [flowerCount=" + flowerCount + ", evaluteHighCount=" + evaluateHighCount
				+ ", tutorTime=" + tutorTime + ", tutorStudentCount=" + tutorStudentCount + ", googResponse=" + score
				+ ", fans=" + fans + "]";
	}
}
