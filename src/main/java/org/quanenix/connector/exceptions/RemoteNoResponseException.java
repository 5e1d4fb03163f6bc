/*
 * Checked exception for a remote side that did not answer; the no-argument constructor chains to
 * the message constructor with a fixed text.
 */
package org.quanenix.connector.exceptions;

public class RemoteNoResponseException extends Exception {
	private static final long serialVersionUID = 3356396578772439261L;

	public RemoteNoResponseException() {
		this("Remote no responsed.");
	}

	public RemoteNoResponseException(String message) {
		super(message);
	}

	public RemoteNoResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteNoResponseException(Throwable cause) {
		super(cause);
	}
}
