package com.welranix.piano.util;

public class Utils {

	/**
	 * The byte, unsigned, as two lower-case hex digits: (byte) 0xF5 gives "f5", 1 gives "01".
	 */
	public static String toHexString(byte b) {
		return String.format("%02x", b & 0xFF);
	}
}
