/*
 * Login by client id with a result callback, logout, and ID lookup.
 */
package com.elviria.sdk.interfaces;

public interface Account {
	void login(String clientId, elviRiaSdkResultListener listener);
	void logout();
	String getID();
}
