/*
 * Recharge rule read from JSON with Jackson: a count, a discount index and a discount ratio.
 * Missing keys leave 0 and 0.0f, and unknown keys are ignored.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RechargeRule{
	
	/**
	 * The field name conponCount is mapped from the JSON key "count", so renaming the field is
	 * harmless but the annotation must stay.
	 */
	@JsonProperty("count")
	private int conponCount;
	@JsonProperty("discount_index")
	private int discountIndex;
	/**
	 * Stored as a float copied from JSON; this class applies no range check.
	 */
	@JsonProperty("discount_ratio")
	private float discountRatio;

	
	public int getConponCount() {
		return conponCount;
	}

	public void setConponCount(int conponCount) {
		this.conponCount = conponCount;
	}

	public int getDiscountIndex() {
		return discountIndex;
	}

	public void setDiscountIndex(int discountIndex) {
		this.discountIndex = discountIndex;
	}

	public float getDiscountRatio() {
		return discountRatio;
	}

	public void setDiscountRatio(float discountRatio) {
		this.discountRatio = discountRatio;
	}

	/**
	 * Prints all three fields, using the field name conponCount rather than the JSON key.
	 */
	@Override
	public String toString() {
		return "RechargeRule [conponCount=" + conponCount + ", discountIndex=" + discountIndex + ", discountRatio="
				+ discountRatio + "]";
	}
	

}
