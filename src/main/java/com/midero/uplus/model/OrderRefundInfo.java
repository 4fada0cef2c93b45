/*
 * A read-only refund entry mapped from JSON, with unknown keys ignored. The status arrives as
 * display text rather than as a code, so it can be shown directly.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 订单的一条退款记录。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRefundInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 退款项（时间和课程） */
	@JsonProperty("item")
	private String item;

	@JsonProperty("refund_money")
	private float refundMoney;

	/** 退款状态的文字说明 */
	@JsonProperty("refund_status")
	private String refundStatus;

	public String getItem() {
		return item;
	}

	/**
	 * A float amount, so most decimal values are inexact; for example, 0.1f is stored slightly
	 * above 0.1.
	 */
	public float getRefundMoney() {
		return refundMoney;
	}

	public String getRefundStatus() {
		return refundStatus;
	}

	@Override
	public String toString() {
		return "OrderRefundInfo [item=" + item + ", refundMoney=" + refundMoney + ", refundStatus="
				+ refundStatus + "]";
	}
}
