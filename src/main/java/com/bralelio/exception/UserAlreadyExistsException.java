package com.bralelio.exception;

/**
 * The back end already holds a user with that username.
 */
public class UserAlreadyExistsException extends BralelioException {

	private static final long serialVersionUID = 1L;

	/**
	 * Raised when creating a user gets a 409 reply from the back end.
	 */
	public UserAlreadyExistsException(String message) {
		super(message);
	}
}
