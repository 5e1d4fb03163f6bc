/*
 * Computes NAND ECC parity bytes with a bit-serial linear feedback shift register. Each public
 * generator first inverts the data buffer in place. It then calls ecc_parity_gen, which uses the
 * level to pick a register length and polynomial for lfsr_init, clocks every data bit through
 * parity_lfsr_shift, and packs the register into ecc_code with get_parity. Finally the generator
 * inverts the leading bytes of ecc_code. The register lives in the inherited fields lfsr_value,
 * lfsr_poly and lfsr_len, so shifting and packing are only meaningful after lfsr_init has run for
 * the same call.
 */
package com.quanenix.burn.packagers.nand.ecc;

import java.io.UnsupportedEncodingException;

public class ECC610 extends ECCBase {
	/**
	 * Sizes the scratch array in parity_lfsr_shift, so it must stay at least the largest register
	 * length used here (1120 for level 80).
	 */
	private static final int MAX_LFSR_BITS = 2048;
	/**
	 * Each polynomial string is passed as bytes to lfsr_init together with a fixed register length
	 * in ecc_parity_gen, so a string and its length must be changed together.
	 */
	private static final String POLY_8BIT =
			"b1011010000111010101100111100111001000111100110100110111000111100001000011100101001111111111010011101111001111111";
	private static final String POLY_13BIT =
			"b11101011110010000000011110011000011011010101111111001101111011010100100100011110101110110011110000000101111010011100110010101111000000010111111100111001111001110110000001110110110011";
	private static final String POLY_24BIT =
			"b111101110000110000101011110101101010110001011001010010011001001011010000011101101101010100001011110110100001001000000101110001011100100100010100010010110100001101100100101100010111000101110000110011100111111100011001000010111001101110110111100010110100111010100100101000101101010010111001000010011011000100100100000001110010100101110001";
	private static final String POLY_27BIT = 
			"b111001101011010000010000110101110111010001011010001111011111100011110011011010010011111101001110111011111100000101110111110000111101111100100111000100100011101001001000011111110000000101110010100111100000000110001100000000111000101100101001101000011111001111011101101011001111000111101101101110111000010001100101110000100010100010010111011110101100110100000000100100110011001000";
	private static final String POLY_41BIT = 
			"b1100100011011110101101111000100111001101011010001111010101011111110111010111110010110011100001000010000110101000010000101101010010000101100011011101111110001010010011111101110110110110011010011010010111111110010011011001101101111011110100101010000101011011010011000110010111011010111111110011110101100101100010011110111100010101101011011010101100000010010001111110110110111101111011011010010010100100011101101011101110011110010100101101011010101000011111110011001001011010101000000100001010010110100011100001100100111100110110010011010000000001100100100010110001111101100100";
	private static final String POLY_60BIT = 
			"b111001000101000011000101101001111010011001110101011010111100111010011011101111100010111111000000000011100110101101011001110101111011110111101010110001000110111110000000010001101001000010111100011011000000111101101001100101101111101010100001111011010111001101010101010101100010011001100110100111010100011111111101111111101110100000001101111110101110101100110001111101001000010011101111001110101001000100100011110111001101001011010100010110001011101110011011010011010011001101100001010010010011001001100110011000000011111011000011000011110000000101000010111011001000101110011011111111101101000101100110010001100101101100011110001101101101101110110011100001011001101001001111111010110010010011101001111000100001010001011110100111001011011110011011111001110110000010001111111101001111001011111100101101000011110000000011000011011111101001011001";
	private static final String POLY_80BIT = 
			"b101101011110011010101000001111011101110011101001001000001000000100011100101110011100110000100011100010101001011110101100011111010100011110010001000100010001111011100101100010011100111010001001011111101110111100101001110111000000011110001011101101000011000101001000110111011110011001010110001101010011000011000010000010000011000001011100001010111101011000010001110000010011100000110101101011110110010011001100010010000111000000100100100100111010110111011000101010001011110001000110101011001110110110011010011000100001110011011011011010100101010001110001110011111010011100000010101110000111100010110100101010100110010111100010011000010100100011010100010010001100100110011101110010000111011000010011001011111101001000110101110111100100001011111010010011110001111110001110000111100001110111001010101000110101110011010101000110111110110100011100010110011111110000011000011111101000101100010000111111101010101110011110110011000011010011100111100010001111111010001101111000001101011010010111000100100110100011000100110100101110000110110010101111010100110010001000000010001010111000111000011110010110000110010111100001010"; 

