package com.bralelio.util;

import android.os.AsyncTask;

import com.bralelio.exception.BralelioException;

/**
 * Runs perform in the background and hands its result, or what it threw, to the callback on the
 * main thread.
 */
public abstract class NetworkTask<T> extends AsyncTask<Void, Void, T> {

	private final BralelioCallback<T> callback;
	/**
	 * Set on the background thread and read in onPostExecute on the main thread.
	 */
	private RuntimeException error;

	public NetworkTask(BralelioCallback<T> callback) {
		this.callback = callback;
	}

	public abstract T perform() throws BralelioException;

	@Override
	protected T doInBackground(Void... params) {
		try {
			return perform();
		} catch (RuntimeException e) {
			error = e;
			// The null is never delivered, as onPostExecute checks error first.
			return null;
		}
	}

	@Override
	protected void onPostExecute(T result) {
		if (error != null) {
			callback.onFailure(error);
		} else {
			callback.onSuccess(result);
		}
	}
}
