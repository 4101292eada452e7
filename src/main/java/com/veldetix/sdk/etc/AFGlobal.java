/*
 * Shared constants and static hooks: default timeouts in milliseconds (5000 for requests and cache
 * requests, 4000 for packets), index sentinels, enums and asset file names. It also dispatches
 * events to listeners and keeps push-registration bookkeeping for the facade and managers.
 * Exceptions and load starts each go to at most one registered listener and are dropped when none
 * is set. A push registration is sent only once AFUserProfile has a device market app id; until
 * then it is deferred through a flag that onFinishSession acts on and onStartSession clears.
 */
package com.veldetix.sdk.etc;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFExceptionListener;
import com.veldetix.sdk.AFLoadListener;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;

public class AFGlobal {
	public static final String STYLEABLE_NAME = "veldetix";
	public static final String SDK_VERSION = "2.4.0-beta3";
	public static final String USER_AGENT = "VeldeTix Android " + SDK_VERSION;
	public static final long DEFAULT_REQUEST_TIMEOUT = 5 * 1000l;
	public static final long DEFAULT_PACKET_TIMEOUT = 4 * 1000l;
	public static final long DEFAULT_CACHE_REQUEST_TIMEOUT = 5 * 1000l;
	
	/**
	 * -1 marks an invalid event or image size index; interstitial is index 0.
	 */
	public static final int INVALID_EVENT_INDEX = -1;
	public static final int INVALID_IMAGE_SIZE_INDEX = -1;
	public static final int INTERSTITIAL_IMAGE_SIZE_INDEX = 0;
	
	/**
	 * Set when a registration change arrives before the market app id is known; cleared when a
	 * registration is requested or a session starts.
	 */
	private static boolean shouldUpdatePushRegistration = false;
	private static AFExceptionListener exceptionListener = null;
	private static AFLoadListener loadListener = null;
	
	/************************************************************************************************/
	/*** Enumeration ***/
	/************************************************************************************************/
	
	public static enum OS_TYPE {
		INVALID, 
		IOS, 
		ANDROID
	} ;

	public static enum SCREEN_ORIENTATION {
		INVALID, 
		PORTRAIT, 
		LANDSCAPE
	} ;

	public static enum NETWORK_STATUS {
		NONE, 
		WI_FI, 
		MOBILE
	} ;
	
	public static enum DEFAULT_VIEW_TYPE {
		NATIVE, 
		WEB, 
		INVALID
	} ;
	
	/************************************************************************************************/
	/*** Class Methods ***/
	/************************************************************************************************/
	
	public static void setExceptionListener(AFExceptionListener l) {
		exceptionListener = l;
	}
	
	/**
	 * Calls the listener on the calling thread, and does nothing when none is registered.
	 */
	public static void onExceptionCaught(AFException exception) {
		if (exceptionListener != null)
			exceptionListener.onExceptionCaught(exception);
	}
	
	public static void setLoadListener(AFLoadListener l) {
		loadListener = l;
	}
	
	public static void onStartLoad() {
		if (loadListener != null)
			loadListener.onStart();
	}
	
	/**
	 * Called by AFConfig after any change or reset of the custom parameters or purchase count.
	 */
	public static void onLogicValueChanged() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.clearCacheByLogics();
		
		AFLogger.d("onLogicValueChanged");
	}
	
	public static void onPushRegistrationChanged() {
		String market_app_id = AFUserProfile.getInstance().getDeviceMarketAppId();
		// Registers at once when the market app id is known; otherwise it only sets the flag, so
		// onFinishSession can send the registration later.
		if (market_app_id != null) {
			AFLogger.d("onPushRegistrationChanged = true");
			AFPushManager pushManager = AFPushManager.getInstance();
			pushManager.requestRegistration();
			shouldUpdatePushRegistration = false;
		} else {
			AFLogger.d("onPushRegistrationChanged = enqueue");
			shouldUpdatePushRegistration = true;
		}
	}
	
	/**
	 * Cancels any registration request in progress and drops a deferred one, so only a change
	 * after this point can set the flag again.
	 */
	public static void onStartSession() {
		AFLogger.d("onStartSession = cancelRegistrationRequest");
		AFPushManager pushManager = AFPushManager.getInstance();
		pushManager.cancelRegistrationRequest();
		
		shouldUpdatePushRegistration = false;
	}
	
	public static void onFinishSession() {
		// Sends the deferred registration only if one is pending and the market app id is now
		// available; otherwise the flag is left as it was.
		if (shouldUpdatePushRegistration && AFUserProfile.getInstance().getDeviceMarketAppId() != null) {
			AFLogger.d("onFinishSession = AFPushManager.requestRegistration");
			AFPushManager pushManager = AFPushManager.getInstance();
			pushManager.requestRegistration();
			shouldUpdatePushRegistration = false;
		} else {
			AFLogger.d("onFinishSession = do nothing");
		}
	}
	
	public final static class asset {
		public static final String logo_image = "fresca_logo.png";
		public static final String bar_background_image = "fresca_top.png";
		public static final String close_button_image = "fresca_btn_close.png";
		
		public static final String push_btn_default = "fresca_push_btn_d.png";
		public static final String push_btn_focused = "fresca_push_btn_f.png";
		public static final String push_btn_pressed = "fresca_push_btn_s.png";
	}
}
