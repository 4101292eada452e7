/*
 * Looks up drawables by name in the app's package. Styleable arrays and attribute indices come by
 * reflection from the app's R$styleable class, where each index field is named STYLEABLE_NAME plus
 * "_" plus the attribute. When a resource or field is missing, the readers fall back to null, -1,
 * the invalid index or the default aspect ratio, so layouts without these attributes still work.
 */
package com.veldetix.sdk.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.view.AFBannerView;

/**
 * Reads the app's own resources by name, since the SDK has no R of its own: drawables through
 * getIdentifier, and the veldetix styleable (AFGlobal.STYLEABLE_NAME) through the app's R class.
 */
public class AFResourceUtil {

	public static Drawable getDrawableFromLocalResources(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier answers 0 when the package has no drawable of that name.
		if (id == 0) {
			return null;
		}
		try {
			return context.getResources().getDrawable(id, context.getTheme());
		} catch (Exception e) {
			return null;
		}
	}

	public static TypedArray obtainStyledAttributes(Context context, AttributeSet attrs) {
		int[] styleable = (int[]) getStyleableField(context, AFGlobal.STYLEABLE_NAME);
		// Null when the app's R has no such styleable or the view was built without attributes.
		// The readers below take a null array and answer their defaults.
		if (styleable == null || attrs == null) {
			return null;
		}
		return context.obtainStyledAttributes(attrs, styleable);
	}

	public static Drawable getDefaultAdImageFromXml(Context context, TypedArray typedArray) {
		int index = getStyleableIndex(context, "default_image");
		return (typedArray == null || index < 0) ? null : typedArray.getDrawable(index);
	}

	/**
	 * INVALID_IMAGE_SIZE_INDEX where the layout gives no image size index.
	 */
	public static int getImageSizeIndex(Context context, TypedArray typedArray) {
		int index = getStyleableIndex(context, "image_size_index");
		return (typedArray == null || index < 0) ? AFGlobal.INVALID_IMAGE_SIZE_INDEX : typedArray.getInt(index, AFGlobal.INVALID_IMAGE_SIZE_INDEX);
	}

	public static AFBannerView.KeepAspectRatio getKeepAspectRatio(Context context, TypedArray typedArray) {
		int index = getStyleableIndex(context, "keep_aspect_ratio");
		if (typedArray == null || index < 0) {
			return AFBannerView.KeepAspectRatio.DEFAULT();
		}
		// The stored int is an enum ordinal; when the attribute is absent, the default's ordinal
		// is used in its place.
		return AFBannerView.KeepAspectRatio.from(typedArray.getInt(index, AFBannerView.KeepAspectRatio.DEFAULT().ordinal()));
	}

	private static int getStyleableIndex(Context context, String attrName) {
		Object index = getStyleableField(context, AFGlobal.STYLEABLE_NAME + "_" + attrName);
		// -1 marks a missing field, and callers test for index < 0.
		return index == null ? -1 : (Integer) index;
	}

	private static Object getStyleableField(Context context, String fieldName) {
		try {
			Class<?> styleable = Class.forName(context.getPackageName() + ".R$styleable");
			return styleable.getField(fieldName).get(null);
		} catch (Exception e) {
			AFLogger.d("AFResourceUtil: no R.styleable." + fieldName);
			return null;
		}
	}
}
