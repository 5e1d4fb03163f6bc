/*
 * Computes NAND error-correction codes for a data block in two ways. The 1-bit path folds each
 * byte, with its index as a 9-bit address, into a 24-bit running register of column and address
 * parities, then packs two or three bytes of it. The multi-bit paths first invert and pair-swap
 * the data in place. They then shift every bit, least significant first, through a linear feedback
 * shift register loaded with the polynomial for the requested level, read the remainder out as
 * bytes and invert them. The register length, polynomial and contents live in shared fields that
 * lfsr_init resets on each run, so one instance must not run two computations at once.
 */
package com.quanenix.burn.packagers.nand.ecc;

import com.quanenix.burn.utilitily.BytesUtils;

import java.io.UnsupportedEncodingException;

/**
 * nand ECC<br>
 */
public class ECCBase {

	private static final int MAX_LFSR_BITS = 2048;
	private static final String POLY_8BIT =
			"b1111111001111011100101111111111" +
			"001010011100001000011110001110" +
			"110010110011110001001110011110" +
			"011010101110000101101";
	private static final String POLY_16BIT =
			"b11001100001001000000110001110000010010101010001101001001000101001100001010100010100100010010000001011001010011110111111111010111111000111100001111010101100110000100010011101001111011011000100110101010100000110111011011001111";
	private static final String POLY_24BIT =
			"b100011101001010011100000001001001000110110010000100111010010101101000101001001010111001011010001111011011101100111010000100110001111111001110011000011101000111010001101001001101100001011010010001010001001001110100011101000000100100001011011110100001010101101101110000010110100100110010010100110100011010101101011110101000011000011101111";
	private static final String POLY_40BIT =
			"b11000000011111111000100110110001101000001101110001011101100101100110000110011111001100101101000001001001011001110101010011110110110111101001110101001111100100111111010100100111111011110001010011101111101100001111110101010011100110010001010110101000001011001100110110010010010101010010100010000000001100000100011101111101111011100011111100110011100010100101100111101100010111111010001000010000101011111110001011101111110111111010111011010010010001001101111100110001010011011010010100000111011000101011011100100100101000000000001010011100111011110010110111000001";
	private static final String POLY_64BIT =
			"b11110111101100010100111001110011001101100000001111000111100111101110101100101110110101100000111111010111101000101000000101101100011001001001110111010011000111100000011110001110010011001001101100011111000100010001010111000101010100011111000100011101000100110100010100000110000101101000101111010000111111010100100001011101011010111010101011010001000101101101011011001110111111100001010111101110010100000010000111111011001110001011001011100000001100010000000000011101000010011001111110001000001010010001010101001011010011010111001100010001101001011011001100111111111100011100001110100001001000110011011110101100001010101011000101010010101001111000011010000100011010101010000101011101001010011101100011010101100001011011101100001111001101100110111011110011100001010100001110111101111101100010010001010110110101100010001110000000101110100100010111000111111101001110000100000001011110100001000001010101";

	/**
	 * Active register length in bits, from 112 to 896; parity_lfsr_shift and get_parity only touch
	 * entries below it.
	 */
	int lfsr_len;
	/**
	 * Polynomial and current register, one 0 or 1 per byte with index 0 as the lowest term, sized
	 * for the longest register.
	 */
	byte[] lfsr_poly = new byte[MAX_LFSR_BITS];
	byte[] lfsr_value = new byte[MAX_LFSR_BITS];

