/*
 * Parses an ini file into a map from section name to that section's key/value map. readFile has to
 * run before getOption, which only looks up what the last read stored. Each read starts over, so
 * entries removed from the file disappear. A read error is logged and keeps whatever was parsed up
 * to that point.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.WorkbenchEncoding;

/**
 * Reads an ini file: {@code [section]} lines followed by {@code key=value} lines.
 */
public class OptionManager {

	private File iniFile;

	private Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	public OptionManager(File iniFile) {
		this.iniFile = iniFile;
	}

	public void readFile() {
		sections.clear();
		// Lines before the first section header have no section to go into and are skipped.
		Map<String, String> section = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile),
				WorkbenchEncoding.getWorkbenchDefaultEncoding()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Names are trimmed inside the brackets, so "[ Main ]" is stored as Main. A
				// repeated header replaces the earlier map, so only the last block of that name
				// survives.
				if (line.startsWith("[") && line.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
					section = new HashMap<String, String>();
					sections.put(line.substring(1, line.length() - 1).trim(), section);
				} else if (section != null && !line.startsWith(";") && line.indexOf('=') > 0) { //$NON-NLS-1$
					int eq = line.indexOf('=');
					// Split at the first '=', so a value may contain '=': "a=b=c" gives key a and
					// value b=c. A duplicate key keeps the later value.
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	/**
	 * @return the value, or null if the section or the key is absent
	 */
	public String getOption(String section, String key) {
		Map<String, String> options = sections.get(section);
		return options == null ? null : options.get(key);
	}
}
