/*
 * Maps one teaching-history record from JSON onto Java fields through Jackson, binding snake_case
 * keys such as rtc_id to camelCase fields. It also keeps a few unannotated fields (hasMore, pos,
 * size, isUploading, ifSetSection) that have no declared JSON key. toString runs the creation time
 * and cost through TimeFormatter for logging.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.uplus.util.TimeFormatter;

/**
 * Unknown JSON keys are skipped rather than failing deserialization, so extra keys in the payload
 * do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeacherTeachingHistoryDetailModle {

	/**
	 * The annotation on the private field sets the JSON key for both reading and writing; Jackson
	 * links the getter and setter to it through their matching name.
	 */
	@JsonProperty(value = "time_range")
	private int timeRange;

	@JsonProperty(value = "sex")
	private int sex;

	@JsonProperty(value = "rtc_id")
	private String rtcId;

	@JsonProperty(value = "quizzer_id")
	private String quizzerId;

	@JsonProperty(value = "reply_id")
	private String replyId;

	@JsonProperty(value = "cost")
	private int cost;
	
	/**
	 * Held as a long, like month_total_cost, create_time and upload_file_size, while cost and
	 * day_total_cost are int; values beyond int range fit only the long fields.
	 */
	@JsonProperty(value = "has_upload_size")
	private long hasUploadSize;

	@JsonProperty(value = "month_total_cost")
	private long monthTotalCost;
	@JsonProperty(value = "day_total_cost")
	private int dayTotalCost;

	@JsonProperty(value = "praise")
	private int praise;

	@JsonProperty(value = "flower")
	private int flower;

	@JsonProperty(value = "create_time")
	private long createTime;

	@JsonProperty(value = "photo_path")
	private String photoPath;

	@JsonProperty(value = "image_path")
	private String imagePath;

	@JsonProperty(value = "area_id")
	private int areaId;

	@JsonProperty(value = "area")
	private String area;

	@JsonProperty(value = "grade_id")
	private int gradeId;

	@JsonProperty(value = "grade")
	private String grade;

	@JsonProperty(value = "full_name")
	private String fullName;

	@JsonProperty(value = "upload_status")
	private int uploadStatus;

	/**
	 * Has no JsonProperty, so Jackson takes its key from the getHasMore/setHasMore pair, giving
	 * hasMore.
	 */
	private int hasMore; // 网络请求，是否有更多
	
	@JsonProperty(value = "upload_file_size")
	private long uploadFileSize;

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

	@Override
	public String toString() {
		// Sends createTime through the TimeFormatter instance and cost through the static
		// formatClock with a null first argument; only the ids, the time, flower, praise and cost
		// are printed.
		return "TeacherTeachingHistoryDetailModle [rtcId=" + rtcId + ", quizzerId=" + quizzerId
				+ ", replyId=" + replyId + ", createTime=" + TimeFormatter.getInstance().formatDateTime(createTime)
				+ ", flower=" + flower
				+ ", praise=" + praise + ", cost=" + TimeFormatter.formatClock(null, cost) + "]";
	}

	/**
	 * These four fields are not annotated, so Jackson reads and writes them under names taken from
	 * their accessors: pos, size, uploading (from isUploading/setUploading) and ifSetSection.
	 */
	private int pos;
	private int size;
	private boolean isUploading;
	private boolean ifSetSection;
	
	
	public  long getUploadFileSize() {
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
	
	public int getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(int timeRange) {
		this.timeRange = timeRange;
	}

}
