/*
 * Makes image files on the host, with no board writes checked. There are three cases: a merged SPI
 * image from the two-row table, a merge whose check refuses overlapping rows, and a NAND image in
 * the layout of the chosen NAND IP. Every test starts from the table of TabBoard.table (boot.bin
 * at 0, kernel.bin at 512K), loaded into the burner as the partition composite does.
 */
package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.monitor.CmdMonitor;
import com.quanenix.burn.model.cmdline.adapter.NandImg;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.ip.NandIPCommon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that make files without a board (chip DemoNand): the merge tab's SPI image (MergeComposite → MergeBurner,
 * the job after its file dialog) and the partition tab's NAND image (PartitionComposite.handleCreateNandImage: the
 * chosen NAND IP, the first option of NandImageDialog, no randomizer).
 */
class ImageTabIT {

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

	@Test
	void mergeSpiImage() throws Exception {
		UnknownDevice device = TabBoard.device("DemoNand", TransferWay.Serial);
		MergeBurner burner = TabBoard.burner(device, MergeBurner.class);
		TabBoard.load(burner, TabBoard.table(dir, "spi"));
		assertTrue(burner.checkBeforeBurn() == null || burner.checkBeforeBurn().isOK());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		// The worker gets the tab's monitor before mergeImage. mergeImage then returns true on
		// success and takes its own CmdMonitor.
		burner.getBurnerWorker().setProgressMonitor(monitor);
		Path out = dir.resolve("merged.bin");
		assertTrue(burner.getBurnerWorker().mergeImage(new CmdMonitor(), out.toFile(), burner.getChildren(), false));
		byte[] img = Files.readAllBytes(out);
		// The merged file places each row's data at its Start: the boot pattern at 0 and the
		// kernel pattern at 512K.
		assertArrayEquals(TabBoard.pattern(3000, 1), Arrays.copyOf(img, 3000));
		assertArrayEquals(TabBoard.pattern(70000, 2), Arrays.copyOfRange(img, 512 * K, 512 * K + 70000));
	}

	@Test
	void mergeRefusesAnOverlapBehindAnUncheckedRow() throws Exception {
		UnknownDevice device = TabBoard.device("DemoNand", TransferWay.Serial);
		MergeBurner burner = TabBoard.burner(device, MergeBurner.class);
		// As loaded, fastboot spans 0 to 512K and kernel spans 512K to 1.5M.
		Path xml = TabBoard.table(dir, "spi");
		// kernel (512K, 1M) unchecked, then rootfs at 256K inside the checked fastboot (0, 512K)
		Files.writeString(xml, Files.readString(xml).replace("Sel=\"1\" PartitionName=\"kernel\"", "Sel=\"0\" PartitionName=\"kernel\"")
				.replace("</Partition_Info>", "\t<Part Sel=\"1\" PartitionName=\"rootfs\" FlashType=\"spi\" FileSystem=\"none\""
						+ " Start=\"256K\" Length=\"256K\" SelectFile=\"kernel.bin\"/>\n</Partition_Info>"));
		TabBoard.load(burner, xml);
		// The check must not pass. rootfs at 256K overlaps the checked fastboot row even though
		// the unchecked kernel row sits between them in the table, so overlaps are found between
		// rows that are not neighbours.
		assertFalse(burner.checkBeforeBurn() == null || burner.checkBeforeBurn().isOK());
	}

	@Test
	void nandImageOfThePartitionTable() throws Exception {
		UnknownDevice device = TabBoard.device("DemoNand", TransferWay.Serial);
		PartitionBurner burner = TabBoard.burner(device, PartitionBurner.class);
		TabBoard.load(burner, TabBoard.table(dir, "nand"));
		// A null or an OK status both count as passing.
		assertTrue(burner.checkCreateImage() == null || burner.checkCreateImage().isOK());
		// The IP is chosen from the device. The test asserts it is not null before using it.
		NandIPCommon nand = NandIPCommon.chooseNandVersion(device);
		assertNotNull(nand);
		nand.setCurSelectedNandWay("Nand");
		// Takes the first option offered; the block size passed below is also the first entry of
		// getBlockSizeSizes620, and false is the no-randomizer choice.
		FlashOption option = nand.getAvailableOptions(burner)[0];
		Path out = Files.createDirectories(dir.resolve("out"));
		nand.make(out.toString(), option, burner.getPratitionInfo().getChildren(), NandImg.getBlockSizeSizes620()[0], false,
				TabBoard.monitor(burner), new CmdMonitor());
		byte[] kernel = Files.readAllBytes(out.resolve("kernel.bin.burn"));
		// The length must be a whole number of 135168-byte units, that is 64 times (2048 + 64).
		assertEquals(0, kernel.length % (64 * (2048 + 64)), option.toString());
		// The first 1024 bytes of the output equal the start of kernel.bin.
		assertArrayEquals(Arrays.copyOf(TabBoard.pattern(70000, 2), 1024), Arrays.copyOf(kernel, 1024));
		// The fastboot row also yields a .burn file named after its source file, boot.bin.
		assertTrue(Files.exists(out.resolve("boot.bin.burn")));
	}
}
