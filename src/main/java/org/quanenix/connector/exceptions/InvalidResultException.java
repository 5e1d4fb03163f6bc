/*
 * Checked exception for an unusable result and the base type of NullResultException; its four
 * constructors pass arguments unchanged to Exception.
 */
package org.quanenix.connector.exceptions;

public class InvalidResultException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidResultException() {		
		super();
	}

	public InvalidResultException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidResultException(String message) {	
		super(message);
	}

	public InvalidResultException(Throwable cause) {		
		super(cause);
	}

}
