package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.IToolPreferenceStorage;
import com.quanenix.platform.core.IPreferenceStorageManager;
import com.quanenix.platform.core.PlatformCoreActivator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;

/**
 * Used to read the preference storage extension point.
 *
 * @noreference 
 */
public class PreferenceStorageManager implements IPreferenceStorageManager {
	
	/**
	 * Created lazily by getInstance().
	 */
	static PreferenceStorageManager instance;

	/**
	 * Maps a contributor's plugin ID to its storage extension. If one plugin contributes more than
	 * one, the last one read replaces the others.
	 */
	Map<String,IExtension> pluginExtensions = new HashMap<String,IExtension>();
	
	/**
	 * The first call builds the instance, reads the extension point, and registers a listener that
	 * rereads it when storage extensions change.
	 */
	public static IPreferenceStorageManager getInstance() {
		
		if (instance == null) {
			instance = new PreferenceStorageManager();
			
			if (instance != null) {
				instance.init();
				Platform.getExtensionRegistry().addRegistryChangeListener(new IRegistryChangeListener() {

					public void registryChanged(IRegistryChangeEvent event) {
						 try {
							 // Deltas are filtered by namespace and point name, which together
							 // match the full ID read in init().
							 IExtensionDelta[] extensionDeltas = event.getExtensionDeltas("com.quanenix.platform.api", "storage");
							if (extensionDeltas!=null && extensionDeltas.length>0) {
								 for (IExtensionDelta extensionDelta : extensionDeltas) {
									 IConfigurationElement[] configurationElements = extensionDelta.getExtension().getConfigurationElements();
									 if (configurationElements!=null && configurationElements.length>0) {
										 // Rereads the whole extension point instead of applying
										 // the delta, once for each delta that has configuration
										 // elements.
										 instance.init();
									 }
								 }
							 }
						} catch (InvalidRegistryObjectException e) {
							 ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
						}
					}});
			}
		}
		
		return instance;
	}

	/**
	 * Returns null when the extension point is not registered.
	 */
	static IExtension[] getExtensions(String id) {
		
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(id);
		
		if (point == null) {
			return null;
		}

		IExtension[] extensions = point.getExtensions();

		return extensions;
	}
	
	void init() {
		
		// Cleared first so that contributions which were removed disappear on a reread.
		pluginExtensions.clear();
		
		IExtension[] extensions = getExtensions("com.quanenix.platform.api.storage");
		
		if (extensions != null) {
			for(IExtension e : extensions) {
				String pluginId = e.getContributor().getName();
				pluginExtensions.put(pluginId, e);
			}
		}
	}
	
	/**
	 * Only the first configuration element is used. Returns null when the plugin has no extension
	 * or elements, or when creating the class fails, which is logged.
	 */
	IToolPreferenceStorage getToolPreferenceStorageImpl(String id) {
		IExtension ext = pluginExtensions.get(id);
		if (ext != null) {
			IConfigurationElement[] configs = ext.getConfigurationElements();
			if (configs.length != 0) {
				try {
					return (IToolPreferenceStorage) configs[0]
							.createExecutableExtension("class");
				} catch (CoreException e) {
					ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Export saved preferences in the set of plugin ids provided to a preference file at the noted location
	 * @param plugins the set of plugins to export. Must equal the plugin id of the tool exporting them.
	 * @param file target location to write to
	 */
	@Override
	public boolean exportPreferences(String[] plugins,File file) {

		boolean success = false;
		// All tools share one helper, so the file collects every tool's sets and is written once
		// by close().
		PreferenceStorageHelper helper = new PreferenceStorageHelper(file);
		for(String id : plugins)
		{
			IToolPreferenceStorage storage = getToolPreferenceStorageImpl(id);
			if (storage != null) {
				try {
					storage.exportPreferences(helper);
				} catch (Exception e) {
					ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
				// True once any plugin has a storage implementation, even if its export threw.
				success = true;
			}
		}
		helper.close();
		return success;
	}

	/**
	 * Restores saved preferences from a preference file at the noted location
	 * @param plugins the set of plugins to import. Must equal the plugin id of the tool importing them.
	 * @param file target location to read from
	 */
	@Override
	public boolean importPreferences(String[] plugins,File file) {
		boolean success = false;
		// The shared helper parses the file once for all the tools.
		PreferenceStorageHelper helper = new PreferenceStorageHelper(file);
		for(String id : plugins)
		{
			IToolPreferenceStorage storage = getToolPreferenceStorageImpl(id);
			if (storage != null) {
				try {
					storage.importPreferences(helper);
				} catch (Exception e) {
					ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
				success = true;
			}
		}
		helper.close();
		return success;
	}
}
