/*
 * String names for log data: dotted keys for tool, level and start and end times, and a second set
 * of property names for one log record's fields.
 */
package com.quanenix.platform.core.log;

public class LogConstants {
	public static final String TOOL_SYMBOLICNAME_KEY = "tool.symbolicname"; //$NON-NLS-1$
	public static final String TOOL_NAME_KEY = "tool.name"; //$NON-NLS-1$
	public static final String LOG_LEVEL_KEY = "log.level"; //$NON-NLS-1$
	public static final String STARTTIME_KEY = "starttime"; //$NON-NLS-1$
	public static final String ENDTIME_KEY = "endtime"; //$NON-NLS-1$

	/**
	 * These names differ from the keys above. For example, the tool name is "tool.name" as a key
	 * but "tool-name" as a property, so the two sets cannot be swapped for each other.
	 */
	public static final String RECORD_PROPERTY = "record"; //$NON-NLS-1$
	public static final String TOOL_SYMBOLICNAME_PROPERTY = "tool-symbolicName"; //$NON-NLS-1$
	public static final String TOOL_NAME_PROPERTY = "tool-name"; //$NON-NLS-1$
	public static final String LEVEL_PROPERTY = "level"; //$NON-NLS-1$
	public static final String MILLIS_PROPERTY = "millis"; //$NON-NLS-1$
	public static final String DATE_PROPERTY = "date";//$NON-NLS-1$
	public static final String MESSAGE_PROPERTY = "message";//$NON-NLS-1$
	public static final String EXCEPTION_PROPERTY = "exception";//$NON-NLS-1$

}
