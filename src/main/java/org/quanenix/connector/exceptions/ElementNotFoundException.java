/*
 * Reports an XML file that lacks an expected element; as a subtype of InvalidChipXMLFileException,
 * it is also caught by any handler for that type.
 */
package org.quanenix.connector.exceptions;

/**
 * Can not find an element under a given parent element.
 * 
 *
 */
public class ElementNotFoundException extends InvalidChipXMLFileException {

	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String filePath, String parent,
			String elementName) {
		super(getException(filePath, parent, elementName));
	}

	/**
	 * Variant without a parent name, so its message leaves out the "under the Element" clause.
	 */
	public ElementNotFoundException(String filePath, String elementName) {
		super(getException(filePath, elementName));
	}

	/**
	 * Static because it runs inside the super call; the first line quotes filePath, and the second
	 * names elementName and its parent.
	 */
	private static final String getException(String filePath, String parent,
			String elementName) {

		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')\n");
		sb.append("Can not find the Eelement '").append(elementName).append(
				"' under the Element '").append(parent).append("'.");
		return sb.toString();
	}

	private static final String getException(String filePath, String element) {

		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')\n");
		sb.append("Can not find the Eelement '").append(element).append("'.");
		return sb.toString();
	}

}
