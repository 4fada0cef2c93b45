package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 学生的交易记录（充值、答疑、支出），也用于订单列表中的一个订单。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StudentDealHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("order_id")
	private String orderId;

	/** 记录类型：1 充值，2 答疑，3 支出 */
	@JsonProperty("type")
	private int type;

	@JsonProperty("title")
	private String title;

	@JsonProperty("des")
	private String des;

	/** 产品类型：0 卡，1 单次课，2 预约课 */
	@JsonProperty("product_type")
	private int productType;

	@JsonProperty("card_type")
	private int cardType;

	/** 时长变化，单位秒 */
	@JsonProperty("balance")
	private int balance;

	/** 当月合计时长，单位秒 */
	@JsonProperty("total_balance")
	private int totalBalance;

	@JsonProperty("period_str")
	private String periodStr;

	/** 支付状态：0 未支付，1 已支付，其它见订单状态 */
	@JsonProperty("pay_state")
	private int payState;

	@JsonProperty("pay_type")
	private int payType;

	/** 1 表示家长代付 */
	@JsonProperty("is_another_pay")
	private int isAnotherPay;

	@JsonProperty("create_time")
	private long createTime;

	@JsonProperty("pay_time")
	private long payTime;

	/** 支出记录的有效期截止时间 */
	@JsonProperty("time_to")
	private long timeTo;

	/** 订单金额 */
	@JsonProperty("pay")
	private float pay;

	@JsonProperty("real_pay")
	private float realPay;

	@JsonProperty("original_price")
	private float originalPrice;

	/** 优惠金额 */
	@JsonProperty("privilege_price")
	private float privilegePrice;

	/** 优惠券金额，"0" 表示没有用券 */
	@JsonProperty("coupon")
	private String coupon = "0";

	/** 老师头像或商品图片 */
	@JsonProperty("photo")
	private String photo;

	@JsonProperty("phase")
	private String phase;

	@JsonProperty("subject")
	private String subject;

	/** 预约课的上课时间 */
	@JsonProperty("class_time")
	private List<String> classTime;

	@JsonProperty("refund_info")
	private ArrayList<OrderRefundInfo> refundInfo;

	/** 列表是否还有下一页(1为有)，由列表解析时写入 */
	@JsonProperty("has_next")
	private int hasNext;

	public String getOrderId() {
		return orderId;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDes() {
		return des;
	}

	public int getProductType() {
		return productType;
	}

	public int getCardType() {
		return cardType;
	}

	public int getBalance() {
		return balance;
	}

	public int getTotalBalance() {
		return totalBalance;
	}

	public String getPeriodStr() {
		return periodStr;
	}

	public int getPayState() {
		return payState;
	}

	public int getPayType() {
		return payType;
	}

	public int getIsAnotherPay() {
		return isAnotherPay;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getPayTime() {
		return payTime;
	}

	public long getTimeTo() {
		return timeTo;
	}

	public float getPay() {
		return pay;
	}

	public float getRealPay() {
		return realPay;
	}

	public float getOriginalPrice() {
		return originalPrice;
	}

	public float getPrivilegePrice() {
		return privilegePrice;
	}

	public String getCoupon() {
		return coupon;
	}

	/**
	 * True when coupon holds an amount above zero; null, "0" or text that is not a number give
	 * false.
	 */
	@JsonIgnore
	public boolean hasCoupon() {
		if (coupon == null) {
			return false;
		}
		try {
			return Float.parseFloat(coupon.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public String getPhoto() {
		return photo;
	}

	public String getPhase() {
		return phase;
	}

	public String getSubject() {
		return subject;
	}

	public List<String> getClassTime() {
		return classTime;
	}

	public ArrayList<OrderRefundInfo> getRefundInfo() {
		return refundInfo;
	}

	public int getHasNext() {
		return hasNext;
	}

	public void setHasNext(int hasNext) {
		this.hasNext = hasNext;
	}

	@Override
	public String toString() {
		return "StudentDealHistory [orderId=" + orderId + ", type=" + type + ", title=" + title + ", des=" + des
				+ ", productType=" + productType + ", cardType=" + cardType + ", balance=" + balance
				+ ", payState=" + payState + ", payType=" + payType + ", createTime=" + createTime
				+ ", realPay=" + realPay + ", coupon=" + coupon + ", hasNext=" + hasNext + "]";
	}
}
