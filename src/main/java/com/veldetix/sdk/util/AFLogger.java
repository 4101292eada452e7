/*
 * Wraps android.util.Log under the fixed TAG. The v/d/i/w/e methods write only while the private
 * debug flag is true. Each Object overload puts the caller's simple class name in brackets before
 * the message, then passes the result to the string form. e_ex and w_ex ignore the flag and always
 * write. logCurrentLocation prints up to fifteen stack frames at debug level under the given
 * prefix.
 */
package com.veldetix.sdk.util;

import android.util.Log;

public class AFLogger {
	public static final String TAG = "VeldeTix";
	/**
	 * Nothing sets this to true, so the gated methods stay silent.
	 */
	private static boolean debug = false;

	public static void logCurrentLocation() {
		logCurrentLocation("AdLogger");
	}

	public static void logCurrentLocation(String prefix) {
		if (debug) {
			// A new Throwable captures the current call stack. Frame 0 is
			// logCurrentLocation(String) itself, so the output starts with this method and then
			// lists its callers.
			StackTraceElement[] stackTraces = new Throwable().getStackTrace();
			int stackTraceCount = stackTraces.length;
			// Math.min caps the output at 15 frames, or fewer on a shallower stack.
			for (int i = 0; i < Math.min(15, stackTraceCount); i++) {
				StackTraceElement st = stackTraces[i];
				Log.d(prefix, st.getClassName() + "."
						+ st.getMethodName() + "(at:" + st.getLineNumber()
						+ ")");
			}
		}
	}

	public static void v(String msg) {
		if (debug) {
			Log.v(TAG, msg);
		}
	}

	public static void v(Object object, String msg) {
		// A null object gives the prefix "[null]", because string concatenation turns the null
		// reference into that text.
		String className = null;
		if (object != null) {
			className = object.getClass().getSimpleName();
		}
		v("[" + className + "]" + msg);
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	public static void d(Object object, String msg) {
		String className = null;
		if (object != null) {
			className = object.getClass().getSimpleName();
		}
		d("[" + className + "]" + msg);
	}

	public static void i(String msg) {
		if (debug) {
			Log.i(TAG, msg);
		}
	}

	public static void i(Object object, String msg) {
		String className = null;
		if (object != null) {
			className = object.getClass().getSimpleName();
		}
		i("[" + className + "]" + msg);
	}

	public static void w(String msg) {
		if (debug) {
			Log.w(TAG, msg);
		}
	}

	public static void w(Object object, String msg) {
		String className = null;
		if (object != null) {
			className = object.getClass().getSimpleName();
		}
		w("[" + className + "]" + msg);
	}

	public static void e(String msg) {
		if (debug) {
			Log.e(TAG, msg);
		}
	}

	public static void e(Object object, String msg) {
		String className = null;
		if (object != null) {
			className = object.getClass().getSimpleName();
		}
		e("[" + className + "]" + msg);
	}

	/**
	 * Unlike e and w, e_ex and w_ex skip the debug check, so they are the only methods here that
	 * write while the flag stays false.
	 */
	public static void e_ex(String msg) {
		Log.e(TAG, msg);
	}

	public static void w_ex(String msg) {
		Log.w(TAG, msg);
	}
}
