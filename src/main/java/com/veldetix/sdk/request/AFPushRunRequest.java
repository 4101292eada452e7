package com.veldetix.sdk.request;

import com.veldetix.sdk.push.AFPushManager;

// SKELETON: to be written (issue 3)
public class AFPushRunRequest extends AFRequest {
	public AFPushRunRequest(AFPushManager.AFPushToken token) { }
	@Override public AFRequestType getRequestType() { return AFRequestType.PUSH_RUN; }
}
