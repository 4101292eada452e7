/*
 * Callback interface that receives an AFException the SDK reports.
 */
package com.veldetix.sdk;

public interface AFExceptionListener {
	public void onExceptionCaught(AFException exception);
}
