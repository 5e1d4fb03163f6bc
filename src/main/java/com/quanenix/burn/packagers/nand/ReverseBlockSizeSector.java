/*
 * Holds a mutable triple linking a NAND IP number and a block type to a reverse_sec count, with a
 * plain getter and setter for each field and no checks on the values.
 */
package com.quanenix.burn.packagers.nand;

public class ReverseBlockSizeSector {

	/**
	 * A bare int, not a NandIPCommon instance.
	 */
	private int nandip;
	private BlockType blocktype;
	private int reverse_sec;

	public ReverseBlockSizeSector(int nandip, BlockType blocktype,
			int reverse_sec) {
		super();
		this.nandip = nandip;
		this.blocktype = blocktype;
		this.reverse_sec = reverse_sec;
	}
	
	public int getNandip() {
		return nandip;
	}

	public void setNandip(int nandip) {
		this.nandip = nandip;
	}

	public BlockType getBlocktype() {
		return blocktype;
	}

	public void setBlocktype(BlockType blocktype) {
		this.blocktype = blocktype;
	}

	public int getReverse_sec() {
		return reverse_sec;
	}

	public void setReverse_sec(int reverse_sec) {
		this.reverse_sec = reverse_sec;
	}

}
