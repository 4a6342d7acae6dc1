/*
 * Exercises user accounts on the shared client. Sign-up, log-in and log-out change the current
 * user and a cached copy on disk; the tests also cover saving and reloading attributes, removing
 * accounts, and social log-in. The last two tests swap in a RequestBuilderFactory whose builders
 * answer from a supplier. They check how a log-in handles an unexpected status, and a request that
 * gets no response.
 */
package com.bralelio.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bralelio.Backend;
import com.bralelio.Backend.Outcome;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;
import com.bralelio.exception.UserAlreadyExistsException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	private KCSClient client;
	private String name;

	@Before
	public void setUp() throws Exception {
		client = Backend.client();
		name = Backend.unique("user");
	}

	private File cacheFile() {
		// Where the current user is cached under the app's files directory: sign-up creates this
		// file and logout removes it.
		return new File(client.getApplicationContext().getFilesDir(), "bralelio/cached_user");
	}

	private EntityDict stored(String id) {
		// Reads the stored user record by id through a fresh BralelioUserImpl, apart from the
		// instance under test.
		return new BralelioUserImpl(client).load(id);
	}

	@Test
	public void signUpMakesTheUserCurrentAndCachesIt() {
		BralelioUser user = client.userWithUsername(name, "pw");
		assertSame(user, client.getCurrentUser());
		assertEquals(name, stored((String) user.getAttribute("_id")).getProperty("username"));
		assertTrue(cacheFile().exists());
		// A username that is already taken throws UserAlreadyExistsException, even with a
		// different password.
		assertThrows(UserAlreadyExistsException.class, () -> client.userWithUsername(name, "other"));
	}

	@Test
	public void logIn() {
		String id = (String) client.userWithUsername(name, "pw").getAttribute("_id");
		// Logging out first means the log-in below is what makes the user current again.
		client.getCurrentUser().logout();

		BralelioUser user = client.loginWithUsername(name, "pw");
		assertSame(user, client.getCurrentUser());
		assertEquals(id, user.getAttribute("_id"));

		assertThrows(NotAuthorizedException.class, () -> client.loginWithUsername(name, "wrong"));
		// The user from the log-in at the top was current, and the refused log-in cleared it as
		// well.
		assertNull(client.getCurrentUser());

		Outcome<BralelioUser> loggedIn = new Outcome<BralelioUser>();
		// This is the callback form through client.user(). A wrong password comes back on the
		// Outcome as NotAuthorizedException.
		client.user().loginWithUsername(name, "pw", loggedIn);
		assertEquals(id, loggedIn.result().getAttribute("_id"));
		Outcome<BralelioUser> refused = new Outcome<BralelioUser>();
		client.user().loginWithUsername(name, "wrong", refused);
		assertTrue(refused.error() instanceof NotAuthorizedException);
	}

	@Test
	public void logoutEndsTheCurrentUser() {
		BralelioUser user = client.userWithUsername(name, "pw");
		assertTrue(user.isCurrentUser());
		user.logout();
		assertNull(client.getCurrentUser());
		assertFalse(user.isCurrentUser());
		assertFalse(cacheFile().exists());
	}

	@Test
	public void attributesAreSavedAndLoaded() {
		BralelioUserImpl user = (BralelioUserImpl) client.userWithUsername(name, "pw");
		user.setAttribute("color", "red");
		// These setters store their values under the keys email, givenname and surname, as the
		// record checks below show.
		user.setEmail("ann@example.org");
		user.setGivenName("Ann");
		user.setSurName("Lee");
		user.saveUser();
		EntityDict record = stored(user.getId());
		assertEquals("red", record.getProperty("color"));
		assertEquals("ann@example.org", record.getProperty("email"));
		assertEquals("Ann", record.getProperty("givenname"));
		assertEquals("Lee", record.getProperty("surname"));

		user.setAttribute("color", "blue");
		Outcome<BralelioUser> saved = new Outcome<BralelioUser>();
		user.saveUser(saved);
		saved.result();
		assertEquals("blue", stored(user.getId()).getProperty("color"));

		user.setAttribute("color", "green");
		Outcome<Void> loaded = new Outcome<Void>();
		user.loadUserAttributes(loaded);
		loaded.result();
		// loadUserAttributes overwrites the unsaved local "green" with the stored "blue".
		assertEquals("blue", user.getAttribute("color"));
	}

	@Test
	public void removeDeletesTheUserAndLogsOut() {
		BralelioUserImpl user = (BralelioUserImpl) client.userWithUsername(name, "pw");
		// remove both deletes the record and logs the user out. stored() then throws, because the
		// id is gone.
		user.remove();
		assertNull(client.getCurrentUser());
		assertThrows(BralelioException.class, () -> stored(user.getId()));

		BralelioUserImpl second = (BralelioUserImpl) client.userWithUsername(Backend.unique("user"), "pw");
		Outcome<Void> removed = new Outcome<Void>();
		second.remove(removed);
		removed.result();
		assertNull(client.getCurrentUser());
		assertThrows(BralelioException.class, () -> stored(second.getId()));
	}

	@Test
	public void socialLogInCreatesThenFindsTheUser() {
		RequestBuilderFactory factory = new RequestBuilderFactory();
		String token = Backend.unique("token");
		// The first social log-in with a new token creates a user and makes it current; logging in
		// with the same token again gives the same _id.
		BralelioUser created = BralelioUserImpl.loginWithFacebook(token, client, factory);
		assertSame(created, client.getCurrentUser());
		String id = (String) created.getAttribute("_id");
		assertNotNull(id);
		assertEquals(id, BralelioUserImpl.loginWithFacebook(token, client, factory).getAttribute("_id"));

		// Tokens are matched per provider, so the same token under another provider gives a
		// different user.
		assertNotEquals(id, BralelioUserImpl.loginWithGoogle(token, client, factory).getAttribute("_id"));
		assertNotNull(BralelioUserImpl.loginWithTwitter(token, "secret", "key", "consumer", client, factory).getAttribute("_id"));
		// An empty token is refused with an exception.
		assertThrows(BralelioException.class, () -> BralelioUserImpl.loginWithFacebook("", client, factory));
	}

	/** Request builders that answer every request from the given supplier, without the network. */
	private static RequestBuilderFactory answering(final Supplier<Response> answer) {
		return new RequestBuilderFactory() {
			@Override
			public RequestBuilder create(String method, KCSClient client, String url) {
				// Only makeRequest is overridden, so every request built here gets the supplier's
				// answer instead of going out.
				return new RequestBuilder(method, client, url) {
					@Override
					public Response makeRequest() {
						return answer.get();
					}
				};
			}
		};
	}

	/** A status other than 200, 401 and, for social log-in, 404 fails both log-ins. */
	@Test
	public void otherStatusesFailLogIn() {
		RequestBuilderFactory unavailable = answering(() -> new Response(503, "Service Unavailable", "{\"error\": \"down\"}"));
		BralelioException failure = assertThrows(BralelioException.class,
				() -> new BralelioUserImpl(client, unavailable).loginWithUsername(name, "pw"));
		// A 503 is not treated as a bad password: the exception is a plain BralelioException whose
		// message ends with the status.
		assertFalse(failure instanceof NotAuthorizedException);
		assertTrue(failure.getMessage(), failure.getMessage().endsWith("503"));
		failure = assertThrows(BralelioException.class, () -> BralelioUserImpl.loginWithFacebook("token", client, unavailable));
		assertTrue(failure.getMessage(), failure.getMessage().endsWith("503"));
	}

	/** A log-in that gets no response leaves no current user. */
	@Test
	public void logInWithoutResponseLeavesNoCurrentUser() {
		// The supplier throws instead of returning a Response, which is what a request that gets
		// no answer would do.
		RequestBuilderFactory offline = answering(() -> {
			throw new BralelioException("offline");
		});
		assertThrows(BralelioException.class, () -> new BralelioUserImpl(client, offline).loginWithUsername(name, "pw"));
		// A user from an earlier test may still be current, so null here means the failed log-in
		// cleared it.
		assertNull(client.getCurrentUser());
	}
}
