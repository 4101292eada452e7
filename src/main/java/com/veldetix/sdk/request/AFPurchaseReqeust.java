package com.veldetix.sdk.request;

import com.veldetix.sdk.iap.AFPurchase;

import java.util.Date;

// SKELETON: to be written (issue 3)
public class AFPurchaseReqeust extends AFRequest {
	public AFPurchaseReqeust(AFPurchase purchase, int purchaseIndex, Date validPurchasedDate, long delayOffset) { }
	@Override public AFRequestType getRequestType() { return AFRequestType.PURCHASE; }
	public long getRetryTimerMilliseconds() { return 0; }
	public int getPurchaseIndex() { return 0; }
}
