/*
 * Activity banner record read from JSON with Jackson. The JsonIgnore fields carry client-side
 * state: a decoded bitmap, the time it was refreshed, and a favourite flag. needUpdate compares
 * the refresh time with the current clock to decide whether the cached entry is stale.
 */
package com.midero.uplus.model;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.uplus.util.ClockTimer;

@JsonIgnoreProperties(ignoreUnknown=true)
public class OperationAction {
	private static final long serialVersionUID = 1L;
	/**
	 * 10*60*1000 = 600000, which is ten minutes if the clock reading is in milliseconds.
	 */
	private final static long AVAILABLE_MINUTE = 10*60*1000; 
	
	@JsonProperty("activity_id")
	private String activityId;
	
	@JsonProperty("activity_name")
	private String activityName;
	
	@JsonProperty("banner")
	private String clientBanner;
	
	@JsonProperty("link")
	private String linkAddress;
	
	/**
	 * JsonIgnore keeps the Bitmap out of JSON in both directions; it is only set through
	 * setBannerImg.
	 */
	@JsonIgnore
	private Bitmap bannerImg;
	
	/**
	 * Must be set through setUpdateTime in the same unit that ClockTimer.getClockMillis returns,
	 * or else needUpdate compares mismatched values.
	 */
	@JsonIgnore
	private long updateTime;
	
	@JsonIgnore
	private boolean isFavor;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getClientBanner() {
		return clientBanner;
	}

	public void setClientBanner(String clientBanner) {
		this.clientBanner = clientBanner;
	}

	public String getLinkAddress() {
		return linkAddress;
	}

	public void setLinkAddress(String linkAddress) {
		this.linkAddress = linkAddress;
	}

	public Bitmap getBannerImg() {
		return bannerImg;
	}

	public void setBannerImg(Bitmap bannerImg) {
		this.bannerImg = bannerImg;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public boolean isFavor() {
		return isFavor;
	}

	public void setFavor(boolean isFavor) {
		this.isFavor = isFavor;
	}
	
	
	/**
	 * True once the clock is at least 600000 past updateTime. For example, updateTime 1000 and a
	 * clock of 601000 give a difference of 600000, so it returns true. An unset updateTime of 0
	 * returns true for any reading of 600000 or more.
	 */
	public boolean needUpdate(){
		long nowMillis = ClockTimer.getClockMillis();
		return (nowMillis - updateTime) >= AVAILABLE_MINUTE;
	}

	/**
	 * Leaves out bannerImg and prints only the text and state fields.
	 */
	@Override
	public String toString() {
		return "OperationAction [activityId=" + activityId + ", activityName=" + activityName + ", clientBanner="
				+ clientBanner + ", linkAddress=" + linkAddress + ", updateTime=" + updateTime + ", isFavor=" + isFavor
				+ "]";
	}
	
	
	
}
