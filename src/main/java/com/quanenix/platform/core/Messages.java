/*
 * Externalized strings loaded through NLS. When the class loads, each public static String field
 * is filled from the entry in the messages bundle whose key matches the field name.
 */
package com.quanenix.platform.core;

import org.eclipse.osgi.util.NLS;

/**
 * Messages
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.quanenix.platform.core.messages"; //$NON-NLS-1$
	public static String JaxbUtils_1;
	public static String JaxbUtils_0;
	public static String AllChips;
	public static String PlatformCoreActivator_0;
	public static String PlatformCoreActivator_1;
	public static String ToolManager_0;
	public static String ToolManager_1;

	static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
