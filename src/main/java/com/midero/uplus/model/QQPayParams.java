/*
 * Parameters for a QQ payment, read from JSON into public fields with Jackson. It is Serializable
 * so that a ProductOrder holding it can be serialized.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class QQPayParams implements Serializable {
    
    @JsonProperty("app_id")
    public String appId;
    
    /**
     * These two keys are camelCase, unlike the snake_case keys around them, and Jackson matches
     * them exactly as written.
     */
    @JsonProperty("serialNumber")
    public String serialNumber;
    
    /**
     * Jackson overwrites this initial value only when the JSON has a callbackScheme key; otherwise
     * the default stays.
     */
    @JsonProperty("callbackScheme")
    public String callbackScheme = "qwalletYOUR_QQ_APP_ID";
    
    @JsonProperty("token_id")
    public String tokenId;
    
    @JsonProperty("pub_acc")
    public String pubAcc;
    
    @JsonProperty("pub_acc_hint")
    public String pubAccHint;
    
    @JsonProperty("nonce")
    public String nonce;
    
    /**
     * A long that is 0 when time_stamp is absent.
     */
    @JsonProperty("time_stamp")
    public long timeStamp;
    
    @JsonProperty("bargainor_id")
    public String bargainorId;
    
    @JsonProperty("sig")
    public String sig;
    
    @JsonProperty("sig_type")
    public String sigType;
    


	/**
	 * String fields are wrapped in single quotes, so an unset one prints as 'null'.
	 */
	@Override
	public String toString() {
		return "QQPayParams{" +
				"appId='" + appId + '\'' +
				", serialNumber='" + serialNumber + '\'' +
				", callbackScheme='" + callbackScheme + '\'' +
				", tokenId='" + tokenId + '\'' +
				", pubAcc='" + pubAcc + '\'' +
				", pubAccHint='" + pubAccHint + '\'' +
				", nonce='" + nonce + '\'' +
				", timeStamp=" + timeStamp +
				", bargainorId='" + bargainorId + '\'' +
				", sig='" + sig + '\'' +
				", sigType='" + sigType + '\'' +
				'}';
	}
}
