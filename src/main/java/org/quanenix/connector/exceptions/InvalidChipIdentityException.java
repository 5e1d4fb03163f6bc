/*
 * Checked exception with the four standard Exception constructors and no added state; each
 * constructor forwards its arguments unchanged to Exception.
 */
package org.quanenix.connector.exceptions;

public class InvalidChipIdentityException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidChipIdentityException() {		
		super();
	}

	public InvalidChipIdentityException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidChipIdentityException(String message) {	
		super(message);
	}

	public InvalidChipIdentityException(Throwable cause) {		
		super(cause);
	}

}
