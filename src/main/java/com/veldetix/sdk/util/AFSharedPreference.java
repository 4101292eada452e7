/*
 * Reads and writes values in one private SharedPreferences file named by DOCUMENT_KEY. Every read
 * and write takes a lock on the class object. Exceptions are caught and logged at debug level, so
 * callers get null, 0, false or an empty map instead of an exception. A map of Integer to Long is
 * stored as JSON text through Gson and putString, and getMap reads it back.
 */
package com.veldetix.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AFSharedPreference {
	public static final String DOCUMENT_KEY = "fresca_document";

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(DOCUMENT_KEY, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String defValue) {
		// On an exception the result is null, not defValue.
		String retString = null;
		try {
			synchronized (AFSharedPreference.class) {
				retString = getSharedPreferences(context).getString(key,
						defValue);
			}
		} catch (Exception e) {
			AFLogger.d(e.toString());
		}
		return retString;
	}

	public static boolean putString(Context context, String key, String string) {
		boolean isOk = false;
		try {
			synchronized (AFSharedPreference.class) {
				// commit writes synchronously, but its boolean result is ignored. isOk only
				// reports that no exception was thrown.
				getSharedPreferences(context).edit().putString(key, string)
						.commit();
				isOk = true;
			}
		} catch (Exception e) {
			AFLogger.d(e.toString());
			isOk = false;
		}
		return isOk;
	}

	public static int getInt(Context context, String key) {
		return getInt(context, key, 0);
	}

	public static int getInt(Context context, String key, int defValue) {
		int retInt = 0;
		try {
			synchronized (AFSharedPreference.class) {
				retInt = getSharedPreferences(context).getInt(key, defValue);
				AFLogger.d("getInt key = " + key + ", values = " + retInt);
			}
		} catch (Exception e) {
			AFLogger.d(e.toString());
			// On failure the result is 0 whatever defValue was passed.
			retInt = 0;
		}
		return retInt;
	}

	public static boolean putInt(Context context, String key, final int value) {
		boolean isOk = false;
		try {
			synchronized (AFSharedPreference.class) {
				AFLogger.d("putInt key = " + key + ", values = " + value);
				getSharedPreferences(context).edit().putInt(key, value).commit();
				isOk = true;
			}
		} catch (Exception e) {
			AFLogger.d(e.toString());
		}
		return isOk;
	}

	public static boolean putMap(Context context, String key,
			Map<Integer, Long> value) {
		String jsonStr = "{}";
		try {
			Gson gson = new Gson();
			jsonStr = gson.toJson(value);
			AFLogger.d("putMap key = " + key + ", values = " + jsonStr);
		} catch (Exception e) {
			// If serialization throws, an empty JSON object is stored instead, so a later getMap
			// yields an empty map.
			jsonStr = "{}";
		}
		return putString(context, key, jsonStr);
	}

	@SuppressLint("UseSparseArrays")
	public static Map<Integer, Long> getMap(Context context, String key) {

		Map<Integer, Long> values = new HashMap<Integer, Long>();

		// The getString call below takes this same lock again. That is allowed because Java
		// monitors are reentrant.
		synchronized (AFSharedPreference.class) {
			try {
				Gson gson = new Gson();
				// A missing key falls back to "{}", which parses to an empty map.
				String jsonStr = getString(context, key, "{}");
				AFLogger.d("getMap key = " + key + ", values = " + jsonStr);

				Type type = new TypeToken<Map<Integer, Long>>() {
				}.getType();

				// If parsing throws, the empty HashMap created above is returned.
				values = gson.fromJson(jsonStr, type);
			} catch (Exception e) {
				AFLogger.d(e.toString());
			}
		}

		return values;
	}
}
