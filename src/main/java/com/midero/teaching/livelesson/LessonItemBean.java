/*
 * Holds one lesson as read from JSON by Jackson, with unknown keys ignored. Most fields map from
 * snake_case keys through @JsonProperty and are read through getters. A few fields have no JSON
 * key and are filled by app code through setters: sortType, lessonSource, ifPublishedOrMyLesson,
 * lessonLeftTime, imagePrefix and lessonChannel. PublishedLiveLessonFragment builds bare instances
 * as list templates, setting only the phase, subject, sort type, source and published flag.
 * Serializable lets instances be passed in Bundles or Intents.
 */
package com.midero.teaching.livelesson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.uplus.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Description 课程metadata
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LessonItemBean implements Serializable {
    // 课程ID
    @JsonProperty(value = "id")
    private String lessonId;
    // 课程名称
    @JsonProperty(value = "name")
    private String lessonName;
    // 总时间
    @JsonProperty(value = "length")
    private int totalTime;
    // 开始时间
    @JsonProperty(value = "pre_begin_time")
    private long startTime;
    // 结束时间
    @JsonProperty(value = "pre_end_time")
    private long endTime;
    /**
     * show_status feeds lessonStatus; the separate status key feeds actualLessonStatus below.
     */
    @JsonProperty(value = "show_status")
    private int lessonStatus;
    @JsonProperty(value = "description")
    private String lessonDes;
    @JsonProperty(value = "price")
    private float price;
    /**
     * limit_student_count is read into sits, exposed by getSits.
     */
    @JsonProperty(value = "limit_student_count")
    private int sits;
    /**
     * Filled from student_count_show and returned by getPayNum.
     */
    @JsonProperty(value = "student_count_show")
    private int payNum;
    /**
     * Has a setter so list templates can copy the phase from the current lesson.
     */
    @JsonProperty(value = "phase_id")
    private int phaseId;
    /**
     * Read from JSON and printed by toString, with no getter.
     */
    @JsonProperty(value = "grade_id")
    private int gradeId;
    /**
     * Set per page on templates; PublishedLiveLessonFragment gives each pager page its own value.
     */
    @JsonProperty(value = "subject_id")
    private int subjectId;
    @JsonProperty(value = "room_id")
    private String roomId;
    @JsonProperty(value = "room_password")
    private String roomPassword;
    /**
     * The annotation binds to the teacherInfo field below, even though a line comment sits between
     * them.
     */
    @JsonProperty(value = "teacher")
    //老师信息
    private UserInfo teacherInfo;
    /**
     * Null when the key is absent; getVideos returns this same list.
     */
    @JsonProperty(value = "videos")
    private ArrayList<String> videos;
    /**
     * This key is camelCase, unlike the other snake_case keys, so it must match the server
     * exactly.
     */
    @JsonProperty(value = "hasMore")
    private boolean hasMore;
    /**
     * paginateZone and paginateId come from JSON but also have setters, so app code can overwrite
     * them.
     */
    @JsonProperty(value = "paginate_zone")
    private int paginateZone;
    @JsonProperty(value = "paginate_id")
    private String paginateId;

    /**
     * Has no JSON key of its own; list templates copy it from the current lesson.
     */
    @JsonIgnoreProperties
    private int sortType;
    
    /**
     * Copied onto each tab template from the current lesson, like sortType.
     */
    @JsonIgnoreProperties
    private int lessonSource;
    
    @JsonIgnoreProperties
    // 标识是已发布的公开课还是我的课程
    // true是已发布，false时我的课程
    private boolean ifPublishedOrMyLesson;
    
    @JsonProperty(value = "has_bought")
    private boolean hasBought;

    @JsonProperty(value = "is_sold_out")
    private boolean isSoldOut;
    
    @JsonProperty(value = "interact_count")
    private long interactCount;
    
    /**
     * Set only through its setter; no JSON key feeds it.
     */
    @JsonIgnoreProperties
    private long lessonLeftTime;

    /**
     * Written by setImagePrefix, has no getter, and appears in toString.
     */
    @JsonIgnoreProperties
    private String imagePrefix;
    
    //课程视频Url信息
    @JsonIgnoreProperties
    private PullStreamInfo lessonChannel;
    
    /**
     * Exposed as isLessonCancelled, which does not match the field name.
     */
    @JsonProperty(value = "is_cancelled")
    private boolean ifLessonCancel;
    
    @JsonProperty(value = "upload_status")
    private int uploadStatus;
    
    @JsonProperty(value = "status")
    private int actualLessonStatus;
    
    
    /**
     * A separate key from length, which feeds totalTime.
     */
    @JsonProperty(value = "video_length")
    private int videoLength;

    //视频是否准备好
    @JsonProperty(value = "is_ready")
    private boolean isReady;

    //实际虚假人数
    @JsonProperty(value = "initial_attend_num")
    private long virtualNum;

    @JsonProperty(value = "applicable_people")
    private String applicablePeople;
    
    /**
     * Read from JSON with a getter and no setter.
     */
    @JsonProperty(value = "course_category")
    private int courseCategory;
    

    public int getCourseCategory() {
        return courseCategory;
    }

    public String getApplicablePeople() {
        return applicablePeople;
    }

    public int getLessonSource() {
        return lessonSource;
    }

    public void setLessonSource(int lessonSource) {
        this.lessonSource = lessonSource;
    }

    public long getVirtualNum() {
        return virtualNum;
    }
    public boolean isReady() {
        return isReady;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public int getActualLessonStatus() {
        return actualLessonStatus;
    }

    public void setActualLessonStatus(int actualLessonStatus) {
        this.actualLessonStatus = actualLessonStatus;
    }

    public boolean isLessonCancelled() {
        return ifLessonCancel;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }
    /**
     * Only toString reads the stored value back.
     */
    public void setImagePrefix(String prefix)
    {
        imagePrefix = prefix;
    }



    public PullStreamInfo getLessonChannel() {
        return lessonChannel;
    }

    public void setLessonChannel(PullStreamInfo lessonChannel) {
        this.lessonChannel = lessonChannel;
    }

    public long getLessonLeftTime() {
        return lessonLeftTime;
    }
    
    public void setLessonLeftTime(long lessonLeftTime){
        this.lessonLeftTime = lessonLeftTime;
    }
    
    public long getInteractCount() {
        return interactCount;
    }
    
    public boolean isSoldOut(){
        return isSoldOut;
    }


    /**
     * Returns true for templates built by PublishedLiveLessonFragment, which sets the flag on
     * every tab.
     */
    public boolean getIfPublishedOrMyLesson() {
        return ifPublishedOrMyLesson;
    }

    
    public void setIfPublishedOrMyLesson(boolean ifPublishedOrMyLesson) {
        this.ifPublishedOrMyLesson = ifPublishedOrMyLesson;
    }




    /**
     * Named without "get" or "is", so any lookup by getter name will not find it.
     */
    public boolean hasBought() {
        return hasBought;
    }
    
    public int getPhaseId(){
        return phaseId;
    }
    
    public void setPhaseId(int phaseId){
        this.phaseId = phaseId;
    }

    public String getRoomId() {
        return roomId;
    }
    
    public String getRoomPassword() {
        return roomPassword;
    }

    public ArrayList<String> getVideos() {
        return videos;
    }
    

    public float getPrice() {
        return price;
    }

    public int getPaginateZone() {
        return paginateZone;
    }
    
    public UserInfo getTeacherInfo() {
        return teacherInfo;
    }
    
    public void setPaginateZone(int paginateZone){
        this.paginateZone = paginateZone;
    }

    public String getPaginateId() {
        return paginateId;
    }
    
    public void setPaginateId(String value){
        this.paginateId = value;
    }

    public int getPayNum() {
        return payNum;
    }

    public String getLessonDes() {
        return lessonDes;
    }

    public boolean isHasMore() {
        return hasMore;
    }
    
    public void setHasMore(boolean hasMore){
        this.hasMore = hasMore;
    }
    
    public int getSortType() {
        return sortType;
    }
    
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
    
    public int getSits() {
        return sits;
    }

    public int getSubjectId() {
        return subjectId;
    }
    
    public void setSubjectId(int subjectId){
        this.subjectId = subjectId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getLessonName() {
        return lessonName;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getLessonStatus() {
        return lessonStatus;
    }
    
    public void setLessonStatus(int lessonStatus){
        this.lessonStatus = lessonStatus;
    }

    /**
     * Logging text covering most fields; lessonSource, applicablePeople and courseCategory are not
     * included.
     */
    @Override
    public String toString() {
        return "LessonItemBean [lessonId=" + lessonId + ", lessonName="
                + lessonName + ", totalTime=" + totalTime + ", startTime="
                + startTime + ", endTime=" + endTime + ", lessonStatus="
                + lessonStatus + ", lessonDes=" + lessonDes + ", price="
                + price + ", sits=" + sits + ", payNum=" + payNum
                + ", phaseID=" + phaseId + ", gradeId=" + gradeId
                + ", subjectId=" + subjectId + ", roomId=" + roomId
                + ", roomPassword=" + roomPassword + ", teacherInfo="
                + teacherInfo + ", videos=" + videos + ", hasMore=" + hasMore
                + ", paginateZone=" + paginateZone + ", paginateId="
                + paginateId + ", sortType=" + sortType + ", ifPublishedOrMyLesson=" + ifPublishedOrMyLesson
                + ", hasBought=" + hasBought + ", isSoldOut=" + isSoldOut
                + ", interactCount=" + interactCount + ", lessonLeftTime="
                + lessonLeftTime + ", imagePrefix=" + imagePrefix
                + ", lessonChannel=" + lessonChannel + ", ifLessonCancel="
                + ifLessonCancel + ", uploadStatus=" + uploadStatus + ", actualLessonStatus="
                + actualLessonStatus + ", videoLength=" + videoLength + ", isReady=" + isReady
                + ", virtualNum=" + virtualNum + "]";
    }

}
