/*
 * Reports a click on an ad by queuing an AFClickPacket, built from the impression's access token
 * and id, on the shared packet processor. The inner handler calls error when the packet failed and
 * finish in every case, and nothing from the response is stored.
 */
package com.veldetix.sdk.request;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFClickPacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;

public class AFClickRequest extends AFRequest {

	private AFClickPacket clickPacket = null;
	private AdInfo adInfo = null;

	public AFClickRequest(AdInfo adInfo) {
		this.adInfo = adInfo;
	}

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.CLICK;
	}

	@Override
	public void start() {
		super.start();

		// start needs adInfo and its impression to be set.
		String token = adInfo.impression.accessToken;
		String adImpressionId = adInfo.impression.adImpressionId;

		clickPacket = new AFClickPacket(token, adImpressionId);
		clickPacket.setHttpPacketHandler(new AFClickPacketHandler());
		clickPacket.setTimeout(getTimeout());

		AFHttpPacketProcessor httpPacketProcessor =
				AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(clickPacket);
	}

	class AFClickPacketHandler extends AFHttpPacketHandler<AFClickPacket> {
		@Override
		public void onFinish(AFClickPacket p){
			if(p.isError()){
				AFClickRequest.this.error();
			}

			AFClickRequest.this.finish();
		}
	}
}
