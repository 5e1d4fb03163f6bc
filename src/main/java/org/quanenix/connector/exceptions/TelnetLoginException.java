/*
 * Checked exception for a failed telnet login, carrying only the message and cause that its four
 * constructors hand to Exception.
 */
package org.quanenix.connector.exceptions;

public class TelnetLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelnetLoginException() {		
		super();
	}

	public TelnetLoginException(String message, Throwable cause) {
		super(message, cause);
	}

	public TelnetLoginException(String message) {	
		super(message);
	}

	public TelnetLoginException(Throwable cause) {		
		super(cause);
	}

}
