/*
 * Forwards values to the Android debug log under the shared static tag. Numbers go through
 * String.valueOf and objects through toString, and debugging is not checked here.
 */
package nu.gardevan.util;

import android.util.Log;

public class Logger {
	public static boolean debugging = false;
	public static String tag;
	public static void debug(String s) {
		Log.d(tag, s);
	}

	public static void debug(int s) {
		Log.d(tag, String.valueOf(s));
	}

	public static void debug(float s) {
		Log.d(tag, String.valueOf(s));
	}

	public static void debug(double s) {
		Log.d(tag, String.valueOf(s));
	}

	public static void debug(Object s) {
		Log.d(tag, s.toString());
	}
}
