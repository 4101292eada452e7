/*
 * Packet reporting a display: it POSTs the token and two durations to the impression's /displayed
 * URL. It ignores the answer's content, so success depends only on the status and a JSON object
 * body.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Reports that an impression was displayed, with the impression and image download times.
 */
public class AFDisplayPacket extends AFHttpPacket {
	private String token;
	private String adImpressionId;
	private long responseTime;
	private long imageTime;

	public AFDisplayPacket(String token, String adImpressionId, long responseTime, long imageTime) {
		this.token = token;
		this.adImpressionId = adImpressionId;
		this.responseTime = responseTime;
		this.imageTime = imageTime;
	}

	@Override
	protected String getUrl() { return AFUrl.IMPRESSION + "/" + adImpressionId + "/displayed"; }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_ADREQEST_DISPLAYED; }

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("access_token", token);
		// Both longs go as their decimal strings; a null token is dropped from the body, while
		// these two fields are always sent.
		params.put("response_time", String.valueOf(responseTime));
		params.put("image_download_time", String.valueOf(imageTime));
	}

	@Override
	protected void parse(JsonObject answer) { }
}
