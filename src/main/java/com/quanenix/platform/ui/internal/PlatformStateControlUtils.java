/*
 * Stores an on/off flag for the platform as text in a preference node got from the core activator,
 * and reads it back. Reading gives enabled when the node is missing or reading fails, and uses the
 * decoded default when the key is absent; write failures are logged, not thrown. Key, node name
 * and default are decoded once at class load.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;

import org.osgi.service.prefs.Preferences;

public class PlatformStateControlUtils {
	private static String TRUE = StringConstants.decode("1953658213");

	private static String CURRENT_STATE = StringConstants.decode("42062573490297975534548701684740688613133019663922277");

	private static String PLATFORM_STATE_NODE = StringConstants.decode("2280216677925612596853297226282085");

	public static void setPlatformState(boolean state) {
		Preferences node = getPreferences();
		try {
			if (node != null) {
				node.put(CURRENT_STATE, String.valueOf(state));
				// flush writes the value to the backing store at once instead of waiting for a
				// later save.
				node.flush();
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	public static boolean isPlatformEnabled() {
		Preferences node = getPreferences();
		try {
			if (node == null) {
				return true;
			}
			String state = node.get(CURRENT_STATE, TRUE);
			// Boolean.valueOf yields true only for "true" in any letter case, so any other stored
			// text reads as disabled.
			return Boolean.valueOf(state);
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
		return true;
	}

	private static Preferences getPreferences() {
		return PlatformCoreActivator.getDefault().getPreferenceNode("com.quanenix.platform.core", PLATFORM_STATE_NODE);
	}
}
