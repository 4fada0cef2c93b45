package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The local feedback file: the last fetched page of feedback records.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feedback {

	@JsonProperty("record")
	private List<FeedbackRecord> record;

	public List<FeedbackRecord> getRecord() {
		return record;
	}

	public void setRecord(List<FeedbackRecord> record) {
		this.record = record;
	}
}
