/*
 * Stand-in for the ad and purchase service that AFUrl names: the real service is a remote product
 * that is not part of this project, so the example and the tests run this small server on
 * 127.0.0.1 instead. start() points the SDK at it (system properties veldetix.tp.url and
 * veldetix.iap.url). It answers only from the campaigns its caller hands it and from what it has
 * recorded; it never makes up an ad.
 *
 * Wire format. Every SDK call is an HTTP POST with a form-encoded body (snake_case keys); every
 * answer is plain JSON. A refused call answers HTTP 4xx with {"error": "...", "retry_timer": ms}
 * (retry_timer only on purchase calls).
 *   common keys:  api_key, uuid, sdk_version; with device info also app_version, os_version, model,
 *                 locale, network_status, screen_size, local_time, referrer, timezone_offset,
 *                 timezone_name, orientation, custom_parameters (JSON), purchase_count
 *   /app_sessions                        -> {"device_market_app_id": "..."} (one id per uuid)
 *   /ad_requests, /ad_requests/cached    event_index -> {"session_id", "test_mode", "not_supported",
 *       "impression": {access_token, ad_impression_id, click_url, html_code, ad_type, ad_image_path,
 *                      install_identifier, is_logic_used},
 *       "view_data": {view_type ("native"/"web"/other), auto_close_timeout_interval,
 *                     display_close_button, can_close_when_clicked_bg, is_overriding_close_mode,
 *                     content_size_type_index},
 *       "frame": {bar: {height, title: {align, image_path, visible}, bg: {image_path}},
 *                 badge: {image_path}, frame_color, expire_date (ms since 1970, 0 = none)},
 *       "reward": {token, expire_seconds, logic_type (0 none, 1 install check),
 *                  items: [{name, quantity, unique_value}]}}     (404 when no campaign)
 *   GET /images/<campaign>/<slot>        the campaign's image bytes (slot: ad, title, bar, badge)
 *   /ad_impressions/<id>/displayed, /clicked (ad_impression_id), /ad_impressions/<id>/active
 *       access_token must be the one issued -> {} ; active answers {"active": campaign still listed}
 *   /ad_impressions/<id>/rewarded        reward_token -> {"valid": token issued for that impression}
 *   /push_notifications/register         device_market_app_id (issued here), push_registration_id -> {}
 *   /push_notifications                  push_id, access_token (issued by issuePushToken) -> {}
 *   /purchases/index                     -> {"purchase_index": purchases accepted for uuid}
 *   /purchases                           purchase_index (must be index + 1), type, item_id,
 *       currency_code, price, purchase_date (s since 1970) or delay_offset (s), receipt
 *       -> {"purchase_index": n}; a wrong index -> 409 with the retry timer set by setRetryTimer.
 */
