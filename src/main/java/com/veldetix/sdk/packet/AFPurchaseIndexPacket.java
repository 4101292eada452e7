/*
 * Packet fetching the purchase index with device info. Success stores purchase_index; a refused
 * call keeps -1 and may store retry_timer through parseError, which the base class runs before
 * marking the failure.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Fetches the device's latest purchase index; a refusal may carry the retry timer.
 */
public class AFPurchaseIndexPacket extends AFHttpPacket {
	/**
	 * -1 until a successful answer, so it also marks a failed or pending call.
	 */
	private int purchaseIndex = -1;
	private long retryTimerMilliseconds = 0;

	public int getPurchaseIndex() { return purchaseIndex; }

	public long getRetryTimerMilliseconds() { return retryTimerMilliseconds; }

	@Override
	protected String getUrl() { return AFUrl.PURCHASE_INDEX.toString(); }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_PURCHASE_INDEX_REQUEST; }

	@Override
	protected boolean hasDeviceInfo() { return true; }

	@Override
	protected void putParameters(Map<String, String> params) { }

	@Override
	protected void parse(JsonObject answer) {
		// A missing member throws and leaves -1, reported as INVALID_PURCHASE_INDEX_REQUEST.
		purchaseIndex = answer.get("purchase_index").getAsInt();
	}

	@Override
	protected void parseError(JsonObject answer) {
		if (answer.has("retry_timer")) {
			// Copied unchanged; 0 means the refusal carried no timer or was not readable JSON.
			retryTimerMilliseconds = answer.get("retry_timer").getAsLong();
		}
	}
}
