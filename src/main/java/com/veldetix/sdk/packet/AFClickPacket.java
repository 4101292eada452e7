package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public class AFClickPacket extends AFHttpPacket {
	public AFClickPacket(String token, String adImpressionId) { }
}
