/*
 * Claims one stored reward impression from the server by sending its impression id and token.
 * start returns only after the packet has been processed, so the caller can read isError and
 * getAdInfo straight away.
 */
package com.veldetix.sdk.request;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFRewardPacket;
import com.veldetix.sdk.reward.AFRewardManager;

public class AFRewardRequest extends AFRequest {

    private AFRewardManager.RewardImpression rewardImpression = null;
    private AFRewardPacket rewardPacket = null; // packet to server



    // constructor
    public AFRewardRequest(AFRewardManager.RewardImpression rewardImpression) {
        this.rewardImpression = rewardImpression;
    }


    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.REWARD;
    }


    public AdInfo getAdInfo() {
        // Returns null until start has created the packet.
        return rewardPacket == null ? null : rewardPacket.getAdInfo();
    }


    @Override
    public void start() {
        super.start();

        // create packet + timeout
        rewardPacket = new AFRewardPacket(rewardImpression.adImpressionId, rewardImpression.rewardToken);
        // The packet uses the request's timeout, which the manager sets before calling start.
        rewardPacket.setTimeout(getTimeout());

        // send to server (synchronus)
        AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
        packetProcessor.processPacket(rewardPacket);

        // The error flag is set before finish, so the request is already marked failed by the time
        // it is marked finished.
        if ( rewardPacket.isError() ) {
            error();
        }

        //request finished
        finish();

    }

}
