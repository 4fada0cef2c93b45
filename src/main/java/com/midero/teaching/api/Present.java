/*
 * Holds one present record read from JSON, with Jackson annotations mapping each private field to
 * a snake_case key and unknown keys ignored. It has getters only, so its values come solely from
 * deserialization.
 */
package com.midero.teaching.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 赠品信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Present {
	@JsonProperty("present_id")
	private String presentId;

	@JsonProperty("activity_id")
	private String activityId;

	@JsonProperty("present_name")
	private String presentName;

	@JsonProperty("present_type_name")
	private String presentTypeName;

	/**
	 * A primitive int, so a missing present_type key leaves 0; PresentManager treats 1 as one kind
	 * of present and every other value as the other.
	 */
	@JsonProperty("present_type")
	private int presentType;

	/**
	 * @return the presentId
	 */
	public String getPresentId() {
		return presentId;
	}

	/**
	 * @return the activityId
	 */
	public String getActivityId() {
		return activityId;
	}

	/**
	 * @return the presentName
	 */
	public String getPresentName() {
		return presentName;
	}

	/**
	 * @return the presentTypeName
	 */
	public String getPresentTypeName() {
		return presentTypeName;
	}

	/**
	 * @return the presentType
	 */
	public int getPresentType() {
		return presentType;
	}

	@Override
	public String toString() {
		return "Present [presentId=" + presentId + ", activityId=" + activityId + ", presentName=" + presentName + ", presentTypeName="
				+ presentTypeName + ", presentType=" + presentType + "]";
	}
}
