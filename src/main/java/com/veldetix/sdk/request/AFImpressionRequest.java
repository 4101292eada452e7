package com.veldetix.sdk.request;

import android.graphics.Bitmap;

import com.veldetix.ads.AdInfo;

// SKELETON: to be written (issue 3)
public class AFImpressionRequest extends AFRequest {
	public AFImpressionRequest(int eventIndex, boolean isCache) { }
	@Override public AFRequestType getRequestType() { return AFRequestType.IMPRESSION; }
	public boolean isCache() { return false; }
	public boolean isCacheValid() { return false; }
	public AdInfo getAdInfo() { return null; }
	public int getEventIndex() { return 0; }
	public Bitmap getAdImage() { return null; }
	public long getImpressionRequestTime() { return 0; }
	public long getImageDownloadTime() { return 0; }
}
