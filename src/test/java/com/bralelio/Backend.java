package com.bralelio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import backendstub.BackendServer;

import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

/**
 * The client that all tests share, bound to one back-end stand-in for the whole run.
 */
public final class Backend {

	public static final String APP_KEY = "kid_test";
	public static final String APP_SECRET = "test-secret";
	private static BackendServer server;
	/**
	 * The counter keeps two names apart even when nanoTime repeats.
	 */
	private static int names;

	/**
	 * Synchronized so one server starts, lazily on the first call, and serves the whole run.
	 */
	public static synchronized KCSClient client() throws IOException {
		if (server == null) {
			server = BackendServer.start(APP_KEY, APP_SECRET);
		}
		// getInstance keeps the first client, so these settings only count on the first call.
		return KCSClient.getInstance(RuntimeEnvironment.getApplication(), new BralelioSettings(APP_KEY, APP_SECRET, server.url()));
	}

	/**
	 * Valid only after client() has started the server.
	 */
	public static String url() {
		return server.url();
	}

	/** A user or collection name that no other test uses. */
	public static String unique(String prefix) {
		// For example, unique("notes") gives notes-3-<nanoTime>.
		return prefix + "-" + (++names) + "-" + System.nanoTime();
	}

	/**
	 * What a callback received; result and error idle the main looper until it has come.
	 */
	public static class Outcome<T> extends ScalarCallback<T> {
		private T result;
		private Throwable error;
		private boolean done;

		@Override
		public void onSuccess(T result) {
			this.result = result;
			done = true;
		}

		@Override
		public void onFailure(Throwable error) {
			this.error = error;
			done = true;
		}

		/** A list callback that reports into this outcome. */
		@SuppressWarnings("unchecked")
		public <E> ListCallback<E> list() {
			// The unchecked cast holds only when T is List<E>; the wrapper forwards both outcomes
			// here.
			final Outcome<List<E>> outcome = (Outcome<List<E>>) this;
			return new ListCallback<E>() {
				@Override
				public void onSuccess(List<E> result) {
					outcome.onSuccess(result);
				}

				@Override
				public void onFailure(Throwable error) {
					outcome.onFailure(error);
				}
			};
		}

		public T result() {
			await();
			if (error != null) {
				// A failure becomes an assertion with the callback's error as its cause.
				throw new AssertionError("callback failed", error);
			}
			return result;
		}

		public Throwable error() {
			await();
			assertNotNull("callback succeeded", error);
			return error;
		}

		private void await() {
			long deadline = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < deadline) {
				// idle runs the posted onPostExecute on the main looper. The 2 ms park lets the
				// background task progress between polls.
				shadowOf(Looper.getMainLooper()).idle();
				LockSupport.parkNanos(2000000);
			}
			assertTrue("no callback within 10 s", done);
		}
	}
}
