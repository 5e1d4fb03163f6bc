package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DDR tab (DdrComposite → DdrBurner, chip DemoUsb over USB non-nude): the host serves the files of the chosen
 * folder that the board stand-in asks for with `usbtftp` requests until the user cancels.
 */
class DdrTabIT {

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		TabBoard.setUp("DemoUsb");
	}

	@AfterAll
	static void tearDown() {
		// Clears the requests so later classes on this board don't get them.
		TabBoard.setting("usbtftp", "");
		TabBoard.tearDown();
	}

	@Test
	void servesTheBoardsRequestsUntilCancelled() throws Exception {
		TabBoard.clear();
		byte[] ddr = TabBoard.pattern(70000, 5);
		Files.write(dir.resolve("ddr.bin"), ddr);
		// the board asks for ddr.bin, for a file outside the folder, then hands the DDR range back as back.bin
		TabBoard.setting("usbtftp", "0x41000000 ddr.bin;0x42000000 ../ddr.bin;0x41000000 back.bin 0x11170");
		DdrBurner burner = TabBoard.burner(TabBoard.device("DemoUsb", TransferWay.USBNonNude), DdrBurner.class);
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor, dir.toString());
		Path back = dir.resolve("back.bin");
		// Waits up to 20 s for back.bin to be written.
		long end = System.currentTimeMillis() + 20_000;
		while (!TabBoard.log().contains("-> " + back) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The DDR job serves requests until it is cancelled, so every job is cancelled here.
		for (Job job : Job.getJobManager().find(null)) {
			job.cancel();
		}
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertArrayEquals(ddr, Files.readAllBytes(back), TabBoard.log());
		String log = TabBoard.log();
		assertTrue(log.contains("USB_DownloadFile " + dir.resolve("ddr.bin") + " -> DDR 0x41000000"), log);
		// ../ddr.bin is outside the folder and never reaches DDR.
		assertFalse(log.contains("-> DDR 0x42000000"), log);
		// The refused request gets an error reply after the first download.
		assertTrue(log.indexOf("usb cmd: usbtftp error") > log.indexOf("ddr.bin -> DDR"), log);
	}
}
