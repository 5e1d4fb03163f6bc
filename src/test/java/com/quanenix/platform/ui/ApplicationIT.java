package com.quanenix.platform.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the platform the way users do (gui.sh on the install area target/gui, under xvfb-run) with the start probe
 * fragment added to a copy of its config.ini; fails when the window, the platform perspective, the welcome view, the
 * device/tools/language menus, the tool_entry tool bar or the bundles' contributions are missing, or when a platform
 * job the probe then runs from the window fails (tool bar, device menu, preference page, configuration export,
 * updater; see StartProbe).
 * The fresh instance area holds what the chip-selection dialog leaves after a user's first start (the first chip of the
 * install area's chip list as current chip, popup off), since that modal dialog would wait for a user.
 */
class ApplicationIT {

	@Test
	void platformStartsWithItsWindow(@TempDir Path tmp) throws Exception {
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Path data = tmp.resolve("data");
		GuiLaunch.withProbe(configuration, "com.quanenix.platform.ui.tests.jar");
		// Takes the first name attribute in the file. In a list like DeviceManagerTest's LIST_A
		// that is the chip's own name, Hi3516, because it comes before its tools' names.
		Matcher chip = Pattern.compile("name=\"([^\"]+)\"").matcher(
				Files.readString(Path.of("target/gui/Resources/Common/ChipProperties/PlatformConfiguration")));
		assertTrue(chip.find(), "no chip in the install area's chip list");
		GuiLaunch.currentChip(data, chip.group(1));

		// -a lets xvfb-run pick a free display number, so runs on one host do not clash.
		String why = GuiLaunch.run(new ProcessBuilder("xvfb-run", "-a", "./gui.sh", "-configuration",
				configuration.toString(), "-data", data.toString()), tmp.resolve("gui.log"), data);
		Path result = data.resolve("start-probe.txt");
		assertTrue(Files.exists(result), () -> "the probe wrote no result:\n" + why);
		// The probe writes "OK" only when nothing was missing. Otherwise the file holds the
		// missing items, shown here with the log.
		assertEquals("OK", Files.readString(result), why);
	}
}
