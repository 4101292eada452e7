/*
 * Builds an AFBannerView from XML attributes (a default image, image size index 2 and a
 * keep-aspect-ratio mode) and checks which drawable its first child shows and how measuring sizes
 * it. Showing a loaded ad whose content size index matches replaces the default image, and a tap
 * on it reaches /clicked. The other test measures with an unspecified width under the height and
 * NONE modes.
 */
package com.veldetix.view;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.callalin.devcat.ringtoss.R;
import com.veldetix.SdkTestCase;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.view.AFBannerView;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BannerViewTest extends SdkTestCase {

	private AFBannerView inflate(String keepAspectRatio) {
		return new AFBannerView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.default_image, "@drawable/app_icon")
				.addAttribute(R.attr.image_size_index, "2")
				.addAttribute(R.attr.keep_aspect_ratio, keepAspectRatio)
				.build());
	}

	/**
	 * A size of 0 measures that side UNSPECIFIED, and any other value measures it EXACTLY at that
	 * many pixels.
	 */
	private int[] measure(AFBannerView banner, int width, int height) {
		banner.measure(width == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				height == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return new int[] { banner.getMeasuredWidth(), banner.getMeasuredHeight() };
	}

	@Test
	public void aBannerShowsItsDefaultImageThenTheAdOfItsSizeIndex() throws Exception {
		AFBannerView banner = inflate("width");
		ImageView image = (ImageView) banner.getChildAt(0);
		Drawable defaultImage = banner.getDefaultAdImage();
		assertNotNull(defaultImage);
		assertSame(defaultImage, image.getDrawable());

		// Content size index 2 matches the banner's image_size_index of 2.
		nativeCampaign(1).contentSizeTypeIndex = 2;
		VeldeTixPlugin.init(API_KEY);
		VeldeTixPlugin.load(1);
		waitUntil(() -> {
			AFRequest r = AFRequestManager.getInstance().getRequest(1);
			return r != null && r.isFinished();
		});
		VeldeTixPlugin.show(1);

		Drawable ad = image.getDrawable();
		assertTrue(ad instanceof BitmapDrawable);
		// width kept, height from the ad's aspect ratio
		int[] size = measure(banner, 300, 0);
		assertEquals(300, size[0]);
		// For example, a 320×50 ad measured 300 wide gives ceil(300 × 50 / 320) = ceil(46.875) =
		// 47 high.
		assertEquals((int) Math.ceil(300f * ad.getIntrinsicHeight() / ad.getIntrinsicWidth()), size[1]);

		image.performClick();
		waitUntil(() -> server.calls("/clicked").size() == 1);
	}

	@Test
	public void keepAspectRatioHeightSizesTheWidthAndNoneLeavesBoth() throws Exception {
		AFBannerView banner = inflate("height");
		Drawable d = banner.getDefaultAdImage();
		// With the mode "height", a height of 50 sets the width to ceil(50 × intrinsic width /
		// intrinsic height).
		assertEquals((int) Math.ceil(50f * d.getIntrinsicWidth() / d.getIntrinsicHeight()), measure(banner, 0, 50)[0]);

		banner.setKeepAspectRatio(AFBannerView.KeepAspectRatio.NONE);
		// With NONE, the unspecified width falls back to the image's own width.
		assertEquals(d.getIntrinsicWidth(), measure(banner, 0, 50)[0]);
	}
}
