/*
 * Runs the packaged CLI as a child process with the JVM running the tests, the same way users
 * start it. The CLI talks to a stub board whose flash image files, env.txt and board.log go in a
 * per-test folder passed through the BOARD_DIR variable. Each test writes pattern files and
 * partition tables, runs one or more commands, and checks the exit code against BurnStatus, the
 * printed text and the images and log the board left. The home, board and files fields carry state
 * between calls within one test: table must run before assertPartitions, and copyOfCli switches
 * every later run to a private copy of the CLI folder. The network test runs the CLI in its own
 * user and network namespace so the server address exists on loopback.
 */
package com.quanenix.burn.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.cmdline.BurnStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BurnToolCLI as its users start it: <code>java -jar burntoolcli.jar ...</code> in the packaged folder
 * target/burntoolcli, against the board stand-in (stubs/) whose flash files and board.log live in a folder of
 * each test (BOARD_DIR).
 */
class CmdMainIT {

	/**
	 * Resolved against the test run's working directory, so the packaged folder must be built
	 * before these tests run.
	 */
	private static final Path CLI = Paths.get("target", "burntoolcli").toAbsolutePath();
	private static final int K = 1024;
	private static final int M = 1024 * 1024;
	/** Starts of the three partitions of {@link #table}. */
	private static final int[] STARTS = { 0, 512 * K, 1536 * K };

	@TempDir
	Path dir;

	/**
	 * Replaced by copyOfCli; later calls in the same test then run from the copy.
	 */
	private Path home = CLI;
	/**
	 * Created on the first CLI run unless a test creates it first to seed an image. It stays the
	 * same across the runs of one test, so images and the log carry over.
	 */
	private Path board;
	/**
	 * Filled by table; assertPartitions compares against these contents.
	 */
	private byte[][] files;

	/**
	 * The exit code and the combined stdout and stderr of one run.
	 */
	private static final class Result {
		final int code;
		final String out;

		Result(int code, String out) {
			this.code = code;
			this.out = out;
		}
	}

	/** Runs the CLI in its folder; the stand-in keeps its flash files in board/; env are more BOARD_* settings. */
	private Result cli(List<String> prefix, String[] env, String... args) throws Exception {
		// The prefix goes before the java command, for example the unshare wrapper.
		List<String> cmd = new ArrayList<>(prefix);
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-jar");
		cmd.add("burntoolcli.jar");
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout leaves one pipe to drain, so neither pipe can fill up and
		// block the child.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true);
		if (board == null) {
			board = Files.createDirectories(dir.resolve("board"));
		}
		pb.environment().put("BOARD_DIR", board.toString());
		// env is read as name and value pairs; an odd length throws when the last name has no
		// value.
		for (int i = 0; i < env.length; i += 2) {
			pb.environment().put(env[i], env[i + 1]);
		}
		Process p = pb.start();
		// Closing stdin means any read of input by the CLI sees end of stream at once.
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			// Read to the end before waiting, so the child never blocks on a full pipe; then it
			// must exit within 60 seconds.
			in.transferTo(out);
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the CLI did not end");
		return new Result(p.exitValue(), out.toString(StandardCharsets.UTF_8));
	}

	private Result cli(String... args) throws Exception {
		return cli(List.of(), new String[0], args);
	}

	private Result cliEnv(String[] env, String... args) throws Exception {
		return cli(List.of(), env, args);
	}

	/** In a network namespace of its own whose loopback has 127.0.1.1 (the server IP) as first address. */
	private Result cliInNetNamespace(String[] env, String... args) throws Exception {
		return cli(List.of("unshare", "-rn", "sh", "-c",
				"ip addr add 127.0.1.1/8 dev lo && ip link set lo up && exec \"$@\"", "sh"), env, args);
	}

