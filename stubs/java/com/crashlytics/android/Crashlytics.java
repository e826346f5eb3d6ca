/*
 * Stand-in for the Crashlytics SDK, which no registry serves: its log calls go to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "Logged exception", throwable);
	}
}
