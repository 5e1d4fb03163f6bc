package com.quanenix.burn.ui.burners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quanenix.platform.ui.GuiLaunch;

/**
 * The burn tabs that show their results only in the workbench, worked by the probe BurnTabsProbe in the platform
 * started as users do (gui.sh on target/gui under xvfb-run, the probe fragment added to a copy of its config.ini)
 * against the board stand-in in a folder of its own, DQ line 10 of its second DDR PHY failing training: CheckSum (a file
 * of odd length refused, CRC-16 and sum of a 40-byte file), the partition tab's Pro-USB package and burn, DDR check
 * (the DDR0/DDR1 panel), on chip DemoEmmc board check (its text and the LightView lights), on chip DemoFlasher the
 * upload tab (the flash's first 4K back, with its completion dialog), on chip DemoUsb a DDR burn ended by the Cancel
 * of its progress dialog.
 */
class BurnTabsIT {

	private static final int K = 1024;

	@Test
	void tabsShowTheirResults(@TempDir Path tmp) throws Exception {
		Path configuration = Files.createDirectories(tmp.resolve("configuration"));
		Path data = tmp.resolve("data");
		Path board = tmp.resolve("board");
		// Adds the probe fragment to this configuration copy so it runs inside the launched
		// workbench.
		GuiLaunch.withProbe(configuration, "com.quanenix.burn.tabtests.jar");
		GuiLaunch.currentChip(data, "DemoNand");
		Path tabs = Files.createDirectories(data.resolve("tabs"));
		byte[] sum = pattern(40, 3);
		Files.write(tabs.resolve("sum.bin"), sum);
		// 6 bytes is not a multiple of 4, so the CheckSum tab refuses the file.
		Files.write(tabs.resolve("odd.bin"), new byte[6]);
		byte[] boot = pattern(4096, 1);
		byte[] kernel = pattern(70000, 2);
		Files.write(tabs.resolve("boot.bin"), boot);
		Files.write(tabs.resolve("kernel.bin"), kernel);
		// The fastboot partition starts at 0 and the kernel partition at 512K; the nand.img checks
		// below read those offsets.
		String part = "\t<Part Sel=\"1\" PartitionName=\"%s\" FlashType=\"nand\" FileSystem=\"none\" Start=\"%s\" Length=\"%s\" SelectFile=\"%s\"/>\n";
		Files.writeString(tabs.resolve("table.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Partition_Info>\n"
				+ String.format(part, "fastboot", "0", "512K", "boot.bin")
				+ String.format(part, "kernel", "512K", "1M", "kernel.bin") + "</Partition_Info>\n");

		ProcessBuilder builder = new ProcessBuilder("xvfb-run", "-a", "./gui.sh", "-configuration",
				configuration.toString(), "-data", data.toString());
		builder.environment().put("BOARD_DIR", board.toString());
		// DDR1's DQ10 fails training, which the probe reports as a red DDR1 panel listing [DQ10].
		builder.environment().put("BOARD_DDR_BAD_DQ", "1:10");
		String why = GuiLaunch.run(builder, tmp.resolve("gui.log"), data);
		Path result = data.resolve("tabs-probe.txt");
		assertTrue(Files.exists(result), () -> "the probe wrote no result:\n" + why);

		List<String> shown = Files.readAllLines(result);
		String boardText = shown.stream().filter(l -> l.startsWith("board ")).findFirst().orElse("");
		assertTrue(boardText.contains("SDK Version: 1.0.0 | Reg Name: DDR"), String.join("\n", shown));
		// The board text is matched above by its content only, so it is removed before the exact
		// list comparison.
		shown.remove(boardText);
		// Removed only if present, so the list matches whether or not this dialog appeared.
		shown.remove("dialog BurnTool: User Cancelled!"); // only when the Cancel lands in a call of the USB library
		// Entries follow the probe's order of steps. The algorithm combo is toggled before each
		// check, so odd.bin and the second sum.bin run share one algorithm.
		assertEquals(List.of(
				"dialog Checksum result:: The file length must be a multiple of 4 bytes.",
				"checksum odd.bin Cumulative Sum ''",
				String.format("checksum sum.bin CRC-16 '0x%04x'", crc16(sum)),
				String.format("checksum sum.bin Cumulative Sum '0x%08x'", byteSum(sum)),
				"pro-usb table 2 check null last true",
				"dialog BurnTool: The USB package was created.",
				"dialog BurnTool: Burn succeeded.",
				"ddr DDR0 green init :0x00000000|AC or CLK or DQS:/|ZQ :Pass|DQ :Pass failed []",
				"ddr DDR1 red init :0x00000000|AC or CLK or DQS:/|ZQ :Pass|DQ :Fail failed [DQ10]",
				"light Serial green", "light CPU green", "light Read eMMC green", "light Read SD green",
				"light Bootrom green", "light DDR Init green", "light DDR Training green", "light Boot Start green",
				"light Flash Type Match red", "light eMMC Flash green", "light NAND Flash green", "light TFTP white",
				"dialog BurnTool: Upload succeeded.",
				"ddr burn progress dialog true", "ddr burn running false"),
				shown, why);

		// the package: the table with bare file names, and the files
		Map<String, byte[]> zip = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(tabs.resolve("out/Pro_usb.zip")))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				zip.put(e.getName(), in.readAllBytes());
			}
		}
		// Exactly the two partition files and partition.xml.
		assertEquals(3, zip.size(), zip.keySet().toString());
		assertArrayEquals(boot, zip.get("boot.bin"));
		assertArrayEquals(kernel, zip.get("kernel.bin"));
		// The package's table is read as GB2312.
		String table = new String(zip.get("partition.xml"), "GB2312");
		assertTrue(table.contains("SelectFile=\"boot.bin\"") && table.contains("SelectFile=\"kernel.bin\""), table);

		byte[] nand = Files.readAllBytes(board.resolve("nand.img"));
		assertArrayEquals(boot, Arrays.copyOf(nand, boot.length));
		// The kernel must sit at its partition start, 512K, in the board's NAND image.
		assertArrayEquals(kernel, Arrays.copyOfRange(nand, 512 * K, 512 * K + kernel.length));
		// The upload read 0x1000 = 4096 bytes from flash offset 0, which is exactly the whole of
		// boot.bin.
		assertArrayEquals(boot, Files.readAllBytes(tabs.resolve("up.bin")));
		String boardLog = Files.readString(board.resolve("board.log"), StandardCharsets.UTF_8);
		// With limit -1, split keeps trailing empty pieces, so pieces − 1 counts every occurrence,
		// including one at the very end.
		assertEquals(2, boardLog.split("serial boot " + tabs.resolve("boot.bin"), -1).length - 1, boardLog);
	}

	private static byte[] pattern(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// Byte i is (i * 7 + seed) mod 256.
			b[i] = (byte) (i * 7 + seed);
		}
		return b;
	}

	/**
	 * Bytes are summed as unsigned values; for 40 bytes the sum is at most 40 × 255 = 10200.
	 */
	private static int byteSum(byte[] data) {
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xFF;
		}
		return sum;
	}

	/** CRC-16 (poly 0x8005, MSB first, from 0xFFFF) over 32-byte blocks padded with zeros, each 32-bit word last byte first. */
	private static int crc16(byte[] data) {
		// Zero-pads the data to a whole number of 32-byte blocks, e.g. 40 bytes become 64.
		byte[] blocks = Arrays.copyOf(data, (data.length + 31) / 32 * 32);
		int crc = 0xFFFF;
		for (int i = 0; i < blocks.length; i++) {
			// Reads each 4-byte word last byte first: i = 0,1,2,3 reads indices 3,2,1,0, and i = 4
			// reads index 7.
			crc ^= (blocks[i / 4 * 4 + 3 - i % 4] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
			}
		}
		// The shifts carry bits above bit 15, so only the low 16 bits are the CRC.
		return crc & 0xFFFF;
	}
}
