/*
 * Subtype of InvalidResultException for a null result. Callers can catch it specifically or
 * through its parent type; the constructors forward message and cause.
 */
package org.quanenix.exceptions;

public class NullResultException extends InvalidResultException {

	private static final long serialVersionUID = 1L;

	public NullResultException() {
	}

	/**
	 * @param message
	 * @param cause
	 */
	public NullResultException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public NullResultException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public NullResultException(Throwable cause) {
		super(cause);
	}

}
