/*
 * start() queues an impression packet, and its handler then takes one of three paths: it fails the
 * request, queues an image packet for a native ad, or passes the ad to loaded(). The image handler
 * also ends in loaded(), which checks the ad, marks it cached and test mode, stores it and
 * finishes. Each packet's elapsed time is kept for the timing getters. A cancelled request ignores
 * late packet results and is neither finished nor timed.
 */
package com.veldetix.sdk.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImagePacket;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.view.AFActivityManager;

/**
 * Loads the ad of an event index (a cache request loads it ahead of showing), then a native ad's
 * images; the ad is checked before the request finishes, and any failure reaches the exception
 * listener with its code. Both steps are timed for the display report.
 */
public class AFImpressionRequest extends AFRequest {

	private int eventIndex;
	private boolean isCache;
	private AdInfo adInfo = null;
	private long impressionRequestTime = 0;
	private long imageDownloadTime = 0;

	public AFImpressionRequest(int eventIndex, boolean isCache) {
		this.eventIndex = eventIndex;
		this.isCache = isCache;
	}

	@Override
	public AFRequestType getRequestType() { return AFRequestType.IMPRESSION; }

	@Override
	public void start() {
		super.start();
		// Clears the ad of an earlier run, so getAdInfo and getAdImage stay null until this run
		// ends without error.
		adInfo = null;

		AFImpressionPacket impressionPacket = new AFImpressionPacket(eventIndex, isCache);
		impressionPacket.setHttpPacketHandler(new AFImpressionPacketHandler());
		impressionPacket.setTimeout(getTimeout());
		AFHttpPacketProcessor.getInstance().addPacket(impressionPacket);
	}

	public boolean isCache() { return isCache; }

	/** a loaded cache that has not expired */
	public boolean isCacheValid() { return adInfo != null && !adInfo.isExpired(); }

	/** the loaded ad, null until the request finished without error */
	public AdInfo getAdInfo() { return adInfo; }

	public int getEventIndex() { return eventIndex; }

	public Bitmap getAdImage() { return adInfo == null ? null : adInfo.impression.adImage; }

	public long getImpressionRequestTime() { return impressionRequestTime; }

	public long getImageDownloadTime() { return imageDownloadTime; }

	/**
	 * Reports the code to the exception listener, then marks the request errored and finished. The
	 * packet error paths below mark the request only and do not report a code.
	 */
	private void fail(AFExceptionCode code) {
		AFGlobal.onExceptionCaught(new AFException(code));
		error();
		finish();
	}

	private void loaded(AdInfo info, boolean isTestMode) {
		// An invalid ad is an image error for a native ad and an impression error for any other
		// type; adInfo stays null in both cases.
		if (!info.isValid()) {
			fail(info.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.NATIVE
					? AFExceptionCode.INVALID_ADREQEST_IMAGE : AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
			return;
		}
		info.setCached(isCache);
		info.setTestModeEnabled(isTestMode);
		adInfo = info;
		finish();
	}

	class AFImpressionPacketHandler extends AFHttpPacketHandler<AFImpressionPacket> {
		@Override
		public void onFinish(AFImpressionPacket p) {
			// Returns before anything is recorded, so a cancelled request keeps its old timing and
			// no ad.
			if (isCancelled()) {
				return;
			}
			// Recorded before the error check, so a failed packet still reports its time.
			impressionRequestTime = p.getElapsedTime();
			if (p.isError()) {
				error();
				finish();
				return;
			}

			AdInfo info = p.getAdInfo();
			Context context = AFActivityManager.getInstance().getApplicationContext();
			// The checks run in this order and the first match decides: not supported, unknown
			// view type, then a reward ad whose install identifier names a package already on the
			// device. That reward check is skipped when there is no application context.
			if (p.isNotSupported()) {
				fail(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
			} else if (info.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.INVALID) {
				fail(AFExceptionCode.UNKNOWN_VIEW_TYPE);
			} else if (info.hasReward() && info.impression.installIdentifier != null && context != null
					&& AFRewardManager.checkPackage(context, info.impression.installIdentifier)) {
				fail(AFExceptionCode.INVALID_REWARD_APP_INSTALLED);
			} else if (info.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.NATIVE) {
				// The request stays unfinished until the image handler runs. The impression
				// packet's test-mode flag is handed to that handler, which passes it to loaded().
				AFImagePacket imagePacket = new AFImagePacket(info);
				imagePacket.setHttpPacketHandler(new AFImagePacketHandler(p.isTestMode()));
				imagePacket.setTimeout(getTimeout());
				AFHttpPacketProcessor.getInstance().addPacket(imagePacket);
			} else {
				loaded(info, p.isTestMode());
			}
		}
	}

	class AFImagePacketHandler extends AFHttpPacketHandler<AFImagePacket> {
		private boolean isTestMode;

		AFImagePacketHandler(boolean isTestMode) {
			this.isTestMode = isTestMode;
		}

		@Override
		public void onFinish(AFImagePacket p) {
			if (isCancelled()) {
				return;
			}
			imageDownloadTime = p.getElapsedTime();
			if (p.isError()) {
				error();
				finish();
				return;
			}
			loaded(p.getAdInfo(), isTestMode);
		}
	}
}
