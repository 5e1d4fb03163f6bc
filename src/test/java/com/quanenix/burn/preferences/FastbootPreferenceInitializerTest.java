package com.quanenix.burn.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * The JTAG small board model the preference pages open with (FastbootPreferenceInitializer) is the one that the
 * view, the JTAG worker and the signal test compare with.
 */
class FastbootPreferenceInitializerTest {

	/**
	 * Captured when the instance is created; JUnit creates one instance per test by default.
	 */
	private final boolean cmdLine = ToolUtils.isCmdLine();

	@AfterEach
	void tearDown() {
		FastbootView.setCurrentChipType(null);
		ToolUtils.setCmdLine(cmdLine);
		Activator.setPlugin(null);
	}

	@Test
	void jtagModelDefaultIsTheOneReadersCompareWith() {
		// a TV chip lists another JTAG board first than the STB list the readers compare with
		FastbootView.setCurrentChipType("TV");
		initialize();
		FastbootView.setCurrentChipType("STB");

		assertEquals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0], FastbootPreferences.getJtagSmallBoradModel());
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
