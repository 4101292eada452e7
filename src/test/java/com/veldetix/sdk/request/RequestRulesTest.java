/*
 * Runs AFRequestManager against the local ad server along three paths: a cache request that a
 * later load turns active, the ad checks that turn a bad impression into an error code, and
 * failures of click, load, session and connection. Each test waits until a request reports
 * isFinished. It then reads the manager's table by event index, the server's recorded calls and
 * the codes the base class caught.
 */
package com.veldetix.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.veldetix.SdkTestCase;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.server.AdServerStandIn;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

/** The request table's load -> cache -> active paths, the ad checks and the failure codes. */
public class RequestRulesTest extends SdkTestCase {
	private VeldeTix veldeTix;
	private AFRequestManager requests;

	@Before
	public void setUp() {
		VeldeTix.setApiKey(API_KEY);
		veldeTix = VeldeTix.getInstance(activity);
		requests = AFRequestManager.getInstance();
	}

	/**
	 * Blocks until isFinished turns true, so the assertions after it see the request's final state
	 * and not one still in flight.
	 */
	private AFRequest finished(AFRequest request) throws Exception {
		waitUntil(() -> request.isFinished());
		return request;
	}

	/**
	 * requestCache fills the table slot for the event index. The slot is then read back and cast,
	 * so this throws ClassCastException if another kind of request took the slot.
	 */
	private AFImpressionRequest cached(int eventIndex) throws Exception {
		requests.requestCache(eventIndex);
		return (AFImpressionRequest) finished(requests.getRequest(eventIndex));
	}

	@Test
	public void cacheTurnsActiveOnlyWhileServerKeepsCampaignAndNotExpired() throws Exception {
		AdServerStandIn.Campaign c = nativeCampaign(1);
		AFImpressionRequest cache = cached(1);
		assertTrue(cache.getAdInfo().isCached());
		assertFalse(cache.getAdInfo().isActive());
		// A load on a slot that holds a valid cache sends no new /ad_requests call. It wraps the
		// cached impression in an AFActiveRequest and asks the server's /active path, which
		// answers whether the campaign is still listed.
		veldeTix.load(1);
		AFActiveRequest active = (AFActiveRequest) finished(requests.getRequest(1));
		assertSame(cache, active.getImpressionRequest());
		assertTrue(cache.getAdInfo().isActive());
		assertEquals(1, server.calls("/ad_requests/cached").size());
		assertTrue(server.calls("/ad_requests").isEmpty());

		cache = cached(1);
		// With the campaign removed, the server's /active answers false, so this load leaves the
		// new cache inactive.
		server.removeCampaign(c);
		veldeTix.load(1);
		finished(requests.getRequest(1));
		assertFalse(cache.getAdInfo().isActive());

		// The campaign comes back with an expire_date 300 ms ahead. After the 400 ms sleep the
		// cached ad is past it, so isCacheValid turns false.
		c.expireDate = new Date(System.currentTimeMillis() + 300);
		server.addCampaign(c);
		cache = cached(1);
		Thread.sleep(400);
		assertFalse(cache.isCacheValid());
		veldeTix.load(1);
		// An expired cache is cancelled and replaced by a fresh impression request, with no
		// /active call. That is why /active counts only the two earlier loads.
		assertFalse(((AFImpressionRequest) requests.getRequest(1)).isCache());
		assertTrue(cache.isCancelled());
		assertEquals(2, server.calls("/active").size());
	}

	@Test
	public void adChecksReportTheirCodes() throws Exception {
		// Campaigns 1 to 5 each fail one check and campaign 6 passes. Campaign 3 is a web ad whose
		// HTML has no action/back link, unlike campaign 6. Campaign 4 rewards installing an app
		// that is installed below. Campaign 5 is a native ad with no image.
		nativeCampaign(1).notSupported = true;
		nativeCampaign(2).viewType = "flash";
		AdServerStandIn.Campaign web = nativeCampaign(3);
		web.viewType = "web";
		web.html = "<a href='http://127.0.0.1/'>no way back</a>";
		AdServerStandIn.Campaign reward = nativeCampaign(4);
		reward.installIdentifier = "com.example.installed";
		reward.rewardItems.add(new AdServerStandIn.Item("gold", 1, "g"));
		nativeCampaign(5).image = null;
		AdServerStandIn.Campaign test = nativeCampaign(6);
		test.viewType = "web";
		test.html = "<a href='action/back'>close</a>";
		test.testMode = true;
		PackageInfo app = new PackageInfo();
		app.packageName = reward.installIdentifier;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = reward.installIdentifier;
		shadowOf(activity.getPackageManager()).installPackage(app);

		// Each load is awaited before the next, so the caught codes come in event order 1 to 5,
		// and only event 6 keeps an AdInfo.
		for (int i = 1; i <= 6; i++) {
			veldeTix.load(i);
			AFImpressionRequest request = (AFImpressionRequest) finished(requests.getRequest(i));
			assertEquals(i == 6, request.getAdInfo() != null);
		}
		assertEquals(Arrays.asList(AFExceptionCode.NOT_SUPPORTED_IMPRESSION.getType(), AFExceptionCode.UNKNOWN_VIEW_TYPE.getType(),
				AFExceptionCode.INVALID_ADREQEST_IMPRESSION.getType(), AFExceptionCode.INVALID_REWARD_APP_INSTALLED.getType(),
				AFExceptionCode.INVALID_ADREQEST_IMAGE.getType()), caughtCodes());
		// The passing ad is a web ad in test mode: it carries no ad image and is not marked
		// cached.
		AdInfo ad = ((AFImpressionRequest) requests.getRequest(6)).getAdInfo();
		assertTrue(ad.isTestModeEnabled());
		assertFalse(ad.isCached());
		assertNull(ad.impression.adImage);
	}

	@Test
	public void failuresReachListenerWithTheirCodes() throws Exception {
		nativeCampaign(1);
		veldeTix.load(1);
		AdInfo ad = ((AFImpressionRequest) finished(requests.getRequest(1))).getAdInfo();
		// The server checks the access token against the one it issued and answers 403, which
		// becomes INVALID_ADREQEST_CLICKED.
		ad.impression.accessToken = "forged";
		requests.requestClick(ad);
		// No campaign serves event 2, so /ad_requests answers 404.
		veldeTix.load(2);
		finished(requests.getRequest(2));
		// The server refuses an unknown api_key with 401 before it looks at the path, so the
		// session start fails.
		VeldeTix.setApiKey("unknown-key");
		veldeTix.startSession();
		// Waits for the three codes before stopping the server, so none of those calls fails to
		// connect instead.
		waitUntil(() -> caughtCodes().size() == 3);
		// stop leaves the SDK's URLs on the closed port, so the next load cannot connect and
		// reports NO_INTERNET_CONNECTION.
		server.stop();
		veldeTix.load(1);
		finished(requests.getRequest(1));
		assertEquals(Arrays.asList(AFExceptionCode.INVALID_ADREQEST_CLICKED.getType(), AFExceptionCode.INVALID_ADREQEST_IMPRESSION.getType(),
				AFExceptionCode.INVALID_SESSION_REQUEST.getType(), AFExceptionCode.NO_INTERNET_CONNECTION.getType()), caughtCodes());
	}
}
