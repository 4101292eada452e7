/*
 * Packet that POSTs the access token and event index to the impression's /active URL and reads
 * back a boolean. The caller checks isActive() after the packet finishes; it stays false when the
 * call failed.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Asks whether a cached impression may still be shown for its event index.
 */
public class AFActivePacket extends AFHttpPacket {
	private String token;
	private String adImpressionId;
	private int eventIndex;
	private boolean isActive = false;

	public AFActivePacket(String token, String adImpressionId, int eventIndex) {
		this.token = token;
		this.adImpressionId = adImpressionId;
		this.eventIndex = eventIndex;
	}

	public boolean isActive() { return isActive; }

	@Override
	protected String getUrl() { return AFUrl.IMPRESSION + "/" + adImpressionId + "/active"; }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_ADREQEST_ACTIVE; }

	@Override
	protected void putParameters(Map<String, String> params) {
		// The impression id goes in the URL path, so only the token and index are form fields.
		params.put("access_token", token);
		params.put("event_index", String.valueOf(eventIndex));
	}

	@Override
	protected void parse(JsonObject answer) {
		// An answer without an "active" member throws here, and process() turns that into
		// INVALID_ADREQEST_ACTIVE.
		isActive = answer.get("active").getAsBoolean();
	}
}
