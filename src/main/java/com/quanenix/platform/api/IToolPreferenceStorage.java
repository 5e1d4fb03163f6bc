/*
 * Lets a tool import or export its preferences through a supplied IPreferenceStorageHelper.
 */
package com.quanenix.platform.api;

public interface IToolPreferenceStorage {
	void importPreferences(IPreferenceStorageHelper preference);

	void exportPreferences(IPreferenceStorageHelper preference);
}
