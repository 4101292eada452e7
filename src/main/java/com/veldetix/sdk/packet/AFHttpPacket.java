/*
 * Base of each server call. process() times and runs send(), which builds an ordered form body
 * from common fields, optional device info and the subclass's putParameters. send() POSTs the body
 * to getUrl() and hands the JSON answer to parse(), or for status 400 and above to parseError()
 * before failing. Any exception ends in fail(), which records it in isError and exception; nothing
 * is thrown to the caller, so the processor reads those fields afterwards. A subclass may replace
 * send() entirely and still get process()'s error mapping and timing.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the ad server: a form-encoded POST whose JSON answer the subclass parses.
 * process() runs on the packet processor's thread; a failure is kept as the AFException the
 * processor reports, with the subclass's INVALID_* code, AD_TIMEOUT or NO_INTERNET_CONNECTION.
 */
public abstract class AFHttpPacket {
	/**
	 * The processor calls this after the packet finishes, failed or not; null means no callback.
	 */
	protected AFHttpPacketHandler handler;
	/**
	 * Milliseconds, used by open() for both the connect and the read timeout.
	 */
	protected long timeout = AFGlobal.DEFAULT_PACKET_TIMEOUT;
	protected boolean isError = false;
	/**
	 * Null until fail() runs; the processor reports it when set.
	 */
	protected AFException exception = null;
	/**
	 * Set at the end of process(), so it also measures failed calls.
	 */
	private long elapsedTime = 0;

	public void setHttpPacketHandler(AFHttpPacketHandler<?> handler) { this.handler = handler; }
	public void setTimeout(long timeout) { this.timeout = timeout; }
	public boolean isError() { return isError; }

	/** milliseconds the call took */
	public long getElapsedTime() { return elapsedTime; }

	protected abstract String getUrl();

	/** the code of a refused or unreadable answer */
	protected abstract AFExceptionCode getErrorCode();

	/** the form fields to send */
	protected abstract void putParameters(Map<String, String> params);

	protected abstract void parse(JsonObject answer) throws Exception;

	/** a refused answer (HTTP 4xx/5xx), before the packet is marked as failed */
	protected void parseError(JsonObject answer) { }

	/** whether the call carries the device info, the custom parameters and the purchase count */
	protected boolean hasDeviceInfo() { return false; }

	/**
	 * The specific network exceptions are caught before the general Exception. A refused HTTP
	 * status arrives as the IOException from send() and maps to getErrorCode(), as do parse
	 * errors.
	 */
	void process() {
		long startTime = System.currentTimeMillis();
		try {
			send();
		} catch (SocketTimeoutException e) {
			// The timeout is passed as the message argument of AD_TIMEOUT.
			fail(new AFException(AFExceptionCode.AD_TIMEOUT, new Object[]{ timeout }));
		} catch (ConnectException e) {
			fail(new AFException(AFExceptionCode.NO_INTERNET_CONNECTION));
		} catch (UnknownHostException e) {
			fail(new AFException(AFExceptionCode.NO_INTERNET_CONNECTION));
		} catch (NoRouteToHostException e) {
			fail(new AFException(AFExceptionCode.NO_INTERNET_CONNECTION));
		} catch (Exception e) {
			fail(new AFException(getErrorCode()));
		}
		elapsedTime = System.currentTimeMillis() - startTime;
	}

	protected void fail(AFException e) {
		isError = true;
		exception = e;
	}

	protected void send() throws Exception {
		// LinkedHashMap keeps insertion order: common fields first, then device fields, then the
		// subclass's. A subclass that puts an existing key replaces the value in its first
		// position.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("api_key", AFConfig.getApiKey());
		params.put("uuid", DeviceInfo.sharedDevice().uniqueId);
		params.put("sdk_version", AFGlobal.SDK_VERSION);
		if (hasDeviceInfo()) {
			DeviceInfo d = DeviceInfo.sharedDevice();
			params.put("app_version", d.appVersion);
			params.put("os_version", d.osVersion);
			params.put("model", d.model);
			params.put("locale", d.locale);
			params.put("network_status", String.valueOf(d.networkStatus));
			params.put("screen_size", d.screenSize);
			params.put("local_time", d.localTime);
			params.put("referrer", d.referrer);
			params.put("timezone_offset", String.valueOf(d.timezoneOffset));
			params.put("timezone_name", d.timezoneName);
			params.put("orientation", String.valueOf(d.orientation));
			params.put("purchase_count", String.valueOf(AFConfig.getInAppPurchaseCount()));
		}
		putParameters(params);

		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Null values drop the whole field, e.g. a null referrer sends no referrer key at all.
			if (param.getValue() != null) {
				// Only the first field goes without a leading '&', giving
				// "api_key=k&uuid=u&sdk_version=v".
				body.append(body.length() == 0 ? "" : "&").append(param.getKey()).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		if (hasDeviceInfo()) {
			// already URL-encoded by DeviceInfo
			body.append("&custom_parameters=").append(DeviceInfo.sharedDevice().getCustomParameterJSONString());
		}

		// setDoOutput together with the written body makes this a POST.
		HttpURLConnection connection = open(getUrl(), timeout);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();

		// Reading the status completes the request; everything from here on may throw
		// SocketTimeoutException.
		int status = connection.getResponseCode();
		if (status >= 400) {
			// readAll turns a null error stream into an empty body, which then fails to parse in
			// the try below.
			String error = new String(readAll(connection.getErrorStream()), "UTF-8");
			// A failed parse of the error body is swallowed, so the IOException below is still
			// thrown and the packet gets its own error code.
			try {
				parseError(JsonParser.parseString(error).getAsJsonObject());
			} catch (Exception e) { }
			throw new IOException("HTTP " + status + " " + error);
		}
		// A body that is not a JSON object throws here and is reported under getErrorCode().
		parse(JsonParser.parseString(new String(readAll(connection.getInputStream()), "UTF-8")).getAsJsonObject());
	}

	/**
	 * Shared with AFImageCacheTable, so image downloads use the same timeouts and User-Agent as
	 * packets.
	 */
	static HttpURLConnection open(String url, long timeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout((int) timeout);
		connection.setReadTimeout((int) timeout);
		connection.setRequestProperty("User-Agent", AFGlobal.USER_AGENT);
		return connection;
	}

	/**
	 * Copies until read returns no bytes, then closes the stream; a null stream yields an empty
	 * array.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}

	/** a string member, null when absent or JSON null */
	protected static String getString(JsonObject json, String name) {
		// {"a":null} and {} both give null, and {"a":"x"} gives "x"; a numeric member gives its
		// string form.
		return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
	}
}
