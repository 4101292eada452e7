package com.veldetix.sdk.view;

import com.veldetix.sdk.AFShowListener;

// SKELETON: to be written (issue 4)
public class AFViewManager {
	private static AFViewManager instance = null;
	public static AFViewManager getInstance() { if (instance == null) instance = new AFViewManager(); return instance; }
	public void show(boolean isDefault, AFShowListener l) { }
	public void show(int eventIndex, boolean isDefault, AFShowListener l) { }
	public void closeDefaultView(boolean animated) { }
	public void setDeviceIdVisible(boolean visible) { }
	public int getDefaultViewVisibility() { return android.view.View.GONE; }
	public boolean isUserClickedDefaultView() { return false; }
}
