package com.quanenix.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The language menu's write of osgi.nl into the install area's config.ini: the framework's other keys survive, and
 * the line is one the launcher (gui.sh: sed 's/^osgi\.nl=//') and the platform read back.
 */
class IniUtilsTest {

	/**
	 * The osgi.bundles value carries ':', '@' and ',', so it shows that rewriting osgi.nl leaves
	 * other keys' values as the framework reads them.
	 */
	@Test
	void languageIsWrittenBesideTheFrameworkKeys(@TempDir Path dir) throws Exception {
		String bundles = "reference:file:a.jar,reference:file:org.apache.felix.scr-2.2.12.jar@2:start";
		File ini = Files.writeString(dir.resolve("config.ini"),
				"osgi.nl=en_US\nosgi.bundles=" + bundles + "\neclipse.product=com.quanenix.platform.ui.product\n").toFile();

		IniUtils.updateSetting(ini, IniUtils.NL_KEY, "zh_CN");

		assertEquals("zh_CN", IniUtils.getSetting(ini, IniUtils.NL_KEY));
		// getSetting alone would accept other spellings; the launcher's sed strips only an exact
		// "osgi.nl=" prefix, so the raw line must match.
		assertTrue(Files.readAllLines(ini.toPath()).contains("osgi.nl=zh_CN"));
		// Read with Properties, as the platform reads it, rather than through IniUtils.
		Properties framework = new Properties();
		try (FileReader reader = new FileReader(ini)) {
			framework.load(reader);
		}
		assertEquals(bundles, framework.getProperty("osgi.bundles"));
		assertEquals("com.quanenix.platform.ui.product", framework.getProperty("eclipse.product"));
	}
}
