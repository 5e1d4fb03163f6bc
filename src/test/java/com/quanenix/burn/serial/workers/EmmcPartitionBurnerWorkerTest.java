/*
 * Builds eMMC images along the command-line path. A partition XML written to the temp directory is
 * parsed by EmmcImg, and its list is handed to an EmmcBurner. The burner checks the list with
 * checkCreateImage and writes the image with createImageCmdLine. Tests compare the image range by
 * range with the inputs and the fill byte. Sparse inputs are built here from a header, a raw chunk
 * and a don't-care chunk. Command-line mode, the fill preference and System.in are saved before
 * each test and restored after, because the image code reads them.
 */
package com.quanenix.burn.serial.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.cmdline.adapter.EmmcImg;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.sparse.SparseChunkHeader;
import com.quanenix.burn.sparse.SparseHeader;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The eMMC image of <code>--emmcimg</code> (and of the eMMC tab's "create image"): the table's checked files at their
 * start offsets, sparse images unsparsed, the rest filled with the image fill byte.
 */
class EmmcPartitionBurnerWorkerTest {

	private static final int K = 1024;
	/**
	 * Sparse block size kept tiny so that the unsparsed images stay a few dozen bytes.
	 */
	private static final int BLK = 16;
	/**
	 * Must match the "0xFF" fill preference set in the setup, or assertFilled would compare
	 * against the wrong byte.
	 */
	private static final byte FILL = (byte) 0xFF;

	@TempDir
	File dir;

	private boolean cmdLine;
	private String fill;
	/**
	 * Saved because one test feeds the device size through System.in.
	 */
	private InputStream in;

	@BeforeEach
	void cmdLineMode() {
		cmdLine = ToolUtils.isCmdLine();
		fill = PreferenceConfig.getImgFillData();
		in = System.in;
		ToolUtils.setCmdLine(true);
		PreferenceConfig.setImgFillData("0xFF");
	}

	@AfterEach
	void restore() {
		ToolUtils.setCmdLine(cmdLine);
		PreferenceConfig.setImgFillData(fill);
		System.setIn(in);
	}

	private File write(String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Bytes from + 7i, wrapping at 256; bytes(3, 1) is 1, 8, 15. Different from values keep each
	 * file's content distinct.
	 */
	private static byte[] bytes(int length, int from) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (from + i * 7);
		}
		return data;
	}

	/** A sparse image: 2 raw blocks, then totalBlks - 2 don't-care blocks. */
	private static byte[] sparse(int totalBlks, byte[] raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header fields: magic, major version 1, minor 0, file header size 28, chunk header size
		// 12, block size, total blocks, 2 chunks, checksum 0.
		out.writeBytes(ByteBuffer.allocate(SparseHeader.LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(0xED26FF3A)
				.putShort((short) 1).putShort((short) 0).putShort((short) 28).putShort((short) 12).putInt(BLK)
				.putInt(totalBlks).putInt(2).putInt(0).array());
		SparseChunkHeader chunk = new SparseChunkHeader();
		chunk.chunk_type = SparseChunkHeader.CHUNK_TYPE_RAW;
		chunk.chunk_sz = 2;
		// raw must hold exactly 2 * BLK bytes to match the 2 blocks the chunk claims.
		chunk.total_sz = SparseChunkHeader.LENGTH + raw.length;
		out.writeBytes(chunk.toBytes());
		out.writeBytes(raw);
		chunk.chunk_type = SparseChunkHeader.CHUNK_TYPE_DONT_CARE;
		// The don't-care chunk carries no data, so its total size is the header alone. sparse(6,
		// raw) unsparses to 6 * 16 = 96 bytes, of which only the first 32 come from raw.
		chunk.chunk_sz = totalBlks - 2;
		chunk.total_sz = SparseChunkHeader.LENGTH;
		out.writeBytes(chunk.toBytes());
		return out.toByteArray();
	}

	/**
	 * Sel 1 marks a checked partition, 0 an unchecked one. Start and length take strings such as
	 * "16K", or "-" for no length.
	 */
	private static String part(int sel, String name, String fileSystem, String start, String length, String file) {
		return "<Part Sel=\"" + sel + "\" PartitionName=\"" + name + "\" FlashType=\"emmc\" FileSystem=\"" + fileSystem
				+ "\" Start=\"" + start + "\" Length=\"" + length + "\" SelectFile=\"" + file + "\"/>\n";
	}

	/** Runs --emmcimg &lt;chip&gt; &lt;out&gt; &lt;xml&gt; the way CmdMain.makeEmmcImage does, without a chip file. */
	private int emmcImg(File out, String... parts) throws IOException {
		File xml = write("emmc.xml", ("<Partition_Info>\n" + String.join("", parts) + "</Partition_Info>\n")
				.getBytes(StandardCharsets.UTF_8));
		// The output path is the third argument and the XML the fourth. Both parse calls get
		// args.length - 1, that is 3.
		String[] args = { "--emmcimg", "chip", out.getPath(), xml.getPath() };
		EmmcImg emmcImg = new EmmcImg();
		assertTrue(emmcImg.parseOutputFile(args, args.length - 1));
		assertTrue(emmcImg.parseXmlPath(args, args.length - 1));
		EmmcBurner emmcBurner = new EmmcBurner(new UnknownDevice().getBurnContext());
		emmcBurner.setChildren(emmcImg.getPartitionList());
		// A null from checkCreateImage means the table passed; the first test below expects a
		// non-null refusal.
		assertNull(emmcBurner.checkCreateImage());
		IFastbootProgressMonitor monitor = new IFastbootProgressMonitor.NullProgressMonitor();
		monitor.getEvent().setBurner(emmcBurner);
		emmcBurner.setEmmcImgOutPath(emmcImg.getOutputPath());
		// Returns 0 on success and an error code otherwise, as the failure test shows.
		return emmcBurner.createImageCmdLine(monitor);
	}

	private static void assertRange(byte[] expected, byte[] image, int offset) {
		assertArrayEquals(expected, Arrays.copyOfRange(image, offset, offset + expected.length), "at " + offset);
	}

	private static void assertFilled(byte[] image, int from, int to) {
		byte[] filled = new byte[to - from];
		Arrays.fill(filled, FILL);
		assertRange(filled, image, from);
	}

	@Test
	void imageCheckRefusesALengthNotAlignedToTheSector() throws Exception {
		write("a.bin", bytes(100, 1));
		// 1000 bytes is not sector-aligned. The table is loaded with PartitionItem.load directly,
		// without going through EmmcImg.
		File xml = write("emmc.xml", ("<Partition_Info>\n" + part(1, "a", "none", "0", "1000b", "a.bin")
				+ part(1, "b", "none", "16K", "16K", "a.bin") + "</Partition_Info>\n").getBytes(StandardCharsets.UTF_8));
		EmmcBurner emmcBurner = new EmmcBurner(new UnknownDevice().getBurnContext());
		emmcBurner.setChildren(PartitionItem.load(xml, true).getChildren());
		assertNotNull(emmcBurner.checkCreateImage());
	}

	@Test
	void checkedFilesLandAtTheirStartsAndEverythingElseIsFill() throws IOException {
		byte[] fastboot = bytes(5000, 1);
		byte[] kernel = bytes(10000, 3);
		byte[] raw = bytes(2 * BLK, 5);
		write("fastboot.bin", fastboot);
		write("env.bin", bytes(16 * K, 9));
		write("kernel.bin", kernel);
		write("rootfs.ext4", sparse(6, raw));
		File out = new File(dir, "emmc.img");

		// fastboot at 0, env unchecked at 16K, nothing at 32K, kernel at 48K and rootfs at 64K,
		// each 16K long, so the image ends at 64K + 16K = 80K.
		assertEquals(0, emmcImg(out,
				part(1, "fastboot", "none", "0", "16K", "fastboot.bin"),
				part(0, "env", "none", "16K", "16K", "env.bin"),
				part(1, "kernel", "none", "48K", "16K", "kernel.bin"),
				part(1, "rootfs", "ext3/4", "64K", "16K", "rootfs.ext4")));

		byte[] image = Files.readAllBytes(out.toPath());
		assertEquals(80 * K, image.length);
		assertRange(fastboot, image, 0);
		// Fill runs from byte 5000 to 49152. The unchecked env file, filled with its own bytes,
		// must not appear.
		assertFilled(image, fastboot.length, 48 * K); // fastboot's tail, the gap and the unchecked env
		assertRange(kernel, image, 48 * K);
		assertFilled(image, 48 * K + kernel.length, 64 * K);
		assertRange(raw, image, 64 * K);
		// The rootfs unsparses to 96 bytes; only its first 32 are raw data and the rest of its 16K
		// is fill.
		assertFilled(image, 64 * K + raw.length, 80 * K); // don't-care blocks and the partition's tail
		// The temporary unsparsed file is removed after the image is made.
		assertFalse(new File(dir, "rootfs.ext4.unsparse").exists());
	}

	@Test
	void lastPartitionWithoutLengthTakesTheRestOfTheEnteredDeviceSize() throws IOException {
		byte[] fastboot = bytes(3000, 1);
		byte[] data = bytes(4000, 2);
		write("fastboot.bin", fastboot);
		write("data.bin", data);
		File out = new File(dir, "emmc.img");
		// A last partition with "-" as length makes the image code read the device size from
		// standard input; "96K" gives an image of 98304 bytes.
		System.setIn(new ByteArrayInputStream("96K\n".getBytes(StandardCharsets.UTF_8)));

		assertEquals(0, emmcImg(out,
				part(1, "fastboot", "none", "0", "16K", "fastboot.bin"),
				part(1, "data", "none", "32K", "-", "data.bin")));

		byte[] image = Files.readAllBytes(out.toPath());
		assertEquals(96 * K, image.length);
		assertRange(fastboot, image, 0);
		assertRange(data, image, 32 * K);
		assertFilled(image, 32 * K + data.length, 96 * K);
	}

	@Test
	void sparseImageLargerThanItsPartitionOnceUnsparsedFailsTheImage() throws IOException {
		write("fastboot.bin", bytes(3000, 1));
		// 2048 blocks of 16 bytes unsparse to 32768 bytes, twice the 16K partition. On disk the
		// file is only 28 + 12 + 32 + 12 = 84 bytes.
		write("rootfs.ext4", sparse(2 * K, bytes(2 * BLK, 5))); // 32K unsparsed, under 100 bytes on disk

		int result = emmcImg(new File(dir, "emmc.img"),
				part(1, "fastboot", "none", "0", "16K", "fastboot.bin"),
				part(1, "rootfs", "ext3/4", "16K", "16K", "rootfs.ext4"));

		assertEquals(BurnStatus.MAKE_EMMC_IMAGE_FAILED.getErrorCode(), result);
	}

	@Test
	void divisionIsHalfTheFreeDdrOnlyWhenThatHalfIsAbove32M() {
		long m = 1024L * 1024L;
		// 66M free halves to 33M, which is above 32M. With 0 free the result is 0.
		assertEquals(33 * m, EmmcPartitionBurnerWorker.getTempDivisionSize(66 * m));
		assertEquals(0, EmmcPartitionBurnerWorker.getTempDivisionSize(0)); // no "getinfo ddrfree" answer
	}
}
