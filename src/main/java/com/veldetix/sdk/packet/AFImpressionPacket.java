/*
 * Packet asking the server for an ad: it POSTs the event index with device info to the cached or
 * the live request URL. Gson maps the JSON answer onto the nested *Json classes, and parse()
 * copies each field into a fresh AdInfo using the SDK's types (view type enum, expire Date, reward
 * items, logic type). The AdInfo is assigned only after parse() completes, so after any failure
 * getAdInfo() stays null.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.reward.AFRewardManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Asks for the ad of an event index (a cache request asks ahead of time) and turns the answer
 * into an AdInfo.
 */
public class AFImpressionPacket extends AFHttpPacket {
	/**
	 * Public, and passed as a list to AFRewardManager.convertJsonToRewardItem; its field names are
	 * the JSON keys.
	 */
	public static class RewardItemJson {
		public String name;
		public int quantity;
		public String unique_value;
	}

	/**
	 * Gson fills fields by name through the no-arg constructor. A nested object absent from the
	 * answer keeps its empty instance, so parse() can walk json.frame.bar.title without null
	 * checks. Missing primitives stay 0 or false.
	 */
	static class AnswerJson {
		String session_id;
		boolean test_mode;
		boolean not_supported;
		ImpressionJson impression = new ImpressionJson();
		ViewDataJson view_data = new ViewDataJson();
		FrameJson frame = new FrameJson();
		RewardJson reward = new RewardJson();
	}

	static class ImpressionJson {
		String access_token, ad_impression_id, click_url, html_code, ad_type, ad_image_path, install_identifier;
		boolean is_logic_used;
	}

	static class ViewDataJson {
		String view_type;
		int auto_close_timeout_interval, content_size_type_index;
		boolean display_close_button, can_close_when_clicked_bg, is_overriding_close_mode;
	}

	static class FrameJson {
		BarJson bar = new BarJson();
		ImageJson badge = new ImageJson();
		String frame_color;
		long expire_date;
	}

	static class BarJson {
		int height;
		TitleJson title = new TitleJson();
		ImageJson bg = new ImageJson();
	}

	static class TitleJson {
		String align, image_path;
		boolean visible;
	}

	static class ImageJson {
		String image_path;
	}

	static class RewardJson {
		String token;
		int expire_seconds, logic_type;
		List<RewardItemJson> items = new ArrayList<RewardItemJson>();
	}

	private int eventIndex;
	/**
	 * Chooses the CACHED URL when true, the REQUEST URL otherwise.
	 */
	private boolean isCache;
	private AdInfo adInfo = null;
	private boolean isTestMode = false;
	private boolean isNotSupported = false;

	public AFImpressionPacket(int eventIndex, boolean isCache) {
		this.eventIndex = eventIndex;
		this.isCache = isCache;
	}

	/** the answered ad, null until answered */
	public AdInfo getAdInfo() { return adInfo; }

	public boolean isTestMode() { return isTestMode; }

	/** the campaign matched but may not be shown by this SDK version */
	public boolean isNotSupported() { return isNotSupported; }

	@Override
	protected String getUrl() { return (isCache ? AFUrl.CACHED : AFUrl.REQUEST).toString(); }

	@Override
	protected AFExceptionCode getErrorCode() { return AFExceptionCode.INVALID_ADREQEST_IMPRESSION; }

	/**
	 * True adds every device field, purchase_count and custom_parameters to the body.
	 */
	@Override
	protected boolean hasDeviceInfo() { return true; }

	@Override
	protected void putParameters(Map<String, String> params) {
		params.put("event_index", String.valueOf(eventIndex));
	}

	@Override
	protected void parse(JsonObject answer) {
		AnswerJson json = new Gson().fromJson(answer, AnswerJson.class);
		AdInfo info = new AdInfo();
		info.sessionId = json.session_id;

		info.impression.accessToken = json.impression.access_token;
		info.impression.adImpressionId = json.impression.ad_impression_id;
		info.impression.clickUrl = json.impression.click_url;
		info.impression.htmlCode = json.impression.html_code;
		info.impression.adType = json.impression.ad_type;
		info.impression.adImagePath = json.impression.ad_image_path;
		info.impression.installIdentifier = json.impression.install_identifier;
		info.impression.isLogicUsed = json.impression.is_logic_used;

		// Any other view_type, including a missing one, leaves viewData.viewType at AdInfo's own
		// default.
		if ("native".equals(json.view_data.view_type)) {
			info.viewData.viewType = AFGlobal.DEFAULT_VIEW_TYPE.NATIVE;
		} else if ("web".equals(json.view_data.view_type)) {
			info.viewData.viewType = AFGlobal.DEFAULT_VIEW_TYPE.WEB;
		}
		info.setAutoCloseTimeoutInterval(json.view_data.auto_close_timeout_interval);
		info.viewData.displayCloseButton = json.view_data.display_close_button;
		info.viewData.canCloseWhenClickedBg = json.view_data.can_close_when_clicked_bg;
		info.viewData.isOverridingCloseMode = json.view_data.is_overriding_close_mode;
		info.viewData.contentSizeTypeIndex = json.view_data.content_size_type_index;

		info.frame.bar.height = json.frame.bar.height;
		info.frame.bar.title.align = json.frame.bar.title.align;
		info.frame.bar.title.imagePath = json.frame.bar.title.image_path;
		info.frame.bar.title.visible = json.frame.bar.title.visible;
		info.frame.bar.bg.imagePath = json.frame.bar.bg.image_path;
		info.frame.badge.imagePath = json.frame.badge.image_path;
		info.frame.frameColor = json.frame.frame_color;
		// Zero or a missing value gives null; a positive value is read as epoch milliseconds.
		info.frame.expireDate = json.frame.expire_date > 0 ? new Date(json.frame.expire_date) : null;

		info.reward.token = json.reward.token;
		info.reward.expireSeconds = json.reward.expire_seconds;
		info.reward.items = AFRewardManager.convertJsonToRewardItem(json.reward.items);
		// A new ad always starts its reward check at NONE.
		info.reward.status = AdInfo.REWARD_CHECK_PHASE.NONE;
		// The number is compared with the ordinal of LOGIC_INSTALL_CHECK, so reordering that enum
		// changes the meaning. Any other number becomes LOGIC_NONE.
		info.reward.logicType = json.reward.logic_type == AdInfo.REWARD_LOGIC_TYPE.LOGIC_INSTALL_CHECK.ordinal()
				? AdInfo.REWARD_LOGIC_TYPE.LOGIC_INSTALL_CHECK : AdInfo.REWARD_LOGIC_TYPE.LOGIC_NONE;

		isTestMode = json.test_mode;
		isNotSupported = json.not_supported;
		// Assigned last, so a non-null AdInfo means the whole answer was copied.
		adInfo = info;
	}
}
