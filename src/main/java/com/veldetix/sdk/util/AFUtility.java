package com.veldetix.sdk.util;

import android.content.Intent;
import android.os.Bundle;

public class AFUtility {

	/**
	 * The extra's value as text, or null when the intent has no such extra.
	 */
	public static String getStringFromBundle(Intent intent, String key) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null) {
			return null;
		}
		// Extras of any type are turned into text, so an int extra gives its digits.
		Object value = extras.get(key);
		return value == null ? null : value.toString();
	}
}