	/**
	 * Folds one byte into the running code: enc_data receives enc_data_last XOR this byte's 24
	 * parity bits.
	 */
	void make_ecc_1bit(int addr, byte data_in, byte[] enc_data, byte[] enc_data_last) {
		int i = 0;
		byte[] ecc_l1 = new byte[8], ecc_h1 = new byte[8], nxt_ecc_reg = new byte[24];
		byte ecc_p4ol, ecc_p2ol, ecc_p1ol, ecc_p1el, ecc_p2el,
	          ecc_p4el, ecc_p4oh, ecc_p2oh, ecc_p1oh, ecc_p1eh,
	          ecc_p2eh, ecc_p4eh, ecc_p1o, ecc_p1e, ecc_p2o,
	          ecc_p2e, ecc_p4o, ecc_p4e, ecc_p8o, ecc_p8e, ecc_pr;
		byte[] ecc_data_in = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0};
		byte[] addr_in     = { 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for(i=0;i<8;i++){
			ecc_data_in[i] = (byte)((data_in>>i)&0x1);
		}
		// Only nine address bits are taken, so indexes 512 apart give the same address parities.
		for(i=0;i<9;i++){
			addr_in[i] = (byte)((addr>>i)&0x1);
		}
		ecc_l1[0] = (byte)(ecc_data_in[0] ^ ecc_data_in[1]);
		ecc_l1[1] = (byte)(ecc_data_in[0] ^ ecc_data_in[2]);
		ecc_l1[2] = (byte)(ecc_data_in[1] ^ ecc_data_in[3]);
		ecc_l1[3] = (byte)(ecc_data_in[2] ^ ecc_data_in[3]);
		ecc_l1[4] = (byte)(ecc_data_in[4] ^ ecc_data_in[5]);
		ecc_l1[5] = (byte)(ecc_data_in[4] ^ ecc_data_in[6]);
		ecc_l1[6] = (byte)(ecc_data_in[5] ^ ecc_data_in[7]);
		ecc_l1[7] = (byte)(ecc_data_in[6] ^ ecc_data_in[7]);
	    ecc_h1[0] = (byte)(ecc_data_in[8]  ^ ecc_data_in[9]);
	    ecc_h1[1] = (byte)(ecc_data_in[8]  ^ ecc_data_in[10]);
	    ecc_h1[2] = (byte)(ecc_data_in[9]  ^ ecc_data_in[11]);
	    ecc_h1[3] = (byte)(ecc_data_in[10] ^ ecc_data_in[11]);
	    ecc_h1[4] = (byte)(ecc_data_in[12] ^ ecc_data_in[13]);
	    ecc_h1[5] = (byte)(ecc_data_in[12] ^ ecc_data_in[14]);
	    ecc_h1[6] = (byte)(ecc_data_in[13] ^ ecc_data_in[15]);
	    ecc_h1[7] = (byte)(ecc_data_in[14] ^ ecc_data_in[15]);
	    // From the low byte, the terms reduce to: p4ol covers bits 0-3, p4el bits 4-7, p2ol bits
	    // 0,1,4,5, p2el bits 2,3,6,7, p1ol bits 0,2,4,6 and p1el bits 1,3,5,7.
	    ecc_p4ol  = (byte)(ecc_l1[1] ^ ecc_l1[2]);
	    ecc_p2ol  = (byte)(ecc_l1[0] ^ ecc_l1[4]);
	    ecc_p1ol  = (byte)(ecc_l1[1] ^ ecc_l1[5]);
	    ecc_p1el  = (byte)(ecc_l1[2] ^ ecc_l1[6]);
	    ecc_p2el  = (byte)(ecc_l1[3] ^ ecc_l1[7]);
	    ecc_p4el  = (byte)(ecc_l1[5] ^ ecc_l1[6]);
	    ecc_p4oh  = (byte)(ecc_h1[1] ^ ecc_h1[2]);
	    ecc_p2oh  = (byte)(ecc_h1[0] ^ ecc_h1[4]);
	    ecc_p1oh  = (byte)(ecc_h1[1] ^ ecc_h1[5]);
	    ecc_p1eh  = (byte)(ecc_h1[2] ^ ecc_h1[6]);
	    ecc_p2eh  = (byte)(ecc_h1[3] ^ ecc_h1[7]);
	    ecc_p4eh  = (byte)(ecc_h1[5] ^ ecc_h1[6]);
	    ecc_p1o = (byte)(ecc_p1ol ^ ecc_p1oh);
	    ecc_p1e = (byte)(ecc_p1el ^ ecc_p1eh);
	    ecc_p2o = (byte)(ecc_p2ol ^ ecc_p2oh);
	    ecc_p2e = (byte)(ecc_p2el ^ ecc_p2eh);
	    ecc_p4o = (byte)(ecc_p4ol ^ ecc_p4oh);
	    ecc_p4e = (byte)(ecc_p4el ^ ecc_p4eh);
	    // p2ol XOR p2el is the parity of all eight low data bits, so data 0x07 gives 1 and 0x03
	    // gives 0.
	    ecc_p8o = (byte)(ecc_p2ol ^ ecc_p2el);
	    ecc_p8e = (byte)(ecc_p2oh ^ ecc_p2eh);
	    ecc_pr  = (byte)(ecc_p8o ^ ecc_p8e);
	    nxt_ecc_reg[0]  = ecc_p1o;
	    nxt_ecc_reg[1]  = ecc_p1e;
	    nxt_ecc_reg[2]  = ecc_p2o;
	    nxt_ecc_reg[3]  = ecc_p2e;
	    nxt_ecc_reg[4]  = ecc_p4o;
	    nxt_ecc_reg[5]  = ecc_p4e;
	    // Applying ~ to a 0 or 1 bit gives -1 or -2, so ANDing with ecc_pr acts as a logical NOT.
	    // Each address bit sets exactly one entry of its pair when ecc_pr is 1 and neither when it
	    // is 0; addr 5 with ecc_pr 1 makes entries 6 to 9 read 0,1,1,0.
	    nxt_ecc_reg[6]  = (byte)((~addr_in[0]) & ecc_pr);
	    nxt_ecc_reg[7]  = (byte)(  addr_in[0]  & ecc_pr);
	    nxt_ecc_reg[8]  = (byte)((~addr_in[1]) & ecc_pr);
	    nxt_ecc_reg[9]  = (byte)(  addr_in[1]  & ecc_pr);
	    nxt_ecc_reg[10] = (byte)((~addr_in[2]) & ecc_pr);
	    nxt_ecc_reg[11] = (byte)(  addr_in[2]  & ecc_pr);
	    nxt_ecc_reg[12] = (byte)((~addr_in[3]) & ecc_pr);
	    nxt_ecc_reg[13] = (byte)(  addr_in[3]  & ecc_pr);
	    nxt_ecc_reg[14] = (byte)((~addr_in[4]) & ecc_pr);
	    nxt_ecc_reg[15] = (byte)(  addr_in[4]  & ecc_pr);
	    nxt_ecc_reg[16] = (byte)((~addr_in[5]) & ecc_pr);
	    nxt_ecc_reg[17] = (byte)(  addr_in[5]  & ecc_pr);
	    nxt_ecc_reg[18] = (byte)((~addr_in[6]) & ecc_pr);
	    nxt_ecc_reg[19] = (byte)(  addr_in[6]  & ecc_pr);
	    nxt_ecc_reg[20] = (byte)((~addr_in[7]) & ecc_pr);
	    nxt_ecc_reg[21] = (byte)(  addr_in[7]  & ecc_pr);
	    nxt_ecc_reg[22] = (byte)((~addr_in[8]) & ecc_pr);
	    nxt_ecc_reg[23] = (byte)(  addr_in[8]  & ecc_pr);

	    for(i=0;i<24;i++) {
	    	enc_data[i] = (byte)((enc_data_last[i]) ^ (nxt_ecc_reg[i]));
	    }
	}

