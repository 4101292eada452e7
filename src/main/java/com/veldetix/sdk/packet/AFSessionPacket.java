/*
 * Packet registering the session with device info and no extra fields. A successful answer writes
 * its device_market_app_id into the shared AFUserProfile.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Registers the session; the answer's device market app id goes to AFUserProfile.
 */
public class AFSessionPacket extends AFHttpPacket {
	public AFSessionPacket() { }

	@Override
	protected String getUrl() { return AFUrl.SESSION.toString(); }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_SESSION_REQUEST; }

	@Override
	protected boolean hasDeviceInfo() { return true; }

	@Override
	protected void putParameters(Map<String, String> params) { }

	@Override
	protected void parse(JsonObject answer) {
		// An absent or null member stores null, replacing any id stored earlier.
		AFUserProfile.getInstance().setDeviceMarketAppId(getString(answer, "device_market_app_id"));
	}
}
