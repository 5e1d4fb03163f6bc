/*
 * Helpers that write a string into a byte array, and read a 32-bit int out of one, at a given
 * offset.
 */
package com.quanenix.burn.utilitily;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BytesArrayUtils {

	public static void setString(
			byte[]	buffer, 
			int		offset, 
			int		length, 
			String	value) 
					throws IndexOutOfBoundsException {
		// Each char is cast to byte, which keeps only its low 8 bits; at most length bytes are
		// written, with no padding or terminator, so bytes past the string keep their old values.
		char[] strBuffer = value.toCharArray();
		int writeLen = Math.min(length, strBuffer.length);
		for (int i = 0; i < writeLen; i++) {
			buffer[offset + i] = (byte)strBuffer[i];
		}
	}
	
	public static int getInt(byte[] buffer, int offset, ByteOrder order) throws IndexOutOfBoundsException {
		// The buffer is wrapped with its position at offset, so getInt reads bytes offset to
		// offset+3 in the given order; fewer than 4 bytes from offset to the end throws
		// IndexOutOfBoundsException.
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, 4);
		bb.order(order);
		return bb.getInt();
	}
}
