/*
 * Holds an image's width and height, which Jackson reads into the annotated private fields;
 * unknown JSON keys are ignored and there are no setters.
 */
package com.midero.teaching.knowledgeshare;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageSize implements Serializable {
	@JsonProperty("width")
	private int width;
	@JsonProperty("height")
	private int height;
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	@Override
	public String toString() {
		return "ImageSize [width=" + width + ", height=" + height + "]";
	}

}
