/*
 * Log callback with a level enum whose fromInt clamps out-of-range ints, so -3 gives None and 99
 * gives Trace.
 */
package com.elviria.core;

public interface LoggerListener {

	enum LogLevel {
		None, Fatal, Error, Warning, Info, Debug, Trace;

		public static int levelToInt(LogLevel level) {
			return level.ordinal();
		}

		public static LogLevel fromInt(int level) {
			LogLevel[] values = values();
			return values[Math.max(0, Math.min(level, values.length - 1))];
		}
	}

	void OnLog(LogLevel log_level, String module, String data);
}
