/*
 * Shows full-screen ads through VeldeTixPlugin.show and inspects the AFDefaultView added to the
 * activity's content view. It covers the close button, click reporting, the test device id label,
 * web ads, expiry, caching after a show and background taps. The helpers load an event and wait
 * for its request, search views by type depth-first, and advance the main looper so that delayed
 * hide steps run.
 */
package com.veldetix.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetix.SdkTestCase;
import com.veldetix.sdk.AFShowListener;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.sdk.view.AFDefaultView;
import com.veldetix.server.AdServerStandIn;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Date;

public class DefaultViewTest extends SdkTestCase {

	private void load(final int eventIndex) throws Exception {
		VeldeTixPlugin.init(API_KEY);
		VeldeTixPlugin.load(eventIndex);
		waitUntil(() -> finished(eventIndex));
	}

	private boolean finished(int eventIndex) {
		AFRequest r = AFRequestManager.getInstance().getRequest(eventIndex);
		return r != null && r.isFinished();
	}

	private void waitCalls(final String path, final int n) throws Exception {
		waitUntil(() -> server.calls(path).size() == n);
	}

	/**
	 * Looks only at direct children of android.R.id.content, and gives null once the view has been
	 * removed.
	 */
	private AFDefaultView defaultView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof AFDefaultView) {
				return (AFDefaultView) content.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first in child order, checking the view itself first, so it returns the first match.
	 */
	private <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private int visibility() {
		return VeldeTix.getInstance(activity).getDefaultViewVisibility();
	}

	/**
	 * Runs the main-looper tasks due within the given time, such as the delayed steps of a close.
	 */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void showPutsTheAdOverTheActivityAndTheCloseButtonHidesIt() throws Exception {
		nativeCampaign(1).barHeight = 44;
		load(1);
		VeldeTixPlugin.show(1);

		assertEquals(View.VISIBLE, visibility());
		AFDefaultView view = defaultView();
		assertNotNull(find(view, AFAdImageView.class).getDrawable());
		// the title bar without images of its own shows the SDK's logo
		ImageView title = find(((ViewGroup) view.getChildAt(0)).getChildAt(0), ImageView.class);
		assertNotNull(title.getDrawable());
		waitCalls("/displayed", 1);

		// frame, close button, test device id
		view.getChildAt(1).performClick();
		idle(500);
		// After 500 ms the close has finished: visibility is GONE and the view is out of the
		// content view.
		assertEquals(View.GONE, visibility());
		assertNull(defaultView());
	}

	@Test
	public void aTapOpensTheClickUrlAndIsReportedOnce() throws Exception {
		nativeCampaign(1);
		load(1);
		VeldeTixPlugin.show(1);
		AFAdImageView image = find(defaultView(), AFAdImageView.class);
		image.performClick();
		// The second tap sends no second /clicked.
		image.performClick();

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.1/click/1", opened.getDataString());
		assertTrue(VeldeTix.isUserClickedDefaultView());
		// the packets go out in order: a request after the taps answers after any click
		VeldeTixPlugin.load(2);
		waitCalls("/ad_requests", 2);
		assertEquals(1, server.calls("/clicked").size());
	}

	@Test
	public void testDeviceIdIsLoggedAndShownOnTheDefaultView() throws Exception {
		nativeCampaign(1);
		load(1);
		String id = VeldeTixPlugin.getTestDeviceId();
		assertNotNull(id);
		VeldeTixPlugin.printTestDeviceIdByLog();
		// The logged line ends with the id.
		assertTrue(ShadowLog.getLogsForTag("VeldeTix").stream().anyMatch(l -> l.msg.endsWith(id)));

		// The label is shown only once this is set.
		VeldeTixPlugin.setPrintTestDeviceId(true);
		VeldeTixPlugin.show(1);
		TextView text = find(defaultView(), TextView.class);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(text.getText().toString().endsWith(id));
	}

	@Test
	public void aWebAdShowsItsHtmlOpensLinksAndClosesOnItsBackLink() throws Exception {
		// Built directly, so it uses the Campaign defaults, including event index 1.
		AdServerStandIn.Campaign c = new AdServerStandIn.Campaign();
		c.viewType = "web";
		c.html = "<a href=\"http://127.0.0.1/action/back\">x</a>";
		server.addCampaign(c);
		load(1);
		final boolean[] closed = new boolean[1];
		VeldeTix.getInstance(activity).show(1, new AFShowListener() {
			public void onClose() {
				closed[0] = true;
			}
		});

		WebView web = find(defaultView(), WebView.class);
		assertEquals(c.html, shadowOf(web).getLastLoadDataWithBaseURL().data);
		// A link the page opens goes out as an ACTION_VIEW intent and counts as a click, but does
		// not close the view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/landing");
		assertEquals("http://127.0.0.1/landing", shadowOf(activity).getNextStartedActivity().getDataString());
		waitCalls("/clicked", 1);
		assertFalse(closed[0]);

		// A URL ending in action/back closes the view, and onClose runs once the looper has idled.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/action/back");
		idle(500);
		assertTrue(closed[0]);
		assertEquals(View.GONE, visibility());
	}

	@Test
	public void anExpiredAdIsRefused() throws Exception {
		// The ad expired a second ago, so show refuses it with AD_IMPRESSION_EXPIRED, and nothing
		// is reported as displayed.
		nativeCampaign(1).expireDate = new Date(System.currentTimeMillis() - 1000);
		load(1);
		VeldeTixPlugin.show(1);

		assertEquals(View.GONE, visibility());
		assertTrue(caughtCodes().contains(AFExceptionCode.AD_IMPRESSION_EXPIRED.getType()));
		assertTrue(server.calls("/displayed").isEmpty());
	}

	@Test
	public void aShownAdIsCachedAndTheNextLoadActivatesTheCache() throws Exception {
		nativeCampaign(1);
		load(1);
		VeldeTixPlugin.show(1);
		// After a show a cache request for the same slot follows, and the wait lets it finish
		// before the next load.
		VeldeTixPlugin.closeDefaultView();
		idle(500);
		waitUntil(() -> finished(1));

		load(1);
		// The load activates that cache through /active and sends no new /ad_requests. The second
		// show then sends the second /displayed and, after it, the second cache request.
		assertEquals(1, server.calls("/active").size());
		VeldeTixPlugin.show();
		assertEquals(View.VISIBLE, visibility());
		assertEquals(1, server.calls("/ad_requests").size());
		waitCalls("/displayed", 2);
		waitCalls("/ad_requests/cached", 2);
	}

	@Test
	public void testModeIsNotReportedAndOnlyAllowedAdsCloseOnABackgroundTap() throws Exception {
		AdServerStandIn.Campaign kept = nativeCampaign(1);
		kept.testMode = true;
		// This ad is in test mode, closes itself after 1 s and may not be closed by a background
		// tap.
		kept.autoCloseSeconds = 1;
		nativeCampaign(2).canCloseWhenClickedBg = true;
		load(1);
		load(2);

		VeldeTixPlugin.show(1);
		// The tap is ignored, so the ad is still visible at 500 ms. It is gone by 1500 ms, when
		// the 1 s auto-close has fired.
		defaultView().performClick();
		idle(500);
		assertEquals(View.VISIBLE, visibility());
		idle(1000);
		assertEquals(View.GONE, visibility());

		VeldeTixPlugin.show(2);
		// This ad allows a background tap, so the tap hides it.
		defaultView().performClick();
		idle(500);
		assertEquals(View.GONE, visibility());
		waitCalls("/ad_requests/cached", 2);
		// Each show led to a cache request, but only the ad that is not in test mode was reported
		// as displayed.
		assertEquals(1, server.calls("/displayed").size());
	}
}
