/*
 * Packet that overrides send() to fetch images instead of POSTing. For each of four paths on the
 * AdInfo that is not null, it gets the Bitmap from AFImageCacheTable and writes it back onto the
 * same AdInfo, so the caller reads the images from getAdInfo(). The first failed download throws
 * and leaves the later images unset. process() reports that failure as INVALID_ADREQEST_IMAGE
 * unless it is a timeout or a connection error.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Downloads an ad's images through AFImageCacheTable: the ad image, and the frame's title, bar
 * and badge images where the ad names them.
 */
public class AFImagePacket extends AFHttpPacket {
	private AdInfo adInfo;

	public AFImagePacket(AdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public AdInfo getAdInfo() { return adInfo; }

	@Override
	protected void send() throws Exception {
		AFImageCacheTable cacheTable = AFImageCacheTable.getInstance();
		// With all four paths null nothing is fetched and the packet succeeds.
		if (adInfo.impression.adImagePath != null) {
			adInfo.impression.adImage = cacheTable.getImage(adInfo.impression.adImagePath, timeout);
		}
		if (adInfo.frame.bar.title.imagePath != null) {
			adInfo.frame.bar.title.image = cacheTable.getImage(adInfo.frame.bar.title.imagePath, timeout);
		}
		if (adInfo.frame.bar.bg.imagePath != null) {
			adInfo.frame.bar.bg.image = cacheTable.getImage(adInfo.frame.bar.bg.imagePath, timeout);
		}
		if (adInfo.frame.badge.imagePath != null) {
			adInfo.frame.badge.image = cacheTable.getImage(adInfo.frame.badge.imagePath, timeout);
		}
	}

	/**
	 * This send() never calls getUrl, putParameters or parse; they only satisfy the abstract base.
	 */
	@Override
	protected String getUrl() { return adInfo.impression.adImagePath; }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_ADREQEST_IMAGE; }

	@Override
	protected void putParameters(Map<String, String> params) { }

	@Override
	protected void parse(JsonObject answer) { }
}
