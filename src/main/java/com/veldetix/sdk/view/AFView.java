package com.veldetix.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.veldetix.sdk.AFShowListener;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.util.AFResourceUtil;

/**
 * Base of the views an ad is shown in. The view manager finds a view by its image size index and
 * calls show(); close() ends with onPostCloseImpl(), which tells the show listener.
 */
public abstract class AFView extends RelativeLayout {

	protected static final long ANIMATION_DURATION = 300; // ms

	protected Statuses statuses = new Statuses();
	private int imageSizeIndex = AFGlobal.INVALID_IMAGE_SIZE_INDEX;
	private AFShowListener showListener = null;

	/**
	 * A single instance, so removeCallbacks can cancel a close posted by an earlier animated
	 * close.
	 */
	private Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			closeImpl();
		}
	};

	public AFView(Context context) {
		super(context);
	}

	public AFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected TypedArray getTypedArray(Context context, AttributeSet attrs) {
		return AFResourceUtil.obtainStyledAttributes(context, attrs);
	}

	/**
	 * The view manager keeps the view under this index; an ad whose content size type index
	 * matches is shown in it.
	 */
	public void setImageSizeIndex(int imageSizeIndex) {
		this.imageSizeIndex = imageSizeIndex;
		// Registering again drops the view's entry under any earlier index.
		AFViewManager.getInstance().addView(this);
	}

	public int getImageSizeIndex() {
		return imageSizeIndex;
	}

	void show(AFImpressionRequest impressionRequest, boolean animated, AFShowListener l) {
		// A close still pending from an animated close would otherwise run closeImpl() on the ad
		// just shown.
		removeCallbacks(closeRunnable);
		showListener = l;
		// Also clears the clicked flag left by the previous showing.
		statuses.shown();

		showImpl(impressionRequest);
		setVisibility(VISIBLE);

		if (animated) {
			startShowAnimation();
		}
	}

	/**
	 * With animation, closeImpl() runs when the close animation has ended.
	 */
	void close(boolean animated) {
		// isShown stays true until onPostCloseImpl(), so a second close during the animation
		// reaches here.
		if (statuses.isShown() == false) {
			return;
		}

		if (animated) {
			startCloseAnimation();
			// Replaces any pending close, so closeImpl() runs once, 300 ms after the latest call.
			removeCallbacks(closeRunnable);
			postDelayed(closeRunnable, ANIMATION_DURATION);
		} else {
			closeImpl();
		}
	}

	protected abstract void showImpl(AFImpressionRequest impressionRequest);

	protected abstract void closeImpl();

	/**
	 * Subclasses call this once closing has finished.
	 */
	protected void onPostCloseImpl() {
		removeCallbacks(closeRunnable);
		statuses.closed();

		AFShowListener l = showListener;
		// Cleared before onClose(), so a show() made from onClose() keeps its new listener.
		showListener = null;
		if (l != null) {
			l.onClose();
		}
	}

	protected abstract void startShowAnimation();

	protected abstract void startCloseAnimation();

	protected Animation getShowAnimation() {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(ANIMATION_DURATION);
		return animation;
	}

	protected Animation getCloseAnimation() {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(ANIMATION_DURATION);
		return animation;
	}

	public class Statuses {
		private boolean isShown = false;
		private boolean isClicked = false;

		void shown() {
			isShown = true;
			isClicked = false;
		}

		void closed() {
			isShown = false;
		}

		public void clicked() {
			isClicked = true;
		}

		public boolean isShown() {
			return isShown;
		}

		public boolean isClicked() {
			return isClicked;
		}
	}
}
