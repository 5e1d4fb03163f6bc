package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.monitor.CmdMonitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The eMMC tab (EmmcComposite → EmmcBurner, chip DemoEmmc) and the common tab (CommonComposite → CommonBurner, chip
 * DemoCommon over USB) against the board stand-in booting from eMMC: burn, upload, erase all and the eMMC image.
 */
class EmmcTabIT {

	private static final int K = 1024;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		TabBoard.setUp("DemoEmmc");
	}

	@AfterAll
	static void tearDown() {
		TabBoard.tearDown();
	}

	@BeforeEach
	void clearBoard() throws Exception {
		TabBoard.clear();
		TabBoard.flash("emmc");
	}

	private static void assertPartitions(byte[] img) {
		assertArrayEquals(TabBoard.pattern(3000, 1), Arrays.copyOf(img, 3000));
		assertArrayEquals(TabBoard.pattern(70000, 2), Arrays.copyOfRange(img, 512 * K, 512 * K + 70000));
	}

	@Test
	void emmcTabBurnUploadEraseAllAndImage() throws Exception {
		UnknownDevice device = TabBoard.device("DemoEmmc", TransferWay.Serial);
		EmmcBurner burner = TabBoard.burner(device, EmmcBurner.class);
		TabBoard.load(burner, TabBoard.table(dir, "emmc"));
		assertTrue(burner.checkBeforeBurn().isOK());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertPartitions(Files.readAllBytes(TabBoard.DIR.resolve("emmc.img")));

		// upload: the kernel partition read back into a file of the table
		Path up = dir.resolve("kernel.up");
		burner.getChildren().get(0).setChecked(false);
		burner.getChildren().get(1).setFile(up.toFile());
		assertTrue(burner.checkBeforeUpload() == null || burner.checkBeforeUpload().isOK());
		burner.upload(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertArrayEquals(TabBoard.pattern(70000, 2), Arrays.copyOf(Files.readAllBytes(up), 70000));

		// "Erase all" of the eMMC tab is the burner's erase
		burner.erase(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("emmc.img"));
		assertEquals(-1, Arrays.mismatch(new byte[1536 * K], Arrays.copyOf(img, 1536 * K)));

		// the image of "Create eMMC image": what its job runs after the file dialog
		TabBoard.load(burner, TabBoard.table(dir, "emmc"));
		assertTrue(burner.checkCreateImage() == null || burner.checkCreateImage().isOK());
		Path image = dir.resolve("emmc.bin");
		assertTrue(burner.getBurnerWorker().createImage(new CmdMonitor(), image.toFile(), burner.getChildren(), false));
		assertPartitions(Files.readAllBytes(image));
	}

	@Test
	void commonTabBurnsAndErasesAllOverUsb() throws Exception {
		UnknownDevice device = TabBoard.device("DemoCommon", TransferWay.USBBootrom);
		CommonBurner burner = TabBoard.burner(device, CommonBurner.class);
		TabBoard.load(burner, TabBoard.table(dir, "emmc"));
		assertTrue(burner.checkBeforeBurn() == null || burner.checkBeforeBurn().isOK());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertPartitions(Files.readAllBytes(TabBoard.DIR.resolve("emmc.img")));
		assertTrue(TabBoard.log().contains("usb cmd: mmc write"), TabBoard.log());

		// erase all fills the whole card with the image fill value (0x00)
		burner.eraseAll(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("emmc.img"));
		assertArrayEquals(new byte[64 * K * K], img);
	}
}
