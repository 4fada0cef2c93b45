package com.midero.uplus.model;

import java.io.Serializable;
import java.util.List;

/**
 * A set of picture urls passed to the picture gallery, with the one to open first.
 */
public class MultiplePicGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private int currentPosition;
	/** Must be a Serializable list (ArrayList) to travel in an Intent. */
	private List<String> urls;
	private int count;

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
