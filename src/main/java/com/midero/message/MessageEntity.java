package com.midero.message;

import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One app message carried in an XMPP message body (Base64 of this JSON):
 * {"headers":{"id":"canvas_data"},"body":{...}}, the same headers/body envelope as the HTTP
 * request param. The header id names the kind of message (canvas_data, multi_user_chat_msg,
 * new_message_count, fans_count, live_course_tip, ...); the body holds its fields.
 */
public class MessageEntity {
	private static final String TAG = "MessageEntity";

	private final String headerId;
	private final JSONObject body;

	public MessageEntity(String headerId) {
		this(headerId, new JSONObject());
	}

	private MessageEntity(String headerId, JSONObject body) {
		this.headerId = headerId;
		this.body = body;
	}

	/**
	 * Null when the text is not such a JSON object. A message without headers gets a null id.
	 */
	public static MessageEntity fromJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			JSONObject headers = root.optJSONObject("headers");
			String id = headers == null ? null : headers.optString("id", null);
			JSONObject body = root.optJSONObject("body");
			return new MessageEntity(id, body == null ? new JSONObject() : body);
		} catch (Exception e) {
			AppLogger.warn(TAG, "fromJson failed:" + e.getMessage());
			return null;
		}
	}

	public String getHeaderId() {
		return headerId;
	}

	/**
	 * The value is stored as its JSON form (objects and lists through Jackson); null removes the
	 * field.
	 */
	public void setBodyValue(String key, Object value) {
		try {
			if (value == null) {
				body.remove(key);
			} else {
				String json = JsonUtils.getMapper().writeValueAsString(value);
				body.put(key, new JSONTokener(json).nextValue());
			}
		} catch (Exception e) {
			AppLogger.warn(TAG, "setBodyValue " + key + " failed:" + e.getMessage());
		}
	}

	/**
	 * The field as org.json gives it: String, Integer, Long, Double, Boolean, JSONObject or
	 * JSONArray (whose toString is JSON text); null when absent.
	 */
	public Object getBodyValue(String key) {
		Object value = body.opt(key);
		return value == JSONObject.NULL ? null : value;
	}

	/** The body (the object itself, not a copy). */
	public JSONObject toJsonObject() {
		return body;
	}

	public String toJson() {
		JSONObject root = new JSONObject();
		try {
			JSONObject headers = new JSONObject();
			headers.put("id", headerId);
			root.put("headers", headers);
			root.put("body", body);
		} catch (JSONException e) {
			AppLogger.warn(TAG, "toJson failed:" + e.getMessage());
		}
		return root.toString();
	}
}