	@Override
	void ecc_data_gen(byte[] data, int len) {
		// XOR with 0xFFFFFFFF, narrowed to a byte, flips all eight bits (0xA5 becomes 0x5A); the
		// caller's buffer is left inverted after the generator returns.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (data[i] ^ 0xFFFFFFFF);
		}

	}
	/**
	 * Uses level 8, like ecc_8bit_gen: a 112-bit register packs into exactly 14 bytes, and (8 - 1)
	 * * 2 = 14 bytes are inverted afterwards.
	 */
	@Override
	public int ecc_4bit_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 8, ecc_code);

		for (int i = 0; i < (8 - 1) * 2; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}
	
	public int ecc_8bit_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 8, ecc_code);

		for (int i = 0; i < (8 - 1) * 2; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}
	
	/**
	 * The 182-bit register packs into 22 full bytes plus 6 bits, so get_parity writes 23 bytes,
	 * while this loop inverts (13 - 1) * 2 = 24.
	 */
	public int ecc_13bit_gen(byte[] data, int len, byte[] ecc_code) {
		
		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 13, ecc_code);

		
		for (int i = 0; i < (13 - 1) * 2; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}
		

		return ret;
	}
	/**
	 * The 336-bit register packs into exactly 42 bytes, and all 42 are inverted.
	 */
	@Override
	public int ecc_24bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 24, ecc_code);

		for (int i = 0; i < 42; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}
	
	/**
	 * The 378-bit register gives 47 full bytes plus 2 bits, so 48 bytes are written and inverted.
	 */
	public int ecc_27bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 27, ecc_code);

		for (int i = 0; i < 48; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}
	
	/**
	 * The 574-bit register gives 71 full bytes plus 6 bits, so 72 bytes are written and inverted.
	 */
	public int ecc_41bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 41, ecc_code);

		for (int i = 0; i < 72; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}
	
	/**
	 * The 840-bit register packs into 105 bytes; this loop inverts the first 108 bytes of
	 * ecc_code.
	 */
	@Override
	public int ecc_60bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 60, ecc_code);

		for (int i = 0; i < 108; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}
	
	/**
	 * The 1120-bit register packs into exactly 140 bytes, and all 140 are inverted.
	 */
	public int ecc_80bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 80, ecc_code);

		for (int i = 0; i < 140; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}

	/**
	 * Clocks the register once. Stage 0 is the output end, so its old value XORed with the input
	 * bit gives the feedback. Every stage then takes the old value of the stage above it, XORed
	 * with the feedback wherever the polynomial has a tap.
	 */
	@Override
	void parity_lfsr_shift(int din) {
		// A separate buffer keeps the old stage values readable. Updating lfsr_value in place
		// while walking downward would overwrite stage i + 1 before stage i reads it.
		byte[] cout = new byte[MAX_LFSR_BITS];

		byte feedback = (byte) (lfsr_value[0] ^ din);

		// The top stage has no stage above it, so it receives only the tapped feedback.
		cout[lfsr_len - 1] = (byte) (feedback & lfsr_poly[lfsr_len - 1]);

		for (int i = lfsr_len - 2; i >= 0; i--) {
			cout[i] = (byte) ((feedback & lfsr_poly[i]) ^ lfsr_value[i + 1]);
		}

		for (int i = lfsr_len - 1; i >= 0; i--) {
			lfsr_value[i] = cout[i];
		}
	}

	/**
	 * Packs the register eight stages per byte, least significant bit first: stage 0 goes to bit 0
	 * of parity[0] and stage 8 to bit 0 of parity[1].
	 */
	@Override
	void get_parity(byte[] parity) {

		int index = 0;
		int shift = 0;
		int value = 0;

		for (int i = 0; i <= (lfsr_len - 1); i++) {
			// Each stage is treated as one bit, so OR-ing at the current shift builds the byte.
			value = (int) ((value | (lfsr_value[i] << shift)));
			if (++shift == 8) {
				parity[index] = (byte) value;
				index++;
				shift = 0;
				value = 0;
			} else if (i == (lfsr_len - 1)) {
				parity[index] = (byte) value;
			}
		}
	}

	@Override
	int ecc_parity_gen(byte[] data, int bits, int ecc_level, byte[] ecc_code) {
		try {
			// Only levels 8, 13, 24, 27, 41, 60 and 80 are accepted; the register length is always
			// 14 times the level.
			switch (ecc_level) {
			case 8: {
				lfsr_init(112, POLY_8BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			}
			
			case 13: {
				lfsr_init(182, POLY_13BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			}
			case 24: {
				lfsr_init(336, POLY_24BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			}
			case 27: {
				lfsr_init(378, POLY_27BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			}
			case 41: {
				lfsr_init(574, POLY_41BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			}
			case 60: {
				lfsr_init(840, POLY_60BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			}
			case 80: {
				lfsr_init(1120, POLY_80BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			}
			default:
				// An unknown level returns -1 before any bit is shifted or any byte of ecc_code is
				// written.
				return -1;
			}
		} catch (UnsupportedEncodingException e) {
		}
		
		// feed the data into the LFSR one bit at a time, least significant bit first
		for (int i = 0; i < bits; i++) {
			// For example, i = 10 reads data[1] and keeps its bit 2. Sign extension of a negative
			// byte is harmless because the shift is at most 7 and only bit 0 is kept.
			byte c = data[i>>3];
			c = (byte)((c >> (i & 0x7)) & 0x1);
			parity_lfsr_shift(c);
		}

		// Packing happens once, after all bits are fed in, so ecc_code needs room for
		// ceil(lfsr_len / 8) bytes.
		get_parity(ecc_code);

		// Returns 0 on success; the parity itself is returned through ecc_code.
		return 0;
	}
	
}
