/*
 * Sets up the address burner and the fastboot burner with the same fields their tabs set, runs
 * each job on the board that TabBoard drives, and checks the board's flash image files byte by
 * byte. Address and length are hex strings without 0x, so "100000" means 1M. Each test starts from
 * an emptied board folder with SPI as boot media. burn, erase and upload only schedule jobs, so
 * every call is followed by waitForJobs before the result is read.
 */
package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The address tab (AddressComposite → AddressBurner) and the boot tab (FastbootComposite → FastbootBurner) against
 * the board stand-in: the fields the tabs set (flash type, hex address and length without 0x, file), then the
 * tab's check and job.
 */
class AddressBootTabIT {

	/**
	 * Used to state image offsets: address 100000 hex is 1024 * K.
	 */
	private static final int K = 1024;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// The platform is started once for the class with chip DemoNand. tearDown restores the
		// earlier command-line mode and sets NAND back as boot media.
		TabBoard.setUp("DemoNand");
	}

	@AfterAll
	static void tearDown() {
		TabBoard.tearDown();
	}

	@BeforeEach
	void clearBoard() throws Exception {
		TabBoard.clear();
		// SPI is the media for each test unless the test switches, as bootTabBurnsTheBootImage
		// does.
		TabBoard.flash("spi");
	}

	/**
	 * Builds a new device and burner on each call. TabBoard.device also makes the device's context
	 * current in FastbootView, so the last burner built is the one the view works with.
	 */
	private static AddressBurner address(TransferWay way, String address, String length, Path file) {
		UnknownDevice device = TabBoard.device("DemoNand", way);
		AddressBurner burner = TabBoard.burner(device, AddressBurner.class);
		burner.setFlashType(FlashType.spi);
		burner.setAddress(address);
		burner.setLength(length);
		burner.setFile(file.toString());
		return burner;
	}

	@Test
	void burnEraseAndUploadOnSpiOverSerial() throws Exception {
		// The file is 300000 bytes, larger than the 0x20000 (131072) length, yet the check passes
		// and the whole file is expected at 1M.
		byte[] data = TabBoard.pattern(300000, 4);
		AddressBurner burner = address(TransferWay.Serial, "100000", "20000", Files.write(dir.resolve("a.bin"), data));
		assertNull(burner.checkBeforeBurn());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("spi.img"));
		assertArrayEquals(data, Arrays.copyOfRange(img, 1024 * K, 1024 * K + data.length));

		// erase the first 128K of it
		assertNull(burner.checkBeforeErase());
		// Erase uses the burner's length 0x20000, which is 128K, from 0x100000. So bytes 1M up to
		// 1M+128K must read 0xFF.
		burner.erase(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		img = Files.readAllBytes(TabBoard.DIR.resolve("spi.img"));
		for (int i = 1024 * K; i < 1024 * K + 128 * K; i++) {
			assertEquals((byte) 0xFF, img[i], "byte " + i);
		}

		// read 64K from 1M+128K back into a new file
		Path up = dir.resolve("up.bin");
		// 0x120000 is 1M+128K and 0x10000 is 64K. The expected bytes are data[128K..192K), which
		// lie past the erased range.
		burner = address(TransferWay.Serial, "120000", "10000", up);
		assertNull(burner.checkBeforeUpload());
		burner.upload(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertArrayEquals(Arrays.copyOfRange(data, 128 * K, 192 * K), Files.readAllBytes(up));
	}

	@Test
	void burnAndEraseChecksRefuseAnEmptyAddress() throws Exception {
		Path file = Files.write(dir.resolve("c.bin"), TabBoard.pattern(1000, 7));
		// A null from a check means it passed, so an empty address must draw a non-null refusal
		// from both the burn check and the erase check.
		assertNotNull(address(TransferWay.Serial, "", "20000", file).checkBeforeBurn());
		assertNotNull(address(TransferWay.Serial, "", "20000", file).checkBeforeErase());
	}

	@Test
	void burnOverNet() throws Exception {
		byte[] data = TabBoard.pattern(70000, 5);
		AddressBurner burner = address(TransferWay.Net, "40000", "20000", Files.write(dir.resolve("n.bin"), data));
		// Switches the burn to TFTP over loopback. Address 0x40000 is 256K into the image.
		TabBoard.net((UnknownDevice) burner.getBurnContext().getDeviceSetting(), TransferWay.Net);
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("spi.img"));
		assertArrayEquals(data, Arrays.copyOfRange(img, 256 * K, 256 * K + data.length));
		// The board log must show that the board fetched the file by name from the host server on
		// port 6969.
		assertTrue(TabBoard.log().contains("tftp get n.bin 127.0.0.1:6969"), TabBoard.log());
	}

	@Test
	void bootTabBurnsTheBootImage() throws Exception {
		// The boot tab writes to NAND, so the media is switched before the device is made. No
		// address is set, and the image is expected at offset 0 of nand.img.
		TabBoard.flash("nand");
		byte[] boot = TabBoard.pattern(5000, 6);
		UnknownDevice device = TabBoard.device("DemoNand", TransferWay.Serial);
		FastbootBurner burner = TabBoard.burner(device, FastbootBurner.class);
		burner.setFlashType(FlashType.nand);
		burner.setFile(Files.write(dir.resolve("fastboot.bin"), boot).toString());
		assertNull(burner.checkBeforeBurn());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertArrayEquals(boot, Arrays.copyOf(Files.readAllBytes(TabBoard.DIR.resolve("nand.img")), boot.length));
	}
}
