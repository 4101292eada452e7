/*
 * Keeps process-wide targeting inputs in one eagerly created singleton: an API key, integer-keyed
 * custom parameters stored as longs, and an in-app purchase count, the last two persisted through
 * AFSharedPreference. Setters write through to storage when AFActivityManager has an application
 * context. Without one, they record the change in changedCustomParameters or in a flag, so the
 * restore methods can replay and save it once a context exists. Every real change and every reset
 * calls AFGlobal.onLogicValueChanged, which makes AFRequestManager run clearCacheByLogics.
 */
package com.veldetix.sdk.etc;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class AFConfig {
	
	private static final String CUSTOM_PARAM_KEY = "custom_parameters";
	private static final String PURCHASE_COUNT_KEY = "purchase_count";
	private static AFConfig instance = new AFConfig();
	
	private String apiKey = null;
	
	/**
	 * Current values, read by getCustomParameter, which returns 0 for any missing key.
	 */
	private Map<Integer, Long> customParameters = new HashMap<Integer, Long>();
	/**
	 * Changes made while no application context existed; restoreCustomParameters replays and saves
	 * them.
	 */
	private Map<Integer, Long> changedCustomParameters = new HashMap<Integer, Long>();
	private int inAppPurchaseCount = 0;
	/**
	 * True when inAppPurchaseCount changed without being saved; restoreInAppPurchaseCount then
	 * saves the value in memory instead of loading the stored one.
	 */
	private boolean changedInAppPurchaseCountFlag = false;
	@Deprecated
	private boolean isInAppPurchasedUser = false;
	
	private AFConfig() {
		
	}

	public static void setApiKey(String apiKey) {
		instance.apiKey = apiKey;
	}
	
	public static String getApiKey() {
		return instance.apiKey;
	}
	
	/**
	 * Merges the stored values into memory, then lays the pending changes on top so they win. For
	 * example, stored {1:5} with pending {1:7} gives 1:7, which is then saved. It holds the same
	 * class lock as the synchronized setters.
	 */
	public static void restoreCustomParameters(Context context) {
		synchronized (AFConfig.class) {
			instance.customParameters.putAll(AFSharedPreference.getMap(context, CUSTOM_PARAM_KEY));
			if (instance.changedCustomParameters.size() > 0) {
				// recover unsaved values
				Iterator<?> it = instance.changedCustomParameters.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<Integer, Long> pairs = (Map.Entry<Integer, Long>)it.next();
			        instance.customParameters.put(pairs.getKey(), pairs.getValue());
			        AFLogger.d("recover - changedCustomParameters = " + pairs.getKey() + " : " + pairs.getValue());
			        it.remove();
			    }
			    instance.changedCustomParameters.clear();
			    saveCustomParameters(context);
			}
		}
	}
	
	public static void saveCustomParameters(Context context) {
		AFSharedPreference.putMap(context, CUSTOM_PARAM_KEY, instance.customParameters);
	}

	public synchronized static void setCustomParameter(int key, long value) {
		boolean isChanged = true;
		// Only a different value counts as a change: setting key 2 to 5 when it already holds 5
		// saves nothing and leaves caches alone. An absent key always counts as changed, even when
		// set to 0.
		if (instance.customParameters.get(key) != null) {
			long currentVal = instance.customParameters.get(key);
			if (currentVal == value)
				isChanged = false;
		} 
		if (isChanged) {
			instance.customParameters.put(key, value);
			Context context = AFActivityManager.getInstance().getApplicationContext();
			if (context != null) {
				saveCustomParameters(context);
			} else {
				instance.changedCustomParameters.put(key, value);
			}
			AFGlobal.onLogicValueChanged();
		}
	}
	
	public static void setCustomParameter(int key, boolean val) {
		// Booleans are stored as 1 or 0, which getCustomParameterBooleanValue in the facade reads
		// back as non-zero or zero.
		setCustomParameter(key, val ? 1 : 0);
	}
	
	public static long getCustomParameter(int key) {
		return instance.customParameters.get(key) == null ? 0 : instance.customParameters.get(key);
	}
	
	/**
	 * Returns the live map rather than a copy, so callers see current values and can change them.
	 */
	public static Map<Integer, Long> getCustomParameterMap() {
		return instance.customParameters;
	}
	
	public static void resetCustomParameters(Context context) {
		instance.customParameters.clear();
		instance.changedCustomParameters.clear();
		if (context != null) {
			saveCustomParameters(context);
		}
		AFGlobal.onLogicValueChanged();
	}
	
	/**
	 * When a change is pending, the count in memory is kept and saved; otherwise the stored count
	 * replaces the one in memory.
	 */
	public static void restoreInAppPurchaseCount(Context context) {
		synchronized (AFConfig.class) {
			if (instance.changedInAppPurchaseCountFlag) {
				AFLogger.d("recover - changedInAppPurchaseCountFlag = " + instance.inAppPurchaseCount);
				saveInAppPurchaseCount(context);
				instance.changedInAppPurchaseCountFlag = false;
			} else {
				instance.inAppPurchaseCount = AFSharedPreference.getInt(context, PURCHASE_COUNT_KEY);
			}
		} 
	}
	
	public static void saveInAppPurchaseCount(Context context) {
		AFSharedPreference.putInt(context, PURCHASE_COUNT_KEY, instance.inAppPurchaseCount);
	}
	
	public synchronized static void setInAppPurchaseCount(int count) {
		if (getInAppPurchaseCount() != count) {
			instance.inAppPurchaseCount = count;
			Context context = AFActivityManager.getInstance().getApplicationContext();
			if (context != null) {
				saveInAppPurchaseCount(context);
			} else {
				instance.changedInAppPurchaseCountFlag = true;
			}
			AFGlobal.onLogicValueChanged();
		}
	}
	
	public static int getInAppPurchaseCount() {
		return instance.inAppPurchaseCount;
	}
	
	public static void resetInAppPurchaseCount(Context context) {
		instance.inAppPurchaseCount = 0;
		instance.changedInAppPurchaseCountFlag = false;
		if (context != null) {
			saveInAppPurchaseCount(context);
		}
		AFGlobal.onLogicValueChanged();
	}
	
	@Deprecated
	public static void setIsInAppPurchasedUser(boolean isInAppPurchasedUser) {
		instance.isInAppPurchasedUser = isInAppPurchasedUser;
	}

	@Deprecated
	public static boolean isInAppPurchasedUser() {
		return instance.isInAppPurchasedUser;
	}
	
}
