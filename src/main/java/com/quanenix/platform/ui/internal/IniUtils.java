/*
 * Reads and writes single keys of config.ini, found in the configuration folder under the Eclipse
 * install location. The get and update helpers first locate the file, and when it is absent they
 * return an empty string or do nothing. The file itself is parsed and rewritten with
 * java.util.Properties, and errors are logged through the core plug-in's logger instead of being
 * thrown.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class IniUtils {
	/**
	 * OSGi framework property holding the locale; the language code reads and stores the chosen
	 * language under it.
	 */
	public static final String NL_KEY = "osgi.nl";
	public static final String DEFAULT_ECLIPSE_INI = "eclipse.ini";
	public static final String DEFAULT_ECLIPSE_CONFIG_INI = "config.ini";

	/**
	 * find eclipse config.ini file
	 * 
	 * @return config.ini file
	 */
	public static File findConfigFile() {
		Location installLocation = Platform.getInstallLocation();
		String file = installLocation.getURL().getFile();

		File installFolder = new File(file);
		if (installFolder.exists()) {
			// Example: an install folder /opt/app resolves to /opt/app/configuration/config.ini;
			// null is returned if either the folder or this file is missing.
			File ini = new File(installFolder, "configuration" + File.separator + DEFAULT_ECLIPSE_CONFIG_INI);
			if (ini.exists())
				return ini;
		}

		return null;
	}

	public static void updateIniConfiguration(String key, String value) {
		File ini = findConfigFile();
		if (ini != null)
			if (ini.exists())
				updateSetting(ini, key, value);
	}

	public static String getIniConfiguration(String key) {
		File ini = findConfigFile();
		if (ini != null)
			if (ini.exists())
				return getSetting(ini, key);

		// An empty string, not null, signals a missing file or key, so callers can test length()
		// without a null check.
		return "";
	}

	/**
	 * get the setting from config.ini
	 * 
	 * @param ini
	 *            config file
	 * @param key
	 *            setting key
	 * 
	 * @return value
	 */
	public static String getSetting(File ini, String key) {
		FileInputStream input = null;
		String rs = "";
		try {
			input = new FileInputStream(ini);
			Properties prop = new Properties();
			prop.load(input);
			if (prop.get(key) != null)
				rs = String.valueOf(prop.get(key));
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
				}
			}
		}
		return rs;
	}

	/**
	 * update the setting from config.ini
	 * 
	 * @param ini
	 * @param key
	 * @param value
	 */
	public static void updateSetting(File ini, String key, String value) {
		FileInputStream input = null;
		Properties prop = null;
		try {
			input = new FileInputStream(ini);
			prop = new Properties();
			prop.load(input);
			// A null key or value makes put throw, which lands in the catch below and returns
			// before anything is written.
			prop.put(key, value);
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			return;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
				return;
			}
		}
		if (prop != null) {
			// store rewrites the whole file from the hash table, so the original comments and key
			// order in config.ini are not kept.
			if (prop.size() > 0) {
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(ini);
					prop.store(output, null);
				} catch (Exception e) {
					PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
				} finally {
					try {
						if (output != null) {
							output.close();
						}
					} catch (IOException e) {
						PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
						return;
					}
				}
			}
		}
	}
}
