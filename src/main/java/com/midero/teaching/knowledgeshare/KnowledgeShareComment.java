/*
 * Maps one comment from JSON through Jackson, ignoring unknown keys; most fields are filled by
 * field annotations and exposed through getters. userInfo, gradeName and cityName are not read
 * from JSON, so code must set them after parsing. CommentAdapter reads userInfo without a null
 * check, so it must be set first. gradeName and cityName are read only by toString.
 */
package com.midero.teaching.knowledgeshare;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KnowledgeShareComment implements Serializable {
	/**
	 * The poster is set through setUserInfo, not read from JSON.
	 */
	@JsonIgnore
	private UserInfoMini userInfo;
	@JsonProperty("to_user")
	private UserInfoMini toUserInfo;
	@JsonProperty("id")
	private String uniqueId;
	@JsonProperty("feed_id")
	private String topicId;
	@JsonProperty("comment_id")
	private String commentId;
	/**
	 * CommentAdapter divides this by 1000 before formatting it as relative time.
	 */
	@JsonProperty("insert_time")
	private long insertTime;
	@JsonProperty("grade_id")
	private int gradeId;
	@JsonProperty("city_id")
	private int cityId;
	/** 年级名称 */
	@JsonIgnore
	private String gradeName;
	/** 所在城市 */
	@JsonIgnore
	private String cityName;
	/** 内容描述 */
	@JsonProperty("content")
	private String contentText;
	/**
	 * Chooses CommentAdapter's system layout, with the original post and offline reason; isSysUser
	 * only restyles the name and date.
	 */
	@JsonProperty("from_system")
	private boolean isSystem;
	/**
	 * Has no getter and is read only by toString.
	 */
	@JsonProperty("system_message")
	private boolean isSystemMessage;
	@JsonProperty("reply_to_topic_id")
	private String replyTopicId;
	/**
	 * A value of 0 makes CommentAdapter show offLineReason.
	 */
	@JsonProperty("sys_type")
	private int sysType;
	@JsonProperty("off_line_reason")
	private String offLineReason;
	@JsonProperty("original")
	private String original;
	
	/** 当前账户下此评论的状态 */
	@JsonProperty("status")
	private int status;
	
	@JsonProperty("is_sys_user")
	private boolean isSysUser;
	
	/** 被回复的topic是否已经被删除 */
	@JsonProperty("topic_del")
	private boolean topicDel;
	/**话题所属人*/
	@JsonProperty("reply_topic_owner")
	private String replyTopicOwner;

	public String getReplyTopicOwner() {
		return replyTopicOwner;
	}
	public boolean isTopicDel() {
		return topicDel;
	}
	/**
	 *　评论状态
	 */
	public int getStatus() {
		// CommentAdapter replaces the content for 3 (offline) and 4 (deleted).
		return status;
	}
	
	public boolean isSysUser() {
		return isSysUser;
	}
	public String getReplyTopicId() {
		return replyTopicId;
	}
	public int getSysType() {
		return sysType;
	}
	public String getOffLineReason() {
		return offLineReason;
	}
	public String getOriginal() {
		return original;
	}
	public UserInfoMini getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfoMini userInfo) {
		this.userInfo = userInfo;
	}

	public String getId() {
		return uniqueId;
	}

	
	
	public long getInsertTime() {
		return insertTime;
	}

	public UserInfoMini getToUserInfo() {
		return toUserInfo;
	}

	public int getGradeId() {
		return gradeId;
	}

	public int getCityId() {
		return cityId;
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public boolean isSystem() {
		return isSystem;
	}

	
	
	/**
	 * CommentAdapter logs this for every bound row. It leaves out sysType, offLineReason,
	 * original, status, isSysUser, topicDel and replyTopicOwner.
	 */
	@Override
	public String toString() {
		return "KnowledgeShareComment [userInfo=" + userInfo + ", toUserInfo="
				+ toUserInfo + ", id=" + uniqueId + ", topicId=" + topicId
				+ ", commentId=" + commentId + ", time=" + insertTime
				+ ", gradeId=" + gradeId + ", cityId=" + cityId
				+ ", gradeName=" + gradeName + ", cityName=" + cityName
				+ ", contentText=" + contentText + ", isSystem=" + isSystem
				+ ", isSystemMessage=" + isSystemMessage + ", replyTopicId="
				+ replyTopicId + "]";
	}
	
}
