package com.quanenix.burn.packagers.nand;

/**
 * NAND block size in pages per block.
 */
public enum BlockType {
	BlockSize64(64),
	BlockSize128(128),
	BlockSize256(256),
	BlockSize512(512);

	private int size;

	private BlockType(int argSize) {
		size = argSize;
	}

	public int getSize() {
		return size;
	}
}
