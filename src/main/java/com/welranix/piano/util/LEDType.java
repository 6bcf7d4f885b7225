package com.welranix.piano.util;

/**
 * What sendDataToLED sets on all key lights at once.
 */
public enum LEDType {
	ALL_OFF(0),
	ALL_ON(1);

	private final int value;

	LEDType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
