package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public abstract class AFHttpPacket {
	protected AFHttpPacketHandler handler;
	protected long timeout = com.veldetix.sdk.etc.AFGlobal.DEFAULT_PACKET_TIMEOUT;
	protected boolean isError = false;
	public void setHttpPacketHandler(AFHttpPacketHandler<?> handler) { this.handler = handler; }
	public void setTimeout(long timeout) { this.timeout = timeout; }
	public boolean isError() { return isError; }
}
