/*
 * Tests how a PartitionBurnerWorker talks to a board over a loopback socket pair, with no real
 * board. A background thread plays the board: for each canned reply it reads one command, checks
 * the framing and CRC of both frames, records the command text and answers. Each test first calls
 * answer with the replies, then calls the worker, then checks the parsed values and the exact list
 * of commands. The worker's socket streams and two global flags are static, so connect sets them
 * and disconnect puts them back. Tests therefore cannot run in parallel, and every test must call
 * answer, because disconnect joins its thread.
 */
package com.quanenix.burn.serial.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.devices.IBurnerContext;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IFileSystemSetting;
import com.quanenix.burn.model.devices.IFlashSetting;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.FastbootBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UDProperties;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workers ask the board for its flash geometry and boot version and read the sizes out of the replies
 * (WorkerUtility.ReceiveHelper); they set up its network and compare its CRC of a download. The board here is a
 * thread behind the socket transfer: it checks the command frames the worker sends, ACKs them and answers with the
 * given replies.
 */
class BoardReplyParsingTest {

	/**
	 * Ends every canned reply; the worker reads a reply up to this marker with its OK status.
	 */
	private static final String EOT_OK = "\r\n[EOT](OK)";

	/**
	 * The server only produces the board-side socket; the client side is handed to the worker
	 * through static setters.
	 */
	private ServerSocket server;
	private Socket client;
	private Socket board;
	/**
	 * Written by the board thread and read by the test thread, hence the thread-safe list.
	 */
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	/**
	 * A failed assertion on the board thread does not fail the test by itself, so each one is kept
	 * here and checked in disconnect.
	 */
	private final List<Throwable> boardErrors = new CopyOnWriteArrayList<Throwable>();
	private Thread boardThread;
	private PartitionBurnerWorker worker;
	/**
	 * Saved so disconnect can restore the global flags for tests that run later.
	 */
	private boolean wasCmdLine;
	private boolean wasSocketTransfer;

	@BeforeEach
	void connect() throws IOException {
		wasCmdLine = ToolUtils.isCmdLine();
		wasSocketTransfer = CommonBurner.isSocketTransfer;
		ToolUtils.setCmdLine(true);
		// Sets the worker's serial command timeout setting to 2000 for these tests.
		new PropertiesUtility().set("serialCommandTimeout", "2000");
		CommonBurner.isSocketTransfer = true;
		// Port 0 lets the OS pick a free port; the backlog of one and the loopback address are
		// enough for the single client.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The connect completes into the backlog, so the accept that follows on the same thread
		// returns without deadlock.
		client = new Socket(server.getInetAddress(), server.getLocalPort());
		board = server.accept();
		// These streams are static and shared by every worker, which is why disconnect sets them
		// back to null.
		AbstractBurnerWorker.setSOCKET_IN(client.getInputStream());
		AbstractBurnerWorker.setSOCKET_OUT(client.getOutputStream());

		BurnContext context = new BurnContext();
		context.setTransferWay(TransferWay.Serial);
		context.setDeviceSetting(new TestDevice(context));
		// The worker wraps a FastbootBurner whose context uses Serial transfer and the minimal
		// TestDevice below.
		worker = new PartitionBurnerWorker(new FastbootBurner(context));
		worker.setProgressMonitor(new NullProgressMonitor());
	}

	@AfterEach
	void disconnect() throws Exception {
		// Waits up to 20 seconds for the board to finish its replies before the sockets close
		// under it.
		boardThread.join(20000);
		client.close();
		board.close();
		server.close();
		AbstractBurnerWorker.setSOCKET_IN(null);
		AbstractBurnerWorker.setSOCKET_OUT(null);
		CommonBurner.isSocketTransfer = wasSocketTransfer;
		ToolUtils.setCmdLine(wasCmdLine);
		// Checked last, so the global state is already restored even when the board thread failed.
		assertTrue(boardErrors.isEmpty(), boardErrors.toString());
	}

