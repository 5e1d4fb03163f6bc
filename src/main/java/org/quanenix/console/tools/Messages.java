/*
 * Holds localized strings for a console save action. Eclipse NLS fills them from a properties
 * bundle when the class first loads.
 */
package org.quanenix.console.tools;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.quanenix.console.tools.messages"; //$NON-NLS-1$

	/**
	 * NLS assigns each public static field from the bundle key with the same name, so these fields
	 * must stay non-final.
	 */
	public static String ViewSaveActionDelegate_confirm;
	public static String ViewSaveActionDelegate_console_Warning;
	public static String ViewSaveActionDelegate_fileExists;
	public static String ViewSaveActionDelegate_noContent;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
