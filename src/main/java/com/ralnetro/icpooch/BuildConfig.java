package com.ralnetro.icpooch;

public final class BuildConfig {
	/** Debug builds join calls with the microphone and speaker muted. */
	public static final boolean DEBUG_MODE = false;
}
