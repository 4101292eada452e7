package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public class AFActivePacket extends AFHttpPacket {
	public AFActivePacket(String token, String adImpressionId, int eventIndex) { }
}
