package com.veldetix.sdk.packet;

import com.veldetix.ads.AdInfo;

// SKELETON: to be written (issue 3)
public class AFRewardPacket extends AFHttpPacket {
	public AFRewardPacket(String adImpressionId, String rewardToken) { }
	public AdInfo getAdInfo() { return null; }
}
