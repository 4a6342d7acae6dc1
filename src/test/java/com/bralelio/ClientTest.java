/*
 * Checks that the client is kept as a single instance and that its ping works, both blocking and
 * through a result holder. The last test uses reflection to build a second client with an unknown
 * app key and expects its ping to fail.
 */
package com.bralelio;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bralelio.Backend.Outcome;
import com.bralelio.exception.BralelioException;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

	@Test
	public void getInstanceKeepsTheFirstClient() throws Exception {
		KCSClient client = Backend.client();
		// This call passes different settings, yet it must return the client that Backend.client()
		// already made.
		assertSame(client, KCSClient.getInstance(RuntimeEnvironment.getApplication(), new BralelioSettings("other", "other", "http://other")));
	}

	@Test
	public void pingService() throws Exception {
		KCSClient client = Backend.client();
		assertTrue(client.pingService());
		Outcome<Boolean> outcome = new Outcome<Boolean>();
		client.pingService(outcome);
		assertTrue(outcome.result());
	}

	@Test
	public void pingWithUnknownAppKeyFails() throws Exception {
		// This makes sure the shared client exists before the reflected constructor below builds a
		// separate one.
		Backend.client();
		// getInstance keeps one client per run, so a second one is built as getInstance would.
		Constructor<KCSClient> constructor = KCSClient.class.getDeclaredConstructor(android.content.Context.class, BralelioSettings.class);
		constructor.setAccessible(true);
		KCSClient stranger = constructor.newInstance(RuntimeEnvironment.getApplication(), new BralelioSettings("unknown", "secret", Backend.url()));
		// The shared client's ping returns true, but this client's ping must throw. The message
		// prefix shows that the failure comes from the ping itself, because the constructor above
		// has already succeeded.
		BralelioException failure = assertThrows(BralelioException.class, stranger::pingService);
		assertTrue(failure.getMessage(), failure.getMessage().startsWith("ping failed: "));
	}
}
