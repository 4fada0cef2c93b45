/*
 * Maps one ad from JSON, skipping unknown keys. It has only getters, so its fields come from
 * Jackson or from Java deserialization of a saved object.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 广告：图片和点击后打开的链接。Also written to and read back from the splash ad file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkBean implements Serializable {

	/**
	 * Kept fixed so that an ad serialized earlier still deserializes.
	 */
	private static final long serialVersionUID = 1L;

	/** 广告id，上报展示和点击时使用 */
	@JsonProperty("ad_id")
	private String linkId;

	@JsonProperty("image_url")
	private String imageUrl;

	/** 点击后打开的地址，可为空 */
	@JsonProperty("action_url")
	private String actionUrl;

	public String getLinkId() {
		return linkId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	@Override
	public String toString() {
		return "LinkBean [linkId=" + linkId + ", imageUrl=" + imageUrl + ", actionUrl=" + actionUrl + "]";
	}
}
