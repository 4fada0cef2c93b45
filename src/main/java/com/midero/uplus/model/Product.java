/*
 * Maps one product or one coupon from JSON by the annotated keys and skips unknown ones, so many
 * fields only mean something in one of the two uses. The two JsonIgnore fields, orderSucess and
 * orderFailDes, are never read from or written to JSON; code sets them after an order check. They
 * are not transient, so Java serialization still carries them along with the JSON-mapped fields.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 商品：练习卡、单次课、预约课，也用于优惠券列表中的每一张券。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product implements Serializable {

	/**
	 * Kept fixed so that products serialized earlier still deserialize after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Field and accessor names use snake case, but the JsonProperty keys decide the JSON mapping,
	 * not these names.
	 */
	@JsonProperty("product_id")
	private String product_id;

	@JsonProperty("product_name")
	private String product_name;

	/** 产品类型：0 卡，1 单次课(直播课)，2 预约课 */
	@JsonProperty("product_type")
	private int productTpye;

	/** 卡类型 */
	@JsonProperty("card_type")
	private int card_type;

	/** 学段 */
	@JsonProperty("phase_id")
	private int phase_id;

	/**
	 * The price charged. When privilege is 1, originalPrice is the higher reference figure, for
	 * example 80 against 100.
	 */
	@JsonProperty("price")
	private float price;

	@JsonProperty("original_price")
	private float originalPrice;

	/** 优惠券：使用所需的最低订单总额 */
	@JsonProperty("total_price")
	private float totalPrice;

	/** 1 表示有优惠，显示原价 */
	@JsonProperty("privilege")
	private int privilege;

	/** 时长，单位秒 */
	@JsonProperty("period")
	private int period;

	@JsonProperty("period_type_name")
	private String periodTypeName;

	@JsonProperty("specification")
	private String specification;

	@JsonProperty("description")
	private String description;

	@JsonProperty("img_path")
	private String img_path;

	/** 已购买数量 */
	@JsonProperty("order_count")
	private int orderCount;

	/** 优惠券：1 为卡，其它为券 */
	@JsonProperty("coupon_type")
	private int couponType;

	/** 优惠类型：-1 通用，0 卡，1 直播课，2 预约 */
	@JsonProperty("category")
	private int category;

	/** 2 表示不能与其它优惠券叠加 */
	@JsonProperty("can_repeat")
	private int canRepeat;

	/** 优惠券被锁定 */
	@JsonProperty("locked")
	private boolean locked;

	/** 不可用优惠券的印章状态 */
	@JsonProperty("seal_state")
	private int seal_state;

	/** 优惠券有效期截止时间 */
	@JsonProperty("end_time")
	private long endTime;

	/** 有效期，单位天 */
	@JsonProperty("expiry")
	private int expiry;

	/** 优惠券领取时间，也用作分页的起始时间 */
	@JsonProperty("convert_time")
	private long convertTime;

	/** 列表是否还有下一页(1为有)，由列表解析时写入 */
	@JsonProperty("has_next")
	private int hasNext;

	/**
	 * 下单结果：1 成功，0 失败。Starts at 1, so every product counts as ordered (and priced into
	 * the total) until an order check reports a failure for it.
	 */
	@JsonIgnore
	private int orderSucess = 1;

	/** 下单失败的原因 */
	@JsonIgnore
	private String orderFailDes;

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public int getProductTpye() {
		return productTpye;
	}

	public void setProductTpye(int productTpye) {
		this.productTpye = productTpye;
	}

	public int getCard_type() {
		return card_type;
	}

	public int getPhase_id() {
		return phase_id;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getOriginalPrice() {
		return originalPrice;
	}

	public float getTotalPrice() {
		return totalPrice;
	}

	public int getPrivilege() {
		return privilege;
	}

	/**
	 * Seconds; for example, 2592000 is thirty days.
	 */
	public int getPeriod() {
		return period;
	}

	public String getPeriodTypeName() {
		return periodTypeName;
	}

	public String getSpecification() {
		return specification;
	}

	public void setSpecification(String specification) {
		this.specification = specification;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImg_path() {
		return img_path;
	}

	public void setImg_path(String img_path) {
		this.img_path = img_path;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public int getCouponType() {
		return couponType;
	}

	public int getCategory() {
		return category;
	}

	public int getCanRepeat() {
		return canRepeat;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getSeal_state() {
		return seal_state;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * Counted in days, unlike period, which is in seconds.
	 */
	public int getExpiry() {
		return expiry;
	}

	public long getConvertTime() {
		return convertTime;
	}

	/**
	 * There is only a setter: Jackson fills the value from has_next, list parsing may overwrite
	 * it, and it is read back only through toString.
	 */
	public void setHasNext(int hasNext) {
		this.hasNext = hasNext;
	}

	public int getOrderSucess() {
		return orderSucess;
	}

	/**
	 * Set 0 to mark the product as failed in the order check; the reason goes in through
	 * setOrderFailDes.
	 */
	public void setOrderSucess(int orderSucess) {
		this.orderSucess = orderSucess;
	}

	public String getOrderFailDes() {
		return orderFailDes;
	}

	public void setOrderFailDes(String orderFailDes) {
		this.orderFailDes = orderFailDes;
	}

	@Override
	public String toString() {
		// Logs the fields that identify and price the item; description, image path and the
		// order-check fields are left out.
		return "Product [product_id=" + product_id + ", product_name=" + product_name + ", productTpye="
				+ productTpye + ", card_type=" + card_type + ", phase_id=" + phase_id + ", price=" + price
				+ ", originalPrice=" + originalPrice + ", totalPrice=" + totalPrice + ", category=" + category
				+ ", couponType=" + couponType + ", hasNext=" + hasNext + "]";
	}
}
