/*
 * Checked exception for an XML file that lacks an expected attribute under a given element; its
 * message is built before the superclass constructor runs.
 */
package org.quanenix.connector.exceptions;

/**
 * Can not find an attribute under a element.
 * 
 *
 */
public class AttributeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AttributeNotFoundException(String filePath, String parent,
			String elementName) {
		super(getException(filePath, parent, elementName));
	}

	/**
	 * Static because it runs inside the super call; the message is a line quoting filePath, then a
	 * line naming elementName and parent.
	 */
	private static final String getException(String filePath, String parent,
			String elementName) {

		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')\n");
		sb.append("Can not find the Attribute '").append(elementName).append(
				"' under the Element '").append(parent).append("'.");
		return sb.toString();
	}
}
