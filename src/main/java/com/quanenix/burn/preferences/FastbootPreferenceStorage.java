package com.quanenix.burn.preferences;

import com.quanenix.burn.Activator;
import com.quanenix.platform.api.IPreferenceStorageHelper;
import com.quanenix.platform.api.IToolPreferenceStorage;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The burn tool's part of the platform's configuration export and import (extension point
 * com.quanenix.platform.api.storage): the burn preferences the user has set.
 */
public class FastbootPreferenceStorage implements IToolPreferenceStorage {

	@Override
	public void exportPreferences(IPreferenceStorageHelper preference) {
		try {
			preference.savePreferencesDataToFile(Activator.PLUGIN_ID,
					Arrays.asList(InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).keys()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void importPreferences(IPreferenceStorageHelper preference) {
		try {
			preference.loadPreferencesDataFromFile(Activator.PLUGIN_ID);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
