/*
 * Supplies a data-preparation step that inverts every bit of each byte in place.
 */
package com.quanenix.burn.packagers.nand.ecc;

public class ECC600 extends ECCBase {

	@Override
	void ecc_data_gen(byte[] data, int len) {
		for (int i = 0; i < data.length; i ++) {
			data[i] = (byte) (data[i] ^ 0xFFFFFFFF);
		}
		
	}

}
