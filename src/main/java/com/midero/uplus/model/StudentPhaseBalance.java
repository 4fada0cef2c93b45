package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 学生在各学段的卡余额。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StudentPhaseBalance implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 小学 */
	@JsonProperty("primary_card")
	private CardPackage primaryCard;

	/** 初中 */
	@JsonProperty("junior_card")
	private CardPackage juniorCard;

	public CardPackage getPrimaryCard() {
		return primaryCard;
	}

	public CardPackage getJuniorCard() {
		return juniorCard;
	}
}
