/*
 * Transparent, full-screen activity without a title, opened from a push notification. It launches
 * either the click URL in a viewing app or the target activity class passed in the extras. It then
 * stores the push token, refreshes the shared device info, sends a push-run request built from the
 * token JSON, and finishes at once.
 */
package com.veldetix.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.google.gson.Gson;

public class VeldeTixPushActivity extends Activity {


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        String pushTokenString = getIntent().getStringExtra("ad_fresca_push_token");
        String clickUrl = getIntent().getStringExtra("ad_fresca_click_url");
        Class<?> targetClass = (Class<?>)getIntent().getSerializableExtra("ad_fresca_target_class");

        try {
        	Intent intent;
        	// A click URL takes priority over the target class whenever both are present.
        	if (clickUrl != null)
        		intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(clickUrl));
        	else
        		intent = new Intent(this, targetClass);
        	
            // Reuses an existing instance of the target and clears the activities above it, so the
            // tap does not stack duplicate screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
		} catch (Exception e) {
			Log.w("VeldeTix", e.toString());
		}     
         
        // Runs even when launching failed, because launch errors are only logged.
        AFPushManager.setPushToken(pushTokenString);
        
        DeviceInfo deviceInfo = DeviceInfo.sharedDevice();
    	try {
    		deviceInfo.fetchData(this);
		} catch (Exception e) {
        	AFGlobal.onExceptionCaught(new AFException(e));
		}

    	try {
        	AFRequestManager requestManager = AFRequestManager.getInstance();
        	// The token extra is parsed as JSON into AFPushToken; a parse or request error is only
        	// logged.
        	requestManager.requestPushRun(new Gson().fromJson(pushTokenString, AFPushManager.AFPushToken.class));
		} catch (Exception e) {
			Log.w("VeldeTix", "requestPushRun failed: " + e.getMessage());
        }
    	
        // Closes this pass-through screen whatever the outcome of the steps above.
        finish();
          
		
	}
	
}
