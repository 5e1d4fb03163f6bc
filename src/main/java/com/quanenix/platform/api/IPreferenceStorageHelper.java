package com.quanenix.platform.api;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Map;

/**
 * Moves named preferences to and from a text file. Loading yields a map keyed by preference name.
 */
public interface IPreferenceStorageHelper {

	/**
	 * save preference to txt file
	 * 
	 * @param destinationPath
	 * @param preferenceList  collection of preference name
	 */
	void savePreferencesDataToFile(String destinationPath,
			Collection<String> preferenceList);

	/**
	 * load preference data from txt file
	 * 
	 * @param destinationPath
	 * @return HashMap preference name as key and preference content as value
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	Map<String, String> loadPreferencesDataFromFile(String destinationPath)
			throws FileNotFoundException, Exception;
}
