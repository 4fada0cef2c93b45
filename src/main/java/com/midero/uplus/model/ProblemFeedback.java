package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A feedback text sent as JSON (it carries a marker key) with a title and the text proper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProblemFeedback {

	@JsonProperty("title")
	private String title;

	@JsonProperty("text")
	private String text;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
