package com.veldetix.sdk.request;

// SKELETON: to be written (issue 3)
public class AFPushRegistrationRequest extends AFRequest {
	@Override public AFRequestType getRequestType() { return AFRequestType.PUSH_REG; }
}
