/*
 * Checked exception for use of a closed connector. The no-argument constructor supplies a fixed
 * default message, and the others pass message and cause to Exception unchanged.
 */
package org.quanenix.exceptions;

public class ConnectorClosedException extends Exception {

	public ConnectorClosedException() {
		super("Connetor has been closed.");
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ConnectorClosedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public ConnectorClosedException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public ConnectorClosedException(Throwable cause) {
		super(cause);
	}

}
