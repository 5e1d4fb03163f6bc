/*
 * Starts the shared TFTP service on the loopback address at a free port before each test and stops
 * it after, then drives it with raw TFTP packets built with commons-net. Tests read opcodes and
 * block numbers straight from the datagram bytes. fetch runs a whole read: request, option
 * acknowledgement, data blocks, and a check that nothing arrives after the last block. Each test
 * gets a fresh port and client socket, but the service is the same singleton throughout.
 */
package org.quanenix.tftp.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quanenix.burn.utilitily.ToolUtils;

/**
 * Serves real files from the TFTP server, started as the burners start it, to a client on the loopback address.
 */
class TFTPServiceTest {

	@TempDir
	Path dir;

	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private int port;
	private DatagramSocket client;

	@BeforeEach
	void start() throws Exception {
		// Binding to port 0 lets the system choose a free port; the socket is closed and its
		// number handed to the service.
		try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
			port = probe.getLocalPort();
		}
		assertTrue(TFTPService.TFTPSERVICE.start(dir.toFile(), loopback, ToolUtils.getPortCmd(), port));
		client = new DatagramSocket(0, loopback);
		// With a 3-second timeout, a packet that never arrives fails the test instead of blocking
		// it.
		client.setSoTimeout(3000);
	}

	@AfterEach
	void stop() {
		client.close();
		TFTPService.TFTPSERVICE.stop();
	}

	@Test
	void servesFilesWithAndWithoutBlksizeAndEndsAfterLastBlock() throws Exception {
		// With blksize 1024, the 2500 bytes arrive as 1024 + 1024 + 452, and the short last block
		// ends the transfer.
		byte[] odd = write("odd.bin", 2500);
		assertArrayEquals(odd, fetch("odd.bin", TFTP.BINARY_MODE, "1024", List.of(1024, 1024, 452)));
		byte[] even = write("even.bin", 1024);
		// 1024 bytes at the default 512 fill exactly two blocks, so a third, empty block marks the
		// end.
		assertArrayEquals(even, fetch("even.bin", TFTP.BINARY_MODE, null, List.of(512, 512, 0)));
	}

	@Test
	void servesATextFileWholeInNetascii() throws Exception {
		// 700 lines of "x\n" are 1400 bytes; in netascii each newline becomes CR LF, giving 2100
		// bytes, that is 4 × 512 + 52.
		Files.write(dir.resolve("text.txt"), "x\n".repeat(700).getBytes(StandardCharsets.US_ASCII));
		byte[] text = fetch("text.txt", TFTP.NETASCII_MODE, null, List.of(512, 512, 512, 512, 52));
		assertEquals("x\r\n".repeat(700), new String(text, StandardCharsets.US_ASCII));
	}

	@Test
	void twoClientsAtOnceEachGetTheirOwnFile() throws Exception {
		byte[][] files = { write("big.bin", 3000), write("small.bin", 1200) };
		ByteArrayOutputStream[] got = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		try (DatagramSocket other = new DatagramSocket(0, loopback)) {
			other.setSoTimeout(3000);
			DatagramSocket[] clients = { client, other };
			int[] tids = new int[2];
			for (int i = 0; i < 2; i++) {
				clients[i].send(new TFTPReadRequestPacket(loopback, port, i == 0 ? "big.bin" : "small.bin",
						TFTP.BINARY_MODE).newDatagram());
				// The server answers each transfer from its own port, and every later ACK must go
				// to that port; the first reply is the option acknowledgement, which is not
				// checked.
				tids[i] = receive(clients[i]).getPort();
				clients[i].send(new TFTPAckPacket(loopback, tids[i], 0).newDatagram());
			}
			// the two transfers go on side by side, one block each in turn
			boolean[] done = new boolean[2];
			for (int block = 1; !done[0] || !done[1]; block++) {
				for (int i = 0; i < 2; i++) {
					if (!done[i]) {
						DatagramPacket data = receive(clients[i]);
						// The block number is bytes 2 and 3, big-endian.
						assertEquals(block, (data.getData()[2] & 0xff) << 8 | data.getData()[3] & 0xff);
						got[i].write(data.getData(), 4, data.getLength() - 4);
						clients[i].send(new TFTPAckPacket(loopback, tids[i], block).newDatagram());
						// A payload under 512 bytes is the last one: big.bin ends after 5 full
						// blocks and 440 bytes, small.bin after 512, 512 and 176.
						done[i] = data.getLength() - 4 < 512;
					}
				}
			}
		}
		assertArrayEquals(files[0], got[0].toByteArray());
		assertArrayEquals(files[1], got[1].toByteArray());
	}

	@Test
	void receivesUploadWithBlksize() throws Exception {
		TFTPWriteRequestPacket wrq = new TFTPWriteRequestPacket(loopback, port, "up/read.bin", TFTP.BINARY_MODE);
		wrq.getOptions().put("blksize", "1024");
		client.send(wrq.newDatagram());
		DatagramPacket oack = receive();
		// Opcode 6 is the option acknowledgement; 4 is ACK and 3 is DATA.
		assertEquals(6, oack.getData()[1]);
		byte[] data = new byte[1500];
		new Random(1).nextBytes(data);
		// 1500 bytes go out as blocks of 1024 and 476; comparing byte 3 alone is enough while the
		// block numbers stay under 256.
		for (int block = 1, offset = 0; offset < data.length; block++, offset += 1024) {
			int length = Math.min(1024, data.length - offset);
			client.send(new TFTPDataPacket(loopback, oack.getPort(), block, data, offset, length).newDatagram());
			DatagramPacket ack = receive();
			assertEquals(4, ack.getData()[1]);
			assertEquals(block, ack.getData()[3]);
		}
		File file = dir.resolve("up/read.bin").toFile();
		// Polls for up to 20 × 100 ms, since the server may still be writing the file after its
		// final ACK.
		for (int i = 0; i < 20 && file.length() < data.length; i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	void restartKeepsTheTimeoutForTheOptionAck() throws Exception {
		// Stops and restarts the service on the same port before checking that the timeout still
		// applies.
		TFTPService.TFTPSERVICE.stop();
		assertTrue(TFTPService.TFTPSERVICE.start(dir.toFile(), loopback, ToolUtils.getPortCmd(), port));
		write("img.bin", 100);
		client.send(new TFTPReadRequestPacket(loopback, port, "img.bin", TFTP.BINARY_MODE).newDatagram());
		assertEquals(6, receive().getData()[1]);
		// ACK 0 is "lost": the OACK must come again after the socket timeout
		client.setSoTimeout(8000);
		assertEquals(6, receive().getData()[1]);
	}

	private byte[] write(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeded with the size, so a given file name and size always get the same content.
		new Random(size).nextBytes(data);
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), data);
		return data;
	}

	/** Reads a file as a TFTP client that acknowledges the OACK; checks the DATA block sizes and that nothing follows the last. */
	private byte[] fetch(String name, int mode, String blksize, List<Integer> expectedBlocks) throws Exception {
		TFTPReadRequestPacket rrq = new TFTPReadRequestPacket(loopback, port, name, mode);
		if (blksize != null) {
			rrq.getOptions().put("blksize", blksize);
			rrq.getOptions().put("timeout", "2");
		}
		client.send(rrq.newDatagram());
		DatagramPacket oack = receive();
		assertEquals(6, oack.getData()[1]);
		// ISO-8859-1 maps each byte to one character, so the NUL-separated options compare byte
		// for byte.
		String options = new String(oack.getData(), 0, oack.getLength(), StandardCharsets.ISO_8859_1);
		// Even without a requested blksize, an OACK that ends with blksize 512 is expected.
		assertTrue(options.endsWith("blksize\0" + (blksize == null ? "512" : blksize) + "\0"), options);
		assertTrue(blksize == null || options.contains("timeout\0" + "2\0"), options);
		int tid = oack.getPort();
		client.send(new TFTPAckPacket(loopback, tid, 0).newDatagram());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> blocks = new ArrayList<>();
		// The loop stops at the first block shorter than this size, including an empty one.
		int size = blksize == null ? 512 : Integer.parseInt(blksize);
		int length;
		do {
			DatagramPacket data = receive();
			assertEquals(3, data.getData()[1]);
			int block = (data.getData()[2] & 0xff) << 8 | data.getData()[3] & 0xff;
			assertEquals(blocks.size() + 1, block);
			length = data.getLength() - 4;
			blocks.add(length);
			out.write(data.getData(), 4, length);
			client.send(new TFTPAckPacket(loopback, tid, block).newDatagram());
		} while (length == size);
		assertEquals(expectedBlocks, blocks);
		// 1.5 seconds of silence after the final ACK shows that no more DATA follows; the usual
		// timeout is then restored.
		client.setSoTimeout(1500);
		assertThrows(SocketTimeoutException.class, this::receive);
		client.setSoTimeout(3000);
		return out.toByteArray();
	}

	private DatagramPacket receive() throws Exception {
		return receive(client);
	}

	private static DatagramPacket receive(DatagramSocket socket) throws Exception {
		// 2048 bytes hold a 1024-byte block plus its 4-byte header.
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		return packet;
	}
}
