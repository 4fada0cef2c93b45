/*
 * Maps one feedback message from JSON and back, skipping unknown keys. flag also carries a
 * JsonProperty, so the local sending state is written out with the record and restored when a
 * saved list is read.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 一条意见反馈：用户发出的，或客服的回复。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("text")
	private String text;

	/** 类型："11"、"20"、"21" 为客服回复，其它为用户发出 */
	@JsonProperty("type")
	private String type;

	/** 回复者身份，1 为老师 */
	@JsonProperty("identity")
	private int identity;

	/** 时间，毫秒 */
	@JsonProperty("insert_time")
	private long dateTime;

	/** 本地发送状态：1 发送中，0 已完成 */
	@JsonProperty("flag")
	private int flag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The code is kept as text, so compare it with string literals such as "20".equals(type).
	 */
	public String getType() {
		return type;
	}

	public int getIdentity() {
		return identity;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	@Override
	public String toString() {
		// Prints every field, including the message text.
		return "FeedbackRecord [id=" + id + ", text=" + text + ", type=" + type + ", identity=" + identity
				+ ", dateTime=" + dateTime + ", flag=" + flag + "]";
	}
}
