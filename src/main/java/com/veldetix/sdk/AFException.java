/*
 * Carries an SDK error as a message plus an int code, built from an AFExceptionCode (message
 * formatted with args, code from getType()), from a raw code and message, or by wrapping another
 * exception under UNKNOWN_ERROR.
 */
package com.veldetix.sdk;

import com.veldetix.sdk.etc.AFExceptionCode;

/**
 * An error the SDK reports to its exception listener; the code is AFExceptionCode's type.
 */
public class AFException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public AFException(AFExceptionCode exceptionCode) {
		this(exceptionCode, new Object[0]);
	}

	public AFException(AFExceptionCode exceptionCode, Object[] args) {
		super(exceptionCode.getMessage(args));
		this.code = exceptionCode.getType();
	}

	public AFException(int code, String message) {
		super(message);
		this.code = code;
	}

	public AFException(Exception e) {
		// Falls back to toString() so the message is not null when the wrapped exception has none.
		super(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		this.code = AFExceptionCode.UNKNOWN_ERROR.getType();
	}

	public int getCode() {
		return code;
	}
}
