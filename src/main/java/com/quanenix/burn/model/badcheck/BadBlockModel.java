package com.quanenix.burn.model.badcheck;

/**
 * Holds the inputs for a bad-block check: the block size in bytes (default 512 KiB), the chip size
 * (default 0) and the bad addresses. The array is copied on both get and set, so callers cannot
 * change the stored list.
 */
public class BadBlockModel {

	// 512KB
	private int block = 512*1024;
	
	private double chip = 0;
	
	private long[] badAddress = new long[0];

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public double getChip() {
        return chip;
    }

    public void setChip(double chip) {
        this.chip = chip;
    }

    public long[] getBadAddress() {
        return badAddress.clone();
    }

    /**
     * A null array throws NullPointerException.
     */
    public void setBadAddress(long[] badAddress) {
        this.badAddress = badAddress.clone();
    }
}
