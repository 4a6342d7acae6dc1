package com.bralelio.util;

/**
 * Receives the result of an asynchronous call on the main thread.
 */
public abstract class BralelioCallback<T> {

	public abstract void onSuccess(T result);

	/**
	 * Gets what perform threw; a failure never also calls onSuccess.
	 */
	public abstract void onFailure(Throwable error);
}
