/*
 * Runs AFRewardManager through one device's reward items. A clicked reward ad waits until its app
 * is installed. A /rewarded call that fails to connect leaves the item for the next check. A
 * reward token that the server never issued is dropped. clickRewardAd loads a campaign and clicks
 * it through an AFAdImageView, and install registers the package with Robolectric's package
 * manager, where checkRewardItems then looks for it.
 */
package com.veldetix.sdk.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.veldetix.SdkTestCase;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.server.AdServerStandIn;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/** Reward phases: waits for the install, keeps the impression over a failed call, drops a refused token. */
public class RewardRulesTest extends SdkTestCase {

	/**
	 * Each event index gets its own app and an item named "<app>.coin" with quantity equal to the
	 * index, e.g. index 2 gives "com.example.b.coin" × 2. A non-null forgedToken replaces the
	 * issued reward token before the click, so the server's /rewarded answers valid false.
	 */
	private void clickRewardAd(int eventIndex, String app, String forgedToken) throws Exception {
		AdServerStandIn.Campaign c = nativeCampaign(eventIndex);
		c.installIdentifier = app;
		c.rewardExpireSeconds = 600;
		c.rewardItems.add(new AdServerStandIn.Item(app + ".coin", eventIndex, "u" + eventIndex));
		VeldeTix.getInstance(activity).load(eventIndex);
		AFImpressionRequest request = (AFImpressionRequest) AFRequestManager.getInstance().getRequest(eventIndex);
		waitUntil(() -> request.isFinished());
		AdInfo ad = request.getAdInfo();
		if (forgedToken != null) {
			ad.reward.token = forgedToken;
		}
		AFAdImageView view = new AFAdImageView(activity);
		view.setAdInfo(ad);
		view.performClick();
	}

	private void install(String app) {
		PackageInfo info = new PackageInfo();
		info.packageName = app;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = app;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void rewardPhases() throws Exception {
		VeldeTix.setApiKey(API_KEY);
		Context context = activity.getApplicationContext();
		clickRewardAd(1, "com.example.a", null);
		AFRewardManager.checkRewardItems(context, true);
		// The app is not installed yet, so the check sends nothing.
		assertTrue(server.calls("/rewarded").isEmpty());

		install("com.example.a");
		String live = System.getProperty("veldetix.tp.url");
		// Binding port 0 takes a free local port, and closing it at once leaves an address nothing
		// listens on. The check then fails to connect, and restoring the property lets the next
		// check reach the server.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("veldetix.tp.url", "http://127.0.0.1:" + closed.getLocalPort());
		closed.close();
		AFRewardManager.checkRewardItems(context, true);
		System.setProperty("veldetix.tp.url", live);
		assertEquals(Arrays.asList(AFExceptionCode.NO_INTERNET_CONNECTION.getType()), caughtCodes());
		AFRewardManager.checkRewardItems(context, true);
		// The item whose call failed was kept and is sent again, once.
		assertEquals(1, server.calls("/rewarded").size());

		// a token the server did not issue earns nothing and is dropped
		clickRewardAd(2, "com.example.b", "forged");
		install("com.example.b");
		AFRewardManager.checkRewardItems(context, true);
		// The forged token still produces a /rewarded call, whose answer is valid false.
		assertEquals(2, server.calls("/rewarded").size());

		// Only the first app's item was earned; the forged one is gone.
		List<AFRewardItem> items = AFRewardManager.getAvailableRewardItems(context);
		assertEquals(1, items.size());
		assertEquals("com.example.a.coin", items.get(0).getName());
		AFRewardManager.checkRewardItems(context, true);
		// A further check sends nothing, so neither item is still pending.
		assertEquals(2, server.calls("/rewarded").size());
	}
}
