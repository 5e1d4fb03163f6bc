/*
 * JAXB record of one log entry, bound field by field through XmlAccessType.FIELD, with element
 * names taken from LogConstants. The fields are package-private and have no accessors here, so
 * only code in this package reads them directly.
 */
package com.quanenix.platform.core.log;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One {@code <record>} of a {@link Logs} file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Log {
	@XmlElement(name = LogConstants.TOOL_SYMBOLICNAME_PROPERTY)
	String toolSymbolicName;

	@XmlElement(name = LogConstants.TOOL_NAME_PROPERTY)
	String toolName;

	@XmlElement(name = LogConstants.LEVEL_PROPERTY)
	String level;

	@XmlElement(name = LogConstants.MILLIS_PROPERTY)
	long millis;

	@XmlElement(name = LogConstants.DATE_PROPERTY)
	String date;

	@XmlElement(name = LogConstants.MESSAGE_PROPERTY)
	String message;

	@XmlElement(name = LogConstants.EXCEPTION_PROPERTY)
	String exception;
}
