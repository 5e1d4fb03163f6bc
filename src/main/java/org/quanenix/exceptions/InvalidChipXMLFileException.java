/*
 * Checked base exception for XML file errors. ElementNotFoundException extends it, so catching
 * this type covers both. The constructors forward message and cause unchanged.
 */
package org.quanenix.exceptions;

public class InvalidChipXMLFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidChipXMLFileException() {
	}

	/**
	 * @param message
	 * @param cause
	 */
	public InvalidChipXMLFileException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public InvalidChipXMLFileException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public InvalidChipXMLFileException(Throwable cause) {
		super(cause);
	}

}
