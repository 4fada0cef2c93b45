/*
 * Chat message parsed when the body's type is 1, carrying its text; ChatRoomManager stores the
 * trimmed text through setText and posts an empty instance as a refresh event.
 */
package com.midero.teaching.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TextChatMessage extends ChatMessage {

	@JsonProperty("text")
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "TextChatMessage [text=" + text + ", fromUserInfo=" + fromUser + ", type=" + messageType + ", time="
				+ time + ", id=" + messageId + "]";
	}

}
