package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public class AFImageCacheTable {
	private static AFImageCacheTable instance = new AFImageCacheTable();
	public static AFImageCacheTable getInstance() { return instance; }
	public void clear() { }
}
