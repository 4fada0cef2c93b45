/*
 * Describes one entry of a teaching history read from JSON, mixing fields bound to explicit
 * snake_case keys with fields that have no annotation. The unannotated ones (hasMore, isUploading,
 * pos, size, ifSetSection) are reached by Jackson only through the bean names of their accessors.
 * All other members are plain getters and setters, apart from toString, which formats a few fields
 * through TimeFormatter.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.uplus.util.TimeFormatter;

/**
 * Unknown keys are skipped rather than failing the parse. Missing keys leave numbers at 0,
 * booleans false and strings null.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TeachingHistoryDetailModle {
	@JsonProperty("rtc_id")
	private String rtcId;
	@JsonProperty("quizzer_id")
	private String quizzerId;
	@JsonProperty("reply_id")
	private String replyId;
	/**
	 * Kept as a long number. toString passes it to TimeFormatter.formatMonthDay, so its printed
	 * form depends on that method.
	 */
	@JsonProperty("create_time")
	private long createTime;
	@JsonProperty("flower")
	private int flower;
	@JsonProperty("praise")
	private int praise;
	/**
	 * Per-entry cost as an int. toString hands it to TimeFormatter.formatClock with a null first
	 * argument. dayTotalCost is also an int, while monthTotalCost is a long.
	 */
	@JsonProperty("cost")
	private int cost;
	@JsonProperty("day_total_cost")
	private int dayTotalCost;
	@JsonProperty("photo_path")
	private String photoPath;
	@JsonProperty("sex")
	private int sex;
	@JsonProperty("full_name")
	private String fullName;
	@JsonProperty("area_id")
	private int areaId;
	@JsonProperty("area")
	private String area;
	@JsonProperty("grade_id")
	private int gradeId;
	@JsonProperty("grade")
	private String grade;
	private int hasMore;
	@JsonProperty("image_path")
	private String imagePath;
	@JsonProperty("upload_status")
	private int uploadStatus;
	/**
	 * uploadFileSize and hasUploadSize are two long counts kept next to uploadStatus and the
	 * unannotated isUploading flag. Nothing in this class compares them.
	 */
	@JsonProperty("upload_file_size")
	private long uploadFileSize;
	@JsonProperty("has_upload_size")
	private long hasUploadSize;
	@JsonProperty("month_total_cost")
    private long monthTotalCost;
	@JsonProperty("teacher_account")
	private String teacherAccount;
	@JsonProperty("title")
	private String title;
	@JsonProperty("replayer_link")
	private String replayerLink;
	@JsonProperty("first_rtc_time")
	private long firstRtcTime;
	/**
	 * Its getter is named getOverdue instead of isOverdue. Jackson still treats it as the accessor
	 * of property overdue.
	 */
	@JsonProperty("overdue")
	private boolean overdue;
    
    /**
     * The accessors are isUploading and setUploading, so the bean property Jackson sees is named
     * uploading, not isUploading.
     */
    private boolean isUploading;
    
    /**
     * pos and size carry no JSON keys. They exist only through their accessors as properties pos
     * and size.
     */
    private int pos;
    
    private int size;
    /**
     * Filled from user_id, which is separate from teacherAccount, which is read from
     * teacher_account.
     */
    @JsonProperty("user_id")
    private String teacherAccountId;
    
    /**
     * The JSON key free feeds an int named recordStatus, so code searching for free will not find
     * the field by name.
     */
    @JsonProperty("free")
    private int recordStatus;
    
	private boolean ifSetSection;
    
    @JsonProperty("time_range")
    private int timeRange;
    
    /**
     * Plain int with no boolean helper, unlike TeacherAuthMsg, which adds isInternship.
     */
    @JsonProperty("internship")
    private  int  internship;
    
    
    
    @Override
	public String toString() {
		// Output starts with the label TeacherTeachingHistoryDetailModle and covers only the three
		// ids, createTime, flower, praise and cost. All other fields are left out of the text.
		return "TeacherTeachingHistoryDetailModle [rtcId=" + rtcId
				+ ", quizzerId=" + quizzerId + ", replyId=" + replyId
				+ ", createTime=" + TimeFormatter.getInstance().formatMonthDay(createTime)
				+ ", flower=" + flower + ", praise=" + praise + ", cost="
				+ TimeFormatter.formatClock(null, cost) + "]";
	}

	public int getInternship() {
		return internship;
	}

	public void setInternship(int internship) {
		this.internship = internship;
	}

	public int getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(int timeRange) {
		this.timeRange = timeRange;
	}

	public boolean getOverdue() {
		return overdue;
	}

	public void setOverdue(boolean overdue) {
		this.overdue = overdue;
	}

	public String getTeacherAccountId() {
		return teacherAccountId;
	}

	public void setTeacherAccountId(String teacherAccountId) {
		this.teacherAccountId = teacherAccountId;
	}

	public int getRecordStatus() {
		return recordStatus;
	}

	public void setRecordStatus(int recordStatus) {
		this.recordStatus = recordStatus;
	}

	public boolean isIfSetSection() {
		return ifSetSection;
	}

	public void setIfSetSection(boolean ifSetSection) {
		this.ifSetSection = ifSetSection;
	}

	public boolean isUploading() {
		return isUploading;
	}

	public void setUploading(boolean isUploading) {
		this.isUploading = isUploading;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getRtcId() {
		return rtcId;
	}

	public void setRtcId(String rtcId) {
		this.rtcId = rtcId;
	}

	public String getQuizzerId() {
		return quizzerId;
	}

	public void setQuizzerId(String quizzerId) {
		this.quizzerId = quizzerId;
	}

	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getFlower() {
		return flower;
	}

	public void setFlower(int flower) {
		this.flower = flower;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public int getDayTotalCost() {
		return dayTotalCost;
	}

	public void setDayTotalCost(int dayTotalCost) {
		this.dayTotalCost = dayTotalCost;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public int getHasMore() {
		return hasMore;
	}

	public void setHasMore(int hasMore) {
		this.hasMore = hasMore;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public long getMonthTotalCost() {
		return monthTotalCost;
	}

	public void setMonthTotalCost(long monthTotalCost) {
		this.monthTotalCost = monthTotalCost;
	}

	public long getUploadFileSize() {
		return uploadFileSize;
	}

	public void setUploadFileSize(long uploadFileSize) {
		this.uploadFileSize = uploadFileSize;
	}

	public long getHasUploadSize() {
		return hasUploadSize;
	}

	public void setHasUploadSize(long hasUploadSize) {
		this.hasUploadSize = hasUploadSize;
	}

	public String getTeacherAccount() {
		return teacherAccount;
	}

	public void setTeacherAccount(String teacherAccount) {
		this.teacherAccount = teacherAccount;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getReplayerLink() {
		return replayerLink;
	}

	public void setReplayerLink(String replayerLink) {
		this.replayerLink = replayerLink;
	}
	
}
