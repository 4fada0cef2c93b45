/*
 * Supplies a newly constructed NetRequest on each call of the static method.
 */
package com.midero.uplus.httpservice;

public class NetRequestFactory {
	
	public static NetRequest getHttpNetRequest() {
		return new NetRequest();
	}
	
}
