package com.veldetix.sdk.etc;

public enum AFUrl {

	/**
	 * Resolves to the bare TP base URL.
	 */
	BASE(""),
	REQUEST("/ad_requests"),
	IMPRESSION("/ad_impressions"),
	CACHED("/ad_requests/cached"),
	CLICKED("/clicked"),
	SESSION("/app_sessions"),
	PUSH_RUN("/push_notifications"),
	PUSH_REGISTRATION("/push_notifications/register"),
	PURCHASE("/purchases"),
	PURCHASE_INDEX("/purchases/index"),
	;

	private final static String BaseTPUrl = "https://tp.ads-service.example";
	private final static String BaseIAPUrl = "https://iap.ads-service.example";
	private String url;
	private boolean isIAP;

	/**
	 *  The leading part of path URL should begin with "/" (i.e. "/ad_requests")
	 */
	private AFUrl(String rest) {
		// Only these two paths go to the IAP base. A new purchase endpoint must be added here or
		// it resolves against the TP base.
		this.isIAP = rest.equals("/purchases") || rest.equals("/purchases/index");
		this.url = rest;
	}
	
	/**
	 * The system properties veldetix.iap.url and veldetix.tp.url point the base URLs elsewhere.
	 */
	public String toString() {
		// The system property is read on every call, so changing it redirects later URLs. PURCHASE
		// gives BaseIAPUrl + "/purchases".
		if (isIAP) {
			return System.getProperty("veldetix.iap.url", BaseIAPUrl) + this.url;
		} else {
			return System.getProperty("veldetix.tp.url", BaseTPUrl) + this.url;
		}
	}
}
