package com.quanenix.burn.utilitily;

import java.util.Arrays;

/**
 * Byte array helpers of the image packagers and workers.
 */
public class BytesUtils {

	public static byte[] genBytesWithFF(int size) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 0xFF);
		return bytes;
	}

	public static byte[] genBytesWithZero(int size) {
		return new byte[size];
	}

	/**
	 * Returns size bytes filled by repeating the given pattern (the 4 bytes of a sparse FILL chunk).
	 */
	public static byte[] genBytesFillValues(int size, byte[] values) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = values[i % values.length];
		}
		return bytes;
	}

	public static byte[] genSubBytes(byte[] src, int offset, int length) {
		return Arrays.copyOfRange(src, offset, offset + length);
	}

	/**
	 * Copies length bytes from src[srcOffset] to dst[dstOffset].
	 */
	public static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}
}
