/*
 * Converts the checked partition files into NAND burn images for a 0x600-family controller, one
 * page of main data plus OOB per output page. getAvailableOptions must run first: it stores the
 * burner and the board type that make later reads to decide CAM-only behaviour. make reads each
 * input page, optionally marks it as non-empty, encodes it through genPageData, optionally
 * scrambles it with NandCRandom and, in pin-save mode, inverts one 32-byte sector in each of the
 * first two pages. For CAM boards with empty-page support, setEmptyFlag then pads the output with
 * encoded blank pages up to a whole block.
 */
package com.quanenix.burn.packagers.nand.ip;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UDProperties;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.packagers.nand.BlockType;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.NandCRandom;
import com.quanenix.burn.packagers.nand.PageType;
import com.quanenix.burn.packagers.nand.ReverseBlockSizeSector;
import com.quanenix.burn.packagers.nand.ReversePageEccSector;
import com.quanenix.burn.packagers.nand.ecc.ECC600;
import com.quanenix.burn.packagers.nand.ecc.ECCType;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.BytesUtils;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class NandIP600 extends NandIPCommon {
	/**
	 * Both fields are set only by getAvailableOptions and stay null until it has been called.
	 */
	private IBurner burner = null;
	private String boardType = null;

	private static int NANDIP_600 = 0x600;

	/**
	 * Maps each page size and ECC pair to the index of the 32-byte sector inverted in page 0 in
	 * pin-save mode. Ecc16bit1k has no entry, so for it the index stays 0 and bytes 0 to 31 are
	 * inverted.
	 */
	final static ReversePageEccSector[] fmc_page_ecc_reverse_sector = new ReversePageEccSector[] {
			new ReversePageEccSector(NANDIP_600, PageType.Size2K, ECCType.Ecc4bit, 0),
			new ReversePageEccSector(NANDIP_600, PageType.Size2K, ECCType.Ecc24bit1k, 1),
			new ReversePageEccSector(NANDIP_600, PageType.Size4K, ECCType.Ecc4bit, 2),
			new ReversePageEccSector(NANDIP_600, PageType.Size4K, ECCType.Ecc24bit1k, 3),
			new ReversePageEccSector(NANDIP_600, PageType.Size8K, ECCType.Ecc24bit1k, 4),
			new ReversePageEccSector(NANDIP_600, PageType.Size8K, ECCType.Ecc40bit1k, 5),
			new ReversePageEccSector(NANDIP_600, PageType.Size16K, ECCType.Ecc40bit1k, 6),
			new ReversePageEccSector(NANDIP_600, PageType.Size16K, ECCType.Ecc64bit1k, 7),
			new ReversePageEccSector(NANDIP_600, PageType.Size8K, ECCType.Ecc64bit1k, 8) };

	/**
	 * Maps a pages-per-block count to the index of the 32-byte sector inverted in page 1 in
	 * pin-save mode.
	 */
	private static final ReverseBlockSizeSector[] fmc_blocksize_reverse_sector = new ReverseBlockSizeSector[] {
			new ReverseBlockSizeSector(NANDIP_600, BlockType.BlockSize64, 0),
			new ReverseBlockSizeSector(NANDIP_600, BlockType.BlockSize128, 1),
			new ReverseBlockSizeSector(NANDIP_600, BlockType.BlockSize256, 2),
			new ReverseBlockSizeSector(NANDIP_600, BlockType.BlockSize512, 3) };

	/**
	 * Returns the page, ECC and OOB choices for the board. A CAM board reading SPINANDBURN as
	 * absent or -1 gets seven options, a CAM board with any other value gets four, and every other
	 * board type gets nine.
	 */
	public FlashOption[] getAvailableOptions(IBurner burner) {
		this.burner = burner;
		UnknownDevice dev = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
		UDProperties properties = dev.getProperties();
		boardType = properties.queryForString("TYPE");
		
		Integer spiNand =  properties.queryForInteger("SPINANDBURN");
		if(boardType != null && boardType.equalsIgnoreCase("CAM")) {
			if(spiNand == null || spiNand == -1) {
				return new FlashOption[]{ 					
						new FlashOption(ECCType.Ecc4bit, PageType.Size2K, 64),
						new FlashOption(ECCType.Ecc16bit1k, PageType.Size2K, 88),
						new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, 128),
						
						new FlashOption(ECCType.Ecc4bit, PageType.Size4K, 128),
						new FlashOption(ECCType.Ecc16bit1k, PageType.Size4K, 144),						
						new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, 200),
					
						new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, 368),					
						};
			}else {
				return new FlashOption[] { 					
					new FlashOption(ECCType.Ecc4bit, PageType.Size2K, 60),
					new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, 116),
					
					new FlashOption(ECCType.Ecc4bit, PageType.Size4K, 88),
					new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, 200), };
			}
			
		}else {
			return new FlashOption[] { 
							new FlashOption(ECCType.Ecc4bit, PageType.Size2K,   64),/*0*/
							new FlashOption(ECCType.Ecc16bit1k, PageType.Size2K, 88),/*1*/
							new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, 128),/*2*/
							
							new FlashOption(ECCType.Ecc4bit, PageType.Size4K,   128),/*3*/
							new FlashOption(ECCType.Ecc16bit1k, PageType.Size4K, 144),/*4*/
							new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, 200),/*5*/
							
							new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, 368),/*6*/
							new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, 600),/*7*/
							
							new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, 1200),};/*8*/
		}
	}


	/**
	 * Chooses the two numeric parameters genPageDataBytes needs for the option's ECC and page
	 * size. For 16-bit ECC the choice also depends on oobSize. Any unlisted combination returns
	 * null, for example Ecc16bit1k on a 2K page with oobSize 64.
	 */
	public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
		ECC600 ecc600 = new ECC600();

		if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 14);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 14);
			}

		}
		if (option.getEccType() == ECCType.Ecc16bit1k) {
			if (option.getPageType() == PageType.Size2K) {
				if (oobSize == 8) {
					return genPageDataBytes(ecc600, option, pagebuf, 30 / 5, 28);
				} else if (oobSize == 32) {
					return genPageDataBytes(ecc600, option, pagebuf, 30, 28);
				} else if (oobSize == 88) {
					return genPageDataBytes(ecc600, option, pagebuf, 30, 28);
				}
			} else if (option.getPageType() == PageType.Size4K) {
				if (oobSize == 16) {
					return genPageDataBytes(ecc600, option, pagebuf, 14, 28);
				} else if (oobSize == 32) {
					return genPageDataBytes(ecc600, option, pagebuf, 30 * 1, 28);
				} else if (oobSize == 128) {
					return genPageDataBytes(ecc600, option, pagebuf, 30, 28);
				} else if (oobSize == 144) {
					return genPageDataBytes(ecc600, option, pagebuf, 30, 28);
				}
			}

		} else if (option.getEccType() == ECCType.Ecc24bit1k) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 42);
			}
		} else if (option.getEccType() == ECCType.Ecc40bit1k) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 70);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 70);
			}
		} else if (option.getEccType() == ECCType.Ecc64bit1k) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 112);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytes(ecc600, option, pagebuf, 30, 112);
			}
		}
		return null;
	}

	/**
	 * Builds one "<name>.burn" file per checked partition that has a file, and reports one unit of
	 * progress per list entry, including skipped ones.
	 */
	public void make(String outputPath, FlashOption option,
			List<PartitionItem> list, int blockSize, boolean isSelectRandom,
			IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor) {

		fastbootMonitor.infoln("\nStart to make nand burner image...");
		fastbootMonitor.infoln("Options: " + option.toString()+"\n");

		monitor.beginTask(Messages.NandImageDialog_Title, list.size());
		// Example: a 131072-byte block gives 131072 / 8192 = 16, so scrambling restarts every 16
		// pages.
		int randomPageNumPerBlock = -1;
		if (isSelectRandom && blockSize > -1) {
			randomPageNumPerBlock = blockSize / 8192;
		}
		
		for (PartitionItem item : list) {

			if (monitor.isCanceled()) {
				return;
			}

			if (!item.isChecked() || item.getFile() == null) {
				monitor.worked(1);
				continue;
			}
			// Uses the temporary file from differenceBlockSize when one was made, and deletes it
			// in the finally block.
			differenceBlockSize(item, blockSize);
			fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");
			File file = item.getNewTempFile() == null ? item.getFile() : item.getNewTempFile();
			int pageCheckSize;
			int pageCount;
			// Yaffs images already hold the OOB bytes, so each input page is page plus OOB long
			// and only whole pages count. Other images are raw data, and the last partial page is
			// rounded up. Example: 5000 bytes with 2K pages gives (5000 + 2047) / 2048 = 3 pages.
			if (item.getFileSystem() == FileSystem.yaffs) {
				pageCheckSize = option.getPageType().getPageSize() + option.getOOBSize();
			} else {
				pageCheckSize = option.getPageType().getPageSize();
			}
			if (item.getFileSystem() == FileSystem.yaffs) {
				pageCount = (int) (file.length() / (pageCheckSize));
			} else {
				pageCount = (int) ((file.length() + pageCheckSize - 1) / (pageCheckSize));
			}

			File outFile = FileUtils.getFile(outputPath + File.separator + item.getFile().getName() + ".burn");
			// The output is opened with "rw", which does not truncate, so an old longer file would
			// keep its trailing bytes unless it is deleted first.
			if (outFile.exists()) {
				com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
			}

			RandomAccessFile inRanFile = null;
			RandomAccessFile outRanFile = null;
			boolean ret = true;

			try {
				com.quanenix.burn.utilitily.FileUtils.checkFilePath(file);
				inRanFile = new RandomAccessFile(file, "r");
				outRanFile = new RandomAccessFile(outFile, "rw");
				int pageMakeSize = option.getPageType().getPageSize() + option.getOOBSize();

				int reversePageEccEec = 0;
				int reverseBlockEec = 0;
				long start = item.getStart();
				boolean page0ReverseFlag = false;
				boolean page1ReverseFlag = false;
				
				// The pin-save preference comes from the command-line config or from the IDE
				// preferences, depending on how the tool runs.
				boolean nandPinSaveMpde = false;
				if(ToolUtils.isCmdLine()) {
					nandPinSaveMpde = PreferenceConfig.isImgOpenPinSaveMode();
				}else {
					nandPinSaveMpde = FastbootPreferences.isNandPinSaveMpde();
				}
				boolean supportPinSaveMode = false;
				boolean supportEmpty = false;
				String curPinSaveMode = null;
				// Pin-save and empty-page support apply only to CAM boards, and they are read for
				// the currently selected NAND or SPI NAND path.
				if(boardType != null && boardType.equalsIgnoreCase("CAM")) {
					boolean isNand = curSelectedNandWay != null && curSelectedNandWay.equalsIgnoreCase("Nand");
					if(isNand) {
						curPinSaveMode = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).getNandPinSaveMode();
						if(curPinSaveMode!=null && !curPinSaveMode.isEmpty()) {
							supportPinSaveMode = true;
						}
						supportEmpty = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).isSupportNandEmpty();
					}else if(curSelectedNandWay != null && curSelectedNandWay.equalsIgnoreCase("SPINand")) {
						 curPinSaveMode = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).getSpiNandPinSaveMode();
						if(curPinSaveMode!=null && !curPinSaveMode.isEmpty()) {
							supportPinSaveMode = true;
						}
						supportEmpty = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).isSupportSPINandEmpty();
					}
				}
				// Inversion applies only to partitions that start at address 0, where the first
				// two pages of the device are written.
				boolean isSupport = nandPinSaveMpde && supportPinSaveMode && start == 0 ;
				
				if( isSupport ) {
					// When the device mode equals the first entry of getPinSaveModeArray, the
					// sector table is taken from NandIP620; otherwise this class's table is used.
					boolean isV2 = curPinSaveMode!= null && curPinSaveMode.equalsIgnoreCase(getPinSaveModeArray()[0]);
					
					ReversePageEccSector[] sector = isV2 ? NandIP620.getNfc620PageEccReverseSector() : fmc_page_ecc_reverse_sector.clone();
					PageType pageType = option.getPageType();
					ECCType eccType = option.getEccType();
					ReversePageEccSector pageSizeEccReverseSector = getPageSizeEccReverseSectorByInputSector(pageType, eccType ,sector);
					if(pageSizeEccReverseSector != null) {
						reversePageEccEec = pageSizeEccReverseSector.getReverse_sec();
					}
					
					// If no table entry matches, both indices stay 0 and sector 0 (bytes 0 to 31)
					// is inverted.
					ReverseBlockSizeSector blockSizeReverseSector = getBlockSizeReverseSector(blockSize,pageType);
					if(blockSizeReverseSector != null) {
						reverseBlockEec = blockSizeReverseSector.getReverse_sec();
					}
				} 
				for (int i = 0; i < pageCount; i++) {
					if (monitor.isCanceled()) {
						return;
					}

					// The buffer is filled with 0xFF, so any bytes the read does not fill,
					// including the OOB bytes of raw images, stay 0xFF.
					byte[] pagebuf = BytesUtils.genBytesWithFF(pageMakeSize);
					try {
						inRanFile.seek(i * pageCheckSize);
						doEmptyForCAM(option, item, pageCheckSize, inRanFile, supportEmpty, pagebuf);
					} catch (IOException e) {
						fastbootMonitor.warnln("FAILED! (Read data error.)");
						ret = false;
						break;
					}
					byte[] data = null;
					try {
						// If genPageData returns null, the write below throws a
						// NullPointerException; the catch-all reports a convert error and the loop
						// stops.
						data = this.genPageData(pagebuf, option,option.getOOBSize());

						if (isSelectRandom) {
							if (randomPageNumPerBlock > -1) {
								NandCRandom random = new NandCRandom();
								// The page index within its block (i modulo the pages per block)
								// selects the scrambling pattern.
								random.page_random_gen(data, option.getPageType().getPageSize(), option.getOOBSize(), (i % randomPageNumPerBlock));
							}
						}
						// Pin-save mode: invert one 32-byte sector in the first page and another in the second page
						if(isSupport){
							// On i = 0 only the page-0 sector is inverted, because
							// page0ReverseFlag is still false when reverse is computed. On i = 1
							// only the page-1 sector is inverted. Later pages are left as they
							// are. Example: a 4K page with 24-bit ECC has index 3, giving offset
							// 96.
							if(!page0ReverseFlag){
								int page0ReverseOff = 32*reversePageEccEec;
								reverseBuf(data,page0ReverseOff,32);
							}
							boolean reverse = page0ReverseFlag && !page1ReverseFlag;
							if(reverse){
								int page1ReverseOff = 32*reverseBlockEec;
								reverseBuf(data,page1ReverseOff,32);
								page1ReverseFlag = true;
							}
							page0ReverseFlag  = true;
						}
						
						outRanFile.seek(i * pageMakeSize);
						outRanFile.write(data);
					} catch (Exception e) {
						fastbootMonitor.warnln("FAILED! (Data convert error.)");
						ret = false;
						break;
					}
				}	
				// Runs after the last page is written, so the padding pages follow at the current
				// file pointer.
				ret = ret && setEmptyFlag(option, blockSize, fastbootMonitor, item, pageCheckSize, pageCount, outRanFile, pageMakeSize, supportEmpty);
			} catch (FileNotFoundException e) {
				fastbootMonitor.warnln("FAILED! (Source file not found.)");
				monitor.worked(1);
				continue;
			} catch (IOException e) {
			} finally {
				// A return on cancellation still passes through here, so the streams are closed
				// and the temporary file is removed. After a failure, the continue here also skips
				// the OK message below.
				closeTransportStream(fastbootMonitor, inRanFile, outRanFile);
				com.quanenix.burn.utilitily.FileUtils.deleteFile(item.getNewTempFile());
				if (!ret) {
					com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
					monitor.worked(1);
					continue;
				}
			}
			fastbootMonitor.info("OK!");
			fastbootMonitor.warnln("(Start Address = 0x"
					+ Long.toHexString(item.getStart()) + ", Length = 0x"
					+ Long.toHexString(item.getLength()) + ")");
			monitor.worked(1);

		}
		fastbootMonitor
				.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
		monitor.done();
	}

	
	/**
	 * Rounds the page count up to a whole block and appends encoded blank pages, each carrying the
	 * empty flag. The bit masks round correctly only when pages per block is a power of two.
	 * Example: 100 data pages with 64 pages per block gives 100 & ~63 = 64, plus 64 for the
	 * 36-page remainder, so 128 - 100 = 28 pages are added.
	 */
	private boolean setEmptyFlag(FlashOption option, int blockSize, IFastbootProgressMonitor fastbootMonitor, PartitionItem item, int pageCheckSize, int pageCount, RandomAccessFile outRanFile, int pageMakeSize,boolean supportEmpty) {
		boolean ret = true;
		boolean isSupportEmpty = (boardType != null && boardType.equalsIgnoreCase("CAM") && supportEmpty);
		if (isSupportEmpty) {
			int pageNumInclData = pageCount;
			// With a blockSize below the page size this is 0, and the masks then yield 0 total
			// pages, so nothing is appended.
			int pagePerBlock = blockSize / option.getPageType().getPageSize();
			int pageNumTotalBlock = pageNumInclData & (~(pagePerBlock - 1));
			pageNumTotalBlock += ((pageNumInclData & (pagePerBlock - 1)) > 0 ? pagePerBlock : 0);

			int pageNumFillNull = 0;
			if (pageNumTotalBlock - pageNumInclData > 0) {
				pageNumFillNull = pageNumTotalBlock - pageNumInclData;
			}

			while (pageNumFillNull-- > 0) {
				byte[] pagebuf = BytesUtils.genBytesWithFF(pageMakeSize);
				// The flag is the two bytes at page size + 30 and page size + 31, for example
				// offsets 2078 and 2079 for a 2K page.
				int camPageEmptyFlag = option.getPageType().getPageSize() + 32;
				if (item.getFileSystem() == FileSystem.ubiFs) {
					// Because a fresh pagebuf is all 0xFF, this check is false here, so ubiFs
					// padding pages keep the flag bytes at 0xFF.
					if (checkBufferFF(pagebuf, pageCheckSize)) {
						pagebuf[camPageEmptyFlag - 1] = 0;
						pagebuf[camPageEmptyFlag - 2] = 0;
					}
				} else {
					pagebuf[camPageEmptyFlag - 1] = 0;
					pagebuf[camPageEmptyFlag - 2] = 0;
				}

				byte[] data = null;
				try {
					data = genPageData(pagebuf, option, option.getOOBSize());
					if (data != null) {
						outRanFile.write(data);
					}
				} catch (Exception e) {
					fastbootMonitor.warnln("FAILED! (Write Empty flag error.)");
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
	/**
	 * Reads one input page into pagebuf. For CAM boards with empty-page support, it then clears
	 * the flag bytes: for ubiFs only when the read data has a byte other than 0xFF, and for other
	 * file systems always. An end-of-file read prints a message but does not throw.
	 */
	private void doEmptyForCAM(FlashOption option, PartitionItem item, int pageCheckSize, RandomAccessFile inRanFile,boolean supportEmpty,byte[] pagebuf) throws IOException {
	
		int read = inRanFile.read(pagebuf, 0, pageCheckSize);
		if (read < 0) {
			System.out.println("Read Error.");
		}
		
		boolean isEmptyAndCAM = boardType != null && boardType.equalsIgnoreCase("CAM") && supportEmpty;
		if(isEmptyAndCAM){
			int camPageEmptyFlag = option.getPageType().getPageSize() + 32;
			if (item.getFileSystem() == FileSystem.ubiFs) {
				if (checkBufferFF(pagebuf, pageCheckSize)) {
					pagebuf[camPageEmptyFlag - 1] = 0;
					pagebuf[camPageEmptyFlag - 2] = 0;
				}
			} else {
				
				pagebuf[camPageEmptyFlag - 1] = 0;
				pagebuf[camPageEmptyFlag - 2] = 0;
			}
		}
	}
	
	
	/**
	 * Returns the first entry matching both page type and ECC type, or null.
	 */
	private ReversePageEccSector getPageSizeEccReverseSectorByInputSector(PageType pagetype,ECCType ecctype,ReversePageEccSector[] sector){
		for(int i=0;i< sector.length;i++){
			if((sector[i].getEcctype() == ecctype) && (sector[i].getPagetype() == pagetype)){
				return sector[i];
			}
		}	
		return null;
	}
	
	/**
	 * Compares pages per block against each block type's size. Example: a 262144-byte block with
	 * 4K pages is 64 pages per block.
	 */
	private ReverseBlockSizeSector getBlockSizeReverseSector(int blocksize,PageType pageType){
		int pagepreblock = blocksize/pageType.getPageSize();
		
		ReverseBlockSizeSector[] sector = fmc_blocksize_reverse_sector;
		for(int i = 0; i < sector.length ; i++){
			if(sector[i].getBlocktype().getSize() == pagepreblock){
				return sector[i];
			}
		}
		
		return null;	
	}
	
	/**
	 * XOR with 0xffffffff flips all eight bits of each byte. startOff + reverseLen must not exceed
	 * buf.length.
	 */
	private static void reverseBuf(byte[] buf,int startOff,int reverseLen){
		for(int i = startOff ; i < (startOff + reverseLen) ; i++){
			 buf[i] = (byte)(buf[i] ^ 0xffffffff);
		}
	}
	/**
	 * Returns true as soon as a byte in the first length bytes is not 0xFF, and false when all of
	 * them are 0xFF or length is 0.
	 */
	public boolean checkBufferFF(byte[] pagebuf, int length) {
		for (int index = 0; index < length; index++) {
			if (pagebuf[index] != (byte) 0xff) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return "Nand IP 600";
	}

}