package com.veldetix.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AdServerStandIn {

	/** An ad the service may hand out for an event index; every field travels to AdInfo. */
	public static class Campaign {
		public int eventIndex = 1;
		public String viewType = "native";
		public byte[] image;
		public String html;
		public String clickUrl;
		public String adType;
		public int contentSizeTypeIndex;
		public boolean displayCloseButton = true;
		public boolean canCloseWhenClickedBg;
		public boolean isOverridingCloseMode;
		public int autoCloseSeconds;
		public int barHeight;
		public String titleAlign;
		public boolean titleVisible = true;
		public byte[] titleImage, barImage, badgeImage;
		public String frameColor;
		public Date expireDate;
		public List<Item> rewardItems = new ArrayList<Item>();
		public String installIdentifier;
		public int rewardExpireSeconds;
		public int rewardLogicType;
		public boolean logicUsed;
		public boolean testMode;
		public boolean notSupported;
	}

	public static class Item {
		public String name;
		public int quantity;
		public String unique_value;
		public Item(String name, int quantity, String uniqueValue) {
			this.name = name;
			this.quantity = quantity;
			this.unique_value = uniqueValue;
		}
	}

	/** One call the server received: its path, its form fields and the HTTP status it answered. */
	public static class Call {
		public final String path;
		public final Map<String, String> params;
		public final int status;
		Call(String path, Map<String, String> params, int status) {
			this.path = path;
			this.params = params;
			this.status = status;
		}
	}

	private static class Issued {
		Campaign campaign;
		String accessToken;
		String rewardToken;
	}

	private final String apiKey;
	private final List<Campaign> campaigns = new ArrayList<Campaign>();
	private final List<Call> calls = new ArrayList<Call>();
	private final Map<String, String> marketAppIds = new HashMap<String, String>();
	private final Map<String, Issued> impressions = new HashMap<String, Issued>();
	private final Map<String, String> pushTokens = new HashMap<String, String>();
	private final Map<String, List<Integer>> purchases = new HashMap<String, List<Integer>>();
	private volatile long delayMillis = 0;
	private long retryTimer = -1;
	private HttpServer server;
	private final Gson gson = new Gson();

	/** Only calls carrying this API key are served. */
	public AdServerStandIn(String apiKey) {
		this.apiKey = apiKey;
	}

	public AdServerStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "AdServerStandIn");
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("veldetix.tp.url", base);
		System.setProperty("veldetix.iap.url", base);
		return this;
	}

	/** Stops answering; the SDK's URLs keep pointing here, so calls now fail to connect. */
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public synchronized void addCampaign(Campaign campaign) {
		campaigns.add(campaign);
	}

	public synchronized void removeCampaign(Campaign campaign) {
		campaigns.remove(campaign);
	}

	/** Every answer waits this long first. */
	public void setDelay(long millis) {
		delayMillis = millis;
	}

	/** The retry_timer (ms) sent with a purchase refused for a wrong index; negative: refetch the index. */
	public synchronized void setRetryTimer(long millis) {
		retryTimer = millis;
	}

	/** Issues a push token for a push message; returns the JSON the message carries. */
	public synchronized String issuePushToken(String pushId) {
		String token = UUID.randomUUID().toString();
		pushTokens.put(pushId, token);
		return "{\"push_id\":\"" + pushId + "\",\"access_token\":\"" + token + "\"}";
	}

	/** The calls received whose path ends with pathEnd, oldest first. */
	public synchronized List<Call> calls(String pathEnd) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.path.endsWith(pathEnd)) {
				found.add(call);
			}
		}
		return found;
	}

	public synchronized String marketAppId(String uuid) {
		return marketAppIds.get(uuid);
	}

	/** The purchase indexes accepted for a device, in order. */
	public synchronized List<Integer> purchaseIndexes(String uuid) {
		List<Integer> list = purchases.get(uuid);
		return list == null ? new ArrayList<Integer>() : new ArrayList<Integer>(list);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
		int status = 200;
		byte[] body;
		synchronized (this) {
			Object answer;
			try {
				answer = answer(path, params);
			} catch (Refused r) {
				status = r.status;
				Map<String, Object> error = new LinkedHashMap<String, Object>();
				error.put("error", r.getMessage());
				if (r.retryTimer != null) error.put("retry_timer", r.retryTimer);
				answer = error;
			}
			body = answer instanceof byte[] ? (byte[]) answer : gson.toJson(answer).getBytes("UTF-8");
			calls.add(new Call(path, params, status));
		}
		exchange.getResponseHeaders().set("Content-Type", path.startsWith("/images/") ? "image/png" : "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Object answer(String path, Map<String, String> p) throws Refused {
		if (path.startsWith("/images/")) {
			String[] parts = path.split("/");
			Campaign c = campaigns.get(Integer.parseInt(parts[2]));
			byte[] bytes = "ad".equals(parts[3]) ? c.image : "title".equals(parts[3]) ? c.titleImage
					: "bar".equals(parts[3]) ? c.barImage : c.badgeImage;
			if (bytes == null) throw new Refused(404, "no image");
			return bytes;
		}
		if (!apiKey.equals(p.get("api_key"))) throw new Refused(401, "unknown api_key");
		String uuid = p.get("uuid");
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		if (path.equals("/app_sessions")) {
			if (!marketAppIds.containsKey(uuid)) marketAppIds.put(uuid, "market-app-" + (marketAppIds.size() + 1));
			a.put("device_market_app_id", marketAppIds.get(uuid));
		} else if (path.equals("/ad_requests") || path.equals("/ad_requests/cached")) {
			return impression(Integer.parseInt(p.get("event_index")));
		} else if (path.startsWith("/ad_impressions/") || path.equals("/clicked")) {
			String id = path.equals("/clicked") ? p.get("ad_impression_id") : path.split("/")[2];
			Issued issued = impressions.get(id);
			if (issued == null) throw new Refused(404, "unknown impression");
			if (path.endsWith("/rewarded")) {
				a.put("valid", issued.rewardToken != null && issued.rewardToken.equals(p.get("reward_token")));
			} else if (!issued.accessToken.equals(p.get("access_token"))) {
				throw new Refused(403, "wrong access_token");
			} else if (path.endsWith("/active")) {
				a.put("active", campaigns.contains(issued.campaign));
			}
		} else if (path.equals("/push_notifications/register")) {
			if (!marketAppIds.containsValue(p.get("device_market_app_id"))) throw new Refused(403, "unknown device_market_app_id");
		} else if (path.equals("/push_notifications")) {
			String token = pushTokens.get(p.get("push_id"));
			if (token == null || !token.equals(p.get("access_token"))) throw new Refused(403, "unknown push token");
		} else if (path.equals("/purchases/index")) {
			a.put("purchase_index", purchaseIndexes(uuid).size());
		} else if (path.equals("/purchases")) {
			List<Integer> list = purchases.get(uuid);
			if (list == null) purchases.put(uuid, list = new ArrayList<Integer>());
			int index = Integer.parseInt(p.get("purchase_index"));
			if (index != list.size() + 1) throw new Refused(409, "wrong purchase_index", retryTimer);
			list.add(index);
			a.put("purchase_index", index);
		} else {
			throw new Refused(404, "no such path");
		}
		return a;
	}

	private Map<String, Object> impression(int eventIndex) throws Refused {
		Campaign c = null;
		for (Campaign each : campaigns) {
			if (each.eventIndex == eventIndex) {
				c = each;
				break;
			}
		}
		if (c == null) throw new Refused(404, "no campaign for event index " + eventIndex);
		String images = System.getProperty("veldetix.tp.url") + "/images/" + campaigns.indexOf(c) + "/";
		Issued issued = new Issued();
		issued.campaign = c;
		issued.accessToken = UUID.randomUUID().toString();
		issued.rewardToken = c.rewardItems.isEmpty() ? null : UUID.randomUUID().toString();
		String id = "imp-" + (impressions.size() + 1);
		impressions.put(id, issued);

		Map<String, Object> imp = new LinkedHashMap<String, Object>();
		imp.put("access_token", issued.accessToken);
		imp.put("ad_impression_id", id);
		imp.put("click_url", c.clickUrl);
		imp.put("html_code", c.html);
		imp.put("ad_type", c.adType);
		imp.put("ad_image_path", c.image == null ? null : images + "ad");
		imp.put("install_identifier", c.installIdentifier);
		imp.put("is_logic_used", c.logicUsed);
		Map<String, Object> view = new LinkedHashMap<String, Object>();
		view.put("view_type", c.viewType);
		view.put("auto_close_timeout_interval", c.autoCloseSeconds);
		view.put("display_close_button", c.displayCloseButton);
		view.put("can_close_when_clicked_bg", c.canCloseWhenClickedBg);
		view.put("is_overriding_close_mode", c.isOverridingCloseMode);
		view.put("content_size_type_index", c.contentSizeTypeIndex);
		Map<String, Object> title = new LinkedHashMap<String, Object>();
		title.put("align", c.titleAlign);
		title.put("image_path", c.titleImage == null ? null : images + "title");
		title.put("visible", c.titleVisible);
		Map<String, Object> bar = new LinkedHashMap<String, Object>();
		bar.put("height", c.barHeight);
		bar.put("title", title);
		bar.put("bg", path("image_path", c.barImage == null ? null : images + "bar"));
		Map<String, Object> frame = new LinkedHashMap<String, Object>();
		frame.put("bar", bar);
		frame.put("badge", path("image_path", c.badgeImage == null ? null : images + "badge"));
		frame.put("frame_color", c.frameColor);
		frame.put("expire_date", c.expireDate == null ? 0 : c.expireDate.getTime());
		Map<String, Object> reward = new LinkedHashMap<String, Object>();
		reward.put("token", issued.rewardToken);
		reward.put("expire_seconds", c.rewardExpireSeconds);
		reward.put("logic_type", c.rewardLogicType);
		reward.put("items", c.rewardItems);

		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("session_id", id);
		a.put("test_mode", c.testMode);
		a.put("not_supported", c.notSupported);
		a.put("impression", imp);
		a.put("view_data", view);
		a.put("frame", frame);
		a.put("reward", reward);
		return a;
	}

	private static Map<String, Object> path(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(byte[] body) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : new String(body, "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static class Refused extends Exception {
		final int status;
		final Long retryTimer;
		Refused(int status, String message) {
			this(status, message, null);
		}
		Refused(int status, String message, Long retryTimer) {
			super(message);
			this.status = status;
			this.retryTimer = retryTimer;
		}
	}
}
