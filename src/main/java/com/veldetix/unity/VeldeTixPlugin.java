/*
 * Static bridge from Unity to the VeldeTix SDK. Most methods copy their arguments into final
 * locals and post a Runnable to UnityPlayer.currentActivity's UI thread, where
 * VeldeTix.getInstance(activity) is called, so they return before the SDK call runs, and calls
 * posted from one thread run in the order they were made. init, setTimeoutInterval,
 * getTestDeviceId, getAvailableRewardItems and getAppName run on the caller's thread instead.
 * Every method except init, setTimeoutInterval and getAppName reads UnityPlayer.currentActivity,
 * so those need a live Unity activity. gcmSenderId is shared state, read by
 * CustomGCMIntentService.getSenderIds.
 */
package com.veldetix.unity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.reward.AFRewardItem;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.List;

public class VeldeTixPlugin 
{
	/**
	 * Written only by setGCMSenderId; until then getSenderIds reports a single null id.
	 */
	public static String gcmSenderId = null;

	/*
	 * VeldeTix.setApiKey(): static
	 */
	public static void init(String apiKey) {
		VeldeTix.setApiKey(apiKey);
	}
	
	/*
	 * GCM 등록
	 */
	public static void setGCMSenderId(String gcmSenderId) {
		// Stored before the null check, so passing null clears the id the intent service reports
		// without starting registration.
		VeldeTixPlugin.gcmSenderId = gcmSenderId;
		
		if (gcmSenderId != null) {
			final String _gcmSenderId = gcmSenderId;			
			// Registration runs later on the UI thread; this method returns at once.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{			
					// checkDevice and checkManifest run before any registration attempt; a device
					// or manifest that can't take GCM skips it.
					try {
						GCMRegistrar.checkDevice(UnityPlayer.currentActivity);
						GCMRegistrar.checkManifest(UnityPlayer.currentActivity);
					} catch (Exception e) {
						// A device or manifest that can't take GCM is only logged, and the rest of
						// the Runnable is skipped.
						Log.w("VeldeTix", e.toString());
						return;
					}
				    String pushRegistrationId = GCMRegistrar.getRegistrationId(UnityPlayer.currentActivity);
				    // An empty id means no registration exists yet. register starts it
				    // asynchronously, and the new id arrives later through
				    // CustomGCMIntentService.onRegistered.
				    if (pushRegistrationId.equals(""))
				    {
				      GCMRegistrar.register(UnityPlayer.currentActivity, _gcmSenderId);
				    }
				    
				    // Passes the id as read above, so right after a new register call this is the
				    // empty string; the real id reaches VeldeTix through onRegistered.
				    VeldeTix.getInstance(UnityPlayer.currentActivity).setPushRegistrationIdentifier(pushRegistrationId);
				}
			});
		}
	}
	
	/*
	 * VeldeTix.startSession() 호출
	 */
	public static void startSession() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).startSession();
			}
		});
	}
	
	/*
	 * VeldeTix.load(): 서버에 광고 리스트를 요청
	 */
	public static void load() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).load();
			}
		});
	}
	
	/*
	 * VeldeTix.load(eventIndex): 지정한 특정 eventIndex의 광고를 서버에 요청
	 */
	public static void load(int eventIndex) {
		// Final copy so the anonymous Runnable can capture the argument; the other wrappers below
		// do the same.
		final int _eventIndex = eventIndex;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).load(_eventIndex);
			}
		});
	}
	
	/*
	 * VeldeTix.show(): 서버로부터 받은 광고 리스트에 따라 화면에 광고를 띄워줌
	 */
	public static void show() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).show();
			}
		});
	}
	
	/*
	 * VeldeTix.show(eventIndex): 지정한 eventIndex의 광고만을 띄워줌
	 */
	public static void show(int eventIndex) {
		final int _eventIndex = eventIndex;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).show(_eventIndex);
			}
		});
	}
	
	public static void closeDefaultView() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).closeDefaultView();
			}
		});
	}
	
	/*
	 * VeldeTix.setNumberOfInAppPurchases(count)을 호출해서 인앱 구매 수를 지정
	 */
	public static void setInAppPurchaseCount(int count) {
		final int _count = count;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).setNumberOfInAppPurchases(_count);
			}
		});
	}
	
	/**
	 * VeldeTix.setCustomParameterValue : 부울형 커스텀 파라메터 설정
	 * 
	 * @param index	커스텀 파라메터 값을 설정하고자 하는 파라메터 인덱스
	 * @param value	설정을 원하는 파라메터 값
	 */
	public static void setCustomParameter(int index, boolean value) {
		// There are two overloads. A Java int argument, as in setCustomParameter(2, 5), widens to
		// long and picks the long overload, not the boolean one.
		final int _index = index;
		final boolean _value = value;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).setCustomParameterValue(_index, _value);
			}
		});
	}
	
	/**
	 * VeldeTix.setCustomParameterValue : 정수형 커스텀 파라메터 설정
	 * 
	 * @param index	커스텀 파라메터 값을 설정하고자 하는 파라메터 인덱스
	 * @param value	설정을 원하는 파라메터 값
	 */
	public static void setCustomParameter(int index, long value) {
		final int _index = index;
		final long _value = value;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).setCustomParameterValue(_index, _value);
			}
		});
	}
	
	/**
	 * VeldeTix.setTimeoutInterval : 타임아웃 인터벌 설정
	 * 
	 * @param timeoutInterval	설정을 원하는 타임아웃 값
	 */
	public static void setTimeoutInterval(int timeoutInterval) {
		// Static SDK setter called on the caller's thread, with no activity or UI-thread hop.
		VeldeTix.setTimeoutInterval(timeoutInterval);
	}
	
	/*
	 * VeldeTix.setPrintTestDeviceId() 을 사용하여 테스트 기기 ID를 print 하기 설정함 
	 */
	public static void setPrintTestDeviceId(boolean isPrinting) {
		final boolean _isPrinting = isPrinting;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).setPrintTestDeviceId(_isPrinting);
			}
		});
	}
	
	/**
	 * Synchronous, unlike printTestDeviceIdByLog, so it runs on whatever thread Unity calls from.
	 */
	public static String getTestDeviceId() {
		return VeldeTix.getInstance(UnityPlayer.currentActivity).getTestDeviceId();
	}
	
	/**
	 * Logs under the "VeldeTix" tag on the UI thread; nothing is returned to the caller.
	 */
	public static void printTestDeviceIdByLog() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				String testDeviceId = VeldeTix.getInstance(UnityPlayer.currentActivity).getTestDeviceId();
				Log.i("VeldeTix", "VeldeTix.getTestDeviceId() = " + testDeviceId);
			}
		});
	}
	
	public static void printReferrerByLog() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				String referrer = VeldeTix.getInstance(UnityPlayer.currentActivity).getReferrer();
				Log.i("VeldeTix", "VeldeTix.getReferrer() = " + referrer);
			}
		});
	}
	
	public static void setReferrer(String referrer) {
		final String _referrer = referrer;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				VeldeTix.getInstance(UnityPlayer.currentActivity).setReferrer(_referrer);
			}
		});
	}
	
	/*
	 * 앱 이름 리턴
	 */
	@SuppressLint("NewApi")
	public static String getAppName(Context context) {
		String appName = null;
	
		try {
			// labelRes is 0 when the manifest label is a literal string rather than a resource.
			int stringId = context.getApplicationInfo().labelRes;        	
			// getString(0) throws Resources.NotFoundException, and that lands in the catch below.
			appName = context.getApplicationContext().getString(stringId);		
			if (appName == null) {
				// Fallback for a null lookup; the catch uses the same text, so callers never get
				// null.
				appName = "app_name is not set";
			}	
		} catch(Exception e) {
			if (appName == null) {
				appName = "app_name is not set";
			}
		}
		
		return appName;
	}
	
	/**
	 * 	VeldeTix.checkRewardItems() 호출
	 */
	public static void checkRewardItems(boolean isSynchronized) {
		final boolean _isSynchronized = isSynchronized;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				VeldeTix.getInstance(UnityPlayer.currentActivity).checkRewardItems(_isSynchronized);
			}
		});
	}
	
	/**
	 * 	사용 가능한 리워드 아이템 리스트 반환
	 */
	public static List<AFRewardItem> getAvailableRewardItems() {
		// Synchronous; returns the SDK's list as given.
		return VeldeTix.getInstance(UnityPlayer.currentActivity).getAvailableRewardItems();
	}
	
	/**
	 * 	구매 정보 JSON을 AFPurchase로 변환하여 VeldeTix.logPurchase()에 전달
	 */
	public static void logPurchase(String purchaseJson) {
		final String jsonStr = purchaseJson;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{		
				try {
					GsonBuilder gsonBuilder = new GsonBuilder();
					// PurchaseDate must use month/day/year and a 24-hour time, separated by a
					// space; any other form makes fromJson throw, and the purchase is dropped.
					gsonBuilder.setDateFormat("MM/dd/yyyy HH:mm:ss");
					Gson gson = gsonBuilder.create();
					
				    // Gson returns null for empty input and throws on malformed JSON; both cases
				    // end in the catch below.
				    AFPurchaseJson josn = gson.fromJson(jsonStr, AFPurchaseJson.class);
				    if (josn != null) {
				    	// PurchaseType is an integer mapped through AFPurchase.Type.fromInteger;
				    	// the remaining fields go into the builder unchanged.
				    	AFPurchase purchase = new AFPurchase.Builder(AFPurchase.Type.fromInteger(josn.PurchaseType))
		                .setItemId(josn.ItemId)
		                .setCurrencyCode(josn.CurrencyCode)
		                .setPrice(josn.Price)
		                .setPurchaseDate(josn.PurchaseDate)
		                .setReceipt(josn.OrderId, josn.ReceiptData, josn.Signature)
		                .build();
				    	
				    	// Failures the SDK reports later through this listener are only logged
				    	// under the "VeldeTix" tag.
				    	VeldeTix.getInstance(UnityPlayer.currentActivity).logPurchase(purchase, new AFPurchaseExceptionListener() {
							@Override
							public void onException(AFPurchase afPurchase, AFException afException) {
								Log.e("VeldeTix", "AFPurchaseExceptionListener.onException = " + afException.getMessage());
							}
						});
				    }
				    else {
				    	// Turns the null parse into an exception, so it is printed the same way as
				    	// a parse error.
				    	throw new Exception("Invalid purchaseJson");
				    }
			    }
			    catch (Exception e) {
			    	// Every failure inside the Runnable stops here, and nothing is sent back to
			    	// Unity.
			    	e.printStackTrace();
			    }
			}
		});
	}
	
	/**
	 * Gson matches JSON keys to these field names exactly, including the leading capitals, so the
	 * JSON sent from Unity must use the same spelling.
	 */
	class AFPurchaseJson {
		public int PurchaseType;
		public String ItemId;
		public String CurrencyCode;
		public double Price;
		/**
		 * Parsed with the date format set in logPurchase.
		 */
		public Date PurchaseDate;
		public String OrderId;
		public String ReceiptData;
		public String Signature;

		private AFPurchaseJson() {}
	}
}
