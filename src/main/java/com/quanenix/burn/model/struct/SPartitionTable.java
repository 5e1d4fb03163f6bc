/*
 * Splits a 512-value sector image into a 446-value leading block, four 16-value partition entries
 * and a 2-value trailing mark, and reassembles them in the same order; each entry's own values are
 * read and written by SPartitionItem.
 */
package com.quanenix.burn.model.struct;

/**
 *
 *  分区表
 */
public class SPartitionTable implements IStruct {

	public final int[] szMBR = new int[446];
	/**
	 * The constructor fills every slot, so build and getData can call into each entry without null
	 * checks.
	 */
	public final SPartitionItem[] part = new SPartitionItem[4];
	public final int[] szValidMark = new int[2]; /* 0xAA 0x55 */

	public SPartitionTable() {
		for (int i = 0; i < part.length; i++) {
			part[i] = new SPartitionItem();
		}
	}

	@Override
	public boolean build(int[] data) {
		// 446 + 4 x 16 + 2 = 512, so this length check keeps every copy below in bounds and each
		// entry receives exactly 16 values.
		if (data.length != 512)
			return false;
		int pos = 0;
		System.arraycopy(data, pos, szMBR, 0, szMBR.length);
		pos += szMBR.length;
		for (SPartitionItem item : part) {
			int itemdata[] = new int[16];
			System.arraycopy(data, pos, itemdata, 0, itemdata.length);
			if (!item.build(itemdata))
				return false;
			pos += itemdata.length;
		}
		System.arraycopy(data, pos, szValidMark, 0, szValidMark.length);
		pos += szValidMark.length;
		if (pos != data.length)
			return false;
		return true;
	}

	@Override
	public int[] getData() {
		int[] data = new int[512];
		int pos = 0;
		System.arraycopy(szMBR, 0, data, pos, szMBR.length);
		pos += szMBR.length;
		for (SPartitionItem item : part) {
			int[] idata = item.getData();
			System.arraycopy(idata, 0, data, pos, idata.length);
			pos += idata.length;
		}
		for (int dt : szValidMark) {
			data[pos++] = dt;
		}
		return data;
	}
}
