/*
 * Builds small Android sparse images from header and chunk helpers. SparseFileAgent must recognise
 * them from a file and from a byte array. Their unsparsed output is compared byte for byte with an
 * array built by hand. Bad headers, unhandled chunks and short raw data must be rejected without
 * leaving an output file. Command-line mode and the image fill preference are saved and restored
 * around each test, because don't-care blocks take the fill byte.
 */
package com.quanenix.burn.sparse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Android sparse images: recognised by their header and unsparsed (raw, fill, don't-care chunks) in command-line mode. */
class SparseFileAgentTest {

	/**
	 * Block size of 16 bytes, so six blocks unsparse to 96 bytes.
	 */
	private static final int BLK = 16;

	@TempDir
	File dir;

	private boolean cmdLine;
	private String fill;

	@BeforeEach
	void cmdLineMode() {
		cmdLine = ToolUtils.isCmdLine();
		fill = PreferenceConfig.getImgFillData();
		ToolUtils.setCmdLine(true);
	}

	@AfterEach
	void restore() {
		ToolUtils.setCmdLine(cmdLine);
		PreferenceConfig.setImgFillData(fill);
	}

	/**
	 * Little-endian header of 28 bytes: magic, version 1.0, header sizes 28 and 12, block size,
	 * then the block and chunk counts given.
	 */
	private static byte[] header(int totalBlks, int totalChunks) {
		return ByteBuffer.allocate(SparseHeader.LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(0xED26FF3A)
				.putShort((short) 1).putShort((short) 0).putShort((short) 28).putShort((short) 12)
				.putInt(BLK).putInt(totalBlks).putInt(totalChunks).putInt(0).array();
	}

	/**
	 * total_sz is the 12-byte header plus the data actually passed. It need not match blocks *
	 * BLK, which the truncation test relies on.
	 */
	private static byte[] chunk(short type, int blocks, byte[] data) {
		SparseChunkHeader chunk = new SparseChunkHeader();
		chunk.chunk_type = type;
		chunk.chunk_sz = blocks;
		chunk.total_sz = SparseChunkHeader.LENGTH + data.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(chunk.toBytes());
		out.writeBytes(data);
		return out.toByteArray();
	}

	/**
	 * Bytes from, from + 1, and so on, wrapping at 256.
	 */
	private static byte[] counting(int length, int from) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (from + i);
		}
		return data;
	}

	private File write(String name, byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		File file = new File(dir, name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/** raw 2 blocks, fill 2 blocks with 01 02 03 04, don't-care 1 block, raw 1 block. */
	private File image() throws IOException {
		// 2 + 2 + 1 + 1 = 6 blocks, matching header(6, 4) and its four chunks.
		return write("system.img", header(6, 4),
				chunk(SparseChunkHeader.CHUNK_TYPE_RAW, 2, counting(2 * BLK, 0)),
				chunk(SparseChunkHeader.CHUNK_TYPE_FILL, 2, new byte[] { 1, 2, 3, 4 }),
				chunk(SparseChunkHeader.CHUNK_TYPE_DONT_CARE, 1, new byte[0]),
				chunk(SparseChunkHeader.CHUNK_TYPE_RAW, 1, counting(BLK, 100)));
	}

	/**
	 * Bytes 0-31 are 0..31, bytes 32-63 repeat 1 2 3 4, bytes 64-79 are the don't-care byte, and
	 * bytes 80-95 are 100..115.
	 */
	private static byte[] expected(byte dontCare) {
		byte[] raw = new byte[6 * BLK];
		System.arraycopy(counting(2 * BLK, 0), 0, raw, 0, 2 * BLK);
		for (int i = 0; i < 2 * BLK; i++) {
			raw[2 * BLK + i] = (byte) (1 + i % 4);
		}
		Arrays.fill(raw, 4 * BLK, 5 * BLK, dontCare);
		System.arraycopy(counting(BLK, 100), 0, raw, 5 * BLK, BLK);
		return raw;
	}

	@Test
	void unsparseExpandsEveryChunkAndDontCareTakesTheImageFill() throws IOException {
		File image = image();
		assertTrue(SparseFileAgent.isAndroidSparseFile(image));
		assertTrue(SparseFileAgent.isAndroidSparseFile(Files.readAllBytes(image.toPath())));

		PreferenceConfig.setImgFillData("0xFF");
		File raw = SparseFileAgent.unsparse(image);
		assertArrayEquals(expected((byte) 0xFF), Files.readAllBytes(raw.toPath()));
		// The output starts 00 01 02 03 instead of the magic, so it is not taken as sparse.
		assertFalse(SparseFileAgent.isAndroidSparseFile(raw));

		// The fill byte is read on each unsparse call, so the same source now gives zeros in the
		// don't-care block.
		PreferenceConfig.setImgFillData("0x00");
		assertArrayEquals(expected((byte) 0), Files.readAllBytes(SparseFileAgent.unsparse(image).toPath()));
	}

	@Test
	void notSparseWhenHeaderIsWrongOrShort() throws IOException {
		byte[] wrongVersion = header(1, 1);
		// Byte 4 is the low byte of the major version, just after the 4-byte magic; a version of 2
		// is refused.
		wrongVersion[4] = 2;
		assertFalse(SparseFileAgent.isAndroidSparseFile(write("v2.img", wrongVersion)));
		// 27 bytes, one short of the 28-byte header.
		assertFalse(SparseFileAgent.isAndroidSparseFile(write("short.img", Arrays.copyOf(header(1, 1), 27))));
		// A missing file gives false rather than an exception.
		assertFalse(SparseFileAgent.isAndroidSparseFile(new File(dir, "missing.img")));
	}

	@Test
	void unsparseFailsAndLeavesNoOutputOnUnknownChunkOrTruncatedRawData() throws IOException {
		// Header says 2 chunks; the second has a type the agent does not unsparse.
		File crcChunk = write("crc.img", header(1, 2), chunk(SparseChunkHeader.CHUNK_TYPE_RAW, 1, counting(BLK, 0)),
				chunk((short) 0xCAC4, 0, new byte[4]));
		assertNull(SparseFileAgent.unsparse(crcChunk));
		assertFalse(new File(dir, "crc.img.unsparse").exists());

		// The chunk claims 4 blocks (64 bytes) but carries only 32, so the raw data runs out.
		File truncated = write("cut.img", header(4, 1),
				chunk(SparseChunkHeader.CHUNK_TYPE_RAW, 4, counting(2 * BLK, 0)));
		assertNull(SparseFileAgent.unsparse(truncated));
		assertFalse(new File(dir, "cut.img.unsparse").exists());
	}
}
