/*
 * Checks the CRC16 utility against a plain bitwise CRC-16. Two 8-word blocks fed through
 * CRC_CAL_4B, the second seeded with the first's result, must give the reference CRC of all 64
 * bytes, and bytesToInt must read four bytes with the first one highest.
 */
package com.quanenix.burn.utilitily;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** CRC16 is the CRC-16 (poly 0x8005, MSB first) the CheckSum tab reports: checked against a bitwise reference. */
class CRC16Test {

	private static int reference(int crc, byte[] data) {
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private static int[] words(byte[] data, int from) {
		int[] words = new int[8];
		for (int k = 0; k < 8; k++) {
			// Packs the four bytes at from + 4k into one word, first byte highest, which is how
			// the second test shows bytesToInt reading them.
			words[k] = CRC16.bytesToInt(new byte[] { data[from + 4 * k], data[from + 4 * k + 1], data[from + 4 * k + 2], data[from + 4 * k + 3] });
		}
		return words;
	}

	@Test
	void blocksChainLikeOnePass() {
		byte[] data = new byte[64];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37 + 200);
		}
		int crc = CRC16.CRC_CAL_4B(0xFFFF, 1, words(data, 0));
		crc = CRC16.CRC_CAL_4B(crc, 1, words(data, 32));
		assertEquals(reference(0xFFFF, data), crc);
	}

	@Test
	void bytesToIntNeedsFourBytes() {
		assertEquals(0x80FF0102, CRC16.bytesToInt(new byte[] { (byte) 0x80, (byte) 0xFF, 1, 2 }));
		assertEquals(0, CRC16.bytesToInt(null));
	}
}
