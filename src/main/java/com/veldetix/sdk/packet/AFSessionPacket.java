package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public class AFSessionPacket extends AFHttpPacket {
	public AFSessionPacket() { }
}
