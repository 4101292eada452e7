/*
 * Typed callback the processor calls with the finished packet.
 */
package com.veldetix.sdk.packet;

public abstract class AFHttpPacketHandler<T extends AFHttpPacket> {
	public abstract void onFinish(T packet);
}
