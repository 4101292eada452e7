/*
 * Callback handed the previous and next activity when the current activity changes.
 */
package com.veldetix.sdk.view;

import android.app.Activity;

public interface AFOnChangeActivityListener {
	public void onChangeActivity(Activity prevActivity, Activity nextActivity);
}
