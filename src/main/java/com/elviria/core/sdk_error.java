/*
 * SDK result codes matched by ordinal. fromInt maps any code outside 0..4 to Error, and
 * getErrorString names null "Unknown".
 */
package com.elviria.core;

public enum sdk_error {
	OK,
	Error,
	InvalidOperation,
	DeviceNotInitialized,
	Held;

	public static sdk_error fromInt(int code) {
		sdk_error[] values = values();
		return (code >= 0 && code < values.length) ? values[code] : Error;
	}

	public static String getErrorString(sdk_error error) {
		return error == null ? "Unknown" : error.name();
	}
}
