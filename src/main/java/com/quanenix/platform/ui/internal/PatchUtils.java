/*
 * Stores a true/false flag under platform.current.state in a preference node of the core plug-in
 * and reads it back; write and read failures are logged, not thrown.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;

import org.osgi.service.prefs.Preferences;

public class PatchUtils {
	private static String CURRENT_PATCHED_FLAG = "platform.current.state";
	private static String PLATFORM_PATCHED_FLAG = "platform.patched";

	public static void setPlatformPatchedFlag(boolean state) {
		Preferences node = getPreferences();
		try {
			if (node != null) {
				node.put(CURRENT_PATCHED_FLAG, String.valueOf(state));
				// flush writes the change to the backing store right away instead of waiting for a
				// later save.
				node.flush();
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	public static boolean isPlatformPatched() {
		// When no node is available the result stays true, while an absent key reads as false.
		boolean res = true;
		Preferences node = getPreferences();
		try {
			if (node != null) {
				String state = node.get(CURRENT_PATCHED_FLAG, "false");
				res = Boolean.valueOf(state);
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
		return res;
	}

	private static Preferences getPreferences() {
		return PlatformCoreActivator.getDefault().getPreferenceNode("com.quanenix.platform.core", PLATFORM_PATCHED_FLAG);
	}
}
