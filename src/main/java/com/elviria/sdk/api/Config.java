/*
 * Static holder for the app Context, plus device checks: CPU architecture from os.arch, NEON from
 * /proc/cpuinfo, and tablet size from the screen layout.
 */
package com.elviria.sdk.api;

import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.FileReader;

class Config {

	private static Context context = null;

	static void setContext(Context c) {
		context = c;
	}

	static Context getContext() {
		return context;
	}

	static boolean is_arm() {
		// Lower-cased with an empty default, so a missing property gives false; "aarch64" and
		// "armv7l" both match.
		String arch = System.getProperty("os.arch", "").toLowerCase();
		return arch.startsWith("arm") || arch.startsWith("aarch64");
	}

	/** NEON (ASIMD on 64-bit ARM) as the processor reports it in /proc/cpuinfo. */
	static boolean is_neon_detected() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String l = line.toLowerCase();
				if (l.startsWith("features") && (l.contains(" neon") || l.contains(" asimd")))
					return true;
			}
		} catch (Exception e) {
			// A cpuinfo that can't be read counts as no NEON.
			return false;
		}
		return false;
	}

	static boolean isTablet() {
		if (context == null) return false;
		// The masked size class compares as an int: LARGE and XLARGE count as tablet, SMALL and
		// NORMAL don't.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
