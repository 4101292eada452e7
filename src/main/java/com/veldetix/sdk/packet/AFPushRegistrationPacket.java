/*
 * Packet posting a push registration id and the device market app id, plus the OS type. It sends
 * no device info and ignores the answer's content.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Registers the device's push registration id under its device market app id.
 */
public class AFPushRegistrationPacket extends AFHttpPacket {
	private String pushRegistrationId;
	private String deviceMarketAppId;

	public AFPushRegistrationPacket(String pushRegistrationId, String deviceMarketAppId) {
		this.pushRegistrationId = pushRegistrationId;
		this.deviceMarketAppId = deviceMarketAppId;
	}

	@Override
	protected String getUrl() { return AFUrl.PUSH_REGISTRATION.toString(); }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_PUSH_REGISTRATION_REQUEST; }

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("push_registration_id", pushRegistrationId);
		// A null id is left out of the body by send()'s null filter.
		params.put("device_market_app_id", deviceMarketAppId);
		// Sends the enum's ordinal, so reordering AFGlobal.OS_TYPE changes the number the server
		// receives.
		params.put("os_type", String.valueOf(AFGlobal.OS_TYPE.ANDROID.ordinal()));
	}

	@Override
	protected void parse(JsonObject answer) { }
}
