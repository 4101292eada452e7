/*
 * Plain holder of one reward's name, quantity and unique value, with accessors that check nothing;
 * quantity starts at 0 and the strings at null.
 */
package com.veldetix.sdk.reward;

public class AFRewardItem {

	private String name;
	private int quantity;
	private String uniqueValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(String uniqueValue) {
		this.uniqueValue = uniqueValue;
	}
}
