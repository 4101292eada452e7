/*
 * Replacement for the GCM client library's receiver (see GCMRegistrar): hands GCM's
 * REGISTRATION and RECEIVE intents to the service that the subclass names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
		// Unlike the GCM library, this starts the service holding no wake lock.
		context.startService(serviceIntent);
		setResult(android.app.Activity.RESULT_OK, null, null);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
