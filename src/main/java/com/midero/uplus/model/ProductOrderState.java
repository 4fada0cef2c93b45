/*
 * One entry of the check_list array in an order. Its fields are public and also have accessors,
 * and keys that are missing leave them null or 0.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ProductOrderState {
	@JsonProperty("product_id")
    public String productId;
	
	/**
	 * Kept as the raw int from JSON; this class gives the value no meaning.
	 */
	@JsonProperty("success")
    public int success;
	
	@JsonProperty("des")
    public String des;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}
	
}
