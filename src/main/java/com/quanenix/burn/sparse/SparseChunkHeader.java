/*
 * Converts the 12-byte chunk header to and from its four fields: two 16-bit values at offsets 0
 * and 2, and two 32-bit values at offsets 4 and 8, each with the low byte first. toBytes writes
 * exactly the layout that fromBytes reads, so the fields round-trip.
 */
package com.quanenix.burn.sparse;

/**
 * Chunk header of an Android sparse image (12 bytes).
 */
public class SparseChunkHeader{
	
	public static final int LENGTH = 12;
	
	public static final short CHUNK_TYPE_RAW = (short) 0xCAC1;

	public static final short CHUNK_TYPE_FILL = (short) 0xCAC2;

	public static final short CHUNK_TYPE_DONT_CARE = (short) 0xCAC3;
	
	public short chunk_type;
	public short reserved1;
	/**
	 * Number of blocks the chunk expands to; getChunkLength multiplies it by the image's blk_sz.
	 */
	public int chunk_sz;
	public int total_sz;
	
	
	/**
	 * Returns false and leaves every field unchanged when fewer than 12 bytes are given; bytes
	 * past offset 11 are ignored. For example, bytes C1 CA at offsets 0 and 1 give CHUNK_TYPE_RAW.
	 */
	public boolean fromBytes(byte[] sparseChunkHeader){
		if (sparseChunkHeader.length < LENGTH) {
			return false;
		}
		
		// 小端模式
		chunk_type =  ((short)((sparseChunkHeader[0 + 1] & 0xff) << 8 | sparseChunkHeader[0] & 0xff));  
		reserved1 =  ((short)((sparseChunkHeader[2 + 1] & 0xff) << 8 | sparseChunkHeader[2] & 0xff));
		
		// Masking each byte with 0xff stops sign extension. A top byte of 0x80 or more still makes
		// the int negative, so bytes 00 00 00 80 give Integer.MIN_VALUE, which getChunkLength
		// rejects.
		chunk_sz = (sparseChunkHeader[4+3] & 0xff) << 24
				| (sparseChunkHeader[4+2] & 0xff) << 16
				| (sparseChunkHeader[4+1] & 0xff) << 8
				| sparseChunkHeader[4] & 0xff;
		
		total_sz = (sparseChunkHeader[8+3] & 0xff) << 24
				| (sparseChunkHeader[8+2] & 0xff) << 16
				| (sparseChunkHeader[8+1] & 0xff) << 8
				| sparseChunkHeader[8] & 0xff;
		
		return true;
	}

	public byte[] toBytes() {
		byte[] sparseChunkHeader = new byte[LENGTH];

		sparseChunkHeader[0] = (byte) (chunk_type & 0xff);
		// Shifting a negative short sign-extends, but the byte cast keeps only the low 8 bits, so
		// values such as 0xCAC1 still round-trip.
		sparseChunkHeader[0 + 1] = (byte) (chunk_type >> 8);
		
		sparseChunkHeader[2] = (byte) (reserved1 & 0xff);
		sparseChunkHeader[2 + 1] = (byte) (reserved1 >> 8);
		
		sparseChunkHeader[4 + 0] = (byte) (chunk_sz & 0xff);
		sparseChunkHeader[4 + 1] = (byte) (chunk_sz >> 8);
		sparseChunkHeader[4 + 2] = (byte) (chunk_sz >> 16);
		sparseChunkHeader[4 + 3] = (byte) (chunk_sz >> 24);
		
		sparseChunkHeader[8 + 0] = (byte) (total_sz & 0xff);
		sparseChunkHeader[8 + 1] = (byte) (total_sz >> 8);
		sparseChunkHeader[8 + 2] = (byte) (total_sz >> 16);
		sparseChunkHeader[8 + 3] = (byte) (total_sz >> 24);
		
		return sparseChunkHeader;
	}

}
