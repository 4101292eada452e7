/*
 * Names each kind of request that a request reports from getRequestType.
 */
package com.veldetix.sdk.request;

public enum AFRequestType {
	SESSION,
	IMPRESSION,
	DISPLAY,
	CLICK,   
	ACTIVE,
	PUSH_RUN,
    REWARD,    
    PUSH_REG,       
    PURCHASE,        
    PURCHASE_INDEX   
}
