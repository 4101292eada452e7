package com.veldetix.sdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Keeps the push registration id and hands it to the push registration request when AFGlobal
 * says so; builds and posts the SDK's own push notifications, with the overlay window of an image
 * template.
 */
public class AFPushManager {

	/**
	 * Created eagerly with the class; every static method reads and writes this one instance.
	 */
	private static AFPushManager instance = new AFPushManager();

	private String pushRegistrationId = null;
	// the id that the last registration request carried
	private String sentPushRegistrationId = null;
	/**
	 * Kept only by setPushToken; nothing shown here reads it back.
	 */
	private String pushToken = null;

	private Handler handler = null;
	private Runnable registrationTask = null;

	public static AFPushManager getInstance() {
		return instance;
	}

	/**
	 * null unregisters; "" is GCMRegistrar's answer while the device is not registered, so it
	 * counts as no id.
	 */
	public static void setPushRegistrationId(String pushRegistrationId) {
		// "" becomes null before the comparison, so switching between "" and null never counts as
		// a change.
		if (pushRegistrationId != null && pushRegistrationId.length() == 0) {
			pushRegistrationId = null;
		}
		// TextUtils.equals treats two nulls as equal, so repeated or unchanged ids notify nobody.
		if (TextUtils.equals(pushRegistrationId, instance.pushRegistrationId)) {
			return;
		}
		instance.pushRegistrationId = pushRegistrationId;
		AFGlobal.onPushRegistrationChanged();
	}

	public static String getPushRegistrationId() {
		return instance.pushRegistrationId;
	}

	/**
	 * At session start: an id that no registration request has carried yet counts as changed.
	 */
	public static void validatePushRegistration() {
		// sentPushRegistrationId is only set when a registration task actually runs. A request
		// that was cancelled or never ran leaves the two ids different, so the next session asks
		// again.
		if (!TextUtils.equals(instance.pushRegistrationId, instance.sentPushRegistrationId)) {
			AFLogger.d("validatePushRegistration = not sent yet");
			AFGlobal.onPushRegistrationChanged();
		}
	}

	/**
	 * GCM hands the id on its service's thread; the request starts on the main thread, and until
	 * then cancelRegistrationRequest can still drop it.
	 */
	public synchronized void requestRegistration() {
		// At most one task is pending; a second call drops the first before posting its own.
		cancelRegistrationRequest();
		handler = new Handler(Looper.getMainLooper());
		registrationTask = new Runnable() {
			public void run() {
				synchronized (AFPushManager.this) {
					// A task that the main thread had already dequeued when it was replaced or
					// cancelled finds registrationTask changed and sends nothing.
					if (registrationTask != this) {
						return;
					}
					registrationTask = null;
				}
				// The id is recorded before the request goes out and is read when the task runs,
				// not when it was posted.
				sentPushRegistrationId = pushRegistrationId;
				AFRequestManager.getInstance().requestPushRegistration();
			}
		};
		handler.post(registrationTask);
	}

	public synchronized void cancelRegistrationRequest() {
		if (registrationTask != null) {
			handler.removeCallbacks(registrationTask);
			registrationTask = null;
		}
	}

	/**
	 * The push token (JSON) of the last push the user opened.
	 */
	public static void setPushToken(String pushToken) {
		instance.pushToken = pushToken;
	}

	/**
	 * The SDK's pushes carry the push token that the push run reports.
	 */
	public static boolean isFrescaNotification(Intent intent) {
		// Any value under the key counts, even an empty one, since getStringFromBundle turns every
		// present extra into text.
		return AFUtility.getStringFromBundle(intent, "ad_fresca_push_token") != null;
	}

	public static Notification generateNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) {
		return generateAFPushNotification(context, intent, cls, applicationName, applicationIconResourceId, when).getNotification();
	}

	public static AFPushNotification generateAFPushNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) {
		return new AFPushNotification(context, intent, cls, applicationName, applicationIconResourceId, when);
	}

	public static void showNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) {
		showNotification(generateAFPushNotification(context, intent, cls, applicationName, applicationIconResourceId, when));
	}

	/**
	 * Posted under its request code, so a later push with the same code replaces it.
	 */
	public static void showNotification(AFPushNotification notification) {
		NotificationManager notificationManager = (NotificationManager) notification.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The request code doubles as the notification id.
		notificationManager.notify(notification.getRequestCode(), notification.getNotification());

		// The image template also gets the overlay window, on top of the status bar notification.
		if (AFPushNotification.PUSH_TEMPLATE_TYPE_IMAGE.equals(notification.getTemplate())) {
			AFPushImageWindow.show(notification);
		}
	}

	/**
	 * Baidu push's bind result: method "method_bind", error_msg 0, and the content JSON whose
	 * response_params.channel_id names the device.
	 */
	public static void handleBaiduPushRegistration(Intent intent) {
		// The -1 default means a missing error_msg is never read as success.
		if (!"method_bind".equals(intent.getStringExtra("method")) || intent.getIntExtra("error_msg", -1) != 0) {
			AFLogger.d("handleBaiduPushRegistration = not a bind success");
			return;
		}
		try {
			// Missing content, bad JSON or a missing field throws; it is only logged, and the kept
			// id stays as it was.
			JsonObject content = JsonParser.parseString(new String(intent.getByteArrayExtra("content"), "UTF-8")).getAsJsonObject();
			// Goes through setPushRegistrationId, so "" and an unchanged channel id trigger
			// nothing.
			setPushRegistrationId(content.getAsJsonObject("response_params").get("channel_id").getAsString());
		} catch (Exception e) {
			AFLogger.d("handleBaiduPushRegistration = " + e.toString());
		}
	}

	/** What the push token JSON (the ad_fresca_push_token extra) parses into. */
	public static class AFPushToken {
		public String push_id;
		public String access_token;
	}
}
