/*
 * Holds one message or contact entry as mapped from server JSON by Jackson. Fields annotated with
 * @JsonProperty are filled from the snake_case keys; unknown keys are skipped. Fields annotated
 * with @JsonIgnore never come from JSON and are filled by app code through setters: the chat
 * screen sets photos, the teacher account id and the sender identity before rows are drawn.
 * Several parsed fields have no getter and are seen only in toString.
 */
package com.midero.teaching.messagecenter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are ignored, so extra server fields do not make parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageItemBean {
	
	@JsonProperty(value = "phase")
	private String phase;

	@JsonProperty(value = "grade")
	private String grade;

	/**
	 * Primitive fields fall back to 0 when the key is absent.
	 */
	@JsonProperty(value = "unread_count")
	private int unreadCount;

	@JsonProperty(value = "contact_name")
	private String contactName;

	@JsonProperty(value = "city")
	private String city;

	@JsonProperty(value = "subject")
	private String subject;

	@JsonProperty(value = "contact_photo")
	private String contactPhoto;

	@JsonProperty(value = "contact_account")
	private String contactAccount;

	@JsonProperty(value = "contact_id")
	private String contactId;

	@JsonProperty(value = "user_id")
	private String userId;
	
	@JsonProperty(value = "last_msn_text")
	private String lastMsnText;

	@JsonProperty(value = "last_msn_time")
	private long lastMsnTime;

	 @JsonProperty(value = "contact_type")
	 private int contactType;
	 
	/**
	 * Filled by the chat screen from the teacher's head portrait URL; the adapter shows it for
	 * sender identity 1.
	 */
	@JsonIgnore
	private String teacherPhoto;

	/**
	 * Filled from the student's head portrait URL; the adapter shows it for sender identity 0.
	 */
	@JsonIgnore
	private String studentPhoto;

	/**
	 * Set on pushed messages so tapping the avatar can open the teacher's profile.
	 */
	@JsonIgnore
	private String teacherAccountId;

	/**
	 * The adapter passes this as the avatar id when the sender identity is neither 0 nor 1.
	 */
	@JsonIgnore
	private String studentAccountId;
	
	@JsonProperty(value = "receiver_account")
	private String receiverAccount;

	@JsonProperty(value = "sender_account")
	private String senderAccount;

	/**
	 * Milliseconds; 0 makes the adapter hide the timestamp, and the first item's value is the
	 * cursor when older messages are requested.
	 */
	@JsonProperty(value = "insert_time")
	private long insertTime;
	
	@JsonProperty(value = "text")
	private String text;
	
	/**
	 * The adapter treats 0 as student and compares this with the local identity type to choose the
	 * row layout.
	 */
	@JsonProperty(value = "sender_identity")
	private int senderIdentity;
	
	/**
	 * A blank value hides the link row; link is the target handed to OpenActivityUtils when the
	 * link is tapped.
	 */
	@JsonProperty(value = "link_text")
	private String linkText;
	
	@JsonProperty(value = "link")
	private String link;

	@JsonIgnore
	private String msgTitle;
	@JsonIgnore
	private boolean hasMore;

	public String getStudentAccountId() {
		return studentAccountId;
	}

	public void setStudentAccountId(String studentAccountId) {
		this.studentAccountId = studentAccountId;
	}

	public int getContactType() {
		return contactType;
	}

	public String getLinkText() {
		return linkText;
	}

	public String getLink() {
		return link;
	}

	public String getUserId() {
		return userId;
	}

	public int getSenderIdentity() {
		return senderIdentity;
	}

	/**
	 * The chat screen overrides the parsed value on pushed messages to mark which side sent them.
	 */
	public void setSenderIdentity(int senderIdentity) {
		this.senderIdentity = senderIdentity;
	}

	public String getPhase() {
		return phase;
	}

	public String getGrade() {
		return grade;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public String getContactName() {
		return contactName;
	}

	public String getCity() {
		return city;
	}

	public String getSubject() {
		return subject;
	}

	public String getContactPhoto() {
		return contactPhoto;
	}

	public String getContactId() {
		return contactId;
	}

	public String getLastMsnText() {
		return lastMsnText;
	}

	public long getLastMsnTime() {
		return lastMsnTime;
	}

	public String getTeacherPhoto() {
		return teacherPhoto;
	}

	public void setTeacherPhoto(String teacherPhoto) {
		this.teacherPhoto = teacherPhoto;
	}

	public String getStudentPhoto() {
		return studentPhoto;
	}

	public void setStudentPhoto(String studentPhoto) {
		this.studentPhoto = studentPhoto;
	}

	public String getTeacherAccountId() {
		return teacherAccountId;
	}

	public void setTeacherAccountId(String teacherAccountId) {
		this.teacherAccountId = teacherAccountId;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/**
	 * For logging; it omits studentAccountId, contactType, userId, linkText and link.
	 */
	@Override
	public String toString() {
		return "MessageOrContactItemBean{" + "phase='" + phase + '\'' + ", grade='" + grade + '\'' + ", unreadCount=" + unreadCount + ", contactName='" + contactName + '\'' + ", city='" + city + '\'' + ", subject='" + subject + '\'' + ", contactPhoto='" + contactPhoto + '\'' + ", contactAccount='" + contactAccount + '\'' + ", contactId='" + contactId + '\'' + ", lastMsnText='" + lastMsnText + '\'' + ", lastMsnTime=" + lastMsnTime + ", msgTeacherPhoto='" + teacherPhoto + '\'' + ", msgStudentPhoto='" + studentPhoto + '\'' + ", msgTeacherAccountId='" + teacherAccountId + '\'' + ", msgReceiverAccount='" + receiverAccount + '\'' + ", msgSenderAccount='" + senderAccount + '\'' + ", msgInsertTime=" + insertTime + ", msgText='" + text + '\'' + ", identity=" + senderIdentity + ", msgTitle='" + msgTitle + '\'' + ", hasMore=" + hasMore + '}';
	}
}
