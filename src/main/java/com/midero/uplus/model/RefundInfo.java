package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 预约课的一个退款原因，以及选这个原因时退回的金额。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefundInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 原因编号，选择结果按它匹配 */
	@JsonProperty("index")
	private int index;

	/** 原因说明 */
	@JsonProperty("des")
	private String des;

	/** 退款金额 */
	@JsonProperty("price")
	private float price;

	public int getIndex() {
		return index;
	}

	public String getDes() {
		return des;
	}

	public float getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "RefundInfo [index=" + index + ", des=" + des + ", price=" + price + "]";
	}
}
