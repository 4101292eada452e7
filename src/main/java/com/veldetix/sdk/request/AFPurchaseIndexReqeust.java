package com.veldetix.sdk.request;

import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPurchaseIndexPacket;

/**
 * Fetches the latest purchase index on the caller's thread; start() returns once answered.
 */
public class AFPurchaseIndexReqeust extends AFRequest {

	private AFPurchaseIndexPacket purchaseIndexPacket = null;

	@Override
	public AFRequestType getRequestType() { return AFRequestType.PURCHASE_INDEX; }

	@Override
	public void start() {
		super.start();

		purchaseIndexPacket = new AFPurchaseIndexPacket();
		purchaseIndexPacket.setTimeout(getTimeout());
		// processPacket returns once answered, so the request is already finished when start()
		// returns.
		AFHttpPacketProcessor.getInstance().processPacket(purchaseIndexPacket);

		if (purchaseIndexPacket.isError()) {
			error();
		}
		finish();
	}

	/** the server's retry timer of a refusal, AFPurchaseQueue.RETRY_TIMER_NULL when it named none */
	public long getRetryTimerMilliseconds() { return purchaseIndexPacket.getRetryTimerMilliseconds(); }

	public int getPurchaseIndex() { return purchaseIndexPacket.getPurchaseIndex(); }
}
