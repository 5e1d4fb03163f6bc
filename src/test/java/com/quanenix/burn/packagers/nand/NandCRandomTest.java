package com.quanenix.burn.packagers.nand;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The page randomizer of the NAND images: an LFSR stream seeded per page, with the bad-block marker kept. */
class NandCRandomTest {

	private static final int PAGE = 2048, OOB = 64;

	@Test
	void randomizingTwiceGivesThePageBackAndKeepsTheMarker() {
		byte[] page = new byte[PAGE + OOB];
		for (int i = 0; i < page.length; i++) {
			page[i] = (byte) i;
		}
		byte[] original = page.clone();
		NandCRandom random = new NandCRandom();
		// The last argument is the page number; the seed depends on it.
		random.page_random_gen(page, PAGE, OOB, 3);
		// The first two OOB bytes, the bad-block marker, are left as they were.
		assertEquals(original[PAGE], page[PAGE]);
		assertEquals(original[PAGE + 1], page[PAGE + 1]);
		assertEquals((byte) (original[0] ^ 0x4E), page[0]); // low byte of the seed of page 3, 30686542
		// The stream is XORed in, so applying it a second time with the same page number restores
		// the page.
		random.page_random_gen(page, PAGE, OOB, 3);
		assertArrayEquals(original, page);
	}

	@Test
	void gen610KeepsTheLastTwoBytesAndRestartsTheSecondHalfOf16kPages() {
		// The half of a 16K page with 1280 OOB bytes lies at (16384 + 1280) / 2 = 8832.
		int page16k = 0x4000, oob = 1280;
		byte[] page = new byte[page16k + oob];
		new NandCRandom().page_random_gen610(page, page16k, oob, 0);
		assertEquals((byte) 0xF9, page[0]); // 23057913 & 0xff
		int half = (page16k + oob) / 2;
		assertEquals((byte) 0x7E, page[half]); // ((seed & 3) << 6 | (seed >> 2) & 0x3f) of the same seed
		// The input is all zeros, so bytes that are left untouched read 0 here: the first OOB byte
		// and the last two bytes.
		assertEquals(0, page[page16k]);
		assertEquals(0, page[page.length - 1]);
		assertEquals(0, page[page.length - 2]);
	}
}
