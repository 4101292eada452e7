/*
 * Process-wide cache of decoded Bitmaps keyed by URL. getImage returns a hit under the lock; on a
 * miss it downloads outside the lock through AFHttpPacket.open, decodes the bytes and stores the
 * result. A non-200 status or bytes that do not decode throw IOException and cache nothing, so the
 * next call tries again.
 */
package com.veldetix.sdk.packet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad images downloaded so far, by URL; an image is fetched once until clear().
 */
public class AFImageCacheTable {
	private static AFImageCacheTable instance = new AFImageCacheTable();

	private Map<String, Bitmap> table = new HashMap<String, Bitmap>();

	public static AFImageCacheTable getInstance() { return instance; }

	/** the cached image of the URL, downloaded first when missing */
	public Bitmap getImage(String url, long timeout) throws IOException {
		// The lock is not held during the download, so concurrent misses on one URL each fetch it,
		// and the later put replaces the earlier Bitmap.
		synchronized (this) {
			if (table.containsKey(url)) {
				return table.get(url);
			}
		}
		HttpURLConnection connection = AFHttpPacket.open(url, timeout);
		// Only exactly 200 is accepted; 204 or 304, for example, throw.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
		}
		byte[] bytes = AFHttpPacket.readAll(connection.getInputStream());
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (image == null) {
			throw new IOException("not an image: " + url);
		}
		synchronized (this) {
			table.put(url, image);
		}
		return image;
	}

	public synchronized void clear() {
		table.clear();
	}
}
