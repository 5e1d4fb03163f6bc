package com.quanenix.burn.packagers.nand.ip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.PageType;
import com.quanenix.burn.packagers.nand.ecc.ECCType;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NAND image of CmdMain --nandimg / NandImageDialog through NandIP620.make (2K page, 4-bit ECC, OOB 64,
 * 512K blocks): page layout, padding to whole blocks, and the pin-save inversion of the first two pages.
 */
class NandIP620Test {

	/**
	 * 512K / 2K = 256 pages per block, each written as 2048 + 64 = 2112 bytes.
	 */
	private static final int PAGE = 2048, OOB = 64, BLOCK = 512 * 1024;

	@TempDir
	File dir;

	/**
	 * The static settings changed by cmdLineMode, kept here so that restore can put them back.
	 */
	private boolean cmdLine;
	private boolean pinSave;
	private String chipNameType;
	private final List<String> warnings = new ArrayList<>();
	private final IFastbootProgressMonitor monitor = new IFastbootProgressMonitor.NullProgressMonitor() {
		@Override
		public void warnln(String warning) {
			warnings.add(warning);
		}
	};

	@BeforeEach
	void cmdLineMode() {
		cmdLine = ToolUtils.isCmdLine();
		pinSave = PreferenceConfig.isImgOpenPinSaveMode();
		chipNameType = FastbootView.getCurrentChipNameType();
		ToolUtils.setCmdLine(true);
		FastbootView.setCurrentChipNameType(null); // not an FMC chip: NFC620 sector table
	}

	@AfterEach
	void restore() {
		ToolUtils.setCmdLine(cmdLine);
		PreferenceConfig.setImgOpenPinSaveMode(pinSave);
		FastbootView.setCurrentChipNameType(chipNameType);
	}

	/** Makes the image of input as a checked partition at start (0 = fastboot), as CmdMain --nandimg does. */
	private File makeImage(File input, long start) {
		PartitionItem item = new PartitionItem();
		item.setChecked(true);
		item.setFileSystem(FileSystem.none);
		item.setFile(input);
		item.setStart(start);
		List<PartitionItem> partitions = new ArrayList<>();
		partitions.add(item);
		new NandIP620().make(dir.getPath(), new FlashOption(ECCType.Ecc4bit, PageType.Size2K, OOB), partitions, BLOCK,
				false, monitor, new NullProgressMonitor());
		// The image is written into dir, named after the input plus ".burn".
		return new File(dir, input.getName() + ".burn");
	}

	private byte[] make(File input, long start) throws IOException {
		File out = makeImage(input, start);
		assertTrue(out.exists());
		// The intermediate ".temp" file beside the input must be gone once make returns.
		assertFalse(new File(input.getPath() + ".temp").exists());
		return Files.readAllBytes(out.toPath());
	}

	@Test
	void imageHasOnePagePlusOobPerPageOfTheBlockPaddedInput() throws IOException {
		// 5000 bytes fill pages 0 and 1 (4096 bytes) plus 904 bytes of page 2, and are then padded
		// to a whole block.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + 1);
		}
		File input = new File(dir, "rootfs.bin");
		Files.write(input.toPath(), data);
		PreferenceConfig.setImgOpenPinSaveMode(true);
		// Start 1 rather than 0, so pin-save mode, although on, inverts nothing here.
		byte[] plain = make(input, 1L);

		// 256 pages × 2112 bytes = 540672 bytes, a single block.
		assertEquals(BLOCK / PAGE * (PAGE + OOB), plain.length);
		// first 1K sector + 2 + 30 control bytes, its ECC, then the rest of the page around the bad-block marker
		assertArrayEquals(Arrays.copyOfRange(data, 0, 1040), Arrays.copyOfRange(plain, 0, 1040));
		// The page data resumes at 1054, after 1054 − 1040 = 14 bytes of ECC.
		assertArrayEquals(Arrays.copyOfRange(data, 1040, 2034), Arrays.copyOfRange(plain, 1054, PAGE));
		assertEquals((byte) 0xFF, plain[PAGE]);
		assertEquals((byte) 0xFF, plain[PAGE + 1]);
		// The last 14 bytes of page 0's data (2034 to 2048) are placed after the two marker bytes,
		// at 2050 to 2064.
		assertArrayEquals(Arrays.copyOfRange(data, 2034, PAGE), Arrays.copyOfRange(plain, PAGE + 2, PAGE + 16));
		assertEquals(0, plain[PAGE + 58]); // empty-page flag: the last two control bytes
		assertEquals(0, plain[PAGE + 59]);
		int page2 = 2 * (PAGE + OOB);
		// Page 2 holds input bytes 4096 to 5000, 904 bytes.
		assertArrayEquals(Arrays.copyOfRange(data, 2 * PAGE, 2 * PAGE + 904), Arrays.copyOfRange(plain, page2, page2 + 904));
		byte[] padding = new byte[1040];
		Arrays.fill(padding, (byte) 0xFF);
		int page3 = 3 * (PAGE + OOB);
		// Page 3 is past the input, so its first sector and control bytes are all fill.
		assertArrayEquals(padding, Arrays.copyOfRange(plain, page3, page3 + 1040));

		// a partition at 0 in pin-save mode: page 0 sector 1 (2K/4bit) and page 1 sector 2 (256 pages per block) inverted
		byte[] inverted = plain.clone();
		for (int i = 0; i < 32; i++) {
			// Page 0 is inverted at bytes 32 to 64, and page 1 at bytes 64 to 96 of its page; each
			// range is 32 bytes.
			inverted[32 + i] = (byte) ~plain[32 + i];
			inverted[PAGE + OOB + 64 + i] = (byte) ~plain[PAGE + OOB + 64 + i];
		}
		assertArrayEquals(inverted, make(input, 0L));
		PreferenceConfig.setImgOpenPinSaveMode(false);
		// With pin-save off, start 0 gives exactly the bytes of start 1, so the start offset alone
		// changes nothing in the image.
		assertArrayEquals(plain, make(input, 0L));
	}

	@Test
	void missingInputIsReportedAndMakesNoImage() {
		File out = makeImage(new File(dir, "absent.bin"), 0L);
		// The warning must match this text exactly.
		assertTrue(warnings.contains("FAILED! (Source file not found.)"));
		assertFalse(out.exists());
	}
}
