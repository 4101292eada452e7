package com.veldetix.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.util.AFResourceUtil;

// SKELETON: to be written (issue 4)
public abstract class AFView extends RelativeLayout {
	protected Statuses statuses = new Statuses();
	public AFView(Context context) { super(context); }
	public AFView(Context context, AttributeSet attrs) { super(context, attrs); }
	protected TypedArray getTypedArray(Context context, AttributeSet attrs) { return AFResourceUtil.obtainStyledAttributes(context, attrs); }
	public void setImageSizeIndex(int imageSizeIndex) { }
	protected abstract void showImpl(AFImpressionRequest impressionRequest);
	protected abstract void closeImpl();
	protected void onPostCloseImpl() { }
	protected abstract void startShowAnimation();
	protected abstract void startCloseAnimation();
	protected Animation getShowAnimation() { return null; }
	protected Animation getCloseAnimation() { return null; }
	public class Statuses { public void clicked() { } }
}
