/*
 * Lists NAND page sizes, each pairing a numeric code, rising in declared order, with a size in
 * bytes; SizeLast closes the list with size 0.
 */
package com.quanenix.burn.packagers.nand;

public enum PageType {
	Size512(0x0, 512),
	Size2K(0x1, 2*1024),
	Size4K(0x2, 4*1024),
	Size8K(0x3, 8*1024),
	Size16K(0x4, 16*1024),
	Size32K(0x5, 32*1024),
	SizeLast(0x6, 0);
	
	private int value;
	private int size;
	
	private PageType(int argValue, int argSize) {
		value = argValue;
		size = argSize;
	}
	
	public int getValue() {
		return value;
	}
	
	public int getPageSize() {
		return size;
	}
}
