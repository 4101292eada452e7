package com.veldetix.sdk.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written (issue 5)
public class AFPushManager {
	private static AFPushManager instance = new AFPushManager();
	public static AFPushManager getInstance() { return instance; }
	public static void setPushRegistrationId(String pushRegistrationId) { }
	public static String getPushRegistrationId() { return null; }
	public static void validatePushRegistration() { }
	public void requestRegistration() { }
	public void cancelRegistrationRequest() { }
	public static void setPushToken(String pushToken) { }
	public static boolean isFrescaNotification(Intent intent) { return false; }
	public static Notification generateNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) { return null; }
	public static AFPushNotification generateAFPushNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) { return null; }
	public static void showNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) { }
	public static void showNotification(AFPushNotification notification) { }
	public static void handleBaiduPushRegistration(Intent intent) { }

	/** What the push token JSON (the ad_fresca_push_token extra) parses into. */
	public static class AFPushToken {
		public String push_id;
		public String access_token;
	}
}
