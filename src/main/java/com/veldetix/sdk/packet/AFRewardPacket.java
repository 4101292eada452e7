/*
 * Packet posting a reward token to the impression's /rewarded URL. parse() builds a new AdInfo
 * holding only the impression id, the token and the answer's valid flag, so the other AdInfo
 * fields read as defaults.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Asks the server whether the reward token of an impression earns its reward.
 */
public class AFRewardPacket extends AFHttpPacket {
	private String adImpressionId;
	private String rewardToken;
	private AdInfo adInfo = null;

	public AFRewardPacket(String adImpressionId, String rewardToken) {
		this.adImpressionId = adImpressionId;
		this.rewardToken = rewardToken;
	}

	/** the answer as ad info (reward.valid), null until answered */
	public AdInfo getAdInfo() { return adInfo; }

	@Override
	protected String getUrl() { return AFUrl.IMPRESSION + "/" + adImpressionId + "/rewarded"; }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_ADREQUEST_REWARDED; }

	@Override
	protected void putParameters(Map<String, String> params) {
		// The impression id travels in the URL path, not in the body.
		params.put("reward_token", rewardToken);
	}

	@Override
	protected void parse(JsonObject answer) {
		AdInfo info = new AdInfo();
		info.impression.adImpressionId = adImpressionId;
		info.reward.token = rewardToken;
		// A missing "valid" member throws before adInfo is set, so getAdInfo() stays null and
		// INVALID_ADREQUEST_REWARDED is reported.
		info.reward.valid = answer.get("valid").getAsBoolean();
		adInfo = info;
	}
}
