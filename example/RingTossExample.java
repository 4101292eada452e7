/*
 * Runs the SDK's ad path once inside a Robolectric test. It sets up a host activity and starts a
 * local AdServerStandIn with one campaign for event index 1. It then drives VeldeTixPlugin through
 * init, session, load, show and close, printing after each step what the server recorded and what
 * the SDK holds. The plugin calls finish asynchronously, so each one is followed by waitFor, and
 * the next call starts only once the previous call's effect is visible.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.server.AdServerStandIn;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * The start: plays Unity's part under Robolectric (the game's activity, UnityPlayer.currentActivity)
 * against the ad server stand-in with one campaign, and calls VeldeTixPlugin as a game's script
 * would. Run it with: mvn -q -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class RingTossExample {

	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The static that the plugin would see in a real game; here it points at the Robolectric
		// activity.
		UnityPlayer.currentActivity = game;

		// The same key is passed to VeldeTixPlugin.init below.
		AdServerStandIn server = new AdServerStandIn("ringtoss-api-key").start();
		AdServerStandIn.Campaign campaign = new AdServerStandIn.Campaign();
		// getRequest(1) below looks up the request under this same index.
		campaign.eventIndex = 1;
		InputStream image = game.getAssets().open("fresca_logo.png");
		campaign.image = image.readAllBytes();
		image.close();
		campaign.clickUrl = "http://127.0.0.1/ringtoss/offer";
		server.addCampaign(campaign);

		VeldeTixPlugin.init("ringtoss-api-key");
		VeldeTixPlugin.startSession();
		// AFSessionPacket.parse stores the answer's device_market_app_id in AFUserProfile, so a
		// non-null id means the session answer has arrived; an answer without the id keeps it null
		// and ends in the 10 s timeout.
		waitFor(() -> AFUserProfile.getInstance().getDeviceMarketAppId() != null);
		String deviceId = VeldeTixPlugin.getTestDeviceId();
		System.out.println("session: the server recorded " + server.calls("/app_sessions").size()
				+ " session(s) for device " + deviceId + ", market app id " + server.marketAppId(deviceId)
				+ " (SDK holds " + AFUserProfile.getInstance().getDeviceMarketAppId() + ")");

		VeldeTixPlugin.load();
		// getRequest(1) can return null before load() has registered the request, so both the null
		// check and isFinished are needed.
		waitFor(() -> {
			AFRequest request = AFRequestManager.getInstance().getRequest(1);
			return request != null && request.isFinished();
		});
		AFImpressionRequest loaded = (AFImpressionRequest) AFRequestManager.getInstance().getRequest(1);
		AdInfo ad = loaded.getAdInfo();
		// A null AdInfo means the impression call failed, and the line prints "none (error)"
		// instead of reading the image.
		System.out.println("load: event index 1 -> impression " + (ad == null ? "none (error)" : ad.impression.adImpressionId
				+ ", " + ad.viewData.viewType + ", image " + loaded.getAdImage().getWidth() + "x"
				+ loaded.getAdImage().getHeight() + ", click url " + ad.getClickUrl()));

		VeldeTixPlugin.show();
		// A recorded /displayed call means an AFDisplayPacket reached the server.
		waitFor(() -> server.calls("/displayed").size() > 0);
		int visibility = VeldeTix.getInstance(game).getDefaultViewVisibility();
		System.out.println("show: default view " + (visibility == View.VISIBLE ? "VISIBLE" : "not visible")
				+ " over " + game.getClass().getSimpleName() + ", displays recorded by the server: "
				+ server.calls("/displayed").size());

		VeldeTixPlugin.closeDefaultView();
		// Runs the close work posted to the main thread before the visibility is read again.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("close: default view "
				+ (VeldeTix.getInstance(game).getDefaultViewVisibility() == View.VISIBLE ? "still visible" : "closed"));
		server.stop();
	}

	/**
	 * Checks the condition before the deadline, so a condition that already holds returns at once.
	 * Each round idles the main looper, because posted main-thread work such as packet results
	 * runs only when the test idles it. The sleep then gives the background threads time; past
	 * 10000 ms an AssertionError ends the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer in 10 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
