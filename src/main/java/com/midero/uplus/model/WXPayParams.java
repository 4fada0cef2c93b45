package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 微信支付需要的参数，来自下单结果的 sign_map（微信 APP 支付的签名参数）。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WXPayParams implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("appid")
	private String appId;

	@JsonProperty("partnerid")
	private String partnerId;

	@JsonProperty("prepayid")
	private String prepayId;

	@JsonProperty("package")
	private String packageValue;

	@JsonProperty("noncestr")
	private String nonceStr;

	@JsonProperty("timestamp")
	private String timeStamp;

	@JsonProperty("sign")
	private String sign;

	public String getAppId() {
		return appId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getSign() {
		return sign;
	}

	/**
	 * Leaves out the sign.
	 */
	@Override
	public String toString() {
		return "WXPayParams [appId=" + appId + ", partnerId=" + partnerId + ", prepayId=" + prepayId
				+ ", packageValue=" + packageValue + ", nonceStr=" + nonceStr + ", timeStamp=" + timeStamp + "]";
	}
}
