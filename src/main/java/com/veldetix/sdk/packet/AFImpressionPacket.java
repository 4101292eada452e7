package com.veldetix.sdk.packet;

// SKELETON: to be written (issue 3)
public class AFImpressionPacket extends AFHttpPacket {
	public static class RewardItemJson {
		public String name;
		public int quantity;
		public String unique_value;
	}
}
