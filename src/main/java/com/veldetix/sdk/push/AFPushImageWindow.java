/*
 * Builds and shows the overlay of an image push. show() posts to the main thread, checks the
 * template's visible mode against the lock screen and the game activity's state, and only then
 * constructs the window and adds it to the WindowManager. The background FrameLayout is the only
 * handle kept. close() removes it once and nulls it, so later closes from the buttons, the dimmed
 * area or the back key do nothing. When adding the window is refused, background is nulled at
 * once.
 */
package com.veldetix.sdk.push;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;

import java.io.InputStream;

/**
 * The overlay window of an image template push: its image, with the action and close buttons
 * under it, over a dimmed background, in the window type and visible mode the template gives.
 * The image and the action button open the push as its notification would.
 */
class AFPushImageWindow {

	private AFPushNotification notification;
	private WindowManager windowManager;
	/**
	 * Non-null only while the window is attached: null before open(), after a refused add and
	 * after close().
	 */
	private FrameLayout background;

	/**
	 * The GCM service's thread ends with the message, so the window opens on the main thread.
	 */
	static void show(final AFPushNotification notification) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The check runs inside the posted runnable, so it sees the state at the time the
				// main thread runs it, not when the message arrived.
				if (isVisibleNow(notification)) {
					new AFPushImageWindow(notification).open();
				}
			}
		});
	}

	/**
	 * lock_only: only over the lock screen; without_fullscreen: also while the game is not in
	 * front full-screen; always: always.
	 */
	private static boolean isVisibleNow(AFPushNotification notification) {
		String visibleMode = notification.getImageWindowVisibleMode();
		KeyguardManager keyguardManager = (KeyguardManager) notification.getContext().getSystemService(Context.KEYGUARD_SERVICE);
		// A locked keyguard shows the window in every mode, including lock_only.
		if (keyguardManager.isKeyguardLocked() || AFPushNotification.PUSH_IMAGE_VIEW_MODE_ALWAYS.equals(visibleMode)) {
			return true;
		}
		if (AFPushNotification.PUSH_IMAGE_VIEW_MODE_WITHOUT_FULLSCREEN.equals(visibleMode)) {
			Activity activity = AFActivityManager.getInstance().getActivity();
			// With the game focused and full screen this is false; with no tracked activity, no
			// focus or no FLAG_FULLSCREEN it is true.
			return activity == null || !activity.hasWindowFocus()
					|| (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
		}
		// lock_only, or any unknown mode, while unlocked.
		return false;
	}

	private AFPushImageWindow(AFPushNotification notification) {
		this.notification = notification;
		this.windowManager = (WindowManager) notification.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	private void open() {
		Context context = notification.getContext();

		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(notification.getImage());
		// Keeps the image's aspect ratio when the view is limited in size.
		imageView.setAdjustViewBounds(true);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				action();
			}
		});

		LinearLayout buttons = new LinearLayout(context);
		// A missing text omits that button. Width 0 with weight 1 splits the row equally between
		// two buttons and gives one button the whole row.
		if (notification.getActionButtonText() != null) {
			buttons.addView(newButton(context, notification.getActionButtonText(), new View.OnClickListener() {
				public void onClick(View v) {
					action();
				}
			}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		if (notification.getCloseButtonText() != null) {
			buttons.addView(newButton(context, notification.getCloseButtonText(), new View.OnClickListener() {
				public void onClick(View v) {
					close();
				}
			}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(imageView);
		panel.addView(buttons);

		background = new FrameLayout(context);
		background.setBackgroundColor(0x99000000);
		// The panel wraps its content and sits centred on the full-screen dimmed layer.
		background.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Without this listener, taps on the dimmed area do nothing.
		if (notification.isBackgroundCloseView()) {
			background.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					close();
				}
			});
		}
		// the back key always closes it
		background.setFocusableInTouchMode(true);
		background.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_UP closes once per press; returning true consumes the
				// key.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					close();
					return true;
				}
				return false;
			}
		});

		// MATCH_PARENT covers the screen so the dim layer catches taps. FLAG_SHOW_WHEN_LOCKED lets
		// the window appear over the keyguard, FLAG_TURN_SCREEN_ON wakes the screen, and
		// TRANSLUCENT lets the dim show the screen underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				notification.getImageWindowViewType(),
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				PixelFormat.TRANSLUCENT);
		try {
			windowManager.addView(background, params);
		} catch (RuntimeException e) {
			// no permission for this window type
			AFLogger.w_ex("AFPushImageWindow: " + e.getMessage());
			// Nulled so close() never calls removeView for a view that was never added, which
			// would throw.
			background = null;
		}
	}

	/**
	 * Opens the push as a tap on its notification does, and takes the notification away as
	 * auto-cancel would.
	 */
	private void action() {
		try {
			// A cancelled PendingIntent is only logged; the window still closes below.
			notification.getContentIntent().send();
		} catch (PendingIntent.CanceledException e) {
			AFLogger.d("AFPushImageWindow: " + e.getMessage());
		}
		if (notification.isAutoCancelled()) {
			NotificationManager notificationManager = (NotificationManager) notification.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// cancel() matches the notification id, so this removes the notification only if it
			// was posted under this request code.
			notificationManager.cancel(notification.getRequestCode());
		}
		close();
	}

	private void close() {
		if (background != null) {
			windowManager.removeView(background);
			background = null;
		}
	}

	/**
	 * StateListDrawable uses the first matching state set, so pressed is checked before focused
	 * and the empty set is the fallback; changing the order changes which image shows.
	 */
	private static Button newButton(Context context, String text, View.OnClickListener l) {
		Button button = new Button(context);
		button.setText(text);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, getAssetDrawable(context, AFGlobal.asset.push_btn_pressed));
		states.addState(new int[] { android.R.attr.state_focused }, getAssetDrawable(context, AFGlobal.asset.push_btn_focused));
		states.addState(new int[] {}, getAssetDrawable(context, AFGlobal.asset.push_btn_default));
		button.setBackgroundDrawable(states);
		button.setOnClickListener(l);
		return button;
	}

	/**
	 * A missing or unreadable asset gives null, and that state then has no image. The stream is
	 * closed in finally even when decoding throws.
	 */
	private static Drawable getAssetDrawable(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				return Drawable.createFromStream(in, name);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AFLogger.d("AFPushImageWindow: no asset " + name);
			return null;
		}
	}
}
