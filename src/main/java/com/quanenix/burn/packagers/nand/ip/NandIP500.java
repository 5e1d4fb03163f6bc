/*
 * Builds raw NAND page images: given a buffer holding page data followed by its spare (OOB) area,
 * it computes ECC and places the bytes in one fixed layout. getAvailableOptions lists the
 * supported combinations of ECC type, page size and spare size. genPageData picks a path from the
 * option's ECC type and page size. It handles 1-bit ECC here and passes every other mode to the
 * inherited genPageDataBytes with a pair of integers set for each mode.
 */
package com.quanenix.burn.packagers.nand.ip;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.PageType;
import com.quanenix.burn.packagers.nand.ecc.ECCBase;
import com.quanenix.burn.packagers.nand.ecc.ECCType;
import com.quanenix.burn.utilitily.BytesUtils;

public class NandIP500 extends NandIPCommon {
	/**
	 * These shared tables are reached only through the getters below, which clone them, so callers
	 * cannot change them.
	 */
	private static final int oobfree_2k_1bit[] = {22,42};
	private static final int oobfree_def[] = {2,30};
	private static final int NFC504_EPM_POS = 28;

	/**
	 * Rewrites pagebuf in place, so it must hold at least the page size plus the option's OOB
	 * size. The oobSize argument is not read; sizes come from option.
	 */
	private void make1bitData(byte[] pagebuf, FlashOption option, int oobSize){
		byte[] buf = null;
		int pagesize = option.getPageType().getPageSize();
		int oobsize = option.getOOBSize();
		ECCBase ecc = new ECCBase();

		if (option.getPageType() == PageType.Size2K) {
			// On a 2K page, four 512-byte sectors each get 3 ECC bytes at OOB offsets 2..13; for
			// example, sector 1 goes to 5..7.
			for (int i = 0; i < pagesize / 512; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, i * 512, 512), 512, ecc_buf);
				pagebuf[pagesize + 2 + i * 3] = ecc_buf[0];
				pagebuf[pagesize + 2 + i * 3 + 1] = ecc_buf[1];
				pagebuf[pagesize + 2 + i * 3 + 2] = ecc_buf[2];				
			}
			// Runs after the sector loop, so the 16-byte OOB chunks include the sector ECC just
			// written; their 2-byte ECC goes to OOB offsets 14..21.
			for (int i = 0; i < 4; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, pagesize + i * 16, 16), 16, ecc_buf);
				pagebuf[pagesize + 14 + i * 2] = ecc_buf[0];
				pagebuf[pagesize + 14 + i * 2 + 1] = ecc_buf[1];
			}
		} else {
			// Keeps a copy of the untouched page, because the steps below shift data and OOB bytes
			// inside pagebuf; the offsets below assume a 4096-byte page.
			buf = new byte[pagesize + oobsize];
			BytesUtils.copyBytes(buf, pagebuf, 0, 0, pagesize+oobsize);
			
			for (int i = 0; i < 4; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, i * 512, 512), 512, ecc_buf);				
				// ECC for the first 2048 data bytes lands at 2048..2059, overwriting data that is
				// restored from buf in the next step.
				pagebuf[2048 + i * 3] = ecc_buf[0];
				pagebuf[2048 + i * 3 + 1] = ecc_buf[1];
				pagebuf[2048 + i * 3 + 2] = ecc_buf[2];
			}
			// Original bytes 2048..4095 move to 2060..4107, right after the 12 ECC bytes.
			BytesUtils.copyBytes(pagebuf, buf, 2060, 2048, 2048);
			
			for (int i = 0; i < 4; i++) {
				byte[] ecc_buf = BytesUtils.genBytesWithFF(4);
				// This pass covers pagebuf 2048..4095, which is the first ECC block plus the
				// shifted data; its ECC lands at 4108..4119.
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, 2048 + i * 512, 512), 512, ecc_buf);
				pagebuf[4108 + i * 3] = ecc_buf[0];
				pagebuf[4108 + i * 3 + 1] = ecc_buf[1];
				pagebuf[4108 + i * 3 + 2] = ecc_buf[2];
			}
			// The first 56 original OOB bytes go to 4120..4175.
			BytesUtils.copyBytes(pagebuf, buf, pagesize + 24, pagesize, 56);

			for (int i = 0; i < 4; i++) {
				byte[]  ecc_buf = BytesUtils.genBytesWithFF(4);
				// Four 16-byte chunks starting at 4096 get 2-byte ECC at 4176..4183, which stays
				// inside a 4096+128 buffer.
				ecc.ecc_1bit_gen(BytesUtils.genSubBytes(pagebuf, pagesize + i * 16, 16), 16, ecc_buf);
				pagebuf[pagesize + 24+56 + i * 2] = ecc_buf[0];
				pagebuf[pagesize + 24+56 + i * 2 + 1] = ecc_buf[1];
			}
		}		
	}

	@Override
	public FlashOption[] getAvailableOptions(IBurner burner) {
		// A new array is built on each call; burner is not consulted.
		return new FlashOption[]{
				new FlashOption(ECCType.Ecc1bit, PageType.Size2K, 64),
				new FlashOption(ECCType.Ecc4bit, PageType.Size2K, 64),
				new FlashOption(ECCType.Ecc16bit1k, PageType.Size2K, 64),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, 128),

				new FlashOption(ECCType.Ecc1bit, PageType.Size4K, 128),
				new FlashOption(ECCType.Ecc4bit, PageType.Size4K, 128),
				new FlashOption(ECCType.Ecc16bit1k, PageType.Size4K, 128),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, 200),

				new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, 368),
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, 600)};
	}

	@Override
	public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
		ECCBase ecc = new ECCBase();
		
		// The 1-bit path edits and returns the same array; the other paths return whatever
		// genPageDataBytes builds.
		if (option.getEccType() == ECCType.Ecc1bit) {
			make1bitData(pagebuf, option, oobSize);
			return pagebuf;
		} else if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc, option, pagebuf, 34,14);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc, option, pagebuf, 46,14);
			}			
		} else if (option.getEccType() == ECCType.Ecc16bit1k) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc, option, pagebuf, 6,28);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc, option, pagebuf, 14,28);
			}
		} else if (option.getEccType() == ECCType.Ecc24bit1k) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc, option, pagebuf, 30,42);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc, option, pagebuf, 30,42);
			} else if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytes(ecc, option, pagebuf, 30,42);
			} 
		} else if (option.getEccType() == ECCType.Ecc40bit1k) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytes(ecc, option, pagebuf, 30,70);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytes(ecc, option, pagebuf, 30,70);
			} 
		}
		// Reached for combinations not matched above, such as 40-bit ECC on a 4K page or 4-bit ECC
		// on an 8K page.
		return null;
	}
	public String toString() {
		return "Nand IP 500";
	}

	public static int[] getOobfree2k1bit() {
		return oobfree_2k_1bit.clone();
	}

	public static int[] getOobfreeDef() {
		return oobfree_def.clone();
	}

	public static int getNfc504EpmPos() {
		return NFC504_EPM_POS;
	}	
}
