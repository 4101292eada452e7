package com.veldetix.sdk;

/**
 * Told by the view manager when an ad that show() put on screen has closed.
 */
public interface AFShowListener {
	public void onClose();
}
