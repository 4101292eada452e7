/*
 * Keeps pending purchases and the last purchase index in one shared instance, persisted through
 * AFSharedPreference so both survive restarts. The list is stored as one Gson JSON string and
 * rewritten in full after every add or remove, while the index is stored as an int. Both are
 * loaded when the instance is first made with a context, and the list is loaded again lazily while
 * it is still null. An index of -1 means no index is known yet, and -2 in memory means it has not
 * been read from storage.
 */
package com.veldetix.sdk.iap;

import android.content.Context;

import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class AFPurchaseQueue {
	/**
	 * Retry delays in milliseconds as the manager reads them: 0 means the server gave none and
	 * 10000 is used instead, and a negative value means do not retry.
	 */
	public static final long RETRY_TIMER_NONE = -1L;
	public static final long RETRY_TIMER_NULL = 0L;
	public static final long RETRY_DEFAULT_TIMER = 10000L;
	
	public static final int PURCHASE_DEFAULT_INDEX = -1;
	private static final String PURCHASE_INDEX_KEY = "fresca_purhcase_index";
	private static final int PURCHASE_INDEX_NULL = -2;
	
	private static final String PURCHASE_LIST_KEY = "fresca_purhcase_list";
	
	private static AFPurchaseQueue instance = null;
	
	private Context context;
	
	private ArrayList<AFPurchase> purchaseList = null;
	
	private int purhcaseIndex = PURCHASE_INDEX_NULL;
	
	public static AFPurchaseQueue getInstance(Context context) {
		if (instance == null) {
			instance = new AFPurchaseQueue(context);
		} else {
			// Each call swaps in the newest context, so later reads and writes use the context of
			// the most recent caller.
			instance.context = context;
		}
		
		return instance;
	}
	
	private AFPurchaseQueue(Context context) {
		this.context = context;
		// With a null context nothing is loaded here, and the list is filled lazily on the next
		// add, remove or size call.
		if (context != null) {
			restorePurhcaseIndex();
			
			restoreList();
		}
	}
	
	public int getPurhcaseIndex() {
		// Storage is read again only while the in-memory value is still the -2 marker; when
		// nothing is stored, the read yields -1.
		if (purhcaseIndex == PURCHASE_INDEX_NULL) {
			restorePurhcaseIndex();
		}
		
		return purhcaseIndex;
	}
	
	public void setPurhcaseIndex(int purhcaseIndex) {
		synchronized(AFPurchaseQueue.class) {
			AFLogger.i(this, "[AFPurchaseQueue setPurhcaseIndex] :: " + purhcaseIndex);
			this.purhcaseIndex = purhcaseIndex;
			
			// Written to storage on every change, so after a restart the queue resumes from the
			// last index stored.
			AFSharedPreference.putInt(context, PURCHASE_INDEX_KEY, this.purhcaseIndex);
		}
	}
	
	public boolean add(AFPurchase p) {
		synchronized (AFPurchaseQueue.class) {
			AFLogger.i(this, "[AFPurchaseQueue Added] :: " + p);
			
			if (purchaseList == null) {
				restoreList();
			}
			
			purchaseList.add(p);
			// The whole list is serialized and saved after each change, so the cost grows with
			// queue length.
			syncList();
			
			return true;
		}
	}
	
	public boolean remove(AFPurchase p) {
		synchronized (AFRewardManager.class) {
			AFLogger.i(this, "[AFPurchaseQueue removed] :: " + p);
			
			if (purchaseList == null) {
				restoreList();
			}
			
			// ArrayList.remove uses equals, which AFPurchase does not override, so only the same
			// instance is removed and a purchase that is merely equal in content stays.
			purchaseList.remove(p);
			syncList();
			
			return true;
		}
	}
	
	public AFPurchase getFirst() {
		// Expects the list to be loaded already; the worker calls size, which loads it, before
		// each call here.
		return purchaseList.size() > 0 ? purchaseList.get(0) : null;
	}
	
	public int size() {
		if (purchaseList == null) {
			restoreList();
		}
		
		return purchaseList.size();
	}
	
	private synchronized void restorePurhcaseIndex() {
		this.purhcaseIndex = AFSharedPreference.getInt(context, PURCHASE_INDEX_KEY, PURCHASE_DEFAULT_INDEX);
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void restoreList() {	
		synchronized (AFPurchaseQueue.class) {
			try {
				String json = AFSharedPreference.getString(context, PURCHASE_LIST_KEY);
				
				// Gson rebuilds each AFPurchase from its fields, including the receipt map and the
				// user-set-time flag.
				purchaseList = (ArrayList<AFPurchase>) new Gson().fromJson(json, new TypeToken<List<AFPurchase>>(){}.getType());
				
				AFLogger.d("AFPurchaseQueue.restoreList() :: json = " + json);
			} catch (Exception e) {
				AFLogger.d("AFPurchaseQueue.restoreList() Error = " + e.getMessage());
			} finally {
				// If parsing throws or yields null, an empty list is used, so the list is never
				// null after this runs.
				if (purchaseList == null) {
					purchaseList = new ArrayList<AFPurchase>();
				}
			}
		}
	}
	
	private synchronized void syncList() {	
		synchronized (AFPurchaseQueue.class) {
			try {
	        	String json = new Gson().toJson(purchaseList);
	        	
	        	AFSharedPreference.putString(context, PURCHASE_LIST_KEY, json);
	        	
	        	AFLogger.d("AFPurchaseQueue.syncList() :: json = " + json);
			} catch (Exception e) {
				AFLogger.d("AFPurchaseQueue.syncList() Error = " + e.getMessage());
			}
		}
	}
}
