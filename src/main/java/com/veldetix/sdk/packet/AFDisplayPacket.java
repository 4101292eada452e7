package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public class AFDisplayPacket extends AFHttpPacket {
	public AFDisplayPacket(String token, String adImpressionId, long responseTime, long imageTime) { }
}
