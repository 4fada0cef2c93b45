package com.midero.uplus.util;

public class FlagUtils {

	private FlagUtils() {
	}

	/** True when every bit of flag is set in value: hasFlag(3, 2) and hasFlag(3, 1) are true. */
	public static boolean hasFlag(int value, int flag) {
		return (value & flag) == flag;
	}
}
