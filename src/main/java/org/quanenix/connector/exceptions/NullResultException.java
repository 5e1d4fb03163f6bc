/*
 * Narrower InvalidResultException, so handlers for InvalidResultException also catch it; each
 * constructor simply delegates to the parent.
 */
package org.quanenix.connector.exceptions;

public class NullResultException extends InvalidResultException {

	private static final long serialVersionUID = 1L;

	public NullResultException() {		
		super();
	}

	public NullResultException(String message, Throwable cause) {
		super(message, cause);
	}

	public NullResultException(String message) {	
		super(message);
	}

	public NullResultException(Throwable cause) {		
		super(cause);
	}

}
