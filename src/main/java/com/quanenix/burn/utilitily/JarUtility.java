package com.quanenix.burn.utilitily;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

public class JarUtility {

	/**
	 * Returns the folder of the jar (or of the classes folder) the command line runs from,
	 * the root of config/, logs/ and Resources/; null if it cannot be found.
	 */
	public static String getJarDir() {
		CodeSource codeSource = JarUtility.class.getProtectionDomain().getCodeSource();
		URL location = codeSource == null ? null : codeSource.getLocation();
		if (location == null) {
			return null;
		}
		try {
			File file = new File(location.toURI());
			return file.isFile() ? file.getParent() : file.getPath();
		} catch (URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}
}
