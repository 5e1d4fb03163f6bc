package com.quanenix.platform.api;

import java.util.Locale;

/**
 * Holds the tool's active Locale and lets callers switch it.
 */
public interface ILanguageManager {

	/**
	 * get locale of this tool
	 *
	 * @return Locale
	 */
	Locale getCurrentLocale();

	/**
	 * change locale
	 *
	 * @param locale
	 */
	void changeLocale(Locale locale);
}
