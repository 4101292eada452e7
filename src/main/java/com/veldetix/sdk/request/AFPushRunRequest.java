/*
 * Queues one push run packet built from the token given at construction. The handler marks the
 * request errored when the packet fails and finishes it either way.
 */
package com.veldetix.sdk.request;

import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPushRunPacket;
import com.veldetix.sdk.push.AFPushManager;

/**
 * Reports that the user opened a push message, by the message's push token.
 */
public class AFPushRunRequest extends AFRequest {

	/**
	 * Held from construction, so each start() builds a new packet from the same token.
	 */
	private AFPushManager.AFPushToken token = null;
	private AFPushRunPacket pushRunPacket = null;

	public AFPushRunRequest(AFPushManager.AFPushToken token) {
		this.token = token;
	}

	@Override
	public AFRequestType getRequestType() { return AFRequestType.PUSH_RUN; }

	@Override
	public void start() {
		super.start();

		pushRunPacket = new AFPushRunPacket(token);
		pushRunPacket.setHttpPacketHandler(new AFPushRunPacketHandler());
		pushRunPacket.setTimeout(getTimeout());
		AFHttpPacketProcessor.getInstance().addPacket(pushRunPacket);
	}

	class AFPushRunPacketHandler extends AFHttpPacketHandler<AFPushRunPacket> {
		@Override
		public void onFinish(AFPushRunPacket p) {
			if (p.isError()) {
				AFPushRunRequest.this.error();
			}
			AFPushRunRequest.this.finish();
		}
	}
}
