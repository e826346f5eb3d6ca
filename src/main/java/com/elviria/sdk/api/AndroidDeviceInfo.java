/*
 * Returns the app's files directory and needs Config.setContext to have been called first.
 */
package com.elviria.sdk.api;

class AndroidDeviceInfo {

	static String getAppWorkingDir() {
		return Config.getContext().getFilesDir().getAbsolutePath();
	}
}
