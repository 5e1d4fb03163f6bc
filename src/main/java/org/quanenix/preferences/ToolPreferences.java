/*
 * Gives static access to the install command preference. The store is fetched from the Activator's
 * shared instance when this class loads, so the plug-in must have started first.
 */
package org.quanenix.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public class ToolPreferences {
	public static final String INSTALL_KO_COMMAND = "install ko command"; //$NON-NLS-1$

	static IPreferenceStore store = Activator.getDefault()
			.getPreferenceStore();

	public static IPreferenceStore getPreferenceStore() {
		return store;
	}
	
	/**
	 * Returns the stored command plus a newline, or null when it is empty. getPreferenceKOCommand
	 * returns the bare value, or an empty string in that case.
	 */
	public static String getKOCommand() {
		String string = store.getString(INSTALL_KO_COMMAND);
		if (string == null || string.isEmpty()) {
			return null;
		}
		return string+"\n";
	}
	
	public static String getPreferenceKOCommand() {
		String string = store.getString(INSTALL_KO_COMMAND);
		if (string == null || string.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		return string;
	}
	
	public static void setKOCommand(String value) {
		store.setValue(INSTALL_KO_COMMAND, value);
	}
}
