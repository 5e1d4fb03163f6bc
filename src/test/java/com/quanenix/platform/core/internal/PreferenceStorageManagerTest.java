/*
 * Checks that PreferenceStorageManager writes the listed tools' preferences to an XML file and
 * reads them back, acting only for ids that have a storage contribution. managerWith builds proxy
 * extension objects that hand out a given IToolPreferenceStorage and registers them under a plugin
 * id in the manager's pluginExtensions map. The values a test sets and compares live in the store
 * that PreferenceStorageHelper gives for that plugin id, so the state before export and after
 * import is read from the same store.
 */
package com.quanenix.platform.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.preferences.FastbootPreferenceStorage;
import com.quanenix.platform.api.IPreferenceStorageHelper;
import com.quanenix.platform.api.IToolPreferenceStorage;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export and import of a tool's configuration. The extension registry is not
 * running here, so the tool's storage contribution is put in place of what
 * {@code init()} reads from the extension point.
 */
class PreferenceStorageManagerTest {

	/**
	 * Plugin id used both as the key of the contribution and as the preference node whose values
	 * are stored.
	 */
	private static final String TOOL = "com.example.tool";

	@TempDir
	Path dir;

	@BeforeAll
	static void startPreferences() throws Exception {
		PreferencesFramework.start();
	}

	/** The storage a tool contributes: its keys "speed" and "port". */
	static class ToolStorage implements IToolPreferenceStorage {

		@Override
		public void exportPreferences(IPreferenceStorageHelper helper) {
			// Only these two keys are written; any other key in the node is left out of the
			// export.
			helper.savePreferencesDataToFile(TOOL, Arrays.asList("speed", "port"));
		}

		@Override
		public void importPreferences(IPreferenceStorageHelper helper) {
			try {
				helper.loadPreferencesDataFromFile(TOOL);
			} catch (Exception e) {
				// The interface method declares no checked exception, so a failed load surfaces as
				// an IllegalStateException.
				throw new IllegalStateException(e);
			}
		}
	}

	private static PreferenceStorageManager managerWithTool() {
		return managerWith(TOOL, new ToolStorage());
	}

	private static PreferenceStorageManager managerWith(String pluginId, IToolPreferenceStorage storage) {
		// Every method of this proxy returns the storage, so whatever the manager calls on the
		// element to create the contribution yields that object.
		IConfigurationElement element = (IConfigurationElement) Proxy.newProxyInstance(
				IConfigurationElement.class.getClassLoader(), new Class<?>[] { IConfigurationElement.class },
				(proxy, method, args) -> storage);
		// Every method of this proxy returns a one-element array holding that element, which
		// serves as the extension's configuration elements.
		IExtension extension = (IExtension) Proxy.newProxyInstance(IExtension.class.getClassLoader(),
				new Class<?>[] { IExtension.class }, (proxy, method, args) -> new IConfigurationElement[] { element });
		PreferenceStorageManager manager = new PreferenceStorageManager();
		// Filled directly because this map is where the manager looks plugin ids up.
		manager.pluginExtensions.put(pluginId, extension);
		return manager;
	}

	@Test
	void exportedConfigurationIsRestoredByImport() throws Exception {
		IPreferenceStore store = new PreferenceStorageHelper(null).getPreferenceStore(TOOL);
		store.setValue("speed", "115200");
		store.setValue("port", "COM3");
		File file = dir.resolve("tool.xml").toFile();
		PreferenceStorageManager manager = managerWithTool();

		// Export still returns true when one of the ids has no contribution; TOOL's values are
		// written as a PropertySet with one Entry per key.
		assertTrue(manager.exportPreferences(new String[] { TOOL, "com.example.other" }, file));
		String xml = Files.readString(file.toPath());
		assertTrue(xml.contains("<PropertySet id=\"" + TOOL + "\">"), xml);
		assertTrue(xml.contains("<Entry key=\"speed\">115200</Entry>"), xml);

		// Both values are changed after export so the import has to bring back each of them,
		// including the emptied port.
		store.setValue("speed", "9600");
		store.setValue("port", "");
		assertTrue(manager.importPreferences(new String[] { TOOL }, file));
		assertEquals("115200", store.getString("speed"));
		assertEquals("COM3", store.getString("port"));
	}

	/** The burn tool's storage (its contribution to the extension point): the burn settings the user has set. */
	@Test
	void burnSettingsComeBackFromTheirConfigurationAndNotFromOtherFiles() throws Exception {
		String burn = "com.quanenix.burn";
		IPreferenceStore store = new PreferenceStorageHelper(null).getPreferenceStore(burn);
		store.setValue("vendor.burn.tftp.speed", "2048");
		File configuration = dir.resolve("burn.xml").toFile();
		// FastbootPreferenceStorage is the burn tool's own contribution, registered under the burn
		// plugin id.
		PreferenceStorageManager manager = managerWith(burn, new FastbootPreferenceStorage());

		assertTrue(manager.exportPreferences(new String[] { burn }, configuration));
		assertTrue(Files.readString(configuration.toPath()).contains("<Entry key=\"vendor.burn.tftp.speed\">2048</Entry>"));

		store.setValue("vendor.burn.tftp.speed", "1024");
		File notes = Files.writeString(dir.resolve("notes.txt"), "vendor.burn.tftp.speed=512\n").toFile();
		// Plain key=value text is not read as a configuration, so the value set after export
		// stays.
		manager.importPreferences(new String[] { burn }, notes);
		assertEquals("1024", store.getString("vendor.burn.tftp.speed"), "a file that is no configuration changes nothing");

		manager.importPreferences(new String[] { burn }, configuration);
		assertEquals("2048", store.getString("vendor.burn.tftp.speed"));
	}

	@Test
	void toolWithoutStorageIsNeitherExportedNorImported() {
		File file = dir.resolve("none.xml").toFile();
		PreferenceStorageManager manager = managerWithTool();

		// When no listed id has a storage contribution, export returns false and creates no file,
		// and import of that id returns false too.
		assertFalse(manager.exportPreferences(new String[] { "com.example.other" }, file));
		assertFalse(file.exists());
		assertFalse(manager.importPreferences(new String[] { "com.example.other" }, file));
	}
}