	/** A copy of the CLI folder (its lib/ linked) to run from, for chip files of a test's own. */
	private Path copyOfCli() throws IOException {
		// Only the jar, lib, Resources and the two config files are provided. lib is a link, so
		// only the chip files copied below can be changed without touching the packaged folder.
		home = Files.createDirectories(dir.resolve("cli"));
		Files.copy(CLI.resolve("burntoolcli.jar"), home.resolve("burntoolcli.jar"));
		Files.createSymbolicLink(home.resolve("lib"), CLI.resolve("lib"));
		try (Stream<Path> tree = Files.walk(CLI.resolve("Resources"))) {
			// Files.walk yields each directory before its contents, so copying a directory first
			// creates the empty folder its files are then copied into.
			for (Path p : (Iterable<Path>) tree::iterator) {
				Files.copy(p, home.resolve(CLI.relativize(p)));
			}
		}
		Files.createDirectories(home.resolve("config"));
		Files.copy(CLI.resolve("config").resolve("burn.config"), home.resolve("config").resolve("burn.config"));
		Files.copy(CLI.resolve("config").resolve("preference.config"),
				home.resolve("config").resolve("preference.config"));
		return home;
	}

	private static void assertExit(BurnStatus status, Result r) {
		// The CLI output is the failure message, so a wrong exit code shows what the CLI printed.
		assertEquals(status.getErrorCode(), r.code, r.out);
	}

	private static void assertSays(String text, Result r) {
		assertTrue(r.out.contains(text), "expected \"" + text + "\" in:\n" + r.out);
	}

