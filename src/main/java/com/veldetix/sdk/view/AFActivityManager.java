/*
 * Holds the current Activity in a lazily created singleton. Whenever the activity changes, it
 * tells every registered listener the previous and the new one. A setActivity call made while no
 * activity is held also creates the view manager. If the new activity is not null, that call also
 * restores stored custom parameters and the in-app purchase count through the application context.
 */
package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Context;

import com.veldetix.sdk.etc.AFConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 액티비티 갯수 상관 없이 전역적으로 액티비티 상태를 관리하기 위한 클래스
 */
public class AFActivityManager {
    private static AFActivityManager instance = null;

    private Activity activity = null;
    List<AFOnChangeActivityListener> listeners = null;

    public static AFActivityManager getInstance() {
        if (instance == null) {
            instance = new AFActivityManager();
        }

        return instance;
    }

    private AFActivityManager() {
        listeners = new ArrayList<AFOnChangeActivityListener>();
    }

    public void setActivity(Activity activity) {

        // This branch runs on the first call and again after the activity was cleared to null.
        if (this.getActivity() == null) {
            AFViewManager.getInstance();
            if (activity != null) {
                AFConfig.restoreCustomParameters(activity.getApplicationContext());
                AFConfig.restoreInAppPurchaseCount(activity.getApplicationContext());
            }
        }

        // Passing the same activity again triggers no callbacks. Passing null clears it, and
        // listeners then receive null as the new activity.
        if (this.getActivity() != activity) {
            Activity prevActivity = this.getActivity();
            this.activity = activity;
            // Listeners run in the order they were added. A listener added twice runs twice.
            for (AFOnChangeActivityListener listener : listeners) {
                listener.onChangeActivity(prevActivity, activity);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        // Returns null while no activity is held.
        return activity == null ? null : activity.getApplicationContext();
    }

    public void addChangeActivityListener(AFOnChangeActivityListener listener) {
        listeners.add(listener);
    }
}
