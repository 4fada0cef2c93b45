// Stand-in for the Alipay SDK: PayTask pays nothing and answers "cancelled" (resultStatus 6001) unless a test sets another result.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** What the Alipay app answers when the user backs out of the payment. */
	public static final String RESULT_CANCELLED = "resultStatus={6001};memo={};result={}";

	private static String nextResult = null;
	private static String lastOrderInfo = null;

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Records the order and returns the result string; no payment is made.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		synchronized (PayTask.class) {
			lastOrderInfo = orderInfo;
			String result = nextResult != null ? nextResult : RESULT_CANCELLED;
			nextResult = null;
			return result;
		}
	}

	/** Test hook: the raw result string the next pay() returns (used once). */
	public static synchronized void setNextResult(String result) {
		nextResult = result;
	}

	/** Test hook: the order string of the last pay() call, or null. */
	public static synchronized String getLastOrderInfo() {
		return lastOrderInfo;
	}
}
