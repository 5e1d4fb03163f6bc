/*
 * Sets the default install command in the shared preference store. ToolPreferences returns that
 * text until setKOCommand stores another value.
 */
package org.quanenix.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	
	/**
	 * Default shell command. getKOCommand appends a newline to it before returning it.
	 */
	String installKOCommand = "insmod /kmod/mono_uart.ko";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = ToolPreferences.store;
		store.setDefault(ToolPreferences.INSTALL_KO_COMMAND, installKOCommand);
	}

}
