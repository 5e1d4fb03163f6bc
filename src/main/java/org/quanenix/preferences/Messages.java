/*
 * Localized strings for the preference page and for the two save prompts in BurnState. Eclipse NLS
 * fills them from a properties bundle when the class first loads.
 */
package org.quanenix.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.quanenix.preferences.messages"; //$NON-NLS-1$

	public static String PreferencePage_InstallKOCommand;
	public static String Burn_Whether_to_save_partitions;
	public static String Burn_Whether_to_save_emmc_partitions;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
