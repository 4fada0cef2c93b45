/*
 * Chat message parsed when the body's type is 2; gift_type fills giftType, and ChatRoomManager
 * keeps only giftType 1. toString lists every field for logging.
 */
package com.midero.teaching.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GiftChatMessage extends ChatMessage {

	@JsonProperty("gift_type")
	private int giftType;

	public int getGiftType() {
		return giftType;
	}

	@Override
	public String toString() {
		return "GiftChatMessage [giftType=" + giftType + ", fromUserInfo=" + fromUser + ", type=" + messageType
				+ ", time=" + time + ", id=" + messageId + ", readTime=" + readTime + ", isRead=" + read + "]";
	}

}
