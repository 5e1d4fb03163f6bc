package com.quanenix.burn.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.utilitily.ToolUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The memory fill (mw.b) that the workers send before a partition's data: the image fill byte of the settings
 * (preference.config on the command line) and a timeout from the length.
 */
class MWCommandTest {

	private final boolean cmdLine = ToolUtils.isCmdLine();
	private final String fill = PreferenceConfig.getImgFillData();

	@BeforeEach
	void cmdLineMode() {
		ToolUtils.setCmdLine(true);
	}

	@AfterEach
	void restore() {
		PreferenceConfig.setImgFillData(fill);
		ToolUtils.setCmdLine(cmdLine);
	}

	@Test
	void fillsWithTheConfiguredByte() {
		PreferenceConfig.setImgFillData("0xFF");
		assertEquals("mw.b 0x41000000 0xFF 0x2000", MWCommand.mwAddress("41000000", "2000").getCommand());
		PreferenceConfig.setImgFillData("0x00");
		assertEquals("mw.b 0x41000000 0x00 0x2000", MWCommand.mwAddress("41000000", "2000").getCommand());
	}

	@Test
	void lengthMayCarryTheHexPrefix() {
		MWCommand command = MWCommand.mwAddress("0x41000000", "0x300000");
		assertEquals("mw.b 0x41000000 0x00 0x300000", command.getCommand());
		assertEquals(0x300000 / 30, command.getTimeout());
	}
}