	@Test
	void nandGeometryWithUnits() throws Exception {
		// The worker reads four values but the board answers only two commands, so some getters
		// use values kept from an earlier query. Units convert by powers of 1024, so 128KB gives
		// 131072 and 256MB gives 268435456.
		answer("Block:128KB Chip:256MB Page:2KB OOB:64B" + EOT_OK, "Nand(Hardware): Block:128KB Chip:256MB Page:2KB OOB:64B" + EOT_OK);

		assertEquals(128 * 1024, worker.getBlockSize(FlashType.nand, ChipID.chip0, true));
		assertEquals(2048, worker.getPageSize());
		assertArrayEquals(new long[] { 2048, 64 }, worker.getYaffsPageandOOBSize());
		assertEquals(256L * 1024 * 1024, worker.getNandSpaceSize());
		assertBoardGot("getinfo nand", "getinfo nand");
	}

	@Test
	void spiGeometryWithHexChipSize() throws Exception {
		// Values sit on separate lines here, and the chip size is hex: 0x1000000 is 16777216,
		// which is 16M.
		answer("Block:64KB\r\nChip:0x1000000" + EOT_OK, "Block:64KB\r\nChip:0x1000000" + EOT_OK);

		assertEquals(64 * 1024, worker.getBlockSize(FlashType.spi, ChipID.chip0, true));
		assertEquals(16L * 1024 * 1024, worker.getSpiSpaceSize());
		assertBoardGot("getinfo spi", "getinfo spi");
	}

	@Test
	void sizesThatAreNotNumbersFail() throws Exception {
		// Fields with no number in them give 0 rather than an exception.
		answer("Block:unknown Chip:? Page:KB OOB:" + EOT_OK, "Chip:none" + EOT_OK);

		assertEquals(0, worker.getBlockSize(FlashType.nand, ChipID.chip0, true));
		assertArrayEquals(new long[] { 0, 0 }, worker.getYaffsPageandOOBSize());
		assertEquals(0, worker.getNandSpaceSize());
	}

	@Test
	void bootVersion() throws Exception {
		// The first reply echoes the command before the version line; the second carries no
		// version, so the second call returns false.
		answer("getinfo version\r\nversion: 1.0.3" + EOT_OK, "getinfo version" + EOT_OK);

		assertTrue(worker.loadVersionInfo(TransferWay.Serial));
		assertEquals("1.0.3", worker.version);
		assertFalse(worker.loadVersionInfo(TransferWay.Serial));
		assertBoardGot("getinfo version", "getinfo version");
	}

	@Test
	void networkSetupWithAnEthactItDoesNotKnowSendsTheOtherSettings() throws Exception {
		// With an empty ethact the setup still sends five commands, each answered with a bare OK;
		// the preference is restored even when the call throws.
		String ethact = PreferenceConfig.getCmdEthact();
		PreferenceConfig.setCmdEthact("");
		try {
			answer(EOT_OK, EOT_OK, EOT_OK, EOT_OK, EOT_OK);
			assertTrue(worker.setupNetwork(TransferWay.Net));
		} finally {
			PreferenceConfig.setCmdEthact(ethact);
		}
		// The commands are added by the board thread, so it is joined before they are counted.
		boardThread.join(20000);
		assertEquals(5, commands.size(), commands.toString());
	}

	@Test
	void jtagDownloadFailsWhenEveryCrcCheckFails(@TempDir Path dir) throws Exception {
		// A four-byte file; its length shows up as the 4 in the CRC commands.
		File image = Files.write(dir.resolve("kernel.bin"), new byte[] { 1, 2, 3, 4 }).toFile();
		boolean crcCheck = PreferenceConfig.isTftpCrcCheck();
		PreferenceConfig.setTftpCrcCheck(true);
		// the JTAG probe (a native library) takes the file; the board's CRC of it never matches
		FastbootBurnerWorker jtag = new FastbootBurnerWorker(
				worker.getBurner().getBurnContext().getDeviceSetting().getFrameSetting(), worker.getBurner()) {
			@Override
			protected boolean sendFileByJTAG(File file) {
				return true;
			}
		};
		jtag.setProgressMonitor(new NullProgressMonitor());
		String wrongCrc = "\r\n==> 1234abcd" + EOT_OK;
		// Three mismatching replies, and exactly three crc32 commands expected below: the worker
		// makes three attempts before returning false.
		answer(wrongCrc, wrongCrc, wrongCrc);
		try {
			assertFalse(jtag.jtagAndCheckCRC(image));
		} finally {
			PreferenceConfig.setTftpCrcCheck(crcCheck);
		}
		assertBoardGot("crc32 0 4", "crc32 0 4", "crc32 0 4");
	}

