/*
 * Checked exception for a remote side that did not answer. The no-argument constructor delegates
 * to the message constructor with a fixed text; the others forward message and cause to Exception.
 */
package org.quanenix.exceptions;

public class RemoteNoResponseException extends Exception {

	private static final long serialVersionUID = 3356396578772439261L;

	public RemoteNoResponseException() {
		this("Remote no responsed.");
	}

	/**
	 * @param message
	 */
	public RemoteNoResponseException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public RemoteNoResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public RemoteNoResponseException(Throwable cause) {
		super(cause);
	}

}
