/*
 * Says whether a report targets a topic or a comment.
 */
package com.midero.teaching.knowledgeshare;

public enum ReportType {
	    REPORT_TOPIC_TYPE,
	    REPORT_COMMENT_TYPE
}
