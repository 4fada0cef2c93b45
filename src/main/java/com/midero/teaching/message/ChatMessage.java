/*
 * Abstract base for chat room messages read from JSON with Jackson: the sender and the type come
 * from the message body, while time, id and read state are left out of JSON and set locally after
 * parsing.
 */
package com.midero.teaching.message;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.uplus.model.UserInfo;

/**
 * Unknown JSON fields are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ChatMessage {

	@JsonProperty("from_user")
	protected UserInfo fromUser;
	@JsonProperty("type")
	protected int messageType;

	@JsonIgnore
	protected long time;
	@JsonIgnore
	protected String messageId;
	/**
	 * Zero means the message has not yet been collected as visible; ChatRoomManager stamps it when
	 * it does so.
	 */
	@JsonIgnore
	protected long readTime;
	@JsonIgnore
	protected boolean read;

	public int getMessageType() {
		return messageType;
	}

	public UserInfo getFromUser() {
		return fromUser;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public long getReadTime() {
		return readTime;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

}