	/**
	 * ecc校验<br>
	 * @param data 数据
	 * @param len  数据的长度
	 * @param ecc_code 校验码
	 */
	public void ecc_1bit_gen(byte[] data, int len, byte[] ecc_code) {
		int i = 0;
		byte[] enc_data_last = new byte[24];
		byte[] enc_data = new byte[24];
		// The running register starts with every bit set, so bits that no byte toggles stay 1.
		for(i=0;i<24;i++){
			enc_data_last[i] = 0x01;
		}
		// Each byte's index serves as its address; with len 0 the loop never runs and enc_data
		// keeps its zero start, giving a zero code.
		for ( i = 0; i < len; i++) {
			make_ecc_1bit(i, data[i], enc_data, enc_data_last);
			BytesUtils.copyBytes(enc_data_last, enc_data, 0, 0, 24);
		}
		// A 16-byte block forces bits 14 and 15 on, and these land in the top two bits of
		// ecc_code[0].
		if(len == 16) {
			enc_data[14] = 0x01;
			enc_data[15] = 0x01;
		}
		// Blocks of 256 bytes or more emit all 24 bits as three bytes in reverse order:
		// ecc_code[2] holds bits 0-7 with enc_data[0] as its lowest bit, and ecc_code[0] holds
		// bits 16-23. Shorter blocks emit only bits 0-15, into ecc_code[1] and ecc_code[0].
		if(len >= 256) {
			for(i=0;i<3;i++){
				ecc_code[2-i] = (byte)(enc_data[i*8] + (enc_data[i*8+1]<<1) + (enc_data[i*8+2]<<2) + (enc_data[i*8+3]<<3)
						   + (enc_data[i*8+4]<<4) + (enc_data[i*8+5]<<5) + (enc_data[i*8+6]<<6) + (enc_data[i*8+7]<<7));
			}
		}else{
			for(i=0;i<2;i++){
				ecc_code[1-i] = (byte)(enc_data[i*8] + (enc_data[i*8+1]<<1) + (enc_data[i*8+2]<<2) + (enc_data[i*8+3]<<3)
						   + (enc_data[i*8+4]<<4) + (enc_data[i*8+5]<<5) + (enc_data[i*8+6]<<6) + (enc_data[i*8+7]<<7));
			}
		}
	}

