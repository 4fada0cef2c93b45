package com.midero.uplus.model;

/**
 * Upload progress of one tutoring record, posted while its data is uploaded.
 */
public class UpdateInfo {

	private String rtcId;
	/** upload_status from the server; 10 means the upload is complete */
	private int state;
	/** file size in bytes */
	private long size;
	/** bytes uploaded so far */
	private long progress;

	public String getRtcId() {
		return rtcId;
	}

	public void setRtcId(String rtcId) {
		this.rtcId = rtcId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	@Override
	public String toString() {
		return "UpdateInfo [rtcId=" + rtcId + ", state=" + state + ", size=" + size + ", progress=" + progress + "]";
	}
}