	private void assertBoardGot(String... expected) throws InterruptedException {
		boardThread.join(20000);
		// Compares with the whole list, so an extra or missing command fails the test as well.
		assertEquals(List.of(expected), commands);
	}

	/** Starts the board: for each reply, receives one command (head frame and command frame) and answers it. */
	private void answer(String... replies) {
		boardThread = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(board.getInputStream());
				OutputStream out = board.getOutputStream();
				for (String reply : replies) {
					byte[] head = new byte[10];
					// The head frame is 10 bytes: a 4-byte prefix, a big-endian 4-byte payload
					// length, then a 2-byte CRC.
					in.readFully(head);
					assertArrayEquals(new byte[] { (byte) 0xFE, 0x00, (byte) 0xFF, 0x01 }, Arrays.copyOf(head, 4));
					assertCrc(head);
					int length = ((head[4] & 0xFF) << 24) | ((head[5] & 0xFF) << 16) | ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
					// First ACK: it lets the worker send the command frame.
					out.write(0xAA);
					// The command frame is a 3-byte prefix, the payload and a 2-byte CRC. "getinfo
					// nand" has 12 characters plus a trailing NUL, so length is 13 and the frame
					// has 18 bytes.
					byte[] frame = new byte[3 + length + 2];
					in.readFully(frame);
					assertArrayEquals(new byte[] { (byte) 0xDA, 0x01, (byte) 0xFE }, Arrays.copyOf(frame, 3));
					assertCrc(frame);
					// The payload must end with a NUL byte, which is left out of the recorded
					// command.
					assertEquals(0, frame[3 + length - 1]);
					commands.add(new String(frame, 3, length - 1, StandardCharsets.US_ASCII));
					// Second ACK, then the reply text, flushed so the worker is not left waiting
					// on buffered bytes.
					out.write(0xAA);
					out.write(reply.getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			} catch (Throwable e) {
				// Catches Throwable so that assertion errors on this thread are kept for
				// disconnect.
				boardErrors.add(e);
			}
		});
		boardThread.start();
	}

	/** The last two bytes are the CRC-16/XMODEM (poly 0x1021, init 0, big-endian) of the bytes before them. */
	private static void assertCrc(byte[] frame) {
		// Bit-by-bit CRC, most significant bit first. Bits shifted above bit 15 never feed back
		// into the low 16 bits, so masking once at the end gives the same result as masking every
		// step.
		int crc = 0;
		for (int i = 0; i < frame.length - 2; i++) {
			crc ^= (frame[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		assertEquals(crc & 0xFFFF, ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF));
	}

	/**
	 * Supplies only a name, the context and a frame setting; the burner context, flash and file
	 * system settings are null, and the calls these tests make run without them.
	 */
	private static class TestDevice implements IDeviceSetting {
		private final BurnContext context;
		/**
		 * The frame setting comes from a default, empty UDProperties.
		 */
		private final IFrameSetting frameSetting = UDFrameSetting.build(new UDProperties());

		TestDevice(BurnContext context) {
			this.context = context;
		}

		@Override
		public String getName() {
			return "test";
		}

		@Override
		public IFrameSetting getFrameSetting() {
			return frameSetting;
		}

		@Override
		public IBurnerContext getBurnerContext() {
			return null;
		}

		@Override
		public BurnContext getBurnContext() {
			return context;
		}

		@Override
		public IFlashSetting getFlashSetting() {
			return null;
		}

		@Override
		public IFileSystemSetting getFileSystemSetting() {
			return null;
		}
	}
}
