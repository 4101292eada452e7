package com.veldetix.sdk.request;

import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPurchasePacket;

import java.util.Date;

/**
 * Sends one purchase with its index on the caller's thread; start() returns once answered.
 */
public class AFPurchaseReqeust extends AFRequest {

	private AFPurchasePacket purchasePacket = null;

	public AFPurchaseReqeust(AFPurchase purchase, int purchaseIndex, Date validPurchasedDate, long delayOffset) {
		// Built once, so every start() of this instance sends the same purchase, index, date and
		// offset.
		purchasePacket = new AFPurchasePacket(purchase, purchaseIndex, validPurchasedDate, delayOffset);
	}

	@Override
	public AFRequestType getRequestType() { return AFRequestType.PURCHASE; }

	@Override
	public void start() {
		super.start();

		purchasePacket.setTimeout(getTimeout());
		// Blocks until answered; error and finish are set before start() returns.
		AFHttpPacketProcessor.getInstance().processPacket(purchasePacket);

		if (purchasePacket.isError()) {
			error();
		}
		finish();
	}

	/** the server's retry timer of a refusal, AFPurchaseQueue.RETRY_TIMER_NULL when it named none */
	public long getRetryTimerMilliseconds() { return purchasePacket.getRetryTimerMilliseconds(); }

	/** the index the server accepted */
	public int getPurchaseIndex() { return purchasePacket.getPurchaseIndex(); }
}
