/*
 * Checked exception for an invalid chip XML file; it is also the base type of
 * ElementNotFoundException, and each constructor forwards straight to Exception.
 */
package org.quanenix.connector.exceptions;

public class InvalidChipXMLFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidChipXMLFileException() {		
		super();
	}

	public InvalidChipXMLFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidChipXMLFileException(String message) {	
		super(message);
	}

	public InvalidChipXMLFileException(Throwable cause) {		
		super(cause);
	}

}
