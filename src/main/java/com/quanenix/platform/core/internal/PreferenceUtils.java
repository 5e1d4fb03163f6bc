/*
 * Reads and writes preference values. getPreferenceNode returns a named child of a plugin's
 * instance-scope node, or null if the lookup throws. The chip-list methods get and set one boolean
 * under Chips_File_Created in the core plugin's store, which reads false unless a default or a
 * value has been set.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.core.PlatformCoreActivator;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.service.prefs.Preferences;

public class PreferenceUtils {

	public static final String Last_Perspectives_Order = "last.perspectives.order";
	
	public static final String Chips_File_Created = "chips.file.created";
	
	public static Preferences getPreferenceNode(String pluginID, String nodeID) {
		try {
			IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(pluginID);
			// node creates the child if it does not exist yet.
			return (preferences.node(nodeID));
		} catch (Exception e) {
		}
		return null;
	}
	
	public static boolean isAlsoImportedChipListFile() {
		IPreferenceStore preferenceStore = PlatformCoreActivator.getDefault()
				.getPreferenceStore();
		return preferenceStore
				.getBoolean(Chips_File_Created);
	}
	
	public static void updateAlsoImportedChipListFile(boolean b) {
		IPreferenceStore preferenceStore = PlatformCoreActivator.getDefault()
				.getPreferenceStore();
		preferenceStore.setValue(Chips_File_Created, b);		
	}
	
	
}
