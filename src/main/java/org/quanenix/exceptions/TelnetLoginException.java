/*
 * Checked exception for a failed telnet login. The constructors forward message and cause to
 * Exception unchanged, and the no-argument form leaves both null.
 */
package org.quanenix.exceptions;

public class TelnetLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelnetLoginException() {
	}

	/**
	 * @param message
	 * @param cause
	 */
	public TelnetLoginException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public TelnetLoginException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public TelnetLoginException(Throwable cause) {
		super(cause);
	}

}
