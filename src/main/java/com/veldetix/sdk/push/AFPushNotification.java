/*
 * Builds an Android Notification from the extras of a push Intent and keeps the parsed values for
 * later readers. The constructor calls generateNotification once. That method reads the extras and
 * fills in defaults, then applies the optional notification settings JSON and template JSON, both
 * parsed with Gson. Last, it builds a PendingIntent to VeldeTixPushActivity and the Notification
 * itself. Any failure while checking the template drops the notification back to the text_only
 * template. The getters expose the result, and setSound and setDefaults change the built
 * notification in place.
 */
package com.veldetix.sdk.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import com.veldetix.ads.VeldeTixPushActivity;
import com.veldetix.sdk.util.AFResourceUtil;
import com.veldetix.sdk.util.AFUtility;
import com.google.gson.Gson;

import java.util.Arrays;

public class AFPushNotification {

	/**
	 * Only these two template values pass validation; any other value, or a null one, falls back
	 * to text_only.
	 */
	public static final String PUSH_TEMPLATE_TYPE_TEXT_ONLY = "text_only";
	public static final String PUSH_TEMPLATE_TYPE_IMAGE = "image";
	/**
	 * The only layout the image template accepts.
	 */
	public static final String PUSH_LAYOUT_TYPE_OVERLAY = "overlay";
	/**
	 * The only image source accepted; with it, imagePath is looked up as a local drawable resource
	 * through AFResourceUtil.
	 */
	public static final String PUSH_IMAGE_SRC_LOCAL = "local";

	// image_view_settings.visible_mode
    public static final String PUSH_IMAGE_VIEW_MODE_LOCK_ONLY = "lock_only";
    public static final String PUSH_IMAGE_VIEW_MODE_WITHOUT_FULLSCREEN = "without_fullscreen";
    public static final String PUSH_IMAGE_VIEW_MODE_ALWAYS = "always";

	// image_view_settings.view_type
	public static final String PUSH_IMAGE_VIEW_TYPE_ALERT = "alert";
	public static final String PUSH_IMAGE_VIEW_TYPE_PHONE = "phone";


	private Context context;
	/**
	 * Built once in the constructor; setSound and setDefaults change this same object afterwards.
	 */
	private Notification notification;
	private String title = null;
	private String message = null;
	private String tickerText = null;
	private String clickUrl = null;
	private String pushToken = null;
	/**
	 * Ends as image only when every image check passed, otherwise text_only.
	 */
	private String template;
	private String layout;
	private String imagePath;
	private String imageSourceType;
	/**
	 * Non-null only when the local resource lookup succeeded; together with useBigPictureStyle it
	 * selects the big-picture style.
	 */
	private Drawable image;
	/**
	 * Stays TYPE_PHONE unless a valid image template selects TYPE_PRIORITY_PHONE for "phone" or
	 * TYPE_SYSTEM_ALERT for "alert".
	 */
	private int imageWindowViewType = WindowManager.LayoutParams.TYPE_PHONE;
	/**
	 * Keeps this default unless a fully valid image template supplies one of the three mode
	 * constants.
	 */
	private String imageWindowVisibleMode = PUSH_IMAGE_VIEW_MODE_LOCK_ONLY;
	private boolean isBackgroundCloseView = false;

	private String actionButtonText;
	private String closeButtonText;

	/**
	 * These four values start at the defaults set in generateNotification and may be replaced by
	 * the notification settings JSON.
	 */
	private int pendingIntentFlags;
	private boolean isAutoCancelled;
	private int defaults;
	private int requestCode;
	private long when;
	private int icon;
	private String notificationSettingJSON;
	private String templateJSON;

	/**
	 * Read from the template JSON; it matters only when image is non-null.
	 */
	private boolean useBigPictureStyle = true;

	/**
	 * Every field is set as a side effect of generateNotification, so all getters work as soon as
	 * construction returns.
	 */
	public AFPushNotification(Context context, Intent intent, Class<?> notificationActivity, String appName, int icon, long when) {
		this.notification = generateNotification(context, intent, notificationActivity, appName, icon, when);
	}


