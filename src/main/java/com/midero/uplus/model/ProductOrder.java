/*
 * Order record read from JSON with Jackson. It carries the order id, amounts, pay type and state,
 * key strings, per-channel payment parameters, promotion data and a list of per-product checks.
 * Two getters decode the stored key strings from Base64 when they are read; the other members only
 * store and return values.
 */
package com.midero.uplus.model;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.teaching.web.ShareContent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ignoreUnknown makes extra server keys harmless, and keys that are missing leave defaults: null,
 * 0 or 0.0f.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ProductOrder implements Serializable{
	
	/**
	 * Fields keep snake_case names, and their accessors follow them, as in getOrder_id.
	 */
	@JsonProperty("order_id")
	private String order_id;
	
	/**
	 * Amounts are float values copied straight from JSON; this class does no rounding or
	 * arithmetic on them.
	 */
	@JsonProperty("real_pay")
	private float real_pay;
	
	@JsonProperty("student_account")
	private String student_account;
	
	@JsonProperty("product_name")
	private String productName;
	
	@JsonProperty("notify_url")
	private String notifyUrl;
	
	@JsonProperty("rsa_private_key")
	private String rsaPrivateKey;
	
	@JsonProperty("rsa_public_key")
	private String rsaPublicKey;
	
	@JsonProperty("ali_public_key")
	private String aliPublicKey;
	
	@JsonProperty("pid")
	private String pid;
	
	/**
	 * The JSON key is exactly "rsa_private_key_pks8", so the server must send that spelling for
	 * this field to fill.
	 */
	@JsonProperty("rsa_private_key_pks8")
	private String rsaPrivateKeyPkcs8;
	
	@JsonProperty("link")
	private String link;
	
	@JsonProperty("period_str")
	private String periodStr;
	
	@JsonProperty("pay_type")
	private int payType;
	
	@JsonProperty("code_url")
	private String codeUrl;
	
	@JsonProperty("pay_state")
	private int payState;
	
	/**
	 * Nested object deserialized with its own Jackson mapping.
	 */
	@JsonProperty("spread_info")
	private ShareContent spreadInfo;
	
	@JsonProperty("contact_id")
	private String contactId;

	/**
	 * Kept as a raw int; the getter returns it as it is, with no conversion to boolean.
	 */
	@JsonProperty("is_another_pay")
	private int isAnotherPay;

	@JsonProperty("price")
	private float price;
	
	@JsonProperty("coupon")
	private float coupon;//优惠券的金额
	
	/**
	 * No JsonProperty, so Jackson binds it by its property name wxPayParams through the getter and
	 * setter.
	 */
	private WXPayParams wxPayParams;//微信支付需要的部分参数
	
	/**
	 * Null when check_list is absent; otherwise it holds one ProductOrderState per entry, in the
	 * same order.
	 */
	@JsonProperty("check_list")
	private ArrayList<ProductOrderState> checkList;
	
	@JsonProperty("qq_pay_info")
	private QQPayParams qqPayParams;//QQ支付需要的参数
	

	
	public ShareContent getSpreadInfo() {
		return spreadInfo;
	}

	public void setSpreadInfo(ShareContent spreadInfo) {
		this.spreadInfo = spreadInfo;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getPid() {
		return pid;
	}
	
	public ArrayList<ProductOrderState> getCheckList() {
		return checkList;
	}

	public void setCheckList(ArrayList<ProductOrderState> checkList) {
		this.checkList = checkList;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public float getReal_pay() {
		return real_pay;
	}

	public void setReal_pay(float real_pay) {
		this.real_pay = real_pay;
	}

	public String getStudent_account() {
		return student_account;
	}

	public void setStudent_account(String student_account) {
		this.student_account = student_account;
	}
	
	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}
	
	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	
	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getRsaPrivateKey() {
		return rsaPrivateKey;
	}

	public void setRsaPrivateKey(String rsaPrivateKey) {
		this.rsaPrivateKey = rsaPrivateKey;
	}
	
	public String getRsaPublicKey() {
		return rsaPublicKey;
	}

	public void setRsaPublicKey(String rsaPublicKey) {
		this.rsaPublicKey = rsaPublicKey;
	}

	public String getAliPublicKey() {
		return aliPublicKey;
	}

	public void setAliPublicKey(String aliPublicKey) {
		this.aliPublicKey = aliPublicKey;
	}

	public String getRsaPrivateKeyPkcs8() {
		return rsaPrivateKeyPkcs8;
	}

	public void setRsaPrivateKeyPkcs8(String rsaPrivateKeyPkcs8) {
		this.rsaPrivateKeyPkcs8 = rsaPrivateKeyPkcs8;
	}
	
	/**
	 * Decodes with Base64.DEFAULT, then builds a String in the platform default charset. A null
	 * field gives null, and input with bad padding makes Base64.decode throw
	 * IllegalArgumentException.
	 */
	public String getRsaPrivateKeyPkcs8DecodedByBase64(){
		return ((rsaPrivateKeyPkcs8 != null) ? 
				(new String( Base64.decode(rsaPrivateKeyPkcs8.getBytes(), Base64.DEFAULT))) 
				: null);
	}
	
	/**
	 * Same decoding as the getter above, applied to aliPublicKey.
	 */
	public String getAliPublicKeyDecodedByBase64(){
		return ((aliPublicKey != null) ? 
				(new String( Base64.decode(aliPublicKey.getBytes(), Base64.DEFAULT))) 
				: null);
	}
	
	
	public QQPayParams getQqPayParams() {
		return qqPayParams;
	}

	public void setQqPayParams(QQPayParams qqPayParams) {
		this.qqPayParams = qqPayParams;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getPayState() {
		return payState;
	}

	public void setPayState(int payState) {
		this.payState = payState;
	}

	public String getPeriodStr() {
		return periodStr;
	}

	public void setPeriodStr(String periodStr) {
		this.periodStr = periodStr;
	}
	
	

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public WXPayParams getWxPayParams() {
		return wxPayParams;
	}

	public void setWxPayParams(WXPayParams wxPayParams) {
		this.wxPayParams = wxPayParams;
	}
	
	
	
	public String getCodeUrl() {
		return codeUrl;
	}

	public void setCodeUrl(String codeUrl) {
		this.codeUrl = codeUrl;
	}
	
	public int getIsAnotherPay() {
		return isAnotherPay;
	}

	public void setIsAnotherPay(int isAnotherPay) {
		this.isAnotherPay = isAnotherPay;
	}
	
	public float getCoupon() {
		return coupon;
	}

	public void setCoupon(float coupon) {
		this.coupon = coupon;
	}

    /**
     * True only for a positive amount, so 5.0 gives true while 0 or a negative value gives false.
     */
    @JsonIgnore
    public boolean hasCoupon(){
        return (coupon > 0);
    }

	/**
	 * Prints every field except spreadInfo and contactId, and nests the toString output of
	 * wxPayParams, qqPayParams and each checkList entry.
	 */
	@Override
	public String toString() {
		return "ProductOrder [order_id=" + order_id + ", real_pay=" + real_pay + ", price=" + price 
				+ ", student_account=" + student_account 
				+ ", productName=" + productName 
				+ ", notifyUrl=" + notifyUrl + ", rsaPrivateKey=" + rsaPrivateKey + ", rsaPublicKey=" + rsaPublicKey + ", aliPublicKey=" + aliPublicKey 
				+ ", pid=" + pid + ", rsaPrivateKeyPkcs8=" + rsaPrivateKeyPkcs8 + ", link=" + link + ", payType=" + payType 
				+ ", payState=" + payState + ", periodStr=" + periodStr + ", codeUrl=" + codeUrl 
				+ ", wxPayParams=" + wxPayParams + ", qqPayParams=" + qqPayParams
				+ ", isAnotherPay="+isAnotherPay
				+ ", coupon="+coupon+
				", checkList="+checkList+
				"]";
	}

}
