package com.veldetix.sdk.request;

// SKELETON: to be written (issue 3)
public class AFPurchaseIndexReqeust extends AFRequest {
	@Override public AFRequestType getRequestType() { return AFRequestType.PURCHASE_INDEX; }
	public long getRetryTimerMilliseconds() { return 0; }
	public int getPurchaseIndex() { return 0; }
}
