/*
 * Describes a user of the app on the back end: a username, a password and free attributes. Saving,
 * removal and log-in each come in a blocking form and a callback form.
 */
package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.ScalarCallback;

/**
 * A user of the app on the back end.
 */
public interface BralelioUser {

	String getUsername();

	/**
	 * RequestBuilder signs requests as this user only when both the username and this value are
	 * non-null.
	 */
	String getPassword();

	Object getAttribute(String key);

	void setAttribute(String key, Object value);

	boolean isCurrentUser();

	BralelioUser saveUser() throws BralelioException;

	void saveUser(ScalarCallback<BralelioUser> callback);

	void loadUserAttributes(ScalarCallback<Void> callback);

	void remove() throws BralelioException;

	void remove(ScalarCallback<Void> callback);

	void logout();

	BralelioUser loginWithUsername(String username, String password) throws BralelioException;

	void loginWithUsername(String username, String password, BralelioCallback<BralelioUser> callback);
}
