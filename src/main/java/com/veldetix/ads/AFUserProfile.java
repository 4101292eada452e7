/*
 * Keeps two device identifiers as strings in one shared instance; both stay null until their
 * setters are called.
 */
package com.veldetix.ads;

public class AFUserProfile {
	
	private static AFUserProfile instance = null;
	
	private String deviceMarketAppId;
	
	private String deviceId;
	
	/**
	 * The instance is created on the first call and returned on every later one, so every caller
	 * reads and writes the same values.
	 */
	public static AFUserProfile getInstance() {
		if (instance==null)
			instance = new AFUserProfile();
		return instance;
	}

	public String getDeviceMarketAppId() {
		return deviceMarketAppId;
	}

	public void setDeviceMarketAppId(String deviceMarketAppId) {
		this.deviceMarketAppId = deviceMarketAppId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
