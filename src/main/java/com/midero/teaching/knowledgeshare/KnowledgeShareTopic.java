/*
 * Holds one shared-knowledge topic as mapped from JSON by Jackson, plus client-side data such as
 * the author, comments and decoded bitmaps that JSON mapping skips. Topics sort newest first by
 * insertTime, and equality depends on the id plus the pin and recommend state. diffSeconds and
 * getLastCommentTime derive timing values from insertTime and from the attached comment list.
 */
package com.midero.teaching.knowledgeshare;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.uplus.util.UplusUtils;

import java.io.Serializable;
import java.util.List;

/**话题结构(主题信息)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KnowledgeShareTopic implements Serializable, Comparable { 

	/**
	 * The JSON key "id" fills topicId; unknown keys are ignored by the class annotation.
	 */
	@JsonProperty("id")
	private String topicId; // 话题id
	/**
	 * Never read from or written to JSON, so callers must attach the author through setUserInfo.
	 */
	@JsonIgnore
	private UserInfoMini userInfo;// 话题发表人信息
	/**
	 * Treated as milliseconds: diffSeconds divides the difference by 1000.
	 */
	@JsonProperty("insert_time")
	private long insertTime; // 发表时间
	@JsonProperty("content")
	private String contentText; // 内容文字描述
	/**
	 * Has no annotation, so Jackson binds it through getSummary and setSummary under the name
	 * "summary".
	 */
	private String summary;  //内容文字摘要
	@JsonProperty("images")
	private List<String> contentImages; // 内容图片地址
	@JsonProperty("view_image_sizes")
	private List<ImageSize> contentImageSizes; //内容图片大小
	@JsonProperty("knowledge_ids")
	private List<String> knowledgeIds; //知识点id
	@JsonProperty("knowledge_names")
	private List<String> knowledgeNames; //知识点名称
	@JsonProperty("reply_count")
	private int commentCount; // 评论数量
	@JsonProperty("view_count")
	private int viewCount; //查看数量
	@JsonProperty("praise_count")
	private int praiseCount; // 赞数量
	@JsonProperty("collect_count")
	private int favorCount; // 收藏数量
	@JsonProperty("praise_user_logos")
	private List<String> praiseUserLogos; //赞头像
	
	/**
	 * The key "group_id" maps to categoryType and "type_id" to contentType, so the field names do
	 * not match the JSON keys.
	 */
	@JsonProperty("group_id")
	private int categoryType; // 话题类型id
	@JsonProperty("type_id")
	private int contentType; // 话题大类
	@JsonProperty("subject_id")
	private int subjectId; // 科目id
	@JsonIgnore
	private String gradeName; //年级名称
	@JsonProperty("grade_id")
	private int gradeId; //年级id 
	@JsonIgnore
	private String cityName; //城市名字
	@JsonProperty("city_id")
	private int cityId; //城市id
	@JsonProperty("recommend_type")
	private int recommendType; //话题推荐类型
	@JsonProperty("is_my_favorite")
	private boolean favorite; // 是否已经收藏
	@JsonProperty("is_praised_by_me")
	private boolean praised; // 是否已经赞了
	@JsonProperty("is_sys_user")
	private boolean systemUser; //是否是系统用户
	@JsonProperty("on_top")
	private boolean onTop; //是否置顶
	@JsonProperty("had_on_top")
	private boolean hadOnTop; //是否之前置顶过
	
	/**
	 * Has no annotation and is bound through its getter and setter as "extraIds".
	 */
	private List<Integer> extraIds;
	
	private String label; //标签名字
	
	@JsonIgnore
	private List<KnowledgeShareComment> comments; // 评论信息
	
	@JsonIgnore
	private List<Bitmap> contentImageBitmaps; // 内容图片
	
	/**
	 * Sorts newest first: a later insertTime on the argument gives a positive result. Example:
	 * this=5000 ms and other=9500 ms gives 1, so this goes after other. Topics
	 * with equal insertTime compare as 0. The argument must be a KnowledgeShareTopic, or the
	 * cast throws ClassCastException.
	 */
	@Override
	public int compareTo(Object object) {
		long otherTime = ((KnowledgeShareTopic) object).getInsertTime();
		return otherTime > insertTime ? 1 : (otherTime < insertTime ? -1 : 0);
	}

	public int getRecommendType() {
		return recommendType;
	}

	public void setRecommendType(int recommendType) {
		this.recommendType = recommendType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public UserInfoMini getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfoMini userInfo) {
		this.userInfo = userInfo;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	/**
	 * Returns the stored list itself, not a copy; there is no setter, so only Jackson fills it.
	 */
	public List<String> getContentImages() {
		return contentImages;
	}

	public List<ImageSize> getContentImageSizes() {
		return contentImageSizes;
	}

	public List<String> getKnowledgeIds() {
		return knowledgeIds;
	}

	public void setKnowledgeIds(List<String> knowledgeIds) {
		this.knowledgeIds = knowledgeIds;
	}

	public List<String> getKnowledgeNames() {
		return knowledgeNames;
	}

	public void setKnowledgeNames(List<String> knowledgeNames) {
		this.knowledgeNames = knowledgeNames;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public int getFavorCount() {
		return favorCount;
	}

	public void setFavorCount(int favorCount) {
		this.favorCount = favorCount;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public List<String> getPraiseUserLogos() {
		return praiseUserLogos;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean isFavor) {
		this.favorite = isFavor;
	}

	public boolean isPraised() {
		return praised;
	}

	public void setPraised(boolean isPraise) {
		this.praised = isPraise;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	/**
	 * Takes the insertTime of the last element in list order, or 0 when comments is null or empty;
	 * with comments at 1000 and 4000 it returns 4000.
	 */
	public long getLastCommentTime() {
		return !UplusUtils.isCollectionEmpty(comments) ? (comments
				.get(comments.size() - 1).getInsertTime()) : 0;
	}

	public void setComments(List<KnowledgeShareComment> comments) {
		this.comments = comments;
	}

	public List<Bitmap> getContentImageBitmaps() {
		return contentImageBitmaps;
	}

	public void setContentImageBitmaps(List<Bitmap> contentImageBitmaps) {
		this.contentImageBitmaps = contentImageBitmaps;
	}
	

	public boolean isSystemUser() {
		return systemUser;
	}

	public int getViewCount() {
		return viewCount;
	}

	public boolean isOnTop() {
		return onTop;
	}

	public void setOnTop(boolean onTop) {
		this.onTop = onTop;
	}

	public boolean isHadOnTop() {
		return hadOnTop;
	}

	public void setHadOnTop(boolean hadOnTop) {
		this.hadOnTop = hadOnTop;
	}

	public List<Integer> getExtraIds() {
		return extraIds;
	}

	public void setExtraIds(List<Integer> extraIds) {
		this.extraIds = extraIds;
	}	

	/**
	 * Hashes topicId alone, so topics that differ only in pin or recommend state share a hash; a
	 * null topicId gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((topicId == null) ? 0 : topicId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		KnowledgeShareTopic other = (KnowledgeShareTopic) obj;
		if (topicId == null) {
			if (other.topicId != null)
				return false;
		} else if (!topicId.equals(other.topicId))
			return false;
		else if(onTop != other.onTop)
			return false;
		else if(hadOnTop != other.hadOnTop)
			return false;
		else if(recommendType != other.recommendType)
			return false;
		return true;
	}

	/**
	 * Returns the argument's time minus this topic's time in whole seconds, truncated toward zero.
	 * For example, this at 5000 and the argument at 9500 gives 4, and the reverse gives -4.
	 */
	public int diffSeconds(KnowledgeShareTopic topic) {
		return (int) ((topic.getInsertTime() - insertTime) / 1000);
	}
	
	@Override
	public String toString() {
		// Leaves out summary, label, extraIds, viewCount and the pin and recommend fields;
		// comments and bitmaps are printed through their own toString.
		return "KnowledgeShareTopic [userInfo=" + userInfo
				+ ", id=" + topicId + ", time=" + insertTime
				+ ", commentCount=" + commentCount + ", contentText="
				+ contentText + ", contentImageUrls=" + contentImages
				+ ", contentImageSizes=" + contentImageSizes
				+ ", knowledgeIds=" + knowledgeIds + ", knowledgeNames="
				+ knowledgeNames + ", favorCount=" + favorCount
				+ ", praiseCount=" + praiseCount + ", praiseUserLogos="
				+ praiseUserLogos + ", isFavor=" + favorite + ", isPraise="
				+ praised + ", contentType=" + contentType + ", categoryType="
				+ categoryType + ", subjectId=" + subjectId + ", gradeName="
				+ gradeName + ", cityName=" + cityName + ", gradeId=" + gradeId
				+ ", cityId=" + cityId + ", comments=" + comments
				+ ", contentImageBitmaps=" + contentImageBitmaps + ", isSystem="+ systemUser + "]";
	}
}
