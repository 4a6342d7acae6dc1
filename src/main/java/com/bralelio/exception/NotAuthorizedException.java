package com.bralelio.exception;

/**
 * The back end refused the user's credentials.
 */
public class NotAuthorizedException extends BralelioException {

	private static final long serialVersionUID = 1L;

	/**
	 * Raised by login after a 401 reply, or when login ends unauthenticated.
	 */
	public NotAuthorizedException(String message) {
		super(message);
	}
}
