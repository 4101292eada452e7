/*
 * Public facade that an app calls to set up and drive the ad library. Almost every method forwards
 * to a manager singleton (config, request, view, push, reward, referrer, purchase) or to AFGlobal.
 * The app first gets the instance with an Activity, which is handed to AFActivityManager; that
 * activity and its application context are later read by the session, load, reward, referrer and
 * reset calls. startSession and load both need a non-empty API key from setApiKey, then refresh
 * device data and issue requests through AFRequestManager, and show displays content through
 * AFViewManager. Missing-key, missing-activity and device-data failures are reported to the
 * listener from setExceptionListener rather than thrown.
 */
package com.veldetix.sdk;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.push.AFPushNotification;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFViewManager;

import java.util.List;

public class VeldeTix {
	
	/**
	 * Created lazily in getInstance; because the constructor is private, that is the only place an
	 * instance is made.
	 */
	private static VeldeTix instance = null;
	
	private VeldeTix() {
	}
	
	/**
	 * Creates the singleton on the first call even when activity is null, but a null activity
	 * reports NO_ACTIVITY and returns null. A non-null activity replaces the one that later calls
	 * read, and the shared instance is returned.
	 */
	public synchronized static VeldeTix getInstance(Activity activity) {
		if (instance == null) {
			instance = new VeldeTix();
		}
		if (activity == null) {
			AFException exception = new AFException(AFExceptionCode.NO_ACTIVITY);
			AFLogger.e_ex(exception.getMessage());
			AFGlobal.onExceptionCaught(exception);
			return null;
		} else {
			// make sure the view manager exists before the activity is set
			AFViewManager.getInstance();
			AFActivityManager.getInstance().setActivity(activity);
			return instance;
		}
	}
	
	/**
	 * The key is held only in memory by AFConfig; startSession and load do nothing but report
	 * NO_APIKEY while it is null or empty.
	 */
	public static void setApiKey(String apiKey) {
		AFConfig.setApiKey(apiKey);
	}
	
	/**
	 * Static form of setCustomParameterValue(int, long), with the same change check and saving.
	 */
	@Deprecated
	public static void setCustomParameter(int key, long value) {
		AFConfig.setCustomParameter(key, value);
	}

	@Deprecated
	public static void setCustomParameter(int key, boolean value) {
		AFConfig.setCustomParameter(key, value);
	}
	
	@Deprecated
	public static void setInAppPurchaseCount(int inAppPurchaseCount) {
		AFConfig.setInAppPurchaseCount(inAppPurchaseCount);
	}
	
	/**
	 * Stores a flag in memory only; nothing shown saves or restores it.
	 */
	@Deprecated
	public static void setIsInAppPurchasedUser(boolean isInAppPurchasedUser) {
		AFConfig.setIsInAppPurchasedUser(isInAppPurchasedUser);
	}
	
	public static void setPushRegistrationId(String pushRegistrationId) {
		AFPushManager.setPushRegistrationId(pushRegistrationId);
	}
	
	public static void setExceptionListener(AFExceptionListener l) {
		AFGlobal.setExceptionListener(l);
	}
	
	/**
	 * Takes seconds and hands milliseconds to the request manager, so 5 becomes 5000.
	 */
	public static void setTimeoutInterval(int second) {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.setTimeout(second * 1000);
	}
	
