package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.PartitionItem;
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
 * The partition tab (PartitionComposite): the table loaded from its XML, edited, saved, and burned / erased through
 * the PartitionBurner the tab holds, against the board stand-in.
 */
class PartitionTabIT {

	private static final int K = 1024;

	@TempDir
	Path dir;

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
		TabBoard.flash("nand");
	}

	@Test
	void loadEditSaveAndBurnOverSerial() throws Exception {
		UnknownDevice device = TabBoard.device("DemoNand", TransferWay.Serial);
		PartitionBurner burner = TabBoard.burner(device, PartitionBurner.class);
		TabBoard.load(burner, TabBoard.table(dir, "nand"));

		// edit: a third row, then save and load the saved table
		PartitionItem rootfs = new PartitionItem();
		rootfs.setName("rootfs");
		// The new row takes flash type and file system from the first row, so it matches the
		// table.
		rootfs.setFlashType(burner.getChildren().get(0).getFlashType());
		rootfs.setFileSystem(burner.getChildren().get(0).getFileSystem());
		// 1536K = 1.5M, where the kernel (512K + 1M) ends. The 2M length is more than the
		// 200000-byte file.
		rootfs.setStart(1536 * K);
		rootfs.setLength(2048 * K);
		rootfs.setChecked(true);
		rootfs.setFile(Files.write(dir.resolve("rootfs.bin"), TabBoard.pattern(200000, 3)).toFile());
		burner.getChildren().add(rootfs);
		Path saved = dir.resolve("saved.xml");
		// Saved and reloaded, so the burn runs on the rows read back from the saved XML.
		PartitionItem.save(saved.toFile(), burner.getPratitionInfo());
		TabBoard.load(burner, saved);
		assertEquals(3, burner.getChildren().size());

		assertNull(burner.checkBeforeBurn());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);

		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("nand.img"));
		assertArrayEquals(TabBoard.pattern(3000, 1), Arrays.copyOf(img, 3000));
		assertArrayEquals(TabBoard.pattern(70000, 2), Arrays.copyOfRange(img, 512 * K, 512 * K + 70000));
		assertArrayEquals(TabBoard.pattern(200000, 3), Arrays.copyOfRange(img, 1536 * K, 1536 * K + 200000));
	}

	/** Old data over the first 4M of the NAND. */
	private static void oldData() throws Exception {
		// 4M of 0x5A, so anything erased reads 0xFF.
		byte[] old = new byte[4096 * K];
		Arrays.fill(old, (byte) 0x5A);
		Files.write(TabBoard.DIR.resolve("nand.img"), old);
	}

	@Test
	void eraseAndEraseAll() throws Exception {
		UnknownDevice device = TabBoard.device("DemoNand", TransferWay.Serial);
		PartitionBurner burner = TabBoard.burner(device, PartitionBurner.class);
		TabBoard.load(burner, TabBoard.table(dir, "nand"));
		oldData();
		assertNull(burner.checkBeforeErase());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.erase(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("nand.img"));
		// Erase clears only the table's partitions, up to 1536K, and the rest stays 0x5A. One byte
		// every 512 is sampled.
		for (int i = 0; i < img.length; i += 512) {
			assertEquals(i < 1536 * K ? (byte) 0xFF : (byte) 0x5A, img[i], "byte " + i);
		}

		oldData();
		// Erase all clears all 4M.
		burner.eraseAll(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		img = Files.readAllBytes(TabBoard.DIR.resolve("nand.img"));
		for (int i = 0; i < img.length; i += 512) {
			assertEquals((byte) 0xFF, img[i], "byte " + i);
		}
	}

	@Test
	void burnSpiTableOverNet() throws Exception {
		TabBoard.flash("spi");
		UnknownDevice device = TabBoard.device("DemoNand", TransferWay.Net);
		// The device's network settings have to be in place before a Net burn.
		TabBoard.net(device, TransferWay.Net);
		PartitionBurner burner = TabBoard.burner(device, PartitionBurner.class);
		TabBoard.load(burner, TabBoard.table(dir, "spi"));
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("spi.img"));
		assertArrayEquals(TabBoard.pattern(3000, 1), Arrays.copyOf(img, 3000));
		assertArrayEquals(TabBoard.pattern(70000, 2), Arrays.copyOfRange(img, 512 * K, 512 * K + 70000));
		assertTrue(TabBoard.log().contains("tftp get kernel.bin 127.0.0.1:6969 -> 70000 bytes"), TabBoard.log());
	}
}
