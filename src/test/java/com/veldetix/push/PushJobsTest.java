package com.veldetix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.callalin.devcat.ringtoss.CustomGCMIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.veldetix.SdkTestCase;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.VeldeTixPushActivity;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.server.AdServerStandIn;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Push registration, push messages and the referrer from Unity's calls, GCM's intents and the INSTALL_REFERRER broadcast, against the server stand-in. */
public class PushJobsTest extends SdkTestCase {
	private static final String REGISTER = "/push_notifications/register";
	private Application app;
	private NotificationManager notificationManager;
	private WindowManager windowManager;

	@Before
	public void setUpPush() throws Exception {
		// AFPushManager is not in SdkTestCase's renew list, so its singleton is swapped here;
		// otherwise an earlier test's push manager state would carry into this one.
		Field instance = AFPushManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new AFPushManager());
		app = RuntimeEnvironment.getApplication();
		// Both managers come from the application context; overlays() reads overlay windows from
		// this window manager's shadow.
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		VeldeTixPlugin.init(API_KEY);
	}

	@Test
	public void gcmRegistrationReachesServerOnceSessionRan() throws Exception {
		// a manifest without GCM's receiver: nothing is registered, and the app goes on
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Receivers are nulled so the package looks as if its manifest declared none, then
		// restored at the end of the step.
		ActivityInfo[] receivers = info.receivers;
		info.receivers = null;
		VeldeTixPlugin.setGCMSenderId("sender-1");
		// getNextStartedService takes the next started service off the shadow's queue; null means
		// the first setGCMSenderId started nothing.
		assertNull(shadowOf(app).getNextStartedService());
		info.receivers = receivers;

		VeldeTixPlugin.setGCMSenderId("sender-1");
		// With receivers back, the same sender id now starts GCM's registration service carrying
		// that sender id.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(GCMRegistrar.INTENT_TO_GCM_REGISTRATION, register.getAction());
		assertEquals("sender-1", register.getStringExtra(GCMRegistrar.EXTRA_SENDER));

		// Waiting for the market app id means the session response has arrived before GCM hands
		// over a registration id.
		VeldeTixPlugin.startSession();
		waitUntil(() -> AFUserProfile.getInstance().getDeviceMarketAppId() != null);
		gcm(new Intent(GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, "reg-1"));
		// Exactly one register call, carrying the GCM id and the profile's market app id.
		waitUntil(() -> server.calls(REGISTER).size() == 1);
		AdServerStandIn.Call call = server.calls(REGISTER).get(0);
		assertEquals(200, call.status);
		assertEquals("reg-1", call.params.get("push_registration_id"));
		assertEquals(AFUserProfile.getInstance().getDeviceMarketAppId(), call.params.get("device_market_app_id"));
	}

	@Test
	public void registrationWaitsForSessionAndUnregisterOrBaiduBindResendsIt() throws Exception {
		// Slowing every response keeps the session reply, and with it the market app id, from
		// arriving before the registration id below.
		server.setDelay(300);
		VeldeTixPlugin.startSession();
		gcm(new Intent(GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, "reg-2"));
		waitUntil(() -> server.calls(REGISTER).size() == 1);
		// sent before the market app id was known, the stand-in would have refused it
		assertEquals(200, server.calls(REGISTER).get(0).status);
		assertEquals("reg-2", server.calls(REGISTER).get(0).params.get("push_registration_id"));

		// An unregister callback sends a second register call with no registration id.
		gcm(new Intent(GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra(GCMRegistrar.EXTRA_UNREGISTERED, app.getPackageName()));
		waitUntil(() -> server.calls(REGISTER).size() == 2);
		assertNull(server.calls(REGISTER).get(1).params.get("push_registration_id"));

		// Of the two binds, only the one with error 0 sends a register call, so the third call
		// carries ch-1 and not ch-0.
		VeldeTix.handleBaiduPushRegistration(baiduBind(30607, "ch-0"));
		VeldeTix.handleBaiduPushRegistration(baiduBind(0, "ch-1"));
		waitUntil(() -> server.calls(REGISTER).size() == 3);
		assertEquals("ch-1", server.calls(REGISTER).get(2).params.get("push_registration_id"));
	}

	@Test
	public void pushMessagePostsNotificationAndTapOpensClickUrlAndRunsPush() throws Exception {
		gcm(push(server.issuePushToken("push-1")).putExtra("ad_fresca_click_url", "http://127.0.0.1/sale"));
		List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Sale", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price today", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The saved intent is what tapping the notification would fire; building the push activity
		// with it and calling create() stands in for the tap.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		VeldeTixPushActivity pushActivity = Robolectric.buildActivity(VeldeTixPushActivity.class, tap).create().get();
		// The push activity opens the click URL in a view intent and finishes itself.
		Intent opened = shadowOf(pushActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/sale"), opened.getData());
		assertTrue(pushActivity.isFinishing());
		waitUntil(() -> server.calls("/push_notifications").size() == 1);
		assertEquals(200, server.calls("/push_notifications").get(0).status);
	}

	@Test
	public void onlySdkPushesPostAndImageTemplateOverlayFollowsItsSettings() throws Exception {
		// A message without ad_fresca_push_token posts no notification.
		gcm(new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE).putExtra("ad_fresca_message", "no token"));
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

		// a local image that does not exist: text only, no overlay
		gcm(push("{}").putExtra("ad_fresca_template_settings", imageTemplate("no_such_image", "always")));
		assertNull(lastNotification().extras.get(Notification.EXTRA_PICTURE));
		assertTrue(overlays().isEmpty());

		// lock_only shows the overlay only over the lock screen
		gcm(push("{}").putExtra("ad_fresca_template_settings", imageTemplate("app_icon", "lock_only")));
		assertNotNull(lastNotification().extras.get(Notification.EXTRA_PICTURE));
		assertTrue(overlays().isEmpty());
		// Locking the keyguard makes the same lock_only push add one overlay, which its close
		// button removes.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		gcm(push("{}").putExtra("ad_fresca_template_settings", imageTemplate("app_icon", "lock_only")));
		assertEquals(1, overlays().size());
		button(overlays().get(0), "Later").performClick();
		assertTrue(overlays().isEmpty());

		// the action button opens the push as the notification would, and takes the notification away
		gcm(push("{}").putExtra("ad_fresca_template_settings", imageTemplate("app_icon", "always")));
		button(overlays().get(0), "Open").performClick();
		// The action button starts VeldeTixPushActivity, the same activity a notification tap
		// opens.
		assertEquals(VeldeTixPushActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void installReferrerIsLoggedAndTravelsWithSession() throws Exception {
		// The receiver runs on the main looper, hence the idle before reading the referrer back.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ring"));
		shadowOf(Looper.getMainLooper()).idle();
		VeldeTixPlugin.printReferrerByLog();
		boolean logged = false;
		// The referrer is logged under the VeldeTix tag as exactly this line; any matching entry
		// passes.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VeldeTix")) {
			logged |= item.msg.equals("VeldeTix.getReferrer() = utm_source=ring");
		}
		assertTrue(logged);

		// The session call sends the stored referrer as its referrer parameter.
		VeldeTixPlugin.startSession();
		waitUntil(() -> server.calls("/app_sessions").size() == 1);
		assertEquals("utm_source=ring", server.calls("/app_sessions").get(0).params.get("referrer"));
	}

	/** GCM's server: the broadcast reaches CustomGCMReceiver, which starts the service it names. */
	private void gcm(Intent intent) {
		// The first idle lets the receiver run and start its service; the shadow hands back that
		// intent, and the service handles it synchronously here.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(CustomGCMIntentService.class, started).create().handleIntent();
		// The second idle runs what the service posted to the main looper, such as notifications
		// and overlay windows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Title and message are fixed, so every notification from this helper reads "Sale" and "Half
	 * price today".
	 */
	private static Intent push(String token) {
		return new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE).putExtra("ad_fresca_push_token", token)
				.putExtra("ad_fresca_title", "Sale").putExtra("ad_fresca_message", "Half price today");
	}

	/**
	 * An overlay image layout with a local image; for example ("app_icon", "lock_only") sets
	 * image_path to app_icon and visible_mode to lock_only, with button labels Open and Later that
	 * button() looks up.
	 */
	private static String imageTemplate(String image, String visibleMode) {
		return "{\"template\":\"image\",\"image_view_settings\":{\"layout\":\"overlay\",\"image_source\":\"local\","
				+ "\"image_path\":\"" + image + "\",\"visible_mode\":\"" + visibleMode + "\",\"action_btn\":\"Open\",\"close_btn\":\"Later\"}}";
	}

	/**
	 * The bind content goes as UTF-8 bytes and the error as an int; channel_id is the value that
	 * later appears as push_registration_id.
	 */
	private static Intent baiduBind(int error, String channelId) throws Exception {
		String content = "{\"response_params\":{\"appid\":\"1\",\"user_id\":\"u\",\"channel_id\":\"" + channelId + "\"}}";
		return new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_bind")
				.putExtra("error_msg", error).putExtra("content", content.getBytes("UTF-8"));
	}

	/**
	 * Newest posted notification; an empty list throws IndexOutOfBoundsException.
	 */
	private Notification lastNotification() {
		List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
		return posted.get(posted.size() - 1);
	}

	private List<View> overlays() {
		List<View> views = new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
		// The activity's decor view is also in the window manager, so removing it leaves only
		// overlay windows.
		views.remove(activity.getWindow().getDecorView());
		return views;
	}

	private static View button(View overlay, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// First view found with the label; throws if the overlay has none.
		overlay.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
