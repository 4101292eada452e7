/*
 * Callback interface receiving a purchase together with the AFException it raised.
 */
package com.veldetix.sdk.iap;

import com.veldetix.sdk.AFException;

public interface AFPurchaseExceptionListener {
	public void onException(AFPurchase purchase, AFException exception);
}
