package com.midero.teaching.payment;

import android.text.TextUtils;

/**
 * Alipay's result string, "resultStatus={9000};memo={...};result={...}", split into its parts.
 * A missing part reads as null.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult))
			return;
		// A ';' only separates parts when a new "key={" follows it; the result part itself may
		// hold ';' and '='.
		for (String part : rawResult.split(";(?=\\w+=\\{)")) {
			int start = part.indexOf("={");
			if (start < 0 || !part.endsWith("}"))
				continue;
			String key = part.substring(0, start);
			String value = part.substring(start + 2, part.length() - 1);
			if ("resultStatus".equals(key)) {
				resultStatus = value;
			} else if ("result".equals(key)) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
