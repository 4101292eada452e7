package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetix.SdkTestCase;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** An Android app calling VeldeTix directly. */
public class VeldeTixAppJobsTest extends SdkTestCase {

	@Test
	public void appCancelsClearsCacheListensAndLogsPurchases() throws Exception {
		// Collects load starts and global exceptions in order; the last assertion expects two
		// starts and no error entries.
		final List<String> events = new ArrayList<String>();
		VeldeTix.setExceptionListener(new AFExceptionListener() {
			public void onExceptionCaught(AFException e) {
				events.add("error " + e.getCode());
			}
		});
		VeldeTix.setLoadListener(new AFLoadListener() {
			public void onStart() {
				events.add("start");
			}
		});
		VeldeTix.setApiKey(API_KEY);
		VeldeTix veldeTix = VeldeTix.getInstance(activity);
		AFRequestManager requests = AFRequestManager.getInstance();

		nativeCampaign(7);
		veldeTix.load(7);
		AFRequest request = requests.getRequest(7);
		// cancel takes the request out of the table at once, while the object kept in request
		// stays readable.
		veldeTix.cancel();
		assertNull(requests.getRequest(7));
		waitUntil(() -> server.calls("/ad_requests").size() == 1);
		// Sleeping and idling once more gives a late ad response time to arrive; the request must
		// still be cancelled, unfinished and without an image fetch.
		Thread.sleep(200);
		waitUntil(() -> true);
		assertTrue(request.isCancelled());
		assertFalse(request.isFinished());
		assertTrue(server.calls("/images/0/ad").isEmpty());

		nativeCampaign(1);
		requests.requestCache(1);
		waitUntil(() -> requests.getRequest(1).isFinished());
		// clearCache drops the finished cache request, so load fetches the image again: two image
		// calls for event 1.
		veldeTix.clearCache();
		assertNull(requests.getRequest(1));
		veldeTix.load(1);
		waitUntil(() -> requests.getRequest(1).isFinished());
		assertEquals(2, server.calls("/images/1/ad").size());

		final List<AFException> refused = new ArrayList<AFException>();
		AFPurchaseExceptionListener listener = new AFPurchaseExceptionListener() {
			public void onException(AFPurchase purchase, AFException e) {
				refused.add(e);
			}
		};
		// Without a currency code, the virtual item goes only to its purchase listener, and the
		// actual item is sent with USD.
		veldeTix.logPurchase(new AFPurchase.Builder(AFPurchase.Type.VIRTUAL_ITEM).setItemId("gem").setPrice(1).build(), listener);
		veldeTix.logPurchase(new AFPurchase.Builder(AFPurchase.Type.ACTUAL_ITEM).setItemId("gem").setPrice(1).build(), listener);
		waitUntil(() -> server.purchaseIndexes(veldeTix.getTestDeviceId()).size() == 1);
		assertEquals(1, refused.size());
		assertEquals(AFExceptionCode.INVALID_AFPURCHASE.getType(), refused.get(0).getCode());
		assertEquals("USD", server.calls("/purchases").get(0).params.get("currency_code"));
		assertEquals(List.of("start", "start"), events);
	}
}
