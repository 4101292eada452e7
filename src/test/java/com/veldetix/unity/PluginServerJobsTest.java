/*
 * Calls VeldeTixPlugin's static entry points as the Unity side would, and checks what reaches the
 * local server: session start, an ad with its image, a timeout, custom parameters and purchase
 * count on an ad request, reward items after an install, and indexed purchases. The loaded helper
 * starts a load and waits for its request in AFRequestManager to finish. Each test reads the
 * server's recorded calls and the error codes the base class caught.
 */
package com.veldetix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.veldetix.SdkTestCase;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.AFLoadListener;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardActivity;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.server.AdServerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Session, load, reward, purchase, custom parameters and timeout from Unity's calls into VeldeTixPlugin, against the server stand-in. */
public class PluginServerJobsTest extends SdkTestCase {

	/**
	 * The request is looked up right after load. If load had not yet put it in the table,
	 * getRequest would give null and the wait would throw NullPointerException.
	 */
	private AFImpressionRequest loaded(int eventIndex) throws Exception {
		VeldeTixPlugin.load(eventIndex);
		AFImpressionRequest request = (AFImpressionRequest) AFRequestManager.getInstance().getRequest(eventIndex);
		waitUntil(() -> request.isFinished());
		return request;
	}

	@Test
	public void sessionNeedsApiKeyThenSetsMarketAppId() throws Exception {
		// Before init there is no API key: the session start reports NO_APIKEY and sends no call.
		VeldeTixPlugin.startSession();
		assertEquals(Arrays.asList(AFExceptionCode.NO_APIKEY.getType()), caughtCodes());
		assertTrue(server.calls("/app_sessions").isEmpty());

		VeldeTixPlugin.init(API_KEY);
		VeldeTixPlugin.startSession();
		waitUntil(() -> AFUserProfile.getInstance().getDeviceMarketAppId() != null);
		// The server gives each new uuid "market-app-<n>", n counting the uuids seen so far. This
		// equality shows that the test device id is the uuid the SDK sends.
		assertEquals(server.marketAppId(VeldeTixPlugin.getTestDeviceId()), AFUserProfile.getInstance().getDeviceMarketAppId());
		assertEquals(1, server.calls("/app_sessions").size());
	}

	@Test
	public void loadBringsAdWithImage() throws Exception {
		nativeCampaign(1);
		AtomicInteger starts = new AtomicInteger();
		VeldeTix.setLoadListener(new AFLoadListener() {
			public void onStart() {
				starts.incrementAndGet();
			}
		});
		VeldeTixPlugin.init(API_KEY);
		AFImpressionRequest request = loaded(1);
		assertNotNull(request.getAdInfo());
		assertNotNull(request.getAdImage());
		assertEquals("1", server.calls("/ad_requests").get(0).params.get("event_index"));
		// The image path holds the campaign's position in the server's list (0 for the first one
		// added) and the slot "ad".
		assertEquals(1, server.calls("/images/0/ad").size());
		// onStart runs once for the one load.
		assertEquals(1, starts.get());
		assertTrue(caughtCodes().isEmpty());
	}

	@Test
	public void slowServerTimesOut() throws Exception {
		nativeCampaign(1);
		// The server sleeps 1500 ms before each answer, so a timeout of 1 fires first. The message
		// shows the seconds turned into milliseconds: 1 × 1000 = 1000 msec.
		server.setDelay(1500);
		VeldeTixPlugin.init(API_KEY);
		VeldeTixPlugin.setTimeoutInterval(1);
		assertTrue(loaded(1).isError());
		assertEquals(Arrays.asList(AFExceptionCode.AD_TIMEOUT.getType()), caughtCodes());
		assertEquals("Request Timed Out (1000 msec)", caught.get(0).getMessage());
	}

