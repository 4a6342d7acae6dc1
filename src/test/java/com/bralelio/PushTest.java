/*
 * Checks that push can be switched on for the shared client, and that a user who signs up with
 * push on gets the device's push id stored on the user record. The methods run in name order so
 * that the first test can still see push switched off.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bralelio.Backend.Outcome;

import devicepush.DevicePushService;

/** Push stays on for the rest of the run once enabled, so the test that sees it off runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {

	@Test
	public void enablePushTurnsPushOn() throws Exception {
		KCSClient client = Backend.client();
		assertFalse(client.isPushEnabled());
		assertTrue(client.enablePush(RuntimeEnvironment.getApplication()));
		assertTrue(client.isPushEnabled());
	}

	@Test
	public void signUpStoresThePushIdOnTheUser() throws Exception {
		KCSClient client = Backend.client();
		client.enablePush(RuntimeEnvironment.getApplication());
		BralelioUser user = client.userWithUsername(Backend.unique("pushed"), "pw");
		// Clearing _push locally means the equality below can only hold if loadUserAttributes
		// brought the value back from the stored record.
		user.setAttribute("_push", null);
		Outcome<Void> loaded = new Outcome<Void>();
		user.loadUserAttributes(loaded);
		loaded.result();
		assertEquals(DevicePushService.register(RuntimeEnvironment.getApplication(), Backend.APP_KEY), user.getAttribute("_push"));
	}
}
