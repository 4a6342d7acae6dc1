package com.bralelio.exception;

/**
 * A MappedEntity that cannot be mapped to or from a stored entity.
 */
public class MappingException extends BralelioException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends BralelioException, so any handler of BralelioException also catches this.
	 */
	public MappingException(String message) {
		super(message);
	}
}