	@Test
	public void customParametersAndPurchaseCountTravelAndDropLogicCaches() throws Exception {
		nativeCampaign(1);
		nativeCampaign(2).logicUsed = true;
		VeldeTixPlugin.init(API_KEY);
		// Caches event 2, whose impression has is_logic_used set.
		AFRequestManager.getInstance().requestCache(2);
		waitUntil(() -> AFRequestManager.getInstance().getRequest(2).isFinished());

		VeldeTixPlugin.setCustomParameter(3, true);
		VeldeTixPlugin.setCustomParameter(4, 42L);
		VeldeTixPlugin.setInAppPurchaseCount(2);
		// After the setters, the slot for event 2 is gone, so the logic-using cache does not
		// outlive the parameter change.
		assertNull(AFRequestManager.getInstance().getRequest(2));
		loaded(1);
		AdServerStandIn.Call call = server.calls("/ad_requests").get(0);
		// Parameters travel as one JSON string keyed by index: the boolean true goes as 1 and the
		// long 42 as 42.
		assertEquals("{\"3\":1,\"4\":42}", call.params.get("custom_parameters"));
		assertEquals("2", call.params.get("purchase_count"));
	}

	@Test
	public void rewardComesOnceAfterInstall() throws Exception {
		AdServerStandIn.Campaign c = nativeCampaign(1);
		c.installIdentifier = "com.example.rewarded";
		c.rewardExpireSeconds = 3600;
		// A logic_type of 1 asks for an install check before the reward.
		c.rewardLogicType = 1;
		c.rewardItems.add(new AdServerStandIn.Item("gold", 100, "g-1"));
		VeldeTixPlugin.init(API_KEY);
		AFAdImageView view = new AFAdImageView(activity);
		view.setAdInfo(loaded(1).getAdInfo());
		view.performClick();
		// Clicking a reward ad starts AFRewardActivity.
		assertEquals(AFRewardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		PackageInfo app = new PackageInfo();
		app.packageName = c.installIdentifier;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = c.installIdentifier;
		shadowOf(activity.getPackageManager()).installPackage(app);
		// With the package installed, this check sends one /rewarded call, and the server finds
		// the issued token valid.
		VeldeTixPlugin.checkRewardItems(true);
		List<AFRewardItem> items = VeldeTixPlugin.getAvailableRewardItems();
		assertEquals(1, items.size());
		assertEquals("gold", items.get(0).getName());
		assertEquals(100, items.get(0).getQuantity());
		// Items are handed out once: the second call finds none.
		assertTrue(VeldeTixPlugin.getAvailableRewardItems().isEmpty());
		assertEquals(1, server.calls("/rewarded").size());
	}

	@Test
	public void purchasesGoWithGrowingIndexAndInvalidOneStaysHome() throws Exception {
		VeldeTixPlugin.init(API_KEY);
		// Only Price varies between the three purchases below.
		String json = "{\"PurchaseType\":1,\"ItemId\":\"gem\",\"Price\":%s,\"OrderId\":\"o\",\"ReceiptData\":\"r\",\"Signature\":\"s\"}";
		// A zero price is refused on the device: it is logged and never queued.
		VeldeTixPlugin.logPurchase(String.format(json, "0"));
		assertTrue(ShadowLog.getLogsForTag("VeldeTix").stream().anyMatch(l -> l.msg.contains("Price must be greater than zero")));
		assertTrue(AFPurchaseManager.getInstance().isEmpty());

		VeldeTixPlugin.logPurchase(String.format(json, "0.99"));
		VeldeTixPlugin.logPurchase(String.format(json, "1.99"));
		String uuid = VeldeTixPlugin.getTestDeviceId();
		// The server accepts only an index one above its accepted count, so the purchases must go
		// out in order as 1 and 2. The wait also needs the local queue to drain.
		waitUntil(() -> server.purchaseIndexes(uuid).size() == 2 && AFPurchaseManager.getInstance().isEmpty());
		assertEquals(Arrays.asList(1, 2), server.purchaseIndexes(uuid));
		assertEquals("0.99", server.calls("/purchases").get(0).params.get("price"));
		assertEquals(2, server.calls("/purchases").size());
	}
}