	public static int getTimeoutInterval() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		// Converts the stored milliseconds back to seconds, so a value set through
		// setTimeoutInterval(5) reads back as 5.
		return (int)(requestManager.getTimeout() / 1000);
	}
	
	public void startSession() {
		String apiKey = AFConfig.getApiKey();
		// Null and empty keys are both rejected, and then no device refresh, push step or session
		// request happens.
		if (apiKey == null || apiKey.length() == 0) {
			AFException exception = new AFException(AFExceptionCode.NO_APIKEY);
			AFLogger.e_ex(exception.getMessage());
			AFGlobal.onExceptionCaught(exception);
		} else {
			DeviceInfo deviceInfo = DeviceInfo.sharedDevice();
			
			// A failure to read device data is reported but does not stop the session from being
			// requested.
			try {
				deviceInfo.fetchData(AFActivityManager.getInstance().getActivity());
			} catch (Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
			
			// Runs before the push validation and the session request, cancelling any pending push
			// registration request and clearing the deferred-registration flag.
			AFGlobal.onStartSession();
			
			AFPushManager.validatePushRegistration();
			
			AFRequestManager requestManager = AFRequestManager.getInstance();
			requestManager.requestSession();
		}
	}
	
	public void load() {
		// INTERSTITIAL_IMAGE_SIZE_INDEX is 0, so the default event index is 1.
		load(AFGlobal.INTERSTITIAL_IMAGE_SIZE_INDEX + 1);
	}
	
	/**
	 * Does the same key check and device refresh as startSession, but skips the push steps and
	 * asks AFRequestManager to load content for eventIndex.
	 */
	public void load(int eventIndex) {
		String apiKey = AFConfig.getApiKey();
		if (apiKey == null || apiKey.length() == 0) {
			AFException exception = new AFException(AFExceptionCode.NO_APIKEY);
			AFLogger.e_ex(exception.getMessage());
			AFGlobal.onExceptionCaught(exception);
		} else {
			DeviceInfo deviceInfo = DeviceInfo.sharedDevice();
			
			try {
				deviceInfo.fetchData(AFActivityManager.getInstance().getActivity());
			} catch (Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
			
			AFRequestManager requestManager = AFRequestManager.getInstance();
			requestManager.load(eventIndex);
		}
	}
	
	public void show() {
		this.show(null);
	}
	
	/**
	 * Passes true as the first argument to AFViewManager.show with the listener, which is null
	 * when called through the no-argument overload.
	 */
	public void show(AFShowListener l) {
		AFViewManager viewManager = AFViewManager.getInstance();
		
		viewManager.show(true, l);
	}
	
	public void show(int eventIndex) {
		this.show(eventIndex, null);
	}
	
	public void show(int eventIndex, AFShowListener l) {
		AFViewManager viewManager = AFViewManager.getInstance();
		
		viewManager.show(eventIndex, true, l);
	}
	
	public void closeDefaultView() {
		AFViewManager viewManager = AFViewManager.getInstance();
		viewManager.closeDefaultView(true);
	}
	
	public void cancel() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.cancelAllRequests();
	}
	
	/**
	 * Clears both the image cache table and the request manager's cache.
	 */
	public void clearCache() {
		AFImageCacheTable cacheTable = AFImageCacheTable.getInstance();
		cacheTable.clear();
		
		AFRequestManager requestManager = AFRequestManager.getInstance();
		requestManager.clearCache();
	}
	
	/**
	 * Reads device data only while no unique id is held yet; if that read fails, the result can
	 * still be null.
	 */
	public String getTestDeviceId() {
		DeviceInfo deviceInfo = DeviceInfo.sharedDevice();
		if (deviceInfo.uniqueId == null) {
			try {
				deviceInfo.fetchData(AFActivityManager.getInstance().getActivity());
			} catch (Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
		}
		return deviceInfo.uniqueId;
	}
	
	public void setPrintTestDeviceId(boolean printTestDeviceId) {
		AFViewManager viewManager = AFViewManager.getInstance();
		viewManager.setDeviceIdVisible(printTestDeviceId);
	}
	
	/**
	 * Same effect as the static setPushRegistrationId and handlePushRegistration.
	 */
	public void setPushRegistrationIdentifier(String pushRegistrationIdentifier) {
		AFPushManager.setPushRegistrationId(pushRegistrationIdentifier);
	}
	
	public static boolean isFrescaNotification(Intent intent) {
		return AFPushManager.isFrescaNotification(intent);
	}
	
	@Deprecated
	public static Notification generateNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) {
		return AFPushManager.generateNotification(context, intent, cls, applicationName, applicationIconResourceId, when);
	}
	
	public static AFPushNotification generateAFPushNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) {
		return AFPushManager.generateAFPushNotification(context, intent, cls, applicationName, applicationIconResourceId, when);
	}
	
	public static void showNotification(Context context, Intent intent, Class<?> cls, String applicationName, int applicationIconResourceId, long when) {
		AFPushManager.showNotification(context, intent, cls, applicationName, applicationIconResourceId, when);
	}
	
	public static void showNotification(AFPushNotification notification) {
		AFPushManager.showNotification(notification);
	}
	
	public static void handlePushRegistration(String pushRegistrationId) {
		AFPushManager.setPushRegistrationId(pushRegistrationId);
	}
	
	public static void handleBaiduPushRegistration(Intent intent) {
		AFPushManager.handleBaiduPushRegistration(intent);
	}
	
	public int getDefaultViewVisibility() {
		AFViewManager viewManager = AFViewManager.getInstance();
		return viewManager.getDefaultViewVisibility();
	}

	public static void setLoadListener(AFLoadListener l) {
		AFGlobal.setLoadListener(l);
	}
	
	public static boolean isUserClickedDefaultView() {
		AFViewManager viewManager = AFViewManager.getInstance();
		return viewManager.isUserClickedDefaultView();
	}
	
	public void checkRewardItems() {
		checkRewardItems(false);
	}
	
	/**
	 * Uses the application context of the registered activity; the no-argument overload passes
	 * false for isSynchronized.
	 */
	public void checkRewardItems(boolean isSynchronized) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFRewardManager.checkRewardItems(context, isSynchronized);
	}
	
	public List<AFRewardItem> getAvailableRewardItems() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		return AFRewardManager.getAvailableRewardItems(context);
	}
	
	public String getReferrer() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		return AFRefererReciever.getReferrer(context);
	}
	
	public void setReferrer(String referrer) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFRefererReciever.setReferrer(context, referrer);
	}
	
	public void setCustomParameterValue(int index, long value) {
		// index : index of custom_parameters
		AFConfig.setCustomParameter(index, value);
	}
	
	public long getCustomParameterValue(int index) {
		return AFConfig.getCustomParameter(index);
	}
	
	public void setCustomParameterValue(int index, boolean value) {
		// index : index of custom_parameters
		AFConfig.setCustomParameter(index, value);
	}
	
	/**
	 * Any non-zero stored value reads as true; an index that was never set reads as 0 and so as
	 * false.
	 */
	public boolean getCustomParameterBooleanValue(int index) {
		return AFConfig.getCustomParameter(index) != 0;
	}
	
	public void setNumberOfInAppPurchases(final int inAppPurchaseCount) {
		AFConfig.setInAppPurchaseCount(inAppPurchaseCount);
	}
	
	public int getNumberOfInAppPurchases() {
		return AFConfig.getInAppPurchaseCount();
	}
	
	/**
	 * Clears the values and, through AFConfig, triggers AFGlobal.onLogicValueChanged even when
	 * nothing was stored.
	 */
	public void resetCustomParameterValues() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFConfig.resetCustomParameters(context);
	}
	
	public void resetNumberOfInAppPurchases() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFConfig.resetInAppPurchaseCount(context);
	}
	
	public void logPurchase(AFPurchase purchase) {
		this.logPurchase(purchase, null);
	}
	
	/**
	 * The listener may be null, which is what the one-argument overload passes.
	 */
	public void logPurchase(AFPurchase purchase, AFPurchaseExceptionListener l) {
		AFPurchaseManager purchaseManager = AFPurchaseManager.getInstance();
		purchaseManager.logPurchase(purchase, l);
	}
}
