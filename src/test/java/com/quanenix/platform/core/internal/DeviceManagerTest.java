/*
 * Checks DeviceManager.updateDevices, which reads a chip list XML file into the device preferences
 * and either replaces the stored list or merges into it, depending on its boolean second argument.
 * The manager is a singleton shared by all tests, so each test first loads a list in replace mode
 * to start from known chips. getAllDevices().toString() prints each chip as
 * id@name@productionLine, followed by its tools as ':'-joined id@name@param entries.
 */
package com.quanenix.platform.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.core.PlatformCoreActivator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importing a chip list (PlatformConfiguration) into the device preferences.
 */
class DeviceManagerTest {

	/**
	 * Two chips; Hi3516 has one tool with a param and one without.
	 */
	private static final String LIST_A = "<Chips>"
			+ "<Chip id=\"0x3516\" name=\"Hi3516\" productionLine=\"IPC\">"
			+ "<Tool id=\"BurnTool\" name=\"Burn\" param=\"type=hi3516\"/><Tool id=\"Flasher\" name=\"Flash\"/></Chip>"
			+ "<Chip id=\"0x3519\" name=\"Hi3519\" productionLine=\"IPC\"><Tool id=\"BurnTool\" name=\"Burn\"/></Chip>"
			+ "</Chips>";

	/**
	 * Shares Hi3516 with LIST_A but with Flasher only, and adds Hi3798, which has no tools.
	 */
	private static final String LIST_B = "<Chips>"
			+ "<Chip id=\"0x3516\" name=\"Hi3516\" productionLine=\"IPC\"><Tool id=\"Flasher\" name=\"Flash\"/></Chip>"
			+ "<Chip id=\"0x3798\" name=\"Hi3798\" productionLine=\"STB\"/>"
			+ "</Chips>";

	@TempDir
	Path dir;

	private final DeviceManager manager = (DeviceManager) DeviceManager.getInstance();

	@BeforeAll
	static void startPlatform() throws Exception {
		// Starts the shared preferences framework; the core activator is started only when no
		// default exists, since another test class in the same JVM may already have started it.
		PreferencesFramework.start();
		if (PlatformCoreActivator.getDefault() == null) {
			new PlatformCoreActivator().start(PreferencesFramework.start());
		}
	}

	private File write(String name, String xml) throws Exception {
		return Files.writeString(dir.resolve(name), xml).toFile();
	}

	@Test
	void replaceStoresTheFileAsTheWholeList() throws Exception {
		manager.updateDevices(write("b", LIST_B), true, false);
		// Loading A in replace mode drops Hi3798, which B left behind.
		manager.updateDevices(write("a", LIST_A), true, false);

		assertEquals("[0x3516@Hi3516@IPC:BurnTool@Burn@type=hi3516:Flasher@Flash@, 0x3519@Hi3519@IPC:BurnTool@Burn@]",
				manager.getAllDevices().toString());
		Chip chip = manager.findChipByName("Hi3516");
		assertEquals("IPC", chip.getProductionLine());
		assertEquals("type=hi3516", chip.getToolList().get(0).getParam());
		// A tool without a param attribute gets an empty param, not null.
		assertEquals("", chip.getToolList().get(1).getParam());
	}

	@Test
	void appendKeepsOldChipsAndMergesToolsOfTheSameChip() throws Exception {
		manager.updateDevices(write("a", LIST_A), true, false);
		// In the merged result the file's chips come first, then the old chips the file lacks; a
		// chip in both keeps the file's tools followed by the old tools it lacks, so Hi3516 has
		// Flasher then BurnTool, two in all.
		manager.updateDevices(write("b", LIST_B), false, false);

		assertEquals("[0x3516@Hi3516@IPC:Flasher@Flash@:BurnTool@Burn@type=hi3516, 0x3798@Hi3798@STB, "
				+ "0x3519@Hi3519@IPC:BurnTool@Burn@]", manager.getAllDevices().toString());
		assertEquals(2, manager.findChipByName("Hi3516").getToolList().size());
		assertEquals(0, manager.findChipByName("Hi3798").getToolList().size());
	}

	@Test
	void malformedFileFailsAndLeavesTheListAlone() throws Exception {
		manager.updateDevices(write("a", LIST_A), true, false);

		// Unclosed XML fails, and a missing file fails even in replace mode; neither call changes
		// the two chips of LIST_A.
		assertThrows(Exception.class, () -> manager.updateDevices(write("bad", "<Chips><Chip id=\"1\">"), false, false));
		assertThrows(Exception.class, () -> manager.updateDevices(new File(dir.toFile(), "missing"), true, false));
		assertEquals(2, manager.getAllDevices().size());
	}
}
