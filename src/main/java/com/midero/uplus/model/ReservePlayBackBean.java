package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 预约课的一段回放录像。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservePlayBackBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 封面图片 */
	@JsonProperty("photo_path")
	private String photoPath;

	/** 时长，毫秒 */
	@JsonProperty("length")
	private long length;

	/** 播放地址 */
	@JsonProperty("url")
	private String url;

	public String getPhotoPath() {
		return photoPath;
	}

	public long getLength() {
		return length;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "ReservePlayBackBean [photoPath=" + photoPath + ", length=" + length + ", url=" + url + "]";
	}
}
