package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public class AFHttpPacketProcessor {
	private static AFHttpPacketProcessor instance = new AFHttpPacketProcessor();
	public static AFHttpPacketProcessor getInstance() { return instance; }
	public void addPacket(AFHttpPacket packet) { throw new UnsupportedOperationException(); }
	public void processPacket(AFHttpPacket packet) { throw new UnsupportedOperationException(); }
}
