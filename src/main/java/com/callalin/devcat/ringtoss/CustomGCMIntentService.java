package com.callalin.devcat.ringtoss;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.push.AFPushNotification;
import com.veldetix.unity.VeldeTixPlugin;
import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

public class CustomGCMIntentService extends GCMBaseIntentService {

	@Override
	protected String[] getSenderIds(Context context)
	{
		// Single sender id taken from VeldeTixPlugin; it is null if setGCMSenderId was never
		// called in this process.
		String[] ids = { VeldeTixPlugin.gcmSenderId };
		return ids;
	}
		    
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		// Push Notification ID를 AdFresca에 전달
		VeldeTix.handlePushRegistration(registrationId);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		// Null tells VeldeTix that the device no longer has a registration id.
		VeldeTix.handlePushRegistration(null);		
	}
	  
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		// VeldeTix 알림이 아닌 일반 메시지일 경우
		if(VeldeTix.isFrescaNotification(intent) == false)
		{
			return;
		}
		
		String appName = VeldeTixPlugin.getAppName(context);		
		Resources res = context.getResources();
        // Looks up a drawable named "app_icon" at runtime; if it is missing the result is 0.
        int icon = res.getIdentifier("app_icon", "drawable", context.getPackageName()); // 게임 아이콘 리소스 아이디 
        long when = System.currentTimeMillis();
	    Class<?> targetActivityClass = null;
	    // Taps on the notification open the running Unity activity when there is one; otherwise
	    // the class is loaded by name.
	    if (UnityPlayer.currentActivity != null) {
	    	targetActivityClass = UnityPlayer.currentActivity.getClass();
	    }
	    else {
	    	try {
				targetActivityClass = Class.forName("com.facebook.unity.FBUnityPlayerActivity");
			} catch (ClassNotFoundException e) {
				// If that class is absent, targetActivityClass stays null and is still passed to
				// the SDK.
				e.printStackTrace();
			}
	    }
		
	    AFPushNotification notification = VeldeTix.generateAFPushNotification(context, intent, targetActivityClass, appName, icon, when);
		notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		
		VeldeTix.showNotification(notification);
	}
	  
	@Override
	protected void onError(Context context, String registrationId)
	{
		
	}
}
