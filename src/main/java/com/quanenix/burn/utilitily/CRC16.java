/*
 * Computes a 16-bit CRC with polynomial 0x8005 over ints taken as four bytes each, most
 * significant byte first, and converts four big-endian bytes to an int.
 */
package com.quanenix.burn.utilitily;

public class CRC16 {
	
	public static int bytesToInt(byte[] bytes) {
		if(null == bytes || bytes.length != 4) {
			return 0;
		}
		return (((int)bytes[0] & 0xFF)<<24) |
				(((int)bytes[1] & 0xFF)<<16) |
				(((int)bytes[2] & 0xFF)<<8 ) |
				((int)bytes[3] & 0xFF);
	}

	/**
	 * Consumes data_block_len * 8 ints; for example, data_block_len 2 reads addr_base[0] to
	 * addr_base[15], which is 64 bytes.
	 */
	public static int CRC_CAL_4B(int init_vec, int data_block_len, int[] addr_base) {
		for(int i=0; i < (data_block_len * 8); i++) {
			init_vec = CRC16_4B(init_vec, addr_base[i]);
		}

		// shift grows past 16 bits inside CRC16_4B and data_tmp is never masked to a byte, but
		// bits above 15 never feed back into the lower 16, so this mask gives the CRC.
		init_vec = init_vec & 0x0000FFFF;
		return init_vec;
	}

	 private static int CRC16_4B(int init_vec, int data) {
		int	data_tmp;
		int tmp, tmp_tmp;
		int shift = init_vec;
		int and = 0x8005;
		int and1 = 0x8000;
		

		for( int j=4; j > 0; j--) {
			data_tmp = ((data) >> (8 * (j - 1)));
			tmp = (tmp_tmp = data_tmp) << 8;
			shift = shift ^ tmp;
			int k = 0;
			while(k < 8) {
				if((shift & and1) == and1) {
					shift <<= 1;
					shift ^= and;     
				}
				else {
					shift <<= 1;;
				}
				k++;
			}
		}
		return shift;
	}

		
}
