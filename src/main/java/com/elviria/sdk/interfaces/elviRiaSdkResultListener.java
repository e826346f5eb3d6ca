/*
 * Receives the elviRiaSdkResult when an async SDK call finishes.
 */
package com.elviria.sdk.interfaces;

public interface elviRiaSdkResultListener {
	void onResult(elviRiaSdkResult result);
}
