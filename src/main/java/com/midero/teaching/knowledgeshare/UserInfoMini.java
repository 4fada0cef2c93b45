/*
 * Holds a user profile mapped from JSON by Jackson through annotated private fields, so most
 * fields are filled only by deserialization and have getters but no setters. Keys absent from the
 * JSON leave the field at its initializer, and unknown keys are ignored. Only photo path, fan
 * count and the fans flag can be changed after mapping.
 */
package com.midero.teaching.knowledgeshare;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**用户信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoMini implements Serializable {



	/**
	 * Jackson writes this and the following annotated fields directly, since most have no setter.
	 */
	@JsonProperty("user_id")
	private String userId;
	
	@JsonProperty("photo_path")
	private String photoPath;

	@JsonProperty("phase")
	private String phase;

	/**
	 * Has no getter; it is read only by toString.
	 */
	@JsonProperty("nickname")
	private String nickname;

	/**
	 * 姓
	 */
	@JsonProperty("last_name")
	private String lastName;

	/**
	 * 全名
	 */
	@JsonProperty("full_name")
	private String fullName;

	/**
	 * 身份类型
	 */
	@JsonProperty("identity")
	private int identity;

	/**
	 * 学段
	 */
	@JsonProperty("phase_id")
	private int studyPhase = 141;

	/**
	 * Separate from city, which comes from the "city" key; toString labels this one cityName.
	 */
	@JsonProperty("area")
	private String area;

	@JsonProperty("grade")
	private String grade;

	/**
	 * 账号状态
	 */
	@JsonProperty("account_status")
	private int accountStatus;

	/**
	 * 主要教授的科目
	 */
	@JsonProperty("subject_id")
	private int subjectId;

	/**
	 * 教龄
	 */
	@JsonProperty("work_year")
	private int workYear;

	/**
	 * 教学特色
	 */
	@JsonProperty("teaching_feature")
	private String teachingFeature;

	/**
	 * 鲜花总数
	 */
	@JsonProperty("total_flowers")
	private int totalFlowers;

	/**
	 * 本月收获鲜花数
	 */
	@JsonProperty("month_flowers")
	private int monthFlowers;

	/**
	 * 辅导学生总数
	 */
	@JsonProperty("total_student")
	private int totalStudent;

	/**
	 * 本月辅导学生
	 */
	@JsonProperty("month_student")
	private int monthStudent;

	/**
	 * 总时长
	 */
	@JsonProperty("total_duration")
	private long totalDuration;

	/**
	 * 本月时长
	 */
	@JsonProperty("month_duration")
	private long monthDuration;

	/**
	 * 操作行为
	 */
	@JsonProperty("presence_type")
	private int presenceType = 3;

	/**
	 * 是否为客服(1为是)
	 */
	@JsonProperty("customer_service")
	private int customerService;

	/**
	 * 城市信息
	 */
	@JsonProperty("city")
	private String city;
	
	/**
	 * Stored as long, so large counts do not overflow an int.
	 */
	@JsonProperty("fans_count")
	private long fansCount;
	
	@JsonProperty("fans_me")
	private boolean fansMe;
	
	
	public long getFansCount() {
		return fansCount;
	}
	
	/**
	 * One of the few fields that can be changed after mapping.
	 */
	public void setFansCount(long fansCount) {
		this.fansCount = fansCount;
	}
	
	public boolean isFansMe() {
		return fansMe;
	}
	
	public void setFansMe(boolean fansMe) {
		this.fansMe = fansMe;
	}
	public String getGrade() {
		return grade;
	}

	public String getUserId() {
		return userId;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhase() {
		return phase;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFullName() {
		return fullName;
	}

	public int getIdentity() {
		return identity;
	}

	/**
	 * Returns 141 from the field initializer when the JSON has no "phase_id".
	 */
	public int getStudyPhase() {
		return studyPhase;
	}

	public String getArea() {
		return area;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public int getWorkYear() {
		return workYear;
	}

	public String getTeachingFeature() {
		return teachingFeature;
	}

	public int getTotalFlowers() {
		return totalFlowers;
	}

	public int getMonthFlowers() {
		return monthFlowers;
	}

	public int getTotalStudent() {
		return totalStudent;
	}

	public int getMonthStudent() {
		return monthStudent;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public long getMonthDuration() {
		return monthDuration;
	}

	/**
	 * Returns 3 from the field initializer when the JSON has no "presence_type".
	 */
	public int getPresenceType() {
		return presenceType;
	}

	public int getCustomerService() {
		return customerService;
	}

	public String getCity() {
		return city;
	}

	/**
	 * True only for exactly 1; values such as 0, 2 or -1 give false.
	 */
	public boolean isCustomerServiceFlag() {
		return customerService == 1;
	}

	@Override
	public String toString() {
		// Labels differ from the field names, for example accountId for userId and userName for
		// nickname. Grade, fansCount and fansMe are left out.
		return "UserInfoMini [accountId=" + userId
				+ ", userName=" + nickname + ", logoUrl=" + photoPath
				+ ", phase=" + phase + ", lastName=" + lastName
				+ ", fullName=" + fullName + ", identityType=" + identity
				+ ", studyPhase=" + studyPhase + ", cityName=" + area
				+ ", accountState=" + accountStatus + ", teachingSubject="
				+ subjectId + ", teachingAge=" + workYear + ", teachingFeature="
				+ teachingFeature + ", totalFlowers=" + totalFlowers
				+ ", monthFlowers=" + monthFlowers + ", totalTutorStudent="
				+ totalStudent + ", monthTutorStudent=" + monthStudent
				+ ", totalTutorTime=" + totalDuration + ", monthTutorTime="
				+ monthDuration + ", presenceType=" + presenceType
				+ ", customerServiceFlag=" + customerService + ", city=" + city
				+ "]";
	}

}
