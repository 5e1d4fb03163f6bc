/*
 * Enumerates NAND ECC kinds, each tied to a fixed int code from 0 to 14.
 */
package com.quanenix.burn.packagers.nand.ecc;

/**
 * nand ECC类型
 */
public enum ECCType {

	None         (0),
	Ecc1bit      (1),
	Ecc4bit      (2),
	Ecc16bit1k   (3),
	Ecc24bit1k   (4),
	Ecc40bit1k   (5),
	Ecc64bit1k   (6),
	Ecc8bit512   (7),
	Ecc13bit     (8),
	Ecc24bit     (9),
	Ecc27bit     (10),
	Ecc41bit     (11),
	Ecc60bit     (12),
	Ecc80bit     (13),
	EccLast      (14),
	;

	/**
	 * Code returned by getValue; it matches each constant's declaration position.
	 */
	private int value;

	private ECCType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
