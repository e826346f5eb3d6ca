/*
 * Lazily creates one shared main-looper Handler; synchronized so racing first calls still get one
 * instance.
 */
package com.elviria.sdk.api;

import android.os.Handler;
import android.os.Looper;

class MainThreadDispatcher {

	private static Handler mainLoop = null;

	static synchronized Handler mainLoop() {
		if (mainLoop == null)
			mainLoop = new Handler(Looper.getMainLooper());
		return mainLoop;
	}
}
