package com.fenlara.lib.util;

/**
 * Logging front end of the app: passes every message to android.util.Log.
 */
public class Log {

	private static final String TAG = "M2a";

	public static void d(String tag, String msg) {
		// String.valueOf turns null into "null", as android.util.Log rejects a null message.
		android.util.Log.d(tag, String.valueOf(msg));
	}

	/**
	 * Uses the app's default tag.
	 */
	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
