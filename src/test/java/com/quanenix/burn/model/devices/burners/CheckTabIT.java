package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.serial.workers.WorkerUtility;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The bad block tab (BadCheckComposite → BadCheckBurner, chip DemoNand) against the board stand-in, whose NAND has a
 * bad block at BOARD_NAND_BAD (0x1e00000 of 32M, 128K blocks) until a scrub.
 */
class CheckTabIT {

	private static final int K = 1024;

	@BeforeAll
	static void setUp() throws Exception {
		TabBoard.setUp("DemoNand");
	}

	@AfterAll
	static void tearDown() {
		TabBoard.tearDown();
	}

	@BeforeEach
	void clearBoard() throws Exception {
		TabBoard.clear();
		// Each test starts on an empty board with NAND flash.
		TabBoard.flash("nand");
	}

	@Test
	void badBlockCheckAndNandScrub() throws Exception {
		BadCheckBurner burner = TabBoard.burner(TabBoard.device("DemoNand", TransferWay.Serial), BadCheckBurner.class);
		assertNull(burner.checkBeforeCheck());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.check(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		// what BadCheckComposite.updateDataModel reads off the event's message for the bar
		String message = monitor.getEvent().getMessage();
		// The bad block address is printed as 8 hex digits: 0x1e00000 is 01e00000.
		assertTrue(message.contains("bad blocks:") && message.contains("01e00000"), message);
		// 32 * K * K = 32M, the chip size parsed out of the same message.
		assertEquals(32 * K * K, WorkerUtility.ReceiveHelper.getNandChipSize(message), message);
		assertEquals(128 * K, WorkerUtility.ReceiveHelper.getNandBlockSize(message), message);

		// Fills the first 1M with 0x5A, so the scrub's erase shows as 0xFF.
		byte[] old = new byte[1024 * K];
		Arrays.fill(old, (byte) 0x5A);
		Files.write(TabBoard.DIR.resolve("nand.img"), old);
		burner.eraseBad(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertTrue(TabBoard.log().contains("serial cmd: nand scrub -> OK"), TabBoard.log());
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("nand.img"));
		// Samples one byte every 4K.
		for (int i = 0; i < img.length; i += 4 * K) {
			assertEquals((byte) 0xFF, img[i], "byte " + i);
		}

		// checked again: the message holds this check's "nand bad" reply ahead of any [EOT], and no bad block
		burner.check(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		message = monitor.getEvent().getMessage();
		int eot = message.indexOf("[EOT]");
		assertTrue(message.contains("bad blocks:") && (eot == -1 || eot > message.indexOf("bad blocks:")), message);
		// The scrub cleared the bad block.
		assertFalse(message.contains("01e00000"), message);
	}
}
