package com.midero.uplus.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of UTF-8 text, as message bodies and some request fields carry it.
 */
public class Base64Coder {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** Base64 without line breaks of the UTF-8 bytes; null stays null. */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
	}

	/**
	 * The UTF-8 text of the Base64 input; null stays null. Throws IllegalArgumentException for
	 * input that is not Base64.
	 */
	public static String decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		return new String(Base64.decode(encoded, Base64.DEFAULT), UTF_8);
	}

	public static String decodeString(String encoded) {
		return decode(encoded);
	}
}
