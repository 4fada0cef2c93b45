/*
 * Holds an order summary read from JSON with Jackson: a process value, wait, failure and shut
 * counts, and a description. Any key that is missing leaves an int at 0 and des at null.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * ignoreUnknown lets the server add new keys without breaking deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FailureOrderSummary {
	
	/**
	 * The JSON key names are fixed by these annotations, so a field can be renamed freely, but
	 * changing an annotation string breaks the mapping.
	 */
	@JsonProperty("process")
	private int process;
	@JsonProperty("wait_count")
	private int waitCount;
	@JsonProperty("failure_count")
	private int failureCount;
	@JsonProperty("shut_count")
	private int shutCount;
	@JsonProperty("des")
	private String des;
	
	public int getWaitCount() {
		return waitCount;
	}
	public void setWaitCount(int waitCount) {
		this.waitCount = waitCount;
	}
	public int getFailureCount() {
		return failureCount;
	}
	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}
	public int getShutCount() {
		return shutCount;
	}
	public void setShutCount(int shutCount) {
		this.shutCount = shutCount;
	}
	public String getDes() {
		return des;
	}
	public void setDes(String des) {
		this.des = des;
	}
	public int getProcess() {
		return process;
	}
	public void setProcess(int process) {
		this.process = process;
	}
	/**
	 * Lists all five fields, and prints des as "null" when it is unset.
	 */
	@Override
	public String toString() {
		return "FailureOrderSummary [process=" + process + ", waitCount=" + waitCount + ", failureCount=" + failureCount
				+ ", shutCount=" + shutCount + ", des=" + des + "]";
	}
	

}
