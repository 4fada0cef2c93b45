/*
 * Carries one fan record parsed from JSON by Jackson. Fields tagged with JsonProperty take the
 * snake_case key they name, and the class-level ignoreUnknown lets extra keys pass without error.
 * The getters feed each row drawn by TeacherListAdapter.
 */
package com.midero.teaching.teacher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FanDetailItem {
	@JsonProperty("photo_path")
	private String photoPath;
	@JsonIgnoreProperties
	private int gradeId;
	@JsonProperty("grade")
	private String grade;
	@JsonProperty("sex")
	private int sex;
	@JsonProperty("full_name")
	private String fullName;
	@JsonIgnoreProperties
	private String areaId;
	@JsonProperty("area")
	private String area;
	@JsonProperty("city")
	private String city;
	
	/**
	 * Primitive, so it reads as 0 when the JSON has no insert_time key.
	 */
	@JsonProperty("insert_time")
	private long insertTime;
	@JsonProperty("flower_count")
	private int flowerCount;
	/**
	 * Filled from the JSON "cost" key; as a boxed Long it stays null when that key is missing.
	 */
	@JsonProperty("cost")
	private Long tutorTime;
	@JsonIgnoreProperties
	private int identityType;
	/**
	 * Drives the light-yellow row highlight in TeacherListAdapter.
	 */
	@JsonProperty("is_new")
	private boolean isNew;
	@JsonIgnoreProperties
	private int fansNum;
	private boolean hasMore;

	public String getCity() {
		return city;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public String getGrade() {
		return grade;
	}

	public String getFullName() {
		return fullName;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public int getFlowerCount() {
		return flowerCount;
	}

	public Long getTutorTime() {
		return tutorTime;
	}

	/**
	 * TeacherListAdapter passes identityType == 0 to pick which avatar display options to use.
	 */
	public int getIdentityType() {
		return identityType;
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * The labels differ from the field names: photoPath prints as headImgUrl, and insertTime
	 * appears twice, as timeStamp and as insertTime.
	 */
	@Override
	public String toString() {
		return "FansDetailItem [headImgUrl=" + photoPath + ", gradeId=" + gradeId + ", grade="
				+ grade + ", sex=" + sex + ", fullName=" + fullName + ", area_id="
				+ areaId + ", area=" + area + ", timeStamp=" + insertTime + ", sendflowers=" + flowerCount + ", tutorTime="
				+ tutorTime + ", identityType=" + identityType + ", isNewfans=" + isNew + ", insertTime=" + insertTime
				+ ", fansNum=" + fansNum + ", hasMore=" + hasMore + "]";
	}

}
