package com.veldetix.sdk.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldetix.SdkTestCase;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.server.AdServerStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Purchase validation, and the retry the server's timer asks for after a wrong index. */
public class PurchaseRulesTest extends SdkTestCase {

	@Test
	public void invalidPurchasesAreRefusedBeforeSending() throws Exception {
		final List<String> refused = new ArrayList<String>();
		AFPurchaseExceptionListener listener = new AFPurchaseExceptionListener() {
			public void onException(AFPurchase purchase, AFException e) {
				// Each refusal must carry INVALID_AFPURCHASE; the messages are collected in call
				// order.
				assertEquals(AFExceptionCode.INVALID_AFPURCHASE.getType(), e.getCode());
				refused.add(e.getMessage());
			}
		};
		AFPurchaseManager manager = AFPurchaseManager.getInstance();
		manager.logPurchase(null, listener);
		manager.logPurchase(new AFPurchase.Builder(null).setItemId("gem").setCurrencyCode("USD").setPrice(1).build(), listener);
		manager.logPurchase(new AFPurchase.Builder(AFPurchase.Type.ACTUAL_ITEM).setItemId("").setPrice(1).build(), listener);
		// The virtual item has no currency code, so it is refused with the currency message below.
		manager.logPurchase(new AFPurchase.Builder(AFPurchase.Type.VIRTUAL_ITEM).setItemId("gem").setPrice(1).build(), listener);
		manager.logPurchase(new AFPurchase.Builder(AFPurchase.Type.ACTUAL_ITEM).setItemId("gem").setPrice(-1).build(), listener);
		assertEquals(Arrays.asList("AFPurchase is invalid (purchase is null).", "AFPurchase is invalid (AFPurchase.Type is null).",
				"AFPurchase is invalid (ItemId is null or empty).", "AFPurchase is invalid (CurrencyCode is null).",
				"AFPurchase is invalid (Price must be greater than zero)."), refused);
		// No refused purchase was queued or reached the server.
		assertTrue(manager.isEmpty());
		assertTrue(server.calls("/purchases").isEmpty());
	}

	@Test
	public void wrongIndexIsRetriedAsServerSaysThenDropped() throws Exception {
		VeldeTix.setApiKey(API_KEY);
		VeldeTix veldeTix = VeldeTix.getInstance(activity);
		AFPurchaseQueue queue = AFPurchaseQueue.getInstance(activity.getApplicationContext());
		// Stored index 5; each call below carries purchase_index 6.
		queue.setPurhcaseIndex(5);
		server.setRetryTimer(100);
		veldeTix.logPurchase(new AFPurchase.Builder(AFPurchase.Type.ACTUAL_ITEM).setItemId("gem").setPrice(2).build());
		// the first try and four retries: the fifth timer finds the retry cap reached
		waitUntil(() -> server.calls("/purchases").size() == 5);
		Thread.sleep(500);
		waitUntil(() -> true);
		List<AdServerStandIn.Call> calls = server.calls("/purchases");
		assertEquals(5, calls.size());
		for (AdServerStandIn.Call call : calls) {
			assertEquals(409, call.status);
			assertEquals("6", call.params.get("purchase_index"));
		}
		// When the retries stop, the purchase is still in the queue.
		assertEquals(1, queue.size());

		// a negative retry timer drops the purchase and forgets the index
		server.setRetryTimer(-1);
		// resetRetry clears the count that stopped the retries, so startRequest sends once more
		// and meets the negative timer.
		AFPurchaseManager.getInstance().resetRetry();
		AFPurchaseManager.getInstance().startRequest();
		waitUntil(() -> AFPurchaseManager.getInstance().isEmpty());
		// The drop resets the stored index to PURCHASE_DEFAULT_INDEX without asking the server for
		// a new one.
		assertEquals(AFPurchaseQueue.PURCHASE_DEFAULT_INDEX, queue.getPurhcaseIndex());
		assertTrue(server.purchaseIndexes(veldeTix.getTestDeviceId()).isEmpty());
		assertTrue(server.calls("/purchases/index").isEmpty());
	}
}
