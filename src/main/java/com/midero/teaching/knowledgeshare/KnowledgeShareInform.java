/*
 * Holds a report: the id of the reported topic or comment, a numeric reason, a description, and a
 * ReportType saying which kind of target it is. It carries no Jackson annotations, and desc has a
 * getter but no setter here.
 */
package com.midero.teaching.knowledgeshare;

import java.io.Serializable;

public class KnowledgeShareInform implements Serializable {
	/** 举报帖子或者评论Id */
	private String topicOrCommentId;
	/** 举报原因 */
	private int informReason;
	/** 举报描述 */
	private String desc;
	/** 举报类型（帖子、评论） */
	private ReportType informType;
	
	public ReportType getInformType() {
		return informType;
	}

	public void setInformType(ReportType reportType) {
		this.informType = reportType;
	}

	public String getTopicOrCommentId() {
		return topicOrCommentId;
	}

	public void setTopicOrCommentId(String topicOrCommentId) {
		this.topicOrCommentId = topicOrCommentId;
	}

	public int getInformReason() {
		return informReason;
	}

	public void setInformReason(int informReason) {
		this.informReason = informReason;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public String toString() {
		return "KnowledgeShareInform [topicOrCommentId=" + topicOrCommentId
				+ ", informReason=" + informReason + ", desc=" + desc
				+ ", informType=" + informType + "]";
	}
	
	
}
