/*
 * A banner container with one private AdImageView child. When shown it swaps in the ad's image and
 * info, and on close it restores the default image. XML attributes supply the default image, a
 * size index and an aspect-ratio mode. For WIDTH or HEIGHT, onMeasure in both the banner and its
 * inner image view recomputes the side that is not fixed from the drawable's intrinsic ratio.
 * Clicks on the image are passed to the inherited statuses object.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.util.AFResourceUtil;

public final class AFBannerView extends AFView {

	private AdImageView adImageView = null;
	/**
	 * NONE by default, so onMeasure keeps the plain measurement until a mode is set or read from
	 * XML.
	 */
	private KeepAspectRatio keepAspectRatio = KeepAspectRatio.DEFAULT();

	public AFBannerView(Context context) {
		super(context);
		init();
		initAdImageView(context);
	}

	public AFBannerView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is ignored; this delegates to the two-argument constructor.
		this(context, attrs);
	}

	public AFBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = getTypedArray(context, attrs);

		init();

		initAdImageView(context);
		// The default image is set as the current image right away, so the banner shows it before
		// any ad arrives.
		adImageView.setDefaultAdImage(AFResourceUtil.getDefaultAdImageFromXml(context, typedArray));
		adImageView.setAdImage(adImageView.getDefaultAdImage());

		int sizeIndex = AFResourceUtil.getImageSizeIndex(context, typedArray);
		// Without a size index the current size is kept.
		if (sizeIndex != AFGlobal.INVALID_IMAGE_SIZE_INDEX) {
			setImageSizeIndex(sizeIndex);
		}

		// A value read from XML replaces the field here directly, without the null check used by
		// setKeepAspectRatio.
		keepAspectRatio = AFResourceUtil.getKeepAspectRatio(context, typedArray);

		// The typed array is recycled only outside the layout editor's preview mode.
		if (isInEditMode() == false) {
			typedArray.recycle();
		}
	}

	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	private void initAdImageView(Context context) {
		adImageView = new AdImageView(context);
		// AFAdImageView stores this as its outside listener. It therefore runs after that view's
		// own click handling, and only when ad info is set.
		adImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statuses.clicked();
			}
		});

		addView(adImageView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void showImpl(AFImpressionRequest impressionRequest) {
		adImageView.setAdImage(impressionRequest.getAdImage());
		adImageView.setAdInfo(impressionRequest.getAdInfo());
		super.bringToFront();
		bringToFront();
	}

	@Override
	protected void closeImpl() {
		// Closing resets to the default image and drops the ad info. Taps after that do nothing
		// until the next show.
		adImageView.setAdImage(adImageView.getDefaultAdImage());
		adImageView.setAdInfo(null);
		onPostCloseImpl();
	}

	@Override
	protected void startShowAnimation() {
		adImageView.startAnimation(getShowAnimation());
	}

	@Override
	protected void startCloseAnimation() {
		adImageView.startAnimation(getCloseAnimation());
	}

	public void setDefaultAdImage(Drawable image) {
		adImageView.setDefaultAdImage(image);
	}

	public void setDefaultAdImage() {
		adImageView.setDefaultAdImage();
	}

	public Drawable getDefaultAdImage() {
		return adImageView.getDefaultAdImage();
	}

	public void setKeepAspectRatio(KeepAspectRatio keepAspectRatio) {
		// A null argument is ignored and the previous mode stays.
		if (keepAspectRatio != null) {
			this.keepAspectRatio = keepAspectRatio;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// With NONE, or with no drawable, the measurement from super.onMeasure stays unchanged.
		if (keepAspectRatio != KeepAspectRatio.NONE) {
			Drawable drawable = adImageView.getDrawable();
			if (drawable != null) {
				int widthModeSpec = MeasureSpec.getMode(widthMeasureSpec);
				int heightModeSpec = MeasureSpec.getMode(heightMeasureSpec);
				int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
				int heightSpec = MeasureSpec.getSize(heightMeasureSpec);

				//aspect ratio 비율에 맞춰 한 쪽의 크기를 조절해도 다른 쪽의 크기는 부모뷰에 꽉차게 되도록 설정한다.
				//광고 이미지가 부모뷰를 채우기는 하되 광고의 비율 또한 유지하기 위함이다.
				switch (keepAspectRatio) {
					case WIDTH:
						// An EXACTLY height is kept. Example: width 320 and a 640x100 drawable
						// give height = ceil(320*100/640) = 50. With an AT_MOST limit of 80 that
						// becomes min(80, 50) = 50, and with UNSPECIFIED it is 50.
						if (heightModeSpec != MeasureSpec.EXACTLY) {
							// The cast to float keeps the ratio from being cut off by integer
							// division before ceil rounds up.
							int height = (int) Math.ceil((float) widthSpec * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
							heightSpec = (heightModeSpec == MeasureSpec.AT_MOST) ? Math.min(heightSpec, height) : height;
						}
						break;
					case HEIGHT:
						if (widthModeSpec != MeasureSpec.EXACTLY) {
							// This is the mirror case. Example: height 50 and a 640x100 drawable
							// give width = ceil(50*640/100) = 320, capped by the width limit under
							// AT_MOST.
							int width = (int) Math.ceil((float) heightSpec * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
							widthSpec = (widthModeSpec == MeasureSpec.AT_MOST) ? Math.min(widthSpec, width) : width;
						}
						break;
					default:
						//do nothing
						break;
				}

				// This replaces the size from super.onMeasure with the spec sizes, one of which
				// may have been adjusted.
				setMeasuredDimension(widthSpec, heightSpec);
			}
		}
	}

	/**
	 * An inner (non-static) class, so its onMeasure reads the banner's keepAspectRatio. The
	 * adImageView it reads is this same view once the banner has built it.
	 */
	private class AdImageView extends AFAdImageView {

		public AdImageView(Context context) {
			super(context);
		}

		/**
		 * Banner View의 measure와 의미는 동일하므로 이곳에 지정한 코드를 변경한다면
		 * Banner View단에 있는 onMeasure()함수도 수정해야 한다. 코드가 동일하기 때문..
		 *
		 * @param widthMeasureSpec The width requirements for this view
		 * @param heightMeasureSpec The height requirements for this view
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (keepAspectRatio != KeepAspectRatio.NONE) {
				Drawable drawable = adImageView.getDrawable();
				if (drawable != null) {
					int widthModeSpec = MeasureSpec.getMode(widthMeasureSpec);
					int heightModeSpec = MeasureSpec.getMode(heightMeasureSpec);
					int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
					int heightSpec = MeasureSpec.getSize(heightMeasureSpec);

					//aspect ratio 비율에 맞춰 한 쪽의 크기를 조절해도 다른 쪽의 크기는 부모뷰에 꽉차게 되도록 설정한다.
					//광고 이미지가 부모뷰를 채우기는 하되 광고의 비율 또한 유지하기 위함이다.
					switch (keepAspectRatio) {
						case WIDTH:
							if (heightModeSpec != MeasureSpec.EXACTLY) {
								int height = (int) Math.ceil((float) widthSpec * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
								heightSpec = (heightModeSpec == MeasureSpec.AT_MOST) ? Math.min(heightSpec, height) : height;
							}
							break;
						case HEIGHT:
							if (widthModeSpec != MeasureSpec.EXACTLY) {
								int width = (int) Math.ceil((float) heightSpec * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
								widthSpec = (widthModeSpec == MeasureSpec.AT_MOST) ? Math.min(widthSpec, width) : width;
							}
							break;
						default:
							//do nothing
							break;
					}

					setMeasuredDimension(widthSpec, heightSpec);
				}
			}
		}
	}

	public enum KeepAspectRatio {
		NONE, WIDTH, HEIGHT;

		/**
		 * An index outside the values, negative or too large, throws and falls back to NONE. For
		 * example, from(1) gives WIDTH and from(5) gives NONE.
		 */
		public static KeepAspectRatio from(int index) {
			KeepAspectRatio retValue;
			try {
				retValue = KeepAspectRatio.values()[index];
			} catch (Exception e) {
				retValue = KeepAspectRatio.DEFAULT();
			}
			return retValue;
		}

		public static KeepAspectRatio DEFAULT() {
			return KeepAspectRatio.NONE;
		}
	}
}
