package com.midero.uplus.model;

import java.io.Serializable;

/**
 * 考点：id 和名称。Two points are equal when their ids are equal, so a point that came back from
 * another screen replaces the same point already in a list.
 */
public class ExamPointInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String examPointId;
	private String examPoint;

	public String getExamPointId() {
		return examPointId;
	}

	public void setExamPointId(String examPointId) {
		this.examPointId = examPointId;
	}

	public String getExamPoint() {
		return examPoint;
	}

	public void setExamPoint(String examPoint) {
		this.examPoint = examPoint;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ExamPointInfo)) {
			return false;
		}
		ExamPointInfo other = (ExamPointInfo) o;
		return examPointId == null ? other.examPointId == null : examPointId.equals(other.examPointId);
	}

	@Override
	public int hashCode() {
		return examPointId == null ? 0 : examPointId.hashCode();
	}

	@Override
	public String toString() {
		return "ExamPointInfo [examPointId=" + examPointId + ", examPoint=" + examPoint + "]";
	}
}
