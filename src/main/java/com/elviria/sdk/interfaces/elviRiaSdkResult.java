/*
 * Async call outcome: an sdk_error, a description and keyed extra info.
 */
package com.elviria.sdk.interfaces;

import com.elviria.core.sdk_error;

import java.util.Hashtable;

public interface elviRiaSdkResult {
	sdk_error getResult();
	String getDescription();
	Hashtable<String, Object> getUserInfo();
}
