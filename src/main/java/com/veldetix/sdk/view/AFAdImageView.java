/*
 * An ImageView that shows an ad image and handles its own taps. It registers itself as its own
 * click listener and keeps any listener set from outside in a field, which it calls after its own
 * handling. On a tap, if the ad info has a click URL, it opens either the reward activity or a
 * VIEW intent for that URL from the current top activity. It then reports the click at most once.
 */
package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardActivity;
import com.veldetix.sdk.reward.AFRewardManager;

public class AFAdImageView extends ImageView implements View.OnClickListener {

	private Drawable defaultImage = null;
	private OnClickListener onClickListener = null;
	private AdInfo adInfo = null;

	public AFAdImageView(Context context) {
		super(context);
		// This calls super directly because the override below only stores the listener.
		super.setOnClickListener(this);
	}

	public void setDefaultAdImage(Drawable image) {
		defaultImage = image;
	}

	public Drawable getDefaultAdImage() {
		return defaultImage;
	}

	@SuppressWarnings("deprecation")
	public void setDefaultAdImage() {
		setImageDrawable(defaultImage);
	}

	@SuppressWarnings("deprecation")
	public void setAdImage(Drawable image) {
		setImageDrawable(image);
	}

	public void setAdImage(Bitmap image) {
		setImageBitmap(image);
	}

	public void setAdInfo(AdInfo adInfo) {
		this.adInfo = adInfo;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		AFActivityManager activityManager = AFActivityManager.getInstance();
		Activity topActivity = activityManager.getActivity();

		// With no ad info a tap does nothing, and the outside listener is not called either.
		if (adInfo != null) {
			if (adInfo.hasClickUrl()) {
				try {
					Intent intent = null;
					if (adInfo.hasReward()) {
						Context context = activityManager.getApplicationContext();
						// The reward impression is recorded before the reward activity starts. The
						// click URL is passed to that activity as an extra.
						AFRewardManager.addRewardImpressionAdInfo(context, adInfo);
						intent = new Intent(context, AFRewardActivity.class);
						// If the reward activity is already on top it is reused, and any
						// activities above an existing instance are cleared.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("ad_fresca_click_url", adInfo.impression.clickUrl);

					} else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getClickUrl()));
					}
					topActivity.startActivity(intent);

				} catch (Exception e) {
					// Any failure to start the activity, including a null top activity, is passed
					// to AFGlobal. It does not stop the click report below.
					AFGlobal.onExceptionCaught(new AFException(e));
				}

				// The click is reported only outside test mode and only once for each AdInfo, even
				// when the launch above failed.
				if (adInfo.isTestModeEnabled() == false && adInfo.isClicked() == false) {
					requestManager.requestClick(adInfo);
					adInfo.setClicked(true);
				}
			}

			if (onClickListener != null) {
				onClickListener.onClick(v);
			}
		}
	}
}
