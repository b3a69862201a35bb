package com.solmelor.bubblechat;

import android.util.Log;

/**
 * Logs through {@link android.util.Log}, but only when the caller's flag is true. Callers pass
 * their DEBUG flag, so lines are dropped in normal builds, or true to force a line whatever DEBUG
 * is.
 */
public final class Logger {

	/**
	 * No instances.
	 */
	private Logger() {
		// Static methods only.
	}

	/**
	 * Callers build the message string even when the flag is false; only the output is skipped.
	 */
	public static void d(boolean enabled, String tag, String message) {
		if (enabled) {
			Log.d(tag, message);
		}
	}

	public static void i(boolean enabled, String tag, String message) {
		if (enabled) {
			Log.i(tag, message);
		}
	}

	public static void v(boolean enabled, String tag, String message) {
		if (enabled) {
			Log.v(tag, message);
		}
	}

	public static void e(boolean enabled, String tag, String message) {
		if (enabled) {
			Log.e(tag, message);
		}
	}

	public static void w(boolean enabled, String tag, String message) {
		if (enabled) {
			Log.w(tag, message);
		}
	}

	/**
	 * Logs the throwable's stack trace under the tag.
	 */
	public static void w(boolean enabled, String tag, Throwable throwable) {
		if (enabled) {
			Log.w(tag, throwable);
		}
	}

}
