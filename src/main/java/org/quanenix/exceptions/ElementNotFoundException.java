/*
 * Checked exception for a missing XML element. It extends InvalidChipXMLFileException, so handlers
 * for that type also catch it. One constructor names the parent element in the message; the other
 * names only the missing element.
 */
package org.quanenix.exceptions;

public class ElementNotFoundException extends InvalidChipXMLFileException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param filePath
	 * @param parent
	 * @param elementName
	 */
	public ElementNotFoundException(String filePath, String parent,
			String elementName) {
		super(getException(filePath, parent, elementName));
	}

	public ElementNotFoundException(String filePath, String elementName) {
		super(getException(filePath, elementName));
	}

	/**
	 * The message helpers are static because they run inside super(...), before the instance
	 * exists. Both put the file path on the first line.
	 */
	private static final String getException(String filePath, String parent,
			String elementName) {
		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')").append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Can not find the Eelement '").append(elementName) //$NON-NLS-1$
				.append("' under the Element '").append(parent) //$NON-NLS-1$
				.append("'.");  //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Without a parent, the second line ends right after the quoted element name, for example
	 * 'reg'.
	 */
	private static final String getException(String filePath, String element) {
		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')").append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Can not find the Eelement '").append(element).append("'."); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}

}
