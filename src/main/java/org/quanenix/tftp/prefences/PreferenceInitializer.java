/*
 * Registers default preference values, giving the timeout key a default of 3.
 */
package org.quanenix.tftp.prefences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// Null when no Activator is running, so this needs the plug-in started.
		IPreferenceStore store = TFTPPreferences.getPreferenceStore();
		store.setDefault(TFTPPreferences.TIMEOUT, 3);
	}
}
