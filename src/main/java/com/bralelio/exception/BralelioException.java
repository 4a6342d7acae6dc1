package com.bralelio.exception;

/**
 * Failure of a call to the back end or of the library's own work; unchecked.
 */
public class BralelioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; the exception never carries a cause.
	 */
	public BralelioException(String message) {
		super(message);
	}
}
