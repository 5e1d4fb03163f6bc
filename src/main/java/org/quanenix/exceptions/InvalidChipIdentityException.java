/*
 * Checked exception for a chip identity failure. Each constructor forwards its message and cause
 * to Exception, and the no-argument form leaves both null.
 */
package org.quanenix.exceptions;

public class InvalidChipIdentityException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidChipIdentityException() {
	}

	/**
	 * @param message
	 * @param cause
	 */
	public InvalidChipIdentityException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public InvalidChipIdentityException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public InvalidChipIdentityException(Throwable cause) {
		super(cause);
	}

}
