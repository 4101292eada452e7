/*
 * Packet sending one purchase with device info. putParameters adds the index, currency type, item,
 * currency code, price and receipt, plus exactly one of purchase_date and delay_offset. The index
 * field starts as the value sent and is overwritten by the answer's purchase_index on success, so
 * after a failure getPurchaseIndex() still returns the value sent. A refused answer may set the
 * retry timer instead.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.iap.AFPurchase;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Map;

/**
 * Sends one purchase with its purchase index; the purchase date goes as is when the user set it,
 * else the seconds since the purchase (delay offset). A refusal may carry the retry timer.
 */
public class AFPurchasePacket extends AFHttpPacket {
	private AFPurchase purchase;
	private int purchaseIndex;
	private Date validPurchasedDate;
	private long delayOffset;
	private long retryTimerMilliseconds = 0;

	public AFPurchasePacket(AFPurchase purchase, int purchaseIndex, Date validPurchasedDate, long delayOffset) {
		this.purchase = purchase;
		this.purchaseIndex = purchaseIndex;
		this.validPurchasedDate = validPurchasedDate;
		this.delayOffset = delayOffset;
	}

	/** the index the server accepted */
	public int getPurchaseIndex() { return purchaseIndex; }

	public long getRetryTimerMilliseconds() { return retryTimerMilliseconds; }

	@Override
	protected String getUrl() { return AFUrl.PURCHASE.toString(); }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_PURCHASE_REQUEST; }

	@Override
	protected boolean hasDeviceInfo() { return true; }

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("purchase_index", String.valueOf(purchaseIndex));
		params.put("type", String.valueOf(purchase.getCurrencyType().getType()));
		// A null item id, currency code or receipt is left out of the body by send()'s null
		// filter.
		params.put("item_id", purchase.getItemId());
		params.put("currency_code", purchase.getCurrencyCode());
		params.put("price", String.valueOf(purchase.getPrice()));
		if (validPurchasedDate != null) {
			// Whole seconds, truncated: a getTime() of 1500 ms sends 1.
			params.put("purchase_date", String.valueOf(validPurchasedDate.getTime() / 1000));
		} else {
			params.put("delay_offset", String.valueOf(delayOffset));
		}
		params.put("receipt", purchase.getReceipt());
	}

	@Override
	protected void parse(JsonObject answer) {
		// A missing member throws before the assignment, keeping the sent index and reporting
		// INVALID_PURCHASE_REQUEST.
		purchaseIndex = answer.get("purchase_index").getAsInt();
	}

	@Override
	protected void parseError(JsonObject answer) {
		if (answer.has("retry_timer")) {
			retryTimerMilliseconds = answer.get("retry_timer").getAsLong();
		}
	}
}
