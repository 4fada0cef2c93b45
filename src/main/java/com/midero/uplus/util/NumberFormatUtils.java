/*
 * Formats numbers with DecimalFormat as whole percents, or with at most one or two decimals and
 * trailing zeros dropped.
 */
package com.midero.uplus.util;

import java.text.DecimalFormat;

public class NumberFormatUtils {
	private static NumberFormatUtils instance;

	public static final String TAG = NumberFormatUtils.class.getSimpleName();

	private static DecimalFormat decimalFormat = new DecimalFormat("#.#");

	private NumberFormatUtils() {

	}

	public static NumberFormatUtils getInstance() {
		if(instance == null) {
			instance = new NumberFormatUtils();
		}
		return instance;
	}

	/**
	 * Scales by 100 and rounds to a whole percent, e.g. 0.256 gives "26%".
	 */
	public String formatPercent(double number) {
		String pattern = "#%";
		DecimalFormat df = new DecimalFormat(pattern);
		return df.format(number);
	}

	/**
	 * Uses the one shared pattern, e.g. 3.14f gives "3.1" and 2.0f gives "2".
	 */
	public static String formatOneDecimal(float f) {
		return decimalFormat.format(f);
	}
	
	public static String formatTwoDecimals(float f) {
		String pattern = "#.##";
		DecimalFormat df = new DecimalFormat(pattern);
		return df.format(f);
	}
}