	/**
	 * Inverts and pair-swaps data in place, then computes the level-8 remainder; 14 bytes are
	 * inverted because the 112-bit register packs into 112/8 bytes, so ecc_code needs at least 14.
	 */
	public int ecc_4bit_gen(byte[] data, int len, byte[] ecc_code) {
		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 8, ecc_code);
		for(int i=0; i<14; ++i) {
			// The compound ^= narrows back to a byte, so XOR with 0xFFFFFFFF flips all eight bits,
			// e.g. 0x0F becomes 0xF0.
			ecc_code[i] ^= 0xFFFFFFFF;
		}
		return ret;
	}

	/**
	 * Same sequence at level 16: 224 register bits give 28 bytes.
	 */
	public int ecc_16bit1k_gen(byte[] data, int len, byte[] ecc_code) {
		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 16, ecc_code);
		for(int i=0; i<28; ++i) {
			ecc_code[i] ^= 0xFFFFFFFF;
		}
		return ret;
	}

	/**
	 * Level 24: 336 register bits give 42 bytes.
	 */
	public int ecc_24bit1k_gen(byte[] data, int len, byte[] ecc_code) {
		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 24, ecc_code);
		for(int i=0; i<42; ++i) {
			ecc_code[i] ^= 0xFFFFFFFF;
		}
		return ret;
	}

	/**
	 * Level 40: 560 register bits give 70 bytes.
	 */
	public int ecc_40bit1k_gen(byte[] data, int len, byte[] ecc_code) {
		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 40, ecc_code);
		for(int i=0; i<70; ++i) {
			ecc_code[i] ^= 0xFFFFFFFF;
		}
		return ret;
	}

	public int ecc_60bit1k_gen(byte[] data, int len, byte[] ecc_code) {
		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 60, ecc_code);
		// A nonzero result returns before the inversion, leaving ecc_code as ecc_parity_gen left
		// it.
		if (ret != 0) {
			return ret;
		}
		for(int i=0; i<108; ++i) {
			ecc_code[i] ^= 0xFFFFFFFF;
		}
		return ret;
	}

	/**
	 * Level 64: 896 register bits give 112 bytes.
	 */
	public int ecc_64bit1k_gen(byte[] data, int len, byte[] ecc_code) {
		ecc_data_gen(data, len);
		int ret = ecc_parity_gen(data, len * 8, 64, ecc_code);
		for(int i=0; i<112; ++i) {
			ecc_code[i] ^= 0xFFFFFFFF;
		}
		return ret;
	}

	/**
	 * Writes lfsr_len+1 entries, bit i of value into entry i; every shown call passes 0, which
	 * clears them.
	 */
	void inttolfsr(byte[] lfsr, int value) {
		for(int i=0; i<=lfsr_len; ++i) {
			if ((value & (1<<i)) > 0) {
				lfsr[i] = 1;
			} else {
				lfsr[i] = 0;
			}
		}
	}

	/**
	 * Reads value from last character to first, so the last character becomes entry 0, the lowest
	 * term. Any character other than '1', including the leading 'b', stores 0, and exactly
	 * value.length entries are written.
	 */
	void strtolfsr(byte[] lfsr, byte[] value) {
		int len = value.length;
		for(int i=0; i<len; ++i) {
			byte c = value[len - 1 - i];
			if(c == '1') {
				lfsr[i] = 1;
			}else {
				lfsr[i] = 0;
			}
		}
	}

	void lfsr_init(int len, byte[] poly, int value) {
		lfsr_len = len;
		// Both arrays are cleared in full because strtolfsr writes only as many entries as the
		// string has, and a shorter polynomial would otherwise keep high entries left from a
		// longer one.
		for (int i=0; i<MAX_LFSR_BITS; ++i) {
			lfsr_poly[i] = 0;
			lfsr_value[i] = 0;
		}
		strtolfsr(lfsr_poly, poly);
		inttolfsr(lfsr_value, value);
	}

	/**
	 * Advances the register by one input bit, Galois style: feedback is the top bit XOR din, and
	 * each entry takes the one below it, XORed with feedback where the polynomial has a 1. After
	 * the whole stream the register holds the parity remainder.
	 */
	void parity_lfsr_shift(int din) {
		byte feedback = (byte) (lfsr_value[lfsr_len - 1] ^ din);
		// Descending order matters: each entry reads lfsr_value[i-1] before that entry is
		// overwritten.
		for(int i=lfsr_len - 1; i>0; --i) {
			lfsr_value[i] = (byte)((feedback & lfsr_poly[i]) ^ lfsr_value[i - 1]);
		}
		lfsr_value[0] = (byte) (feedback & lfsr_poly[0]);
	}

	/**
	 * 获取校验位
	 * @param parity 校验位返回值
	 */
	void get_parity(byte[] parity) {
		int index = 0;
		int shift = 0;
		int value = 0;
		// Reads from the top entry down and packs eight entries per byte, the first read becoming
		// bit 0. For lfsr_len 112, entry 111 becomes bit 0 of parity[0] and entry 104 its bit 7,
		// giving 14 bytes; every length set here is a multiple of 8, so no bits are left over.
		for(int i=lfsr_len-1; i>=0; --i) {
			value |= ((lfsr_value[i] << shift));
			++shift;
			if(shift == 8) {
				parity[index] = (byte) value;
				++index;
				shift = 0;
				value = 0;
			}
		}
	}

	/**
	 * 生成校验位
	 * @param data 原始数据
	 * @param bits 数据位数
	 * @param ecc_level ecc级数(8, 16, 24, 40, 64)
	 * @param ecc_code 校验位
	 * @return 指定级数是否支持(0:支持, -1:不支持)
	 */
	int ecc_parity_gen(byte[] data, int bits, int ecc_level, byte[] ecc_code) {
		try {
			// The register is 14 bits per level: 8 gives 112, 16 gives 224, 24 gives 336, 40 gives
			// 560 and 64 gives 896. Any other level returns -1 before any data is read.
			switch(ecc_level) {
			case 8:
				// The polynomial strings are turned into bytes with the platform encoding named by
				// the file.encoding property.
				lfsr_init(112, POLY_8BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			case 16:
				lfsr_init(224, POLY_16BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			case 24:
				lfsr_init(336, POLY_24BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			case 40:
				lfsr_init(560, POLY_40BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			case 64:
				lfsr_init(896, POLY_64BIT.getBytes(System.getProperty("file.encoding")), 0);
				break;
			default:
				return -1;
			}
		}catch(UnsupportedEncodingException ex) {
		}
		// Bits feed least significant first within each byte: bit i is bit i&7 of data[i>>3], so
		// the first eight come from data[0] starting at its bit 0. bits must not exceed 8 times
		// data's length.
		for(int i=0; i<bits; ++i) {
			byte c = data[(i>>3)];
			c = (byte) ((c >> (i & 7)) & 1);
			parity_lfsr_shift(c);
		}
		get_parity(ecc_code);
		return 0;
	}

	/**
	 * Swaps each pair of bytes and inverts both, in place on the caller's array, so {0x12, 0x34}
	 * becomes {0xCB, 0xED}; with an odd len the last byte is left untouched.
	 */
	void ecc_data_gen(byte[] data, int len) {
		for(int i=0; i<len/2; ++i) {
			byte value = (byte) (~data[(i*2)]);
			data[(i*2)] = (byte) (~data[(i*2+1)]);
			data[(i*2+1)] = value;
		}
	}

}
