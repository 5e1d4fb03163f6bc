/*
 * Resolves the UI locale from osgi.nl in config.ini, falling back to the JVM default, and changes
 * it by writing that key and restarting the workbench.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.ILanguageManager;

import java.util.Locale;

import org.eclipse.ui.PlatformUI;

public class LanguageManager implements ILanguageManager {

	@Override
	public Locale getCurrentLocale() {
		String nl = IniUtils.getIniConfiguration(IniUtils.NL_KEY);
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
		}
		// Only exact en_US and zh_CN map to the shared constants; a value such as en_GB yields
		// Locale.getDefault().
		if (nl.equals(Locale.US.toString()))
			return Locale.US;
		else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString()))
			return Locale.SIMPLIFIED_CHINESE;
		else
			return Locale.getDefault();
	}

	@Override
	public void changeLocale(Locale locale) {
		IniUtils.updateIniConfiguration(IniUtils.NL_KEY, locale.toString());
		PlatformUI.getWorkbench().restart();
	}
}
