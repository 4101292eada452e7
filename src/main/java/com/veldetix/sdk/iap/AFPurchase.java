/*
 * Holds the details of one completed purchase: the item, price, currency, purchase time and a
 * receipt made of an order id, receipt data and a signature. Instances are made only through the
 * nested Builder. Its setters write straight into one private instance, and build fills in a
 * missing time and a default currency. The object turns itself into a flat JSON string of string
 * values, and the purchase type maps to and from the integer codes 1 and 2.
 */
package com.veldetix.sdk.iap;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AFPurchase {

	private Type currencyType;
	private String itemId;
	private double price;
	private String currencyCode;
	private Date purchaseDate;
	/**
	 * Package-visible so the purchase worker can read it. It is true only when the caller gave a
	 * date before build; otherwise build stamped the time.
	 */
	boolean isUserSetPurchaseTime;
	private HashMap<String, String> receiptMap = new HashMap<String, String>();
	
	public static final String CURRENCY_CODE_USD = "USD";
	
	private AFPurchase(Type currencyType) {
		this.currencyType = currencyType;
	}
	
	public Type getCurrencyType() {
		return currencyType;
	}
	
	public String getItemId() {
		return itemId;
	}
	
	public double getPrice() {
		return price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public Date getPurchaseDate() {
		return purchaseDate;
	}
	
	// Key = value 쌍으로 되어있는 Map을 JSON 형태로 변환
	public String getReceipt() {
		// Returned unchanged if Gson throws. Because the map starts empty, a purchase with no
		// receipt also yields an empty JSON object.
		String jsonStr = "{}";
		try {
			jsonStr = new Gson().toJson(this.receiptMap);
		}catch(Exception e) { }
		
		return jsonStr;
	}
	
	public String toJson() {
		// Every value is stored as a string, so the receipt JSON is embedded as an escaped string
		// rather than a nested object, and a price of 1.99 becomes the text 1.99.
		Map<String, String> propertyMap = new HashMap<String,String>();
		propertyMap.put("type", currencyType.toString());
		propertyMap.put("itemId", itemId);
		propertyMap.put("currencyCode", currencyCode);
		propertyMap.put("price", Double.toString(price));
		propertyMap.put("purchaseDate", purchaseDate.toString());
		propertyMap.put("receipt", this.getReceipt());
		
		String jsonStr = "{}";
		try {
			jsonStr = new Gson().toJson(propertyMap);
		}catch(Exception e) { }
		return jsonStr;
	}
	
	public String toString() {
		return toJson();
	}

	public static class Builder {
		
		/**
		 * Each builder owns one instance, and build returns that same instance, so setters called
		 * after build still change the built purchase.
		 */
		private AFPurchase purchase = null;
		
		public Builder(Type currencyType) {
			this.purchase = new AFPurchase(currencyType);
		}
		
		public Builder setItemId(String itemId) {
			purchase.itemId = itemId;
			return this;
		}
		
		public Builder setCurrencyCode(String currencyCode) {
			purchase.currencyCode = currencyCode;
			return this;
		}
		
		public Builder setPrice(double price) {
			purchase.price = price;
			return this;
		}
		
		public Builder setPurchaseDate(Date purchaseDate) {
			purchase.purchaseDate = purchaseDate;
			return this;
		}
		
		public Builder setReceipt(String orderId, String receiptData, String signature) {
			if(purchase.receiptMap == null) purchase.receiptMap = new HashMap<String,String>();
			purchase.receiptMap.put("order_id", orderId);
			purchase.receiptMap.put("receipt_data", receiptData);
			purchase.receiptMap.put("signature", signature);
			
			return this;
		}
		
		public AFPurchase build() {
			// A purchase built without a date is stamped with the current time and flagged false.
			// The worker then sends elapsed seconds instead of a date.
			purchase.isUserSetPurchaseTime = purchase.purchaseDate != null; 
			if(purchase.isUserSetPurchaseTime == false) purchase.purchaseDate = new Date();
			
			// Only ACTUAL_ITEM gets USD as a default. A VIRTUAL_ITEM with no currency code keeps
			// it null or empty, and the manager's validation rejects it.
			if(purchase.currencyType == Type.ACTUAL_ITEM) {
				if(purchase.currencyCode == null || purchase.currencyCode.length() == 0) {
					purchase.currencyCode = CURRENCY_CODE_USD ;
				}
			}
			return this.purchase;
		}
	}
	
	public enum Type {
		ACTUAL_ITEM(1),
		VIRTUAL_ITEM(2);
		
		private int type;
		
		Type(int type){
			this.type = type;
		}
		
		public int getType() {
			return this.type;
		}
		
		public static Type fromInteger(int value) {
	        switch(value) {
	        case 1:
	            return ACTUAL_ITEM;
	        case 2:
	            return VIRTUAL_ITEM;
	        }
	        // Any code other than 1 or 2, such as 3, yields null.
	        return null;
	    }
	}
}
