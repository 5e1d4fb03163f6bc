/*
 * Checked base exception for bad results. NullResultException extends it, so a handler for this
 * type also catches null-result failures.
 */
package org.quanenix.exceptions;

public class InvalidResultException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidResultException() {
	}

	/**
	 * @param message
	 * @param cause
	 */
	public InvalidResultException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public InvalidResultException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public InvalidResultException(Throwable cause) {
		super(cause);
	}

}
