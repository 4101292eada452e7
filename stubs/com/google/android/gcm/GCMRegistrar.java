/*
 * Replacement for Google's GCM client library (com.google.android.gcm), which no registry
 * serves: written from this project's callers. register() asks GCM's service by intent;
 * GCMBaseIntentService keeps the id that GCM's answer brings. GCM's server itself is played
 * by the example and the tests, which send the REGISTRATION and RECEIVE intents.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {

	public static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * GCM needs Android 2.2 (API 8) or later.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * The manifest must declare a receiver that only GCM (its SEND permission) may call.
	 */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
			if (info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
	}

	public static void register(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		// With no sender ids this sends an empty sender. The GCM library throws
		// IllegalArgumentException instead.
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra(EXTRA_SENDER, senders.toString());
		context.startService(intent);
	}

	/**
	 * The kept registration id, or "" while the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// Unlike the GCM library, this keeps the id across app version changes; the library clears
		// it then.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}
}