	@SuppressLint("NewApi")
	private Notification generateNotification(Context context, Intent intent, Class<?> targetClass, String appName, int icon, long when) {

		/** private変数をセットするとともに通知生成をおこなってください。 */
		// Intentから値をセット
		this.context = context;
		// Any of these extras may be absent; title and ticker get fallbacks below, and the other
		// missing values stay null.
		title = AFUtility.getStringFromBundle(intent, "ad_fresca_title");
		message = AFUtility.getStringFromBundle(intent, "ad_fresca_message");
		tickerText = AFUtility.getStringFromBundle(intent, "ad_fresca_ticker");
		clickUrl = AFUtility.getStringFromBundle(intent, "ad_fresca_click_url");
		pushToken = AFUtility.getStringFromBundle(intent, "ad_fresca_push_token");
		notificationSettingJSON = AFUtility.getStringFromBundle(intent, "ad_fresca_notification_settings");
		templateJSON = AFUtility.getStringFromBundle(intent, "ad_fresca_template_settings");
		this.icon = icon;
		this.when = when;

		// デフォルト値をセット
		pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT;
		// These match the field initialisers of NotificationSetting, so JSON that omits a key
		// keeps the same value as no JSON at all.
		isAutoCancelled = true;
		defaults = 0;
		requestCode = 0;

		// Intentで値を取得できなかった場合はデフォルト値をセット
		if(title == null || title.length() == 0){
			// Example: a push with no title, or an empty one, shows appName as its title.
			title = appName;
		}

		if(tickerText == null || tickerText.length() == 0){
			// The ticker falls back to the message, which may itself be null.
			tickerText = message;
		}

		// 通知設定値を読み込み
		if(notificationSettingJSON != null){
			// A parse failure, or JSON that parses to null, hits the empty catch and leaves the
			// defaults above in place.
			try {
				Gson gson = new Gson();
				NotificationSetting notificationSetting = gson.fromJson(notificationSettingJSON, NotificationSetting.class);
				pendingIntentFlags = notificationSetting.pending_intent_flags;
				isAutoCancelled = notificationSetting.auto_cancel_flag;
				defaults = notificationSetting.defaults;
				requestCode = notificationSetting.request_code;
			}catch (Exception ex){
			}
		}


		// テンプレート設定値を読み込み
		try {
			// Throwing here sends a missing template JSON to the same text_only fallback as every
			// other invalid value.
			if (templateJSON == null) {
				throw new Exception("Template JSON is null");
			}

			Gson gson = new Gson();
			TemplateSetting templateSetting = gson.fromJson(templateJSON, TemplateSetting.class);
			template = templateSetting.template;
			if (template == null || !Arrays.asList(PUSH_TEMPLATE_TYPE_TEXT_ONLY, PUSH_TEMPLATE_TYPE_IMAGE).contains(template)) {
				throw new Exception("Invalid template");
			}

			if (template.equals(PUSH_TEMPLATE_TYPE_IMAGE)) {
				// A null image_view_settings throws a NullPointerException here, which the catch
				// also turns into text_only.
				layout = templateSetting.image_view_settings.layout;
				if (layout == null || !Arrays.asList(PUSH_LAYOUT_TYPE_OVERLAY).contains(layout)){
					throw new Exception("Invalid layout");
				}

				imageSourceType = templateSetting.image_view_settings.image_source;
				if(imageSourceType == null || !Arrays.asList(PUSH_IMAGE_SRC_LOCAL).contains(imageSourceType)) {
					throw new Exception("Invalid imageSourceType");
				}

				// view_type must be exactly phone or alert; a null value throws as well and takes
				// the fallback.
				if ( templateSetting.image_view_settings.view_type.equals(PUSH_IMAGE_VIEW_TYPE_PHONE) ) {
					imageWindowViewType = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
				} else if ( templateSetting.image_view_settings.view_type.equals(PUSH_IMAGE_VIEW_TYPE_ALERT) ) {
					imageWindowViewType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				} else {
					throw new Exception("Invalid imageWindowViewType");
				}

				imageWindowVisibleMode = templateSetting.image_view_settings.visible_mode;
				if ( imageWindowVisibleMode == null || !Arrays.asList(PUSH_IMAGE_VIEW_MODE_LOCK_ONLY, PUSH_IMAGE_VIEW_MODE_WITHOUT_FULLSCREEN, PUSH_IMAGE_VIEW_MODE_ALWAYS).contains(imageWindowVisibleMode) ) {
					throw new Exception("Invalid imageWindowVisibleMode");
				}

				imagePath = templateSetting.image_view_settings.image_path;
				if(imagePath == null || imagePath.length() == 0) {
					throw new Exception("Invalid imagePath");
				}

				if (imageSourceType.equals(PUSH_IMAGE_SRC_LOCAL)) {
					// スマホ端末に配置されているドローアブルリソースを読み込み
					image = AFResourceUtil.getDrawableFromLocalResources(context, imagePath);
					// Checked only for the local source, which is the only source that passed
					// validation above.
					if(image == null) {
						throw new Exception("Invalid local image");
					}
				}

				// These are read only after every check has passed, so a failed check leaves the
				// button texts null and both flags at their defaults.
				actionButtonText = templateSetting.image_view_settings.action_btn;
				closeButtonText = templateSetting.image_view_settings.close_btn;
				isBackgroundCloseView = templateSetting.image_view_settings.bg_close_flag;
				useBigPictureStyle = templateSetting.image_view_settings.big_picture_style_flag;

			}

		}catch (Exception ex){
			// Every failed check above ends here, so getTemplate reports text_only.
			template = PUSH_TEMPLATE_TYPE_TEXT_ONLY;
		}


		Intent notificationIntent = new Intent(context, VeldeTixPushActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing VeldeTixPushActivity on top instead of
		// stacking another copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The click URL, the target class and the push token travel with the tap to
		// VeldeTixPushActivity.
		notificationIntent.putExtra("ad_fresca_click_url", clickUrl);
		notificationIntent.putExtra("ad_fresca_target_class", targetClass);
		notificationIntent.putExtra("ad_fresca_push_token", pushToken);
		// requestCode and pendingIntentFlags are 0 and FLAG_ONE_SHOT unless the settings JSON
		// replaced them.
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, pendingIntentFlags);

		Notification notification = null;

		try {
			Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setTicker(tickerText)
					.setContentIntent(contentIntent)
					.setWhen(when)
					.setSmallIcon(icon)
					.setAutoCancel(isAutoCancelled);

			// Zero means no defaults were given, so setDefaults is skipped.
			if(defaults != 0){
				builder = builder.setDefaults(defaults);
			}

			// Android 4.1以上の場合はスタイルを設定
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Big picture needs both a loaded image and the flag; otherwise the expanded view
				// shows the whole message as big text.
				if(image != null && useBigPictureStyle){
					Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
						.setBigContentTitle(title)
						.bigPicture(drawableToBitmap(image))
						.setSummaryText(message);
					builder = builder.setStyle(bigPictureStyle);
				} else {
					Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
						.setBigContentTitle(title)
						.bigText(message);
					builder = builder.setStyle(bigTextStyle);
				}
			}

			notification = builder.build();

		} catch (Error e) {
			// Any Error from the builder path is handled by filling an older-style Notification
			// with the same title, message, intent, auto-cancel flag and defaults.
			notification = new Notification(icon, message, when);
			notification.setLatestEventInfo(context, title, message, contentIntent);
			if(isAutoCancelled){
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}

			if(defaults != 0){
				notification.defaults = defaults;
			}
		}

