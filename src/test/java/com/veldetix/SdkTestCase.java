package com.veldetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFExceptionListener;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.iap.AFPurchaseQueue;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFViewManager;
import com.veldetix.server.AdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A real activity as Unity's current activity, the ad server stand-in, and fresh SDK singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected static final String API_KEY = "test-api-key";
	protected Activity activity;
	protected AdServerStandIn server;
	/** Every AFException that reached the exception listener set in setUp. */
	protected final List<AFException> caught = new ArrayList<AFException>();

	@Before
	public void setUpSdk() throws Exception {
		// Order matters: AFActivityManager is renewed before AFViewManager, whose constructor
		// registers with the fresh activity manager.
		for (Class<?> c : new Class<?>[] { AFRequestManager.class, AFPurchaseManager.class, AFPurchaseQueue.class,
				AFUserProfile.class, DeviceInfo.class, AFConfig.class, AFImageCacheTable.class,
				AFActivityManager.class, AFViewManager.class, VeldeTix.class }) {
			renew(c);
		}
		// A static that outlives each test, so it is reset like the singletons.
		setStatic(AFGlobal.class, "shouldUpdatePushRegistration", false);
		AFGlobal.setLoadListener(null);
		AFGlobal.setExceptionListener(new AFExceptionListener() {
			public void onExceptionCaught(AFException e) {
				// Guarded by the list's own lock, since the listener may be called off the test
				// thread.
				synchronized (caught) {
					caught.add(e);
				}
			}
		});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		server = new AdServerStandIn(API_KEY).start();
	}

	@After
	public void tearDownSdk() throws Exception {
		if (server != null) {
			server.stop();
		}
		// a purchase retry still pending would run in a later test
		Field timer = AFPurchaseManager.class.getDeclaredField("retryTimer");
		timer.setAccessible(true);
		((AFTimer) timer.get(AFPurchaseManager.getInstance())).stop();
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// A 10000 ms deadline. It is checked after the condition, so a condition met on the last
		// pass still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs posted main-thread work before each check. Background work gets the 20 ms
			// sleeps in between.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}

	/** The codes that reached the exception listener so far. */
	protected List<Integer> caughtCodes() {
		List<Integer> codes = new ArrayList<Integer>();
		synchronized (caught) {
			for (AFException e : caught) {
				codes.add(e.getCode());
			}
		}
		return codes;
	}

	/** PNG bytes from the app's assets, for campaign images. */
	protected byte[] png(String asset) throws Exception {
		InputStream in = activity.getAssets().open(asset);
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	/** A native campaign with an image for the event index. */
	protected AdServerStandIn.Campaign nativeCampaign(int eventIndex) throws Exception {
		AdServerStandIn.Campaign c = new AdServerStandIn.Campaign();
		c.eventIndex = eventIndex;
		c.image = png("fresca_logo.png");
		c.clickUrl = "http://127.0.0.1/click/" + eventIndex;
		server.addCampaign(c);
		return c;
	}

	/** Replaces each static singleton field of the class with a fresh instance (null if it needs arguments). */
	private static void renew(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			// Only fields whose type is the class itself, such as AFViewManager's instance field.
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
				f.setAccessible(true);
				// Nulled first, so a class with no no-argument constructor is left with null.
				f.set(null, null);
				for (Constructor<?> ctor : c.getDeclaredConstructors()) {
					if (ctor.getParameterCount() == 0) {
						ctor.setAccessible(true);
						f.set(null, ctor.newInstance());
					}
				}
			}
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
