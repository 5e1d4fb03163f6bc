/*
 * Checked exception for use of a closed connector; the no-argument constructor supplies a fixed
 * message, and the others pass message and cause straight to Exception.
 */
package org.quanenix.connector.exceptions;

public class ConnectorClosedException extends Exception {
	public ConnectorClosedException() {
		super("Connetor has been closed.");
	}

	public ConnectorClosedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectorClosedException(String message) {
		super(message);
	}

	public ConnectorClosedException(Throwable cause) {
		super(cause);
	}
}