		return notification;
	}

	/**
	 * Returns a BitmapDrawable's own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap the size of its intrinsic dimensions.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// BitmapDrawable以外はキャンバスに描画してビットマップに変換
			bitmap = Bitmap.createBitmap ( drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888 );
			// Example: a 48x48 vector drawable gets bounds 0,0,48,48 and fills the whole 48x48
			// bitmap.
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}


	/**
	 * Gson target whose field names match the JSON keys; the initialisers give the values used for
	 * absent keys.
	 */
	private static class NotificationSetting{
		public int pending_intent_flags = PendingIntent.FLAG_ONE_SHOT;	// PendingIntentのフラグ
		public boolean auto_cancel_flag = true;	// 通知をクリックしたときにNotificationManager.cancelを呼ぶかどうかのフラグ
		public int defaults = 0;				// バイブ・ライト・サウンドのデフォルト設定
		public int request_code = 0;			// リクエストコード
	}

	/**
	 * Gson target for the template JSON; image_view_settings stays null unless the JSON supplies
	 * it.
	 */
	private static class TemplateSetting {
		public String template = PUSH_TEMPLATE_TYPE_TEXT_ONLY;
		public ImageViewSetting image_view_settings = null;

		private static class ImageViewSetting {
			public String layout = null;				// レイアウトタイプ (overlay)
			public String image_source = null;		// 画像ソース (local)
			public String image_path = null;			// 画像パス
			public String action_btn = null;			// アクションボタンのテキスト
			public String close_btn = null;			// クローズボタンのテキスト
			public String view_type = PUSH_IMAGE_VIEW_TYPE_ALERT;	// 表示方法 (alert, phone)
			public String visible_mode = PUSH_IMAGE_VIEW_MODE_LOCK_ONLY;		// 表示モード (always, lock_only, without_fullscreen)
			public boolean bg_close_flag = false;	// 背景を閉じるフラグ
			public boolean big_picture_style_flag = true;	// ビッグピクチャースタイルを利用するフラグ
		}
	}

	/** getter */
	public Notification getNotification() {
		return notification;
	}
	public Context getContext() {
		return context;
	}
	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return message;
	}
	public String getTickerText() {
		return tickerText;
	}
	public String getClickUrl() {
		return clickUrl;
	}
	public PendingIntent getContentIntent() {
		// Read from the built notification, not from a field.
		return getNotification().contentIntent;
	}
	public int getDefaults() {
		// Read from the notification rather than the defaults field; setDefaults keeps the two in
		// step.
		return notification.defaults;
	}
	public boolean isAutoCancelled() {
		return isAutoCancelled;
	}
	public int getRequestCode() {
		return requestCode;
	}
	public long getWhen() {
		return when;
	}

	public int getIcon() {
		return icon;
	}


	/** setter */
	public void setDefaults(int defaults) {
		this.defaults = defaults;
		// Both copies are updated so that the field and getDefaults agree.
		notification.defaults = defaults;
	}
	public void setSound(Uri sounds) {
		// Changes the built notification directly; no field here holds the sound.
		notification.sound = sounds;
	}
	public Uri getSoundUri() {
		return notification.sound;
	}

	/**
	 * The package-private getters pass the template and image window settings to other classes in
	 * this package.
	 */
	String getTemplate(){ return template; }
	public String getActionButtonText() { return actionButtonText; }
	public String getCloseButtonText() { return closeButtonText; }
	public Drawable getImage() { return image; }
	int getImageWindowViewType() { return imageWindowViewType; }
	String getImageWindowVisibleMode() { return imageWindowVisibleMode; }
	boolean isBackgroundCloseView() { return isBackgroundCloseView; }

}
