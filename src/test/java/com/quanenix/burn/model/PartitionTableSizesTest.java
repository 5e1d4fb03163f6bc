/*
 * Writes a four-row partition table into a temporary folder, loads it through PartitionItem.load,
 * and checks two things for each row: the byte values that Start and Length parse to, and the
 * unit-suffixed text that the row's toString writes back. Each row uses a different input form:
 * hex, plain decimal, K/M/G suffixes, a b suffix and "-". The shared assertSize helper labels
 * every failure with the partition name.
 */
package com.quanenix.burn.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A partition table's Start and Length are read into bytes (hex, decimal, K/M/G, b) and written back with the largest
 * whole unit.
 */
class PartitionTableSizesTest {

	@Test
	void sizesLoadToBytesAndSaveWithUnits(@TempDir Path dir) throws Exception {
		// The table has to be a real file because PartitionItem.load takes a File; @TempDir
		// deletes it after the test.
		File xml = dir.resolve("partition.xml").toFile();
		Files.write(xml.toPath(), ("<Partition_Info>\n"
				+ "<Part Sel=\"1\" PartitionName=\"fastboot\" FlashType=\"spi nand/nand\" FileSystem=\"none\" Start=\"0\" Length=\"0x100000\" SelectFile=\"\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"kernel\" FlashType=\"nand\" FileSystem=\"none\" Start=\"1M\" Length=\"4096b\" SelectFile=\"\"/>\n"
				+ "<Part Sel=\"0\" PartitionName=\"env\" FlashType=\"spi nor\" FileSystem=\"none\" Start=\"1028K\" Length=\"1000\" SelectFile=\"\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"rootfs\" FlashType=\"emmc\" FileSystem=\"none\" Start=\"2G\" Length=\"-\" SelectFile=\"\"/>\n"
				+ "</Partition_Info>\n").getBytes(StandardCharsets.UTF_8));

		List<PartitionItem> parts = PartitionItem.load(xml, false).getChildren();

		assertEquals(4, parts.size());
		// 0x100000 is 1048576 bytes, written back as 1M. A Start of 0 comes back as 0G, so zero is
		// written with G.
		assertSize(parts.get(0), 0, 0x100000, "Start=\"0G\"", "Length=\"1M\"");
		// 1M parses to 1048576 bytes. 4096b is 4096 bytes, and since 1024 divides it exactly it is
		// written back as 4K.
		assertSize(parts.get(1), 1024 * 1024, 4096, "Start=\"1M\"", "Length=\"4K\"");
		// 1028K is 1052672 bytes, and 1028 is not a multiple of 1024, so K is the largest whole
		// unit. The unsuffixed 1000 is read as decimal bytes and comes back with the b suffix
		// because 1000 is not a multiple of 1024.
		assertSize(parts.get(2), 1028 * 1024, 1000, "Start=\"1028K\"", "Length=\"1000b\"");
		// 2 * 1024^3 is 2147483648, one past Integer.MAX_VALUE, so the expected value is computed
		// in long with 2L. A Length of "-" loads as -1 and is written back as "-".
		assertSize(parts.get(3), 2L * 1024 * 1024 * 1024, -1, "Start=\"2G\"", "Length=\"-\"");
	}

	/**
	 * Compares the parsed numbers with the row's name as the failure message, then searches the
	 * row's toString text for each expected attribute, so the check holds whatever order the
	 * attributes are written in.
	 */
	private static void assertSize(PartitionItem part, long start, long length, String savedStart, String savedLength) {
		assertEquals(start, part.getStart(), part.getName());
		assertEquals(length, part.getLength(), part.getName());
		String saved = part.toString();
		assertTrue(saved.contains(savedStart) && saved.contains(savedLength), saved);
	}
}
