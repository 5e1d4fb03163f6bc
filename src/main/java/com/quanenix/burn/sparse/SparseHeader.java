/*
 * Decodes the header from a byte array: fromBytes reads each field at its fixed offset through
 * getShort and getInt, which assemble little-endian values, and returns false without changing any
 * field when fewer than LENGTH bytes are given.
 */
package com.quanenix.burn.sparse;

/**
 * File header of an Android sparse image (28 bytes).
 */
public class SparseHeader {

	public static final int LENGTH = 28;

	public int magic;
	public short major_version;
	public short minor_version;
	public short file_hdr_sz;
	public short chunk_hdr_sz;
	public int blk_sz;
	/* unsigned 32 bits in the file */
	public long total_blks;
	public int total_chunks;
	public int image_checksum;

	public boolean fromBytes(byte[] sparseHeader) {
		if (sparseHeader.length < LENGTH) {
			return false;
		}

		// 小端模式
		magic = getInt(sparseHeader, 0);
		major_version = getShort(sparseHeader, 4);
		minor_version = getShort(sparseHeader, 6);
		file_hdr_sz = getShort(sparseHeader, 8);
		chunk_hdr_sz = getShort(sparseHeader, 10);
		blk_sz = getInt(sparseHeader, 12);
		// Masking keeps the unsigned value: bytes FF FF FF FF give 4294967295, not -1.
		total_blks = getInt(sparseHeader, 16) & 0xFFFFFFFFL;
		total_chunks = getInt(sparseHeader, 20);
		image_checksum = getInt(sparseHeader, 24);

		return true;
	}

	private static short getShort(byte[] bytes, int offset) {
		// The low byte comes first, so bytes 1C 00 give 28; values above 0x7FFF come out negative.
		return (short) ((bytes[offset + 1] & 0xff) << 8 | bytes[offset] & 0xff);
	}

	private static int getInt(byte[] bytes, int offset) {
		return (bytes[offset + 3] & 0xff) << 24
				| (bytes[offset + 2] & 0xff) << 16
				| (bytes[offset + 1] & 0xff) << 8
				| bytes[offset] & 0xff;
	}
}
