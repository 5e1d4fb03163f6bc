/*
 * Checked exception that can be built only from a message or only from a cause; there is no
 * combined form.
 */
package org.quanenix.exceptions;

public class InvalidHexStringException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 */
	public InvalidHexStringException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public InvalidHexStringException(Throwable cause) {
		super(cause);
	}
}
