/*
 * Checked exception whose message is the rejected hex string itself, or which wraps an underlying
 * cause.
 */
package org.quanenix.connector.exceptions;

public class InvalidHexStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidHexStringException(String hexString) {
		super(hexString);
	}

	public InvalidHexStringException(Throwable cause) {
		super(cause);
	}
}
