/*
 * Packet that POSTs an impression's id and access token to the CLICKED URL. The answer only has to
 * be a JSON object, so isError alone tells the caller whether the click was recorded.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Reports a click on an impression.
 */
public class AFClickPacket extends AFHttpPacket {
	private String token;
	private String adImpressionId;

	public AFClickPacket(String token, String adImpressionId) {
		this.token = token;
		this.adImpressionId = adImpressionId;
	}

	@Override
	protected String getUrl() { return AFUrl.CLICKED.toString(); }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_ADREQEST_CLICKED; }

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("access_token", token);
		// A null id is left out of the body by send()'s null filter.
		params.put("ad_impression_id", adImpressionId);
	}

	@Override
	protected void parse(JsonObject answer) { }
}
