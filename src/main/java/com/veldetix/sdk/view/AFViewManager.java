package com.veldetix.sdk.view;

import android.app.Activity;
import android.view.View;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFShowListener;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFActiveRequest;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.request.AFRequestType;
import com.veldetix.sdk.util.AFLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the views ads are shown in, by image size index: the default (interstitial) view of the
 * current activity, and the banners. Made before the activity is set, so it hears every change.
 */
public class AFViewManager implements AFOnChangeActivityListener {

	private static AFViewManager instance = null;

	private Hashtable<Integer, AFView> views = new Hashtable<Integer, AFView>();
	private AFDefaultView defaultView = null;
	private boolean isDeviceIdVisible = false;

	public static AFViewManager getInstance() {
		if (instance == null) {
			instance = new AFViewManager();
		}
		return instance;
	}

	private AFViewManager() {
		// Any instance hears activity changes only from this point on.
		AFActivityManager.getInstance().addChangeActivityListener(this);
	}

	@Override
	public void onChangeActivity(Activity prevActivity, Activity nextActivity) {
		// the default view and the banners belong to the previous activity's window
		if (defaultView != null) {
			// Without animation, so closeImpl() runs now rather than being posted to a view that
			// is being dropped.
			defaultView.close(false);
			defaultView = null;
		}
		Iterator<AFView> iterator = views.values().iterator();
		while (iterator.hasNext()) {
			AFView view = iterator.next();
			// Identity check: only views made with the previous activity as their context are
			// dropped. Removing through the iterator keeps the Hashtable iterator from failing.
			if (view.getContext() == prevActivity) {
				iterator.remove();
			}
		}

		// With no next activity, defaultView stays null, so the getters report GONE and not
		// clicked.
		if (nextActivity != null) {
			// kept under AFGlobal.INTERSTITIAL_IMAGE_SIZE_INDEX
			defaultView = new AFDefaultView(nextActivity);
		}
	}

	void addView(AFView view) {
		// A view is kept under one index at most. A view with the invalid index is only removed,
		// and put() replaces any other view at the same index.
		views.values().remove(view);
		if (view.getImageSizeIndex() != AFGlobal.INVALID_IMAGE_SIZE_INDEX) {
			views.put(view.getImageSizeIndex(), view);
		}
	}

	/**
	 * Shows every loaded request; AFRequestManager.foreach empties its table, so the cache
	 * requests are made after it.
	 */
	public void show(final boolean animated, final AFShowListener l) {
		final List<Integer> shownEventIndexes = new ArrayList<Integer>();
		AFRequestManager.getInstance().foreach(new AFRequestManager.ForeachCodeFragment() {
			@Override
			public void run(Integer eventIndex, AFRequest request) {
				if (showRequest(request, animated, l)) {
					shownEventIndexes.add(eventIndex);
				}
			}
		});

		// One cache request for each ad that was actually shown.
		for (Integer eventIndex : shownEventIndexes) {
			AFRequestManager.getInstance().requestCache(eventIndex);
		}
	}

	public void show(int eventIndex, boolean animated, AFShowListener l) {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		// getRequest() may return null; showRequest() treats that as nothing to show.
		if (showRequest(requestManager.getRequest(eventIndex), animated, l)) {
			requestManager.requestCache(eventIndex);
		}
	}

	/**
	 * Shows a finished impression, or the impression of a finished active request, in the view of
	 * its content size type index; false where nothing was shown.
	 */
	private boolean showRequest(AFRequest request, boolean animated, AFShowListener l) {
		if (request == null || request.isFinished() == false || request.isError() || request.isCancelled()) {
			AFLogger.d("AFViewManager: no loaded ad to show");
			return false;
		}

		AFImpressionRequest impressionRequest = null;
		if (request.getRequestType() == AFRequestType.ACTIVE) {
			impressionRequest = ((AFActiveRequest) request).getImpressionRequest();
		} else if (request.getRequestType() == AFRequestType.IMPRESSION) {
			impressionRequest = (AFImpressionRequest) request;
		} else {
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_REQUEST_TYPE));
			return false;
		}

		AdInfo adInfo = impressionRequest.getAdInfo();
		// No ad info is a quiet false; no exception is reported.
		if (adInfo == null) {
			return false;
		}
		if (adInfo.isExpired()) {
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.AD_IMPRESSION_EXPIRED));
			return false;
		}
		// a cache is shown only once an active request has made it active
		if (adInfo.isActive() == false) {
			AFLogger.d("AFViewManager: the ad is not active");
			return false;
		}

		int sizeIndex = adInfo.viewData.contentSizeTypeIndex;
		AFView view = views.get(sizeIndex);
		if (view == null) {
			// No view is registered for this size, so the exception carries the index.
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_IMAGE_SIZE_TYPE_INDEX, new Object[] { sizeIndex }));
			return false;
		}

		view.show(impressionRequest, animated, l);

		// The display is sent only on the first showing and never in test mode. setDisplayed(true)
		// runs either way, so it is requested at most once per ad info.
		if (adInfo.isTestModeEnabled() == false && adInfo.isDisplayed() == false) {
			AFRequestManager.getInstance().requestDisplay(impressionRequest);
		}
		adInfo.setDisplayed(true);
		return true;
	}

	public void closeDefaultView(boolean animated) {
		if (defaultView != null) {
			defaultView.close(animated);
		}
	}

	public void setDeviceIdVisible(boolean visible) {
		// Kept for isDeviceIdVisible(). Only the current default view is updated here.
		isDeviceIdVisible = visible;
		if (defaultView != null) {
			defaultView.setDeviceIdVisible(visible);
		}
	}

	boolean isDeviceIdVisible() {
		return isDeviceIdVisible;
	}

	public int getDefaultViewVisibility() {
		return defaultView == null ? View.GONE : defaultView.getVisibility();
	}

	public boolean isUserClickedDefaultView() {
		return defaultView != null && defaultView.statuses.isClicked();
	}
}
