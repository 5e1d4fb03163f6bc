/*
 * Imports or exports the preferences of given plug-in IDs through an XML file.
 */
package com.quanenix.platform.core;

import java.io.File;

public interface IPreferenceStorageManager {
	boolean importPreferences(String[] pluginIds, File xml);

	boolean exportPreferences(String[] pluginIds, File xml);
}
