package com.quanenix.burn.preferences;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Activator;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.CmdMain;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWTError;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The defaults the preference pages open with (FastbootPreferenceInitializer) are what their readers read: the same
 * names, and the JTAG small board model that the view, the JTAG worker and the signal test compare with.
 */
class FastbootPreferenceInitializerTest {

	private final boolean cmdLine = ToolUtils.isCmdLine();

	@AfterEach
	void tearDown() {
		FastbootView.setCurrentChipType(null);
		ToolUtils.setCmdLine(cmdLine);
		Activator.setPlugin(null);
	}

	@Test
	void readersGetTheDefaults() {
		// a TV chip lists another JTAG board first than the STB list the readers compare with
		FastbootView.setCurrentChipType("TV");
		initialize();
		FastbootView.setCurrentChipType("STB");

		String jtagModel = FastbootPreferences.getJtagSmallBoradModel();
		assertAll(() -> assertEquals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0], jtagModel),
				() -> assertEquals(JTAGPreferencePage.getJtagSmallModelTypeList()[0][0], jtagModel),
				() -> assertEquals(32L * FastbootPreferences.MBYTE_SIZE_1, FastbootPreferences.getUsbSpliteFileSize()),
				() -> assertEquals(32L * ToolUtils.SINGLESIZE, ToolUtils.getTftpSplitFileSize()),
				() -> assertTrue(FastbootPreferences.isCheckSameNetWork()),
				() -> assertTrue(FastbootPreferences.isDialogOn()),
				() -> assertTrue(FastbootPreferences.isTftpIgnoreBlockAck()),
				() -> assertEquals("900K", FastbootPreferences.getBaudRate()),
				() -> assertEquals(50, FastbootPreferences.getI2cDelay()),
				() -> assertEquals(30, FastbootPreferences.getI2cRetryCount()));
	}

	/** Runs the initializer on a fresh store, outside the workbench as the command line does. */
	private static void initialize() {
		IPreferenceStore store = new PreferenceStore();
		Activator.setPlugin(new Activator() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
		ToolUtils.setCmdLine(true);
		CmdMain.setChipName("DemoNand");
		try {
			new FastbootPreferenceInitializer().initializeDefaultPreferences();
		} catch (SWTError | NoClassDefFoundError e) {
			// the console colour defaults need a display; the defaults read here come before them
		}
		ToolUtils.setCmdLine(false);
	}
}
