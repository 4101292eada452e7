package com.veldetix.sdk.reward;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Transparent full-screen relay that opens the click URL and, once the user comes back, checks
 * rewards and closes.
 */
public class AFRewardActivity extends Activity
{
    /**
     * Set on the first pause, which happens when the opened click target covers this activity.
     */
    private boolean isPaused = false;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // UI setting
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        // you must get the click url from intent, check ad reward manager's REWARD_CLICK_URL_BUNDLE_KEY constant for key string.
        String clickUrl = getIntent().getStringExtra(AFRewardManager.REWARD_CLICK_URL_BUNDLE_KEY);

        // With no URL nothing is opened, no pause happens, and the activity stays open.
        if (clickUrl != null)
        {
            // open click action
            try {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	startActivity(intent);
            } catch (Exception e) {
            	// Nothing was opened, so no pause will come to close this activity.
            	Log.w("VeldeTix", e.toString());
            	finish();
            }
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        isPaused = true;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // The first onResume after onCreate is skipped because no pause has happened yet; only a
        // return from the click target triggers the check.
        if (isPaused)
        {
            // check rewards and finish reward activity
            AFRewardManager.checkRewardItems(getApplicationContext(), false);

            isPaused = false;
            // The reward check runs in the background, so the activity closes without waiting for
            // it.
            finish();
        }
    }
}
