/*
 * Builds a push registration packet from the id that AFPushManager holds and the user profile's
 * device market app id, then queues it. The handler marks the request errored when the packet
 * fails and finishes it in every case.
 */
package com.veldetix.sdk.request;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPushRegistrationPacket;
import com.veldetix.sdk.push.AFPushManager;

/**
 * Sends the push registration id that AFPushManager keeps, under the device market app id the
 * session answered.
 */
public class AFPushRegistrationRequest extends AFRequest {

	private AFPushRegistrationPacket registrationPacket = null;

	@Override
	public AFRequestType getRequestType() { return AFRequestType.PUSH_REG; }

	@Override
	public void start() {
		super.start();

		// Both values are read each time start() runs, so a later start sends whatever id is
		// current then, including null.
		registrationPacket = new AFPushRegistrationPacket(AFPushManager.getPushRegistrationId(),
				AFUserProfile.getInstance().getDeviceMarketAppId());
		registrationPacket.setHttpPacketHandler(new AFPushRegistrationPacketHandler());
		registrationPacket.setTimeout(getTimeout());
		AFHttpPacketProcessor.getInstance().addPacket(registrationPacket);
	}

	class AFPushRegistrationPacketHandler extends AFHttpPacketHandler<AFPushRegistrationPacket> {
		@Override
		public void onFinish(AFPushRegistrationPacket p) {
			if (p.isError()) {
				AFPushRegistrationRequest.this.error();
			}
			AFPushRegistrationRequest.this.finish();
		}
	}
}
