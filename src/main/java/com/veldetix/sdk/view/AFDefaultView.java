/*
 * showImpl rebuilds the whole view tree for each request. It drops earlier children and any
 * pending auto close, lays out the frame, attaches itself to the activity's content when it has no
 * parent, brings itself to the front and schedules the auto close. The background tap, the close
 * button, the back link and the timer all close through close(true). closeImpl then cancels the
 * timer, detaches the view and calls onPostCloseImpl.
 */
package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;

import java.io.InputStream;

/**
 * The default (interstitial) view: full screen over the activity, a frame holding the title bar
 * and the ad (an image, or the HTML of a web ad), the close button, the badge and the test device
 * id. Built anew for every ad from what AdInfo's frame and view data say.
 */
public class AFDefaultView extends AFView {

	private static final String BACK_ACTION = "action/back";
	/**
	 * Lets the close button align with the frame inside this RelativeLayout.
	 */
	private static final int FRAME_ID = 1;

	private AdInfo adInfo = null;
	private TextView deviceIdView = null;

	/**
	 * Kept in a field so that showImpl and closeImpl can remove the same pending callback.
	 */
	private Runnable autoCloseRunnable = new Runnable() {
		@Override
		public void run() {
			close(true);
		}
	};

	public AFDefaultView(Activity activity) {
		super(activity);
		setVisibility(GONE);
		// Translucent black dims the activity behind the frame.
		setBackgroundColor(0x99000000);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// a tap outside the frame
				if (adInfo != null && adInfo.viewData.canCloseWhenClickedBg) {
					close(true);
				}
			}
		});
		setImageSizeIndex(AFGlobal.INTERSTITIAL_IMAGE_SIZE_INDEX);
	}

	@Override
	protected void showImpl(AFImpressionRequest impressionRequest) {
		adInfo = impressionRequest.getAdInfo();
		// Without this, an earlier ad's timer could close this ad early.
		removeCallbacks(autoCloseRunnable);
		removeAllViews();

		boolean isWeb = adInfo.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.WEB;
		// A web ad fills the screen inside the margins, while an image ad wraps its bitmap.
		int frameSize = isWeb ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

		LinearLayout frame = new LinearLayout(getContext());
		frame.setId(FRAME_ID);
		frame.setOrientation(LinearLayout.VERTICAL);
		// Clickable, so taps on the frame stop there and never reach the background listener that
		// may close the view.
		frame.setClickable(true);
		frame.setPadding(dp(2), dp(2), dp(2), dp(2));
		if (adInfo.frame.frameColor != null) {
			try {
				frame.setBackgroundColor(Color.parseColor(adInfo.frame.frameColor));
			} catch (IllegalArgumentException e) {
				// no frame colour
			}
		}
		LayoutParams frameParams = new LayoutParams(frameSize, frameSize);
		frameParams.addRule(CENTER_IN_PARENT);
		frameParams.setMargins(dp(10), dp(10), dp(10), dp(10));
		addView(frame, frameParams);

		// A bar height of zero or less means no title bar; the height is given in dp.
		if (adInfo.frame.bar.height > 0) {
			frame.addView(createTitleBar(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(adInfo.frame.bar.height)));
		}

		View adView = null;
		if (isWeb) {
			adView = createWebView();
		} else {
			AFAdImageView adImageView = new AFAdImageView(getContext());
			adImageView.setAdjustViewBounds(true);
			adImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			adImageView.setAdImage(impressionRequest.getAdImage());
			adImageView.setAdInfo(adInfo);
			adImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					statuses.clicked();
				}
			});
			adView = adImageView;
		}
		// the ad with the badge over its top left corner
		RelativeLayout content = new RelativeLayout(getContext());
		LayoutParams adParams = new LayoutParams(frameSize, frameSize);
		adParams.addRule(CENTER_IN_PARENT);
		content.addView(adView, adParams);
		if (adInfo.frame.badge.image != null) {
			ImageView badge = new ImageView(getContext());
			badge.setImageBitmap(adInfo.frame.badge.image);
			content.addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// A web ad's content gets height 0 with weight 1, so it fills whatever the title bar
		// leaves. An image ad keeps its wrapped size.
		frame.addView(content, new LinearLayout.LayoutParams(frameSize, isWeb ? 0 : frameSize, 1));

		if (adInfo.viewData.displayCloseButton) {
			ImageView closeButton = new ImageView(getContext());
			closeButton.setImageBitmap(getAssetImage(AFGlobal.asset.close_button_image));
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(true);
				}
			});
			LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Aligned to the frame's top and right edges, and added after the frame, so the button
			// draws over the frame's top right corner.
			closeParams.addRule(ALIGN_TOP, FRAME_ID);
			closeParams.addRule(ALIGN_RIGHT, FRAME_ID);
			addView(closeButton, closeParams);
		}

		deviceIdView = new TextView(getContext());
		deviceIdView.setTextColor(Color.WHITE);
		deviceIdView.setText("Test Device ID : " + DeviceInfo.sharedDevice().uniqueId);
		LayoutParams deviceIdParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		deviceIdParams.addRule(ALIGN_PARENT_BOTTOM);
		deviceIdParams.addRule(CENTER_HORIZONTAL);
		addView(deviceIdView, deviceIdParams);
		// The line is always built and then shown or hidden, so a later setDeviceIdVisible call
		// can toggle it.
		setDeviceIdVisible(AFViewManager.getInstance().isDeviceIdVisible());

		// Attached only when it has no parent, as on the first show or after closeImpl removed it.
		if (getParent() == null) {
			((Activity) getContext()).addContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		bringToFront();

		if (adInfo.useAutoClose()) {
			// The interval is in seconds; for example, 5 posts the close after 5000 ms.
			postDelayed(autoCloseRunnable, adInfo.getAutoCloseTimeoutInterval() * 1000L);
		}
	}

	private View createTitleBar() {
		AdInfo.Frame.Bar bar = adInfo.frame.bar;
		RelativeLayout titleBar = new RelativeLayout(getContext());
		// The ad's own images come first; the bundled assets fill in for a missing background or
		// title image.
		Bitmap background = bar.bg.image != null ? bar.bg.image : getAssetImage(AFGlobal.asset.bar_background_image);
		titleBar.setBackground(new BitmapDrawable(getResources(), background));

		ImageView title = new ImageView(getContext());
		title.setImageBitmap(bar.title.image != null ? bar.title.image : getAssetImage(AFGlobal.asset.logo_image));
		title.setVisibility(bar.title.visible ? VISIBLE : GONE);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Any other align, null included, centres the title.
		if ("left".equalsIgnoreCase(bar.title.align)) {
			titleParams.addRule(ALIGN_PARENT_LEFT);
		} else if ("right".equalsIgnoreCase(bar.title.align)) {
			titleParams.addRule(ALIGN_PARENT_RIGHT);
		} else {
			titleParams.addRule(CENTER_HORIZONTAL);
		}
		titleBar.addView(title, titleParams);
		return titleBar;
	}

	private WebView createWebView() {
		WebView webView = new WebView(getContext());
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL containing the back action closes the view, and every other link goes to
				// onWebLinkClicked. Returning true stops the web view from loading any link
				// itself.
				if (url.contains(BACK_ACTION)) {
					close(true);
				} else {
					onWebLinkClicked(url);
				}
				return true;
			}
		});
		// The page comes only from the impression's HTML, with no base or history URL.
		webView.loadDataWithBaseURL(null, adInfo.impression.htmlCode, "text/html", "utf-8", null);
		return webView;
	}

	/**
	 * A link of a web ad opens as a tap on a native ad does, and its click is reported once.
	 */
	private void onWebLinkClicked(String url) {
		try {
			// If the activity cannot start, for example when no app handles the URL, the failure
			// is reported but the click still counts.
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(e));
		}

		// No click request is sent in test mode. The clicked flag on AdInfo stops later links from
		// sending another, while statuses.clicked() runs for every link.
		if (adInfo.isTestModeEnabled() == false && adInfo.isClicked() == false) {
			AFRequestManager.getInstance().requestClick(adInfo);
			adInfo.setClicked(true);
		}
		statuses.clicked();
	}

	@Override
	protected void closeImpl() {
		// Cancelled first, so the timer cannot fire after the view is gone.
		removeCallbacks(autoCloseRunnable);
		clearAnimation();
		setVisibility(GONE);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		// Runs after the view has left the hierarchy.
		onPostCloseImpl();
	}

	@Override
	protected void startShowAnimation() {
		startAnimation(getShowAnimation());
	}

	@Override
	protected void startCloseAnimation() {
		startAnimation(getCloseAnimation());
	}

	/**
	 * Does nothing before the first show, when the line does not exist yet.
	 */
	void setDeviceIdVisible(boolean visible) {
		if (deviceIdView != null) {
			deviceIdView.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	private Bitmap getAssetImage(String name) {
		try {
			// The stream is closed in the finally block. A failure to open or decode is reported
			// and gives null, and a null bitmap shows nothing.
			InputStream in = getContext().getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(e));
			return null;
		}
	}

	private int dp(int value) {
		// Scales by display density; at density 2, dp(10) gives 20 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
