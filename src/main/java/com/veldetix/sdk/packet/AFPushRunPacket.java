/*
 * Packet posting a push token's push_id and access_token to the PUSH_RUN URL. It adds no device
 * info and only checks that the answer is a JSON object.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.push.AFPushManager;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Reports that the user opened a push message, by the message's push token.
 */
public class AFPushRunPacket extends AFHttpPacket {
	private AFPushManager.AFPushToken token;

	public AFPushRunPacket(AFPushManager.AFPushToken token) {
		this.token = token;
	}

	@Override
	protected String getUrl() { return AFUrl.PUSH_RUN.toString(); }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_PUSH_RUN_REQUEST; }

	@Override
	protected void putParameters(Map<String, String> params) {
		// A null token throws here inside send(), which process() reports as
		// INVALID_PUSH_RUN_REQUEST.
		params.put("push_id", token.push_id);
		params.put("access_token", token.access_token);
	}

	@Override
	protected void parse(JsonObject answer) { }
}
