/*
 * Maps one card of the card package from JSON by the annotated snake_case keys and ignores keys it
 * doesn't know. It implements Serializable, so whole cards survive Java serialization. Most fields
 * have only getters and are filled by Jackson or by deserialization. Type, state, balance, period,
 * pay type, price and specification can also be set in code. Durations are in seconds.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 卡包中的一张卡（已购买的练习卡、周卡、月卡等）。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardPackage implements Serializable {

	/**
	 * Keep this fixed: changing it makes cards serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("card_id")
	private String cardId;

	@JsonProperty("order_id")
	private String orderId;

	@JsonProperty("product_name")
	private String productName;

	/** 卡类型 */
	@JsonProperty("card_type")
	private int cardType;

	/** 卡状态：0 已过期，1 已用完，2 使用中，3 未激活，4 已取消 */
	@JsonProperty("card_state")
	private int cardState;

	/** 剩余时长，单位秒 */
	@JsonProperty("balance")
	private int balance;

	/** 今日剩余时长，单位秒 */
	@JsonProperty("today_balance")
	private int todatBalance;

	/** 时长，单位秒 */
	@JsonProperty("period")
	private int period;

	/**
	 * A numeric code that arrives together with its display text in period_type_name.
	 */
	@JsonProperty("period_type")
	private int periodType;

	@JsonProperty("period_type_name")
	private String periodTypeName;

	@JsonProperty("period_str")
	private String periodStr;

	/** 剩余天数 */
	@JsonProperty("residue")
	private int residue;

	/** 数量 */
	@JsonProperty("count")
	private int count;

	@JsonProperty("pay_type")
	private int payType;

	/** 充值方式：1 为兑换 */
	@JsonProperty("recharge_type")
	private int rechargeType;

	/**
	 * Money is held as float, which cannot store most decimal amounts exactly; for example, 0.1f
	 * is stored slightly above 0.1.
	 */
	@JsonProperty("price")
	private float price;

	@JsonProperty("unit_price")
	private float unitPrice;

	@JsonProperty("specification")
	private String specification;

	@JsonProperty("warn_tip")
	private String warnTip;

	/** 购买时间 */
	@JsonProperty("insert_time")
	private long insertTime;

	/** 激活时间，0 为未激活 */
	@JsonProperty("active_time")
	private long activeTime;

	/** 到期时间 */
	@JsonProperty("expiry_time")
	private long expiryTime;

	/** 学段余额的到期日 */
	@JsonProperty("expired_date")
	private long expiredDate;

	/** 是否还有备用卡 */
	@JsonProperty("has_standby_card")
	private boolean hasStandByCard;

	public String getCardId() {
		return cardId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProductName() {
		return productName;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getCardState() {
		return cardState;
	}

	public void setCardState(int cardState) {
		this.cardState = cardState;
	}

	/**
	 * Seconds left; 5400 means 90 minutes.
	 */
	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	/**
	 * Reads the today_balance key. The Java name differs, but the annotation binds the two, so
	 * renaming the field leaves the JSON unchanged.
	 */
	public int getTodatBalance() {
		return todatBalance;
	}

	/**
	 * Full length in seconds; for example, 604800 is seven days.
	 */
	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getPeriodType() {
		return periodType;
	}

	public String getPeriodTypeName() {
		return periodTypeName;
	}

	public String getPeriodStr() {
		return periodStr;
	}

	public int getResidue() {
		return residue;
	}

	public int getCount() {
		return count;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public int getRechargeType() {
		return rechargeType;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getUnitPrice() {
		return unitPrice;
	}

	public String getSpecification() {
		return specification;
	}

	public void setSpecification(String specification) {
		this.specification = specification;
	}

	public String getWarnTip() {
		return warnTip;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public long getActiveTime() {
		return activeTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public long getExpiredDate() {
		return expiredDate;
	}

	public boolean isHasStandByCard() {
		return hasStandByCard;
	}

	@Override
	public String toString() {
		// Logs only some of the fields: warnTip, residue, the insert, active and expired-date
		// times and the standby flag are left out.
		return "CardPackage [cardId=" + cardId + ", orderId=" + orderId + ", productName=" + productName
				+ ", cardType=" + cardType + ", cardState=" + cardState + ", balance=" + balance + ", period="
				+ period + ", payType=" + payType + ", price=" + price + ", expiryTime=" + expiryTime + "]";
	}
}
