/*
 * Asks whether an ad impression is active and stores the answer on that impression's ad info.
 * start builds an AFActivePacket from the impression's access token, impression id and event
 * index. It attaches a handler, applies this request's timeout and queues the packet on the shared
 * AFHttpPacketProcessor. The handler's onFinish later either records the active flag or signals an
 * error, and then calls finish.
 */
package com.veldetix.sdk.request;

import com.veldetix.sdk.packet.AFActivePacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;

public class AFActiveRequest extends AFRequest {

	private AFActivePacket activePacket = null;
	private AFImpressionRequest impressionRequest = null;

	public AFActiveRequest(AFImpressionRequest impressionRequest) {
		this.impressionRequest = impressionRequest;
	}

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.ACTIVE;
	}

	@Override
	public void start() {
		super.start();

		// Reads through the impression request, so its ad info and impression must be set before
		// start is called.
		String token = impressionRequest.getAdInfo().impression.accessToken;
		String adImpressionId = impressionRequest.getAdInfo().impression.adImpressionId;
		int eventIndex = impressionRequest.getEventIndex();

		activePacket = new AFActivePacket(token, adImpressionId, eventIndex);
		activePacket.setHttpPacketHandler(new AFActivePacketHandler());
		activePacket.setTimeout(getTimeout());

		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(activePacket);
	}

	/** getter */
	public AFImpressionRequest getImpressionRequest() {
		return impressionRequest;
	}

	class AFActivePacketHandler extends AFHttpPacketHandler<AFActivePacket> {
		@Override
		public void onFinish(AFActivePacket p){
			// On error the ad info's active flag stays unchanged; finish runs in both cases.
			if(p.isError()){
				AFActiveRequest.this.error();
			} else {
				impressionRequest.getAdInfo().setActive(p.isActive());
			}

			AFActiveRequest.this.finish();
		}
	}
}
