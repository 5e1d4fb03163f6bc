/*
 * Provides generators that invert the data in place, delegate parity to the inherited
 * ecc_parity_gen at a given level, and then invert a fixed number of leading ecc_code bytes. The
 * level and inversion count for each generator are set in the code below.
 */
package com.quanenix.burn.packagers.nand.ecc;

public class ECC620 extends ECCBase {

	@Override
	void ecc_data_gen(byte[] data, int len) {
		// Flips all eight bits of every byte in place, so the caller's buffer stays inverted.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (data[i] ^ 0xFFFFFFFF);
		}

	}

	/**
	 * This generator passes level 16 to the inherited ecc_parity_gen and then inverts 28 bytes of
	 * ecc_code.
	 */
	public int ecc_8bit_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 16, ecc_code);

		for (int i = 0; i < 28; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}

	public int ecc_13bit_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 13, ecc_code);

		// Inverts (13 - 1) * 2 = 24 bytes.
		for (int i = 0; i < (13 - 1) * 2; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}

	public int ecc_27bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 27, ecc_code);

		for (int i = 0; i < 48; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}

	public int ecc_41bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 41, ecc_code);

		for (int i = 0; i < 72; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}

	public int ecc_80bit1k_gen(byte[] data, int len, byte[] ecc_code) {

		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 80, ecc_code);

		// Inverts the first 140 bytes of ecc_code, so the array must hold at least that many.
		for (int i = 0; i < 140; i++) {
			ecc_code[i] = (byte) (ecc_code[i] ^ 0xFFFFFFFF);
		}

		return ret;
	}
}
