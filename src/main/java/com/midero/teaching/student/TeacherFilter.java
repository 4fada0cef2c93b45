/*
 * Holds two integer filter values, a phase id and a teacher type, with a copy constructor and
 * value-based equality, so two filters with the same pair compare equal and hash alike.
 */
package com.midero.teaching.student;

public class TeacherFilter {
	private int phaseId;
	private int teacherType;

	public TeacherFilter() {
		super();

	}

	/**
	 * Copies both values through the other filter's getters; a null argument throws
	 * NullPointerException.
	 */
	public TeacherFilter(TeacherFilter filter) {
		super();
		phaseId = filter.getPhaseId();
		teacherType = filter.getTeacherType();

	}

	public int getPhaseId() {
		return phaseId;
	}

	public void setPhaseId(int phaseId) {
		this.phaseId = phaseId;
	}

	public int getTeacherType() {
		return teacherType;
	}

	public void setTeacherType(int teacherType) {
		this.teacherType = teacherType;
	}

	@Override
	public boolean equals(Object object) {
		boolean result = true;
		if (this != object) {
			if (object == null || getClass() != object.getClass()) {
				result = false;
			} else {
				TeacherFilter other = (TeacherFilter) object;
				if (this.teacherType != other.teacherType) {
					result = false;
				} else if (this.phaseId != other.phaseId) {
					result = false;
				}
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public int hashCode() {
		int hash;

		// Example: teacherType 2 and phaseId 5 give 31 * 2 + 5 = 67.
		hash = 31 * teacherType + phaseId;

		return hash;
	}

	@Override
	public String toString() {
		return "TutorTeacherFilter{" + "teacherType=" + teacherType + ", phaseId="
				+ phaseId + '}';
	}
}
