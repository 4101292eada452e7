/*
 * Replacement for the OpenUDID library, which no registry serves: written from this project's
 * callers. sync() makes one random id per install and keeps it in the app's preferences, so the
 * same id comes back until the app's data is cleared.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String openUDID = null;

	/**
	 * Completes before returning here, unlike OpenUDID, whose sync() finishes asynchronously.
	 */
	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			id = sb.toString();
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
	}

	/**
	 * The id that the last sync() read or made; null before any sync().
	 */
	public static String getOpenUDID() {
		return openUDID;
	}
}
