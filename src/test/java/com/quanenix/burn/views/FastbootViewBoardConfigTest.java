/*
 * Tests that board settings saved from the view come back, in order and without duplicates, from
 * BoardConfig.load(), and that storing a shortened list deletes an entry. Each test gets a fresh
 * in-memory preference store through a replaced plugin instance, and a BurnContext whose board
 * config the view saves. tearDown clears the view's context and the plugin, and restores the
 * command-line flag.
 */
package com.quanenix.burn.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanenix.burn.Activator;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The board settings' Save button (FastbootView) and the list ConfigDialog shows, loads from and deletes from: the saved
 * configs in the preference vendor.burn.config.client.wholeConfig.
 */
class FastbootViewBoardConfigTest {

	/**
	 * Each constant is one saved config as BoardConfig.toString() prints it: MAC, IP, subnet mask
	 * and gateway, comma-separated; show() splits it back into these four fields.
	 */
	private static final String FIRST = "00:11:22:33:44:56,192.168.1.50,255.255.255.0,192.168.1.1";
	private static final String SECOND = "00:11:22:33:44:60,10.0.0.60,255.0.0.0,10.0.0.1";

	private boolean cmdLine;
	private BoardConfig board;

	@BeforeEach
	void setUp() {
		IPreferenceStore store = new PreferenceStore();
		// The anonymous subclass makes getPreferenceStore return the fresh store, so saves made in
		// one test never reach another.
		Activator.setPlugin(new Activator() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
		// Kept so tearDown can put back the flag this setup changes.
		cmdLine = ToolUtils.isCmdLine();
		// made in command-line mode, which leaves out the serial ports of the board's library
		ToolUtils.setCmdLine(true);
		BurnContext context = new BurnContext();
		ToolUtils.setCmdLine(false);
		FastbootView.setBurnContext(context);
		board = context.getBoardConfig();
	}

	@AfterEach
	void tearDown() {
		FastbootView.setBurnContext(null);
		ToolUtils.setCmdLine(cmdLine);
		Activator.setPlugin(null);
	}

	@Test
	void savedConfigsAreListedLoadedAndDeleted() {
		FastbootView view = new FastbootView();
		show(FIRST);
		// Saving the same settings twice still leaves FIRST in the list only once, as the
		// assertion below shows.
		view.handSaveCongig();
		view.handSaveCongig();
		show(SECOND);
		view.handSaveCongig();

		List<BoardConfig> configs = BoardConfig.load();
		assertEquals(List.of(FIRST, SECOND), configs.stream().map(BoardConfig::toString).toList());
		BoardConfig loaded = configs.get(1);
		assertEquals(List.of("00:11:22:33:44:60", "10.0.0.60", "255.0.0.0", "10.0.0.1"),
				List.of(loaded.getMac(), loaded.getIp(), loaded.getSubnetMask(), loaded.getGateway()));

		// Deleting works on the loaded list: drop an entry, serialise the rest with save() and
		// store that string in the preference.
		configs.remove(0);
		FastbootPreferences.CONFIG.setClientWholeConfig(BoardConfig.save(configs));
		assertEquals(List.of(SECOND), BoardConfig.load().stream().map(BoardConfig::toString).toList());

		// Entries are separated by ';'; the first entry has only MAC and IP, is dropped on load,
		// and so only SECOND comes back.
		FastbootPreferences.CONFIG.setClientWholeConfig("00:11:22:33:44:56,192.168.1.50;" + SECOND);
		assertEquals(List.of(SECOND), BoardConfig.load().stream().map(BoardConfig::toString).toList());
	}

	/** The board settings as the view's editors set them. */
	private void show(String config) {
		String[] fields = config.split(",");
		board.setMac(fields[0]);
		board.setIp(fields[1]);
		board.setSubnetMask(fields[2]);
		board.setGateway(fields[3]);
	}
}
