/*
 * Maps one 16-value partition entry to and from an int array: build copies values in a fixed order
 * into the public fields and the two four-value arrays, and getData writes them back in that same
 * order, so a build followed by getData returns the same 16 values.
 */
package com.quanenix.burn.model.struct;

public class SPartitionItem implements IStruct {

	static final int BOOT_IND = 0;
	static final int HEAD = 1;
	static final int SECTOR = 2;
	static final int CYL = 3;
	static final int SYS_IND = 4;
	static final int END_HEAD = 5;
	static final int END_SECTOR = 6;
	static final int END_CYL = 7;
	public int boot_ind;
	public int head;
	public int sector;
	public int cyl;
	public int sys_ind;
	public int end_head;
	public int end_sector;
	public int end_cyl;
	/* DWORD */
	public final int start4[] = new int[4];
	/* DWORD */
	public final int size4[] = new int[4];

	@Override
	public boolean build(int data[]) {
		// Layout: indexes 0 to 7 fill the eight single fields, 8 to 11 fill start4 and 12 to 15
		// fill size4; any length other than 16 is rejected before a field changes.
		int pos = 0;
		if (data.length != 16)
			return false;
		boot_ind = data[pos++];
		head = data[pos++];
		sector = data[pos++];
		cyl = data[pos++];
		sys_ind = data[pos++];
		end_head = data[pos++];
		end_sector = data[pos++];
		end_cyl = data[pos++];
		System.arraycopy(data, pos, start4, 0, start4.length);
		pos += start4.length;
		System.arraycopy(data, pos, size4, 0, size4.length);
		pos += size4.length;
		if (pos != data.length)
			return false;
		return true;
	}

	@Override
	public int[] getData() {
		int data[] = new int[16];
		int pos = 0;
		data[pos++] = boot_ind;
		data[pos++] = head;
		data[pos++] = sector;
		data[pos++] = cyl;
		data[pos++] = sys_ind;
		data[pos++] = end_head;
		data[pos++] = end_sector;
		data[pos++] = end_cyl;
		for (int sc : start4) {
			data[pos++] = sc;
		}
		for (int sc : size4) {
			data[pos++] = sc;
		}
		return data;
	}

}
