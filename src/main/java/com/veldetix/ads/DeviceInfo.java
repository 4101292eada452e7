/*
 * Collects device and app facts into one shared object that request code can read as public
 * fields. fetchData fills the fields from the Android context. Identifiers such as the app
 * version, unique id, locale, model and referrer are looked up only while null. Orientation,
 * screen size, network state, local time and timezone offset are measured again on each call.
 * Lookup failures are reported through AFGlobal.onExceptionCaught or replaced by zero and NONE
 * defaults instead of being thrown.
 */
package com.veldetix.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.openudid.OpenUDID_manager;

public class DeviceInfo {
	static private DeviceInfo instance = null;
    
	public String apiKey;
	public String uniqueId;
	public String appVersion;
	public String osVersion;
	public String model;
	public String locale;
	public int networkStatus;
	public String screenSize;
	public int screenWidth;
	public int screenHeight;
	public String localTime;
	public String referrer;
	public int timezoneOffset;
	public String timezoneName;
	public int orientation;
	@Deprecated
	public boolean isInAppPurchasedUser;

	/**
	 * Lazily creates the single shared instance; the static getScreenHeight builds its own
	 * separate object.
	 */
	public static DeviceInfo sharedDevice(){
		if (instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}

	public void fetchData(Context context) throws Exception{
		//required field
		try {
			if(appVersion == null)
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// appVersion stays null after a failure, so the next fetchData call tries again.
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_APP_VERSION));
		}
		
		if(osVersion == null)
			osVersion = android.os.Build.VERSION.RELEASE;
		
		if(uniqueId == null)
			uniqueId = getDeviceId(context);
		
		if(locale == null)
			locale = Locale.getDefault().toString();
		
		if(model == null)
			model = android.os.Build.MODEL;
		
		if(referrer == null)
			referrer = AFRefererReciever.getReferrer(context);
		orientation = context.getResources().getConfiguration().orientation;
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = null;
		try {
			// Display.getSize exists only from API 13. Older releases fall back to the deprecated
			// getWidth and getHeight.
			if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				screenSize = getScreenSizeAfter13(display);
			else
				screenSize = getScreenSize(display);
			// Whatever goes wrong, a zero Point is used, so the width and height become 0 and
			// screenSize becomes "0/0".
			if(screenSize == null)
				screenSize = new Point();
		} catch (Exception e) {
			screenSize = new Point();
		}finally{
			if(screenSize == null)
				screenSize = new Point();
		}
		screenWidth = screenSize.x;
		screenHeight = screenSize.y;
		// Width and height joined by a slash, for example 1080 by 1920 gives "1080/1920".
		this.screenSize = screenWidth+"/"+screenHeight;
		try {
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wimax = null;
			try {
				wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			} catch (Exception e) {
			}
			// WiMAX is reported as WI_FI. The status is stored as an enum ordinal, so reordering
			// NETWORK_STATUS changes the numbers sent.
			if (wimax != null && wimax.isAvailable()) {
				this.networkStatus = AFGlobal.NETWORK_STATUS.WI_FI.ordinal();
			}else if(wifi != null && wifi.isAvailable()){
				this.networkStatus = AFGlobal.NETWORK_STATUS.WI_FI.ordinal();
			}else if(mobile != null && mobile.isAvailable()){
				this.networkStatus = AFGlobal.NETWORK_STATUS.MOBILE.ordinal();
			}else{
				this.networkStatus = AFGlobal.NETWORK_STATUS.NONE.ordinal();
			}
		} catch (Exception e) {
			this.networkStatus = AFGlobal.NETWORK_STATUS.NONE.ordinal();
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_NETWORK_STATUS.getType(),e.getMessage()));
		}
		
		// Twelve digits: year, month, day, hour and minute in the default timezone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm",new Locale("en_US"));
		localTime = format.format(new Date());
		if(timezoneName == null)
			timezoneName = format.getTimeZone().getDisplayName(new Locale("en_US"));
		// The raw offset ignores daylight saving. Integer division truncates, so a +5:30 zone
		// gives 5 and -3:30 gives -3.
		timezoneOffset = (format.getTimeZone().getRawOffset() / (60 * 60 * 1000));
	}
	
	/**
	 * Serialises the custom parameters to JSON and URL-encodes the result. On any exception the
	 * unencoded "{}" is returned.
	 */
	public String getCustomParameterJSONString() {
		String json = "{}";
		try {
	        Gson gson = new Gson();
	        json = URLEncoder.encode(gson.toJson(AFConfig.getCustomParameterMap()), "UTF8");
		} catch (Exception e) {}
		return json;
	}
	
    /**
     * Returns null when OpenUDID fails, which leaves uniqueId null so that a later fetchData
     * retries.
     */
    private String getDeviceId(Context context){
		String openUDID = null;
		try {
			OpenUDID_manager.sync(context);
			openUDID = OpenUDID_manager.getOpenUDID();
		} catch (Exception e) {
			openUDID = null;
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_DEVICE_ID.getType(),e.getMessage()));
		}
		return openUDID;
    }
    
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private Point getScreenSizeAfter13(Display display){
		Point size = new Point();
		if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
			display.getSize(size);
		return size;
	}
    
    @SuppressWarnings("deprecation")
	private Point getScreenSize(Display display){
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();
		return size;
	}
    
	/**
	 * Uses a throwaway DeviceInfo only to reach the private size helpers, so the shared instance
	 * is left unchanged. It returns 0 when the size cannot be read.
	 */
	public static int getScreenHeight(Context context){
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = null;
		try {
			DeviceInfo info = new DeviceInfo();
			if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				screenSize = info.getScreenSizeAfter13(display);
			else
				screenSize = info.getScreenSize(display);
			if(screenSize == null)
				screenSize = new Point();
		} catch (Exception e) {
			screenSize = new Point();
		}finally{
			if(screenSize == null)
				screenSize = new Point();
		}
		return screenSize.y;
	}
}