	private static byte[] pattern(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// Byte i is i*7+seed cut to 8 bits: with seed 1 the bytes run 1, 8, 15. The different
			// seeds make each file's content distinct, so a file written to the wrong partition
			// does not match.
			b[i] = (byte) (i * 7 + seed);
		}
		return b;
	}

	/** boot.bin, kernel.bin, rootfs.bin and a table of them at 0, 512K, 1536K on the given flash. */
	private Path table(String flash) throws IOException {
		// The 3000, 70000 and 200000 bytes fit easily in the 512K, 1M and 2M partitions.
		files = new byte[][] { pattern(3000, 1), pattern(70000, 2), pattern(200000, 3) };
		Files.write(dir.resolve("boot.bin"), files[0]);
		Files.write(dir.resolve("kernel.bin"), files[1]);
		Files.write(dir.resolve("rootfs.bin"), files[2]);
		return xml("table.xml", flash, "boot.bin", "kernel.bin", "rootfs.bin", "1", "1");
	}

	private Path xml(String name, String flash, String boot, String kernel, String rootfs, String kernelSel,
			String rootfsSel) throws IOException {
		// The %s slots are filled in order: Sel, name, start, length and file; the flash type is
		// fixed for the whole table.
		String part = "\t<Part Sel=\"%s\" PartitionName=\"%s\" FlashType=\"" + flash
				+ "\" FileSystem=\"none\" Start=\"%s\" Length=\"%s\" SelectFile=\"%s\"/>\n";
		// The starts 0, 512K and 1536K match STARTS. The kernel and rootfs Sel values come from
		// the caller, so a test can uncheck a row.
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Partition_Info>\n"
				+ String.format(part, "1", "fastboot", "0", "512K", boot)
				+ String.format(part, kernelSel, "kernel", "512K", "1M", kernel)
				+ String.format(part, rootfsSel, "rootfs", "1536K", "2M", rootfs) + "</Partition_Info>\n";
		return Files.writeString(dir.resolve(name), text);
	}

	/** The three files stand at their partitions' starts in the image. */
	private void assertPartitions(Path image) throws IOException {
		byte[] img = Files.readAllBytes(image);
		for (int i = 0; i < files.length; i++) {
			// Only each file's own length is compared; the rest of a partition past the file is
			// not checked.
			assertArrayEquals(files[i], Arrays.copyOfRange(img, STARTS[i], STARTS[i] + files[i].length),
					"partition " + i + " of " + image.getFileName());
		}
	}

	private String boardLog() throws IOException {
		return Files.readString(board.resolve("board.log"));
	}

	@Test
	void helpVersionAndNoArguments() throws Exception {
		Result help = cli("--help");
		assertExit(BurnStatus.SUCCESS, help);
		assertSays("burntoolcli.jar --burnboot", help);
		assertSays("--emmcimg | -e", help);

		Result version = cli("-v");
		assertExit(BurnStatus.SUCCESS, version);
		assertSays("BurnToolCLI version 5.6.12", version);

		Result none = cli();
		// With no arguments the CLI prints usage and exits with PARAM_ERROR, unlike --help.
		assertExit(BurnStatus.PARAM_ERROR, none);
		assertSays("burntoolcli.jar --burn [-x xmlPath]", none);
		assertExit(BurnStatus.PARAM_ERROR, cli("--bogus"));
	}

	@Test
	void burnNandTableOverSerial() throws Exception {
		Path table = table("nand");
		Path logs = Files.createDirectories(dir.resolve("lp"));
		// With -lp the CLI writes logs/BurnTool.log under the given folder.
		Result r = cli("--burn", "-x", table.toString(), "-lp", logs.toString());
		assertExit(BurnStatus.SUCCESS, r);
		assertPartitions(board.resolve("nand.img"));
		// 0x180000 is 1572864, which is 1536K, the rootfs start.
		assertTrue(boardLog().contains("serial cmd: nand write 0x41000000 0x180000"), boardLog());
		assertTrue(Files.readString(board.resolve("env.txt")).contains("ethaddr=02:00:00:00:00:01"));
		assertTrue(Files.size(logs.resolve("logs").resolve("BurnTool.log")) > 0);

		Result missing = cli("--burn", "-x", dir.resolve("none.xml").toString());
		assertExit(BurnStatus.PARAM_ERROR, missing);
		assertSays("The file was not found: " + dir.resolve("none.xml"), missing);
	}

	@Test
	void burnSpiTableOverNetWithTftp() throws Exception {
		Path table = table("spi");
		String[] spi = { "BOARD_FLASH", "spi" };
		Result r = cliInNetNamespace(spi, "--burn", "-n", "DemoNand", "-m", "net", "/dev/ttyS0", "127.0.1.1", "127.0.1.2",
				"255.0.0.0", "192.0.2.1", "6969", "-x", table.toString());
		assertExit(BurnStatus.SUCCESS, r);
		assertPartitions(board.resolve("spi.img"));
		String log = boardLog();
		assertTrue(log.contains("tftp get kernel.bin 127.0.1.1:6969 -> 70000 bytes"), log);
		assertTrue(log.contains("tftp get rootfs.bin 127.0.1.1:6969 -> 200000 bytes"), log);

		// the gateway comes from the options; a loopback one counts as empty
		Result gateway = cliInNetNamespace(spi, "--burn", "-n", "DemoNand", "-m", "net", "/dev/ttyS0", "127.0.1.1",
				"127.0.1.2", "255.0.0.0", "127.0.1.254", "6969", "-x", table.toString());
		// A loopback gateway fails as LOAD_FILE_FAILED, not as PARAM_ERROR.
		assertExit(BurnStatus.LOAD_FILE_FAILED, gateway);
		assertSays("The gateway can not be empty.", gateway);
	}

	@Test
	void burnEmmcTableOverUsb() throws Exception {
		Path table = table("emmc");
		Result r = cliEnv(new String[] { "BOARD_FLASH", "emmc" }, "--burn", "-n", "DemoCommon", "-m", "USBBootrom",
				"-x", table.toString());
		assertExit(BurnStatus.SUCCESS, r);
		assertPartitions(board.resolve("emmc.img"));
		// On 512-byte sectors, 0xc00 is 3072 sectors, which is the 1536K rootfs start. 0x187 is
		// 391 sectors: 200000/512 is 390.6, rounded up.
		assertTrue(boardLog().contains("usb cmd: mmc write 0x0 0x49000000 0xc00 0x187 -> OK"), boardLog());
	}

	@Test
	void burnOneImage() throws Exception {
		table("nand");
		String[] names = { "fastboot", "kernel", "rootfs" };
		// The header is "AIO1" and a count (8 bytes), then 48 bytes per entry: a 32-byte name,
		// offset, size and an 8-byte flash start. With three entries the data starts at 152, then
		// 3152 and 73152.
		int offset = 8 + 48 * files.length;
		ByteBuffer aio = ByteBuffer.allocate(offset + 3000 + 70000 + 200000).order(ByteOrder.LITTLE_ENDIAN);
		aio.put("AIO1".getBytes(StandardCharsets.US_ASCII)).putInt(files.length);
		for (int i = 0; i < files.length; i++) {
			aio.put(Arrays.copyOf(names[i].getBytes(StandardCharsets.US_ASCII), 32)).putInt(offset)
					.putInt(files[i].length).putLong(STARTS[i]);
			offset += files[i].length;
		}
		for (byte[] f : files) {
			aio.put(f);
		}
		Path image = Files.write(dir.resolve("all.img"), aio.array());
		// The board log shows SetTypeFrameTimeout 5000, which is the value passed with -dt.
		Result r = cli("--burn", "-n", "DemoNand", "-m", "serial", "/dev/ttyS0", "-t", "0x100", "-dt", "5000", "-b",
				image.toString());
		assertExit(BurnStatus.SUCCESS, r);
		assertSays("Burn Successful!", r);
		assertPartitions(board.resolve("nand.img"));
		assertTrue(boardLog().contains("SetTypeFrameTimeout 5000"), boardLog());

		Result missing = cli("--burn", "-b", dir.resolve("none.img").toString());
		assertExit(BurnStatus.PARAM_ERROR, missing);
		assertSays("The burn file was not found: " + dir.resolve("none.img"), missing);
	}

	@Test
	void burnBoot() throws Exception {
		table("nand");
		// Arguments after --burnboot: chip, mode, serial port, flash and file.
		Result r = cli("--burnboot", "DemoNand", "serial", "/dev/ttyS0", "nand", dir.resolve("boot.bin").toString());
		assertExit(BurnStatus.SUCCESS, r);
		byte[] img = Files.readAllBytes(board.resolve("nand.img"));
		assertArrayEquals(files[0], Arrays.copyOf(img, files[0].length));
		// 0x20000 (128K) is written although boot.bin has only 3000 bytes.
		assertTrue(boardLog().contains("serial cmd: nand write 0x41000000 0x0 0x20000 -> OK"), boardLog());

		// the chip of the command line, not burn.config's (DemoNand), decides: a CAM chip is department 1
		Path chips = copyOfCli().resolve("Resources/Common/ChipProperties");
		Files.writeString(chips.resolve("DemoCam.txt"), "[board]\r\nTYPE=CAM\r\n[flash]\r\nNANDBURN=600\r\n");
		Files.writeString(chips.resolve("PlatformConfiguration"),
				Files.readString(chips.resolve("PlatformConfiguration")).replace("</Chips>",
						"\t<Chip id=\"5\" name=\"DemoCam\" productionLine=\"CAM\">\n"
								+ "\t\t<Tool id=\"BurnTool\" name=\"BurnTool\" param=\"type=DemoCam\"/>\n\t</Chip>\n</Chips>"));
		assertExit(BurnStatus.SUCCESS,
				cli("--burnboot", "DemoCam", "serial", "/dev/ttyS0", "nand", dir.resolve("boot.bin").toString()));
		// The board log keeps the earlier runs too, so this line may come from any run of this
		// test. Only the DemoCam run above uses a CAM chip.
		assertTrue(boardLog().contains("SetChipType department 1 "), boardLog());

		// A mode the CLI does not know is rejected before any board contact.
		Result mode = cli("--burnboot", "DemoNand", "parallel", "/dev/ttyS0", "nand", dir.resolve("boot.bin").toString());
		assertExit(BurnStatus.PARAM_ERROR, mode);
		assertSays("The parameter mode is invalid.", mode);
	}

	@Test
	void burnMacFromTheGivenConfig() throws Exception {
		// (?m) makes ^ and $ match at each line, so only the ethaddr line of the copied config
		// changes.
		String config = Files.readString(CLI.resolve("config").resolve("burn.config"))
				.replaceAll("(?m)^ethaddr=.*$", "ethaddr=02:11:22:33:44:55");
		Path file = Files.writeString(dir.resolve("burn.config"), config);
		Result r = cli("--burnmac", "DemoNand", "serial", "/dev/ttyS0", "nand", "-c", file.toString());
		assertExit(BurnStatus.SUCCESS, r);
		assertTrue(Files.readString(board.resolve("env.txt")).contains("ethaddr=02:11:22:33:44:55"));

		Result flash = cli("--burnmac", "DemoNand", "serial", "/dev/ttyS0");
		assertExit(BurnStatus.PARAM_ERROR, flash);
		assertSays("The parameter flash was not found.", flash);
	}

	@Test
	void eraseChecksPartitionsOnly() throws Exception {
		table("nand");
		// Created before the first run so that a 4M image filled with 0x5A is already there when
		// the erase starts.
		board = Files.createDirectories(dir.resolve("board"));
		byte[] old = new byte[4 * M];
		Arrays.fill(old, (byte) 0x5A);
		Files.write(board.resolve("nand.img"), old);
		// kernel's file is missing: erasing needs none; rootfs is not checked
		Path table = xml("erase.xml", "nand", "boot.bin", "gone.bin", "rootfs.bin", "1", "0");
		Result r = cli("--erase", "-n", "DemoNand", "-m", "serial", "/dev/ttyS0", "-x", table.toString());
		assertExit(BurnStatus.SUCCESS, r);
		byte[] img = Files.readAllBytes(board.resolve("nand.img"));
		for (int i = 0; i < img.length; i++) {
			// The checked rows cover 0 to 1536K and become 0xFF. The unchecked rootfs and
			// everything past it keep 0x5A.
			assertEquals(i < STARTS[2] ? (byte) 0xFF : (byte) 0x5A, img[i], "byte " + i);
		}

		// a board of 1M NAND fails the kernel's erase: the others are erased, and the command fails
		Result small = cliEnv(new String[] { "BOARD_NAND_SIZE", "1M" }, "--erase", "-n", "DemoNand", "-m", "serial",
				"/dev/ttyS0", "-x", table.toString());
		assertExit(BurnStatus.ERASE_PARTITION_FAILED, small);
		assertSays("Failed to Erase kernel Partition!", small);

		Result chip = cli("--erase", "-n", "NoSuchChip", "-m", "serial", "/dev/ttyS0", "-x", table.toString());
		assertExit(BurnStatus.PARAM_ERROR, chip);
		assertSays("The chip is not supported.", chip);
	}

	@Test
	void nandImage() throws Exception {
		byte[] in = pattern(70000, 5);
		Path input = Files.write(dir.resolve("in.bin"), in);
		// 2K pages with 4-bit ECC (option 0), 64-byte OOB, no file system, no randomizer, 128K blocks
		Result r = cli("--nandimg", "DemoNand", "nand", input.toString(), "0", "0", "64", "0", "0", "0");
		assertExit(BurnStatus.SUCCESS, r);
		// The output is written next to the input, with .burn added to its name.
		byte[] img = Files.readAllBytes(dir.resolve("in.bin.burn"));
		// A 128K block holds 64 pages of 2K; with 64 OOB bytes each that is 64 × 2112 = 135168
		// bytes. The 70000-byte input fits in one block.
		assertEquals(64 * (2048 + 64), img.length, "one 128K block of 2K+64 pages");
		// Only the first 1024 bytes are compared with the input.
		assertArrayEquals(Arrays.copyOf(in, 1024), Arrays.copyOf(img, 1024));

		// The last argument, the block option, is out of range at 9.
		Result block = cli("--nandimg", "DemoNand", "nand", input.toString(), "0", "0", "64", "0", "0", "9");
		assertExit(BurnStatus.PARAM_ERROR, block);
		assertSays("The parameter block is invalid.", block);
	}

	@Test
	void emmcImage() throws Exception {
		Path table = table("emmc");
		Path out = dir.resolve("emmc.bin");
		Result r = cli("--emmcimg", "DemoCommon", out.toString(), table.toString());
		assertExit(BurnStatus.SUCCESS, r);
		// The image ends where the last partition ends: 1536K plus its 2M length, 3670016 bytes,
		// not at the end of rootfs.bin.
		assertEquals(STARTS[2] + 2 * M, Files.size(out));
		assertPartitions(out);

		Result missing = cli("--emmcimg", "DemoCommon", out.toString(), dir.resolve("none.xml").toString());
		assertExit(BurnStatus.PARAM_ERROR, missing);
		assertSays("The file was not found: " + dir.resolve("none.xml"), missing);
	}

	@Test
	void splitImage() throws Exception {
		byte[] big = pattern(40 * M, 9);
		Files.write(dir.resolve("big.bin"), big);
		Files.write(dir.resolve("boot.bin"), pattern(3000, 1));
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Partition_Info>\n"
				+ "\t<Part Sel=\"1\" PartitionName=\"fastboot\" FlashType=\"emmc\" FileSystem=\"none\" Start=\"0\" Length=\"1M\" SelectFile=\"boot.bin\"/>\n"
				+ "\t<Part Sel=\"1\" PartitionName=\"system\" FlashType=\"emmc\" FileSystem=\"none\" Start=\"1M\" Length=\"64M\" SelectFile=\"big.bin\"/>\n"
				+ "</Partition_Info>\n";
		Path table = Files.writeString(dir.resolve("parts.xml"), text);
		Path out = Files.createDirectories(dir.resolve("split"));
		// 66M of DDR: chunks of 33M
		Result r = cli("--splitimg", table.toString(), "66", out.toString());
		assertExit(BurnStatus.SUCCESS, r);
		String split = Files.readString(out.resolve("parts_split.xml"));
		String first = "1big.bin.part0.1048576.0.n.34603008.zip";
		String second = "1big.bin.part1.1048576.34603008.n.7340032.zip";
		assertTrue(split.contains("Start=\"1M\" Length=\"33M\" SelectFile=\"" + first + "\""), split);
		// The second chunk starts at the partition start plus the first chunk: 1M + 33M = 34M.
		assertTrue(split.contains("Start=\"34M\" Length=\"7M\" SelectFile=\"" + second + "\""), split);
		assertTrue(split.contains("SelectFile=\"boot.bin\""), split);
		// Each chunk is gzip-compressed; unpacking it must give back exactly its slice of big.bin.
		assertArrayEquals(Arrays.copyOfRange(big, 0, 33 * M), gunzip(out.resolve(first)));
		assertArrayEquals(Arrays.copyOfRange(big, 33 * M, 40 * M), gunzip(out.resolve(second)));

		// the extension in capitals
		Path upper = Files.copy(table, dir.resolve("PARTS.XML"));
		assertExit(BurnStatus.SUCCESS, cli("--splitimg", upper.toString(), "66", out.toString()));
		// The .XML extension is dropped whatever its case, and the base name keeps its capitals.
		assertTrue(Files.exists(out.resolve("PARTS_split.xml")));

		// half of 65M, in whole M, is not above 32M
		Result ddr = cli("--splitimg", table.toString(), "65", out.toString());
		assertExit(BurnStatus.PARAM_ERROR, ddr);
		assertSays("The parameter ddrSize is empty.", ddr);
	}

	private static byte[] gunzip(Path file) throws IOException {
		// Reads the whole unpacked chunk into memory, 33M for the first one.
		try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
			return in.readAllBytes();
		}
	}
}
