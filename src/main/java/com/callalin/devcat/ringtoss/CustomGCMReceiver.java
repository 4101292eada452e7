/*
 * Names CustomGCMIntentService as the service that handles GCM broadcasts this receiver gets.
 */
package com.callalin.devcat.ringtoss;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CustomGCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return "com.callalin.devcat.ringtoss.CustomGCMIntentService";
	}
}
