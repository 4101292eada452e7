/*
 * Reports that an ad was displayed, sending timing figures taken from the impression request.
 * start reads the token, the impression id, the impression request time and the image download
 * time, then builds an AFDisplayPacket. It queues the packet on the shared processor with this
 * request's timeout. The handler signals an error on failure and always calls finish.
 */
package com.veldetix.sdk.request;

import com.veldetix.sdk.packet.AFDisplayPacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;

public class AFDisplayRequest extends AFRequest {

	private AFDisplayPacket displayPacket = null;
	private AFImpressionRequest impressionRequest = null;

	public AFDisplayRequest(AFImpressionRequest impressionRequest) {
		this.impressionRequest = impressionRequest;
	}

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.DISPLAY;
	}

	@Override
	public void start() {
		super.start();

		String token = impressionRequest.getAdInfo().impression.accessToken;
		String adImpressionId = impressionRequest.getAdInfo().impression.adImpressionId;
		// The value from getImpressionRequestTime is passed unchanged as the packet's
		// response-time argument.
		long impressionResponseTime = impressionRequest.getImpressionRequestTime();
		long imageDownloadTime = impressionRequest.getImageDownloadTime();

		displayPacket =
				new AFDisplayPacket(token, adImpressionId, impressionResponseTime, imageDownloadTime);
		displayPacket.setHttpPacketHandler(new AFDisplayPacketHandler());
		displayPacket.setTimeout(getTimeout());

		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(displayPacket);
	}

	class AFDisplayPacketHandler extends AFHttpPacketHandler<
			AFDisplayPacket> {
		@Override
		public void onFinish(AFDisplayPacket p){
			// The error is signalled before finish, in the same order as the other request types.
			if(p.isError()){
				AFDisplayRequest.this.error();
			}

			AFDisplayRequest.this.finish();
		}
	}
}
