/*
 * Picks once, at class load, whether to write to android.util.Log or to standard output, and each
 * level method funnels into log with a priority.
 */
package com.velrevel.android.utils;

/**
 * Logging facade: android.util.Log on a device, standard output on a plain JVM (HttpURLFetcher.main
 * runs without Android).
 */
public class Logger {

	/**
	 * Decided once; the priority constants are compile-time ints inlined by the compiler, so
	 * calling v, d, i or e never loads android.util.Log on a plain JVM.
	 */
	private static final boolean ANDROID = isAndroid();
	/**
	 * Indexed by priority: VERBOSE is 2, so the two leading spaces pad indices 0 and 1; DEBUG, 3,
	 * prints "D/tag: message".
	 */
	private static final String LEVELS = "  VDIWE";

	public static void v(String tag, String message) {
		log(android.util.Log.VERBOSE, tag, message);
	}

	public static void d(String tag, String message) {
		log(android.util.Log.DEBUG, tag, message);
	}

	public static void i(String tag, String message) {
		log(android.util.Log.INFO, tag, message);
	}

	public static void e(String tag, String message) {
		log(android.util.Log.ERROR, tag, message);
	}

	private static void log(int priority, String tag, String message) {
		if (ANDROID) {
			// String.valueOf turns a null message into "null" before it reaches Log.println.
			android.util.Log.println(priority, tag, String.valueOf(message));
		} else {
			System.out.println(LEVELS.charAt(priority) + "/" + tag + ": " + message);
		}
	}

	private static boolean isAndroid() {
		try {
			Class.forName("android.util.Log");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
