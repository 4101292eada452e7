package com.veldetix.sdk.request;

import com.veldetix.sdk.etc.AFGlobal;

/**
 * Common state of every request: start() clears it, error() and finish() are called by the
 * packet handlers, cancel() by the request manager.
 */
public abstract class AFRequest {

	private boolean isError = false;
	private boolean isFinished = false;
	private boolean isCancelled = false;
	/**
	 * Not reset by start(). Set it beforehand, since subclasses read getTimeout() inside start().
	 */
	private long timeout = AFGlobal.DEFAULT_REQUEST_TIMEOUT;

	public abstract AFRequestType getRequestType();

	/**
	 * Clears all three flags so an instance can be started again; subclasses call this first.
	 */
	public void start() {
		isError = false;
		isFinished = false;
		isCancelled = false;
	}

	public void error() {
		isError = true;
	}

	/**
	 * Does not clear isError; read the two flags together.
	 */
	public void finish() {
		isFinished = true;
	}

	public void cancel() {
		isCancelled = true;
	}

	public boolean isError() {
		return isError;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}
}
