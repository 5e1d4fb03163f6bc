/*
 * Builds NAND burn images for the 620 controller, one ".burn" file per checked partition. Each
 * source page is read into a 0xFF-filled buffer, two flag bytes are marked, ECC is added through
 * the inherited genPageDataBytesFor620, the page is optionally scrambled with NandCRandom, and it
 * is written at a fixed page-plus-OOB stride. getAvailableOptions must run before make, because it
 * stores the burner and board type that make and its helpers read. In pin-save mode, a partition
 * starting at address 0 gets one 32-byte slice inverted in each of its first two pages. On devices
 * that support empty pages, the image is padded up to a whole block.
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
import com.quanenix.burn.packagers.nand.ecc.ECC620;
import com.quanenix.burn.packagers.nand.ecc.ECCType;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.BytesUtils;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Uses members inherited from NandIPCommon: curSelectedNandWay, getPinSaveModeArray,
 * differenceBlockSize, closeTransportStream and genPageDataBytesFor620.
 */
public class NandIP620 extends NandIPCommon {
	/**
	 * Maps keys such as "2k4bit" to the used OOB byte count read by getUsedOobSize. The map is
	 * static, so every instance shares it, and each constructor call puts the same keys again.
	 */
	private static Map<String, Integer> map = new HashMap<String, Integer>();
	
	/**
	 * 6<<8 is 0x600 and 2<<4 is 0x20, so the OR gives 0x620. This tag is passed into every entry
	 * of the tables below.
	 */
	private static int NANDIP_620 = (6<<8)|(2<<4);//0x620
	/**
	 * isFMC compares the chip name against these strings, ignoring case, after turning any hyphens
	 * in the chip name into underscores.
	 */
	private static String[] FMCLIST={"18","16","17","24","25","26","27","28","29"};
	/**
	 * Set only by getAvailableOptions. make dereferences it when curSelectedNandWay is "Nand" or
	 * "SPINand", so that call must come first.
	 */
	private IBurner burner = null;
	/**
	 * Maps a page type and ECC pair to the index of the 32-byte slice inverted in page 0. Lookup
	 * takes the first match. For example, 4K pages with Ecc24bit1k give 5, so bytes 160 to 191 of
	 * page 0 are inverted.
	 */
	private static final ReversePageEccSector[] nfc620_page_ecc_reverse_sector={
		new ReversePageEccSector(NANDIP_620,PageType.Size2K,ECCType.Ecc8bit512,0),
		new ReversePageEccSector(NANDIP_620,PageType.Size2K,ECCType.Ecc4bit,1),
		new ReversePageEccSector(NANDIP_620,PageType.Size2K,ECCType.Ecc4bit,1),
		new ReversePageEccSector(NANDIP_620,PageType.Size2K,ECCType.Ecc24bit1k,2),
		new ReversePageEccSector(NANDIP_620,PageType.Size4K,ECCType.Ecc8bit512,3),
		
		new ReversePageEccSector(NANDIP_620,PageType.Size4K,ECCType.Ecc4bit,4),
		new ReversePageEccSector(NANDIP_620,PageType.Size4K,ECCType.Ecc4bit,4),
		new ReversePageEccSector(NANDIP_620,PageType.Size4K,ECCType.Ecc24bit1k,5),
		new ReversePageEccSector(NANDIP_620,PageType.Size8K,ECCType.Ecc24bit1k,6),
		
		new ReversePageEccSector(NANDIP_620,PageType.Size8K,ECCType.Ecc40bit1k,7),
		new ReversePageEccSector(NANDIP_620,PageType.Size16K,ECCType.Ecc40bit1k,8),
		new ReversePageEccSector(NANDIP_620,PageType.Size16K,ECCType.Ecc64bit1k,9),
		new ReversePageEccSector(NANDIP_620,PageType.Size8K,ECCType.Ecc64bit1k,10)
	};
	/**
	 * The table used instead of the one above when isFMC is true. For example, 4K pages with
	 * Ecc24bit1k give 3 here, so bytes 96 to 127 are inverted.
	 */
	private static final ReversePageEccSector[] nfc620_page_ecc_reverse_sector_fmc={
		new ReversePageEccSector(NANDIP_620,PageType.Size2K,ECCType.Ecc4bit,0),
		
		new ReversePageEccSector(NANDIP_620,PageType.Size2K,ECCType.Ecc24bit1k,1),
		new ReversePageEccSector(NANDIP_620,PageType.Size4K,ECCType.Ecc4bit,2),
		new ReversePageEccSector(NANDIP_620,PageType.Size4K,ECCType.Ecc24bit1k,3),
		
		new ReversePageEccSector(NANDIP_620,PageType.Size8K,ECCType.Ecc24bit1k,4),
		new ReversePageEccSector(NANDIP_620,PageType.Size8K,ECCType.Ecc40bit1k,5),
		new ReversePageEccSector(NANDIP_620,PageType.Size16K,ECCType.Ecc40bit1k,6),
		new ReversePageEccSector(NANDIP_620,PageType.Size16K,ECCType.Ecc64bit1k,7),
		new ReversePageEccSector(NANDIP_620,PageType.Size8K,ECCType.Ecc64bit1k,8)
	};
	/**
	 * Maps pages per block, found as blockSize divided by page size, to the slice inverted in page
	 * 1. For example, a 262144-byte block of 2K pages is 128 pages, which gives index 1 and
	 * inverts bytes 32 to 63.
	 */
	private static final ReverseBlockSizeSector[] nfc620_blocksize_reverse_sector={
		new ReverseBlockSizeSector(NANDIP_620,BlockType.BlockSize64,0),
		new ReverseBlockSizeSector(NANDIP_620,BlockType.BlockSize128,1),
		new ReverseBlockSizeSector(NANDIP_620,BlockType.BlockSize256,2),
		new ReverseBlockSizeSector(NANDIP_620,BlockType.BlockSize512,3)
	};
	/**
	 * Read from the device property "TYPE". A value of "CAM", in any case, changes the option
	 * list, the buffer size and where the flag bytes go.
	 */
	private String boardType;
	
	/**
	 * Fills the shared map; the values are later returned as used OOB sizes for scrambling.
	 */
	public NandIP620() {
		map.put("2k4bit", 60);
		map.put("2k8bit", 64);
		map.put("2k13bit", 64);
		map.put("2k24bit", 116);
		map.put("2k27bit", 128);
		map.put("4k4bit", 88);
		map.put("4k8bit", 128);
		map.put("4k13bit", 112);
		map.put("4k24bit", 200);
		map.put("4k27bit", 224);
		map.put("8k24bit", 368);
		map.put("8k27bit", 416);
		map.put("8k40bit", 592);
		map.put("8k41bit", 608);
		map.put("8k60bit", 896);
		map.put("8k64bit", 928);
		map.put("8k80bit", 1152);
		map.put("16k40bit", 1152);
		map.put("16k41bit", 1184);
		map.put("16k60bit", 1760);
		map.put("16k64bit", 1824);
		map.put("16k80bit", 1376);
	}
	/**
	 * Checks CAM before FMC, so a CAM board gets the CAM list even on an FMC chip. Every option
	 * passes -1 as its third argument. The burner and boardType stored here are needed later by
	 * make.
	 */
	@Override
	public FlashOption[] getAvailableOptions(IBurner burner){
		this.burner=burner;
		UDProperties prop = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getProperties();
		boardType = prop.queryForString("TYPE");
		if (boardType!=null&&boardType.equalsIgnoreCase("CAM")){
			return new FlashOption[] { 
				new FlashOption(ECCType.Ecc4bit, PageType.Size2K, (-1)),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, (-1)),
				new FlashOption(ECCType.Ecc4bit, PageType.Size4K, (-1)),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, (-1)),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, (-1)),
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, (-1)),
				new FlashOption(ECCType.Ecc64bit1k, PageType.Size8K, (-1)),
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, (-1)),
				new FlashOption(ECCType.Ecc64bit1k, PageType.Size16K, (-1))};
		}
		// Compared with the default list below, the FMC list adds the two 64-bit options; the CAM
		// list above drops both 8-bit-512 options.
		if(isFMC()){
			return new FlashOption[] { 
				new FlashOption(ECCType.Ecc4bit, PageType.Size2K, (-1)),
				new FlashOption(ECCType.Ecc8bit512, PageType.Size2K, (-1)),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, (-1)),
				new FlashOption(ECCType.Ecc4bit, PageType.Size4K, (-1)),
				new FlashOption(ECCType.Ecc8bit512, PageType.Size4K, (-1)),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, (-1)),
				new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, (-1)),
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, (-1)),
				new FlashOption(ECCType.Ecc64bit1k, PageType.Size8K, (-1)),
				new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, (-1)),
				new FlashOption(ECCType.Ecc64bit1k, PageType.Size16K, (-1))};
		}
		return new FlashOption[] { 
			new FlashOption(ECCType.Ecc4bit, PageType.Size2K, (-1)),
			new FlashOption(ECCType.Ecc8bit512, PageType.Size2K, (-1)),
			new FlashOption(ECCType.Ecc24bit1k, PageType.Size2K, (-1)),
			new FlashOption(ECCType.Ecc4bit, PageType.Size4K, (-1)),
			new FlashOption(ECCType.Ecc8bit512, PageType.Size4K, (-1)),
			new FlashOption(ECCType.Ecc24bit1k, PageType.Size4K, (-1)),
			new FlashOption(ECCType.Ecc24bit1k, PageType.Size8K, (-1)),
			new FlashOption(ECCType.Ecc40bit1k, PageType.Size8K, (-1)),
			new FlashOption(ECCType.Ecc40bit1k, PageType.Size16K, (-1))};
	}
	/**
	 * Picks two integer arguments for each supported ECC and page pair and passes them with the
	 * buffer to genPageDataBytesFor620. Equal pairs share the same arguments; for example, 24-bit
	 * ECC uses 30 and 42 for 2K, 4K and 8K pages.
	 */
	@Override
	public byte[] genPageData(byte[] pagebuf,FlashOption option,int oobSize){
		ECC620 ecc = new ECC620();
		if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType()==PageType.Size2K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 14);
			} else if(option.getPageType()==PageType.Size4K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 14);
			}
			
	    }
		if (option.getEccType() == ECCType.Ecc8bit512) {
			if (option.getPageType()==PageType.Size2K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 6, 28);
			} else if(option.getPageType()==PageType.Size4K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 14, 28);
			}
			
		 }
		if (option.getEccType() == ECCType.Ecc24bit1k) {
			if (option.getPageType()==PageType.Size2K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 42);
			} else if(option.getPageType()==PageType.Size4K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 42);
			}else if(option.getPageType()==PageType.Size8K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 42);
			}
			
		    }
		if (option.getEccType() == ECCType.Ecc40bit1k) {
			if (option.getPageType()==PageType.Size8K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 70);
			} else if(option.getPageType()==PageType.Size16K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 70);
			}
			
		    }
		if (option.getEccType() == ECCType.Ecc64bit1k) {
			if (option.getPageType()==PageType.Size8K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 112);
			} else if(option.getPageType()==PageType.Size16K){
				return genPageDataBytesFor620(ecc, option, pagebuf, 30, 112);
			}
			
	    }
		// Reached for any pair not listed above. writeDataToFile then stops its page loop without
		// changing its result.
		return null;
	}
	@Override
	public void make(String outputPath, FlashOption option,
			List<PartitionItem> partitions, int blockSize, 
			boolean isSelectRandom,
			IFastbootProgressMonitor fastbootMonitor,
			IProgressMonitor monitor) {
		// Zero when the map holds no entry for the option. dealWithNandCRandom then falls back to
		// the option's OOB size.
		int usedOobSize = 0;
		usedOobSize=getUsedOobSize(option);
		fastbootMonitor.infoln("\nStart to make nand burner image...");
		fastbootMonitor.infoln("Options: " + option.toString() + "\n");
		monitor.beginTask(Messages.NandImageDialog_Title, partitions.size());
		int pagePerBlock = 0;
		int randomPageNum = -1;
		// Scrambling is on only when it is selected and a block size is given. The period is pages
		// per block for 16K pages, but blockSize/8192 for every other size. For example, a
		// 1048576-byte block with 2K pages gives 128, not 512.
		if (isSelectRandom&&blockSize>-1){
			if (option.getPageType().getPageSize()==PageType.Size16K.getPageSize()){
				pagePerBlock = blockSize / option.getPageType().getPageSize();
				randomPageNum = pagePerBlock;
			}else{
				pagePerBlock = blockSize / 8192;
				randomPageNum = pagePerBlock;
			}
		}else{
			// -1 disables scrambling in writeDataToFile and also turns off the writing of fill
			// pages in checkEmptyFlagAndWriteToFile.
			randomPageNum=-1;
		}
		// Each partition reports exactly one unit of work, whether it is skipped, fails or
		// succeeds.
		for (PartitionItem item : partitions) {
			if (monitor.isCanceled())
				return;
			// Unchecked partitions and partitions without a file are skipped, and no output is
			// made for them.
			boolean itemState = !item.isChecked() || item.getFile() == null;
			if(itemState){
				monitor.worked(1);
				continue;
			}
			differenceBlockSize(item, blockSize);
			fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");
			// pageCheckSize is the number of source bytes taken per page. yaffs images also carry
			// spare bytes: 32, or the OOB size on CAM. For example, 2K yaffs on a non-CAM board
			// uses 2080 bytes.
			int pageCheckSize = option.getPageType().getPageSize();
			if (item.getFileSystem()== FileSystem.yaffs){
				if (boardType!=null&&boardType.equalsIgnoreCase("CAM")){
					pageCheckSize = option.getPageType().getPageSize() + option.getOOBSize();
				}else{
					pageCheckSize = option.getPageType().getPageSize() + 32;
				}
			}
			// The temporary file, when present, is the one read; the finally block deletes it
			// afterwards.
			File file = (item.getNewTempFile() == null) ? item.getFile() : item.getNewTempFile();
			// Rounds up, so a 5000-byte raw file with 2K pages gives (5000+2047)/2048 = 3 pages,
			// and the last page is padded with 0xFF.
			int pageCount = (int) ((file.length() + pageCheckSize - 1) / pageCheckSize);
			FileSystem fileSystem = item.getFileSystem();
			// yaffs rounds down instead, so a 5000-byte file with 2080-byte pages gives 2 pages
			// and the partial tail is dropped.
			if (fileSystem == FileSystem.yaffs) 
				pageCount = (int) (file.length() / pageCheckSize);
			// The output name is the original file name plus ".burn" under outputPath. Any earlier
			// output is deleted first.
			File outFile = FileUtils.getFile(new String[]{
					outputPath + File.separator + item.getFile().getName() + ".burn"});
			com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
			RandomAccessFile inRanFile = null;
			RandomAccessFile outRanFile = null;
			// Stays true unless a read or write fails. When it is false, the finally block removes
			// the output file.
			boolean ret = true;
			try {
				com.quanenix.burn.utilitily.FileUtils.checkFilePath(file);
				inRanFile = new RandomAccessFile(file, "r");
				outRanFile = new RandomAccessFile(outFile, "rw");
			    // The buffer holds the page plus 32 spare bytes, or the page plus OOB on CAM. It
			    // must be at least pageCheckSize long so that the read in writeDataToFile fits.
			    int pageMakeSize = option.getPageType().getPageSize()+32;
			    if (boardType!=null&&boardType.equalsIgnoreCase("CAM")){
					pageMakeSize = option.getPageType().getPageSize() + option.getOOBSize();
				}
			    long start=item.getStart();
				// These indexes stay 0 when no table entry matches, so slice 0 (bytes 0 to 31) is
				// inverted in that case.
				int reversePageEccEec = 0;
				int reverseBlockEec = 0;
				// Passed by value; writeDataToFile flips only its own copies, so each partition
				// starts fresh.
				boolean page0ReverseFlag = false;
				boolean page1ReverseFlag = false;
			    boolean nandPinSaveMpde = false;
			    // The command-line tool takes pin-save mode from the config, and the GUI takes it
			    // from the preferences.
			    if (ToolUtils.isCmdLine()) {
			    	nandPinSaveMpde = PreferenceConfig.isImgOpenPinSaveMode();
			    }else{
			    	nandPinSaveMpde= FastbootPreferences.isNandPinSaveMpde();
			    }
			    String curPinSaveMode = null;
			    boolean supportEmpty = false;
			    // Any other value of curSelectedNandWay, or null, leaves curPinSaveMode null and
			    // supportEmpty false.
			    if(curSelectedNandWay!=null){
			    	if(curSelectedNandWay.equals("Nand")){
			    		curPinSaveMode = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getNandPinSaveMode();
				    	supportEmpty = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportNandEmpty();
			    	}else if(curSelectedNandWay.equals("SPINand")){
			    		curPinSaveMode = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getSpiNandPinSaveMode();
				    	supportEmpty = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportSPINandEmpty();
			    	}
			    }
		    	// Inversion is prepared only for a partition that starts at address 0 with
		    	// pin-save mode on.
		    	if (nandPinSaveMpde&&start==0){
		    		ReversePageEccSector[] sector = null;
		    		// The first pin-save mode name and any unmatched or null mode both use the 620
		    		// tables. The second name borrows NandIP600's FMC table.
		    		if (curPinSaveMode!=null&&curPinSaveMode.equalsIgnoreCase(getPinSaveModeArray()[0])){
				    	if(isFMC()){
				    		sector = nfc620_page_ecc_reverse_sector_fmc;
				    	}else{
				    		sector = nfc620_page_ecc_reverse_sector;
				    	}
				    }else if (curPinSaveMode!=null&&curPinSaveMode.equalsIgnoreCase(getPinSaveModeArray()[1])){
				    	sector = NandIP600.fmc_page_ecc_reverse_sector.clone();
				    }else{
				    	if(isFMC()){
				    		sector = nfc620_page_ecc_reverse_sector_fmc.clone();
				    	}else{
				    		sector = nfc620_page_ecc_reverse_sector.clone();
				    	}
				    }
			    	PageType pageType = option.getPageType();
			    	ECCType eccType = option.getEccType();
			    	ReversePageEccSector pageSizeEccReverseSector = getPageSizeEccReverseSector(pageType, eccType,sector);
					if (pageSizeEccReverseSector!=null){
						reversePageEccEec = pageSizeEccReverseSector.getReverse_sec();
					}
			    	// Matches blockSize divided by page size against the block table; for example,
			    	// 524288 / 4096 = 128.
			    	ReverseBlockSizeSector blockSizeReverseSector = getBlockSizeReverseSector(blockSize, pageType);
			    	if (blockSizeReverseSector!=null){
						reverseBlockEec = blockSizeReverseSector.getReverse_sec();
					}
		    	}
			    ret = writeDataToFile(option, fastbootMonitor, usedOobSize,
						randomPageNum, pageCheckSize, pageCount, fileSystem,
						inRanFile, outRanFile, ret, pageMakeSize, start,
						reversePageEccEec, reverseBlockEec, page0ReverseFlag,
						page1ReverseFlag, nandPinSaveMpde);
				// Returning here still runs the finally block, which closes both files and deletes
				// the temporary file.
				if (monitor.isCanceled())
					return;
					
				// Pads the image with fill pages up to a whole block, only on devices that report
				// empty-page support.
				if (supportEmpty){
					ret = checkEmptyFlagAndWriteToFile(option, blockSize,
							fastbootMonitor, usedOobSize, randomPageNum,
							pageCheckSize, pageCount, fileSystem, outRanFile,
							ret, pageMakeSize);
				}
			} catch (FileNotFoundException e) {
				fastbootMonitor.warnln("FAILED! (Source file not found.)");
				monitor.worked(1);
				continue;
			} catch (IOException e) {
			} finally {
				closeTransportStream(fastbootMonitor, inRanFile, outRanFile);
				com.quanenix.burn.utilitily.FileUtils.deleteFile(item.getNewTempFile());
				if (!ret) {
					com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
					monitor.worked(1);
					continue;
				}
			}
			fastbootMonitor.info("OK!");
			// Reports the partition's start address and length in hex after a successful write.
			fastbootMonitor.warnln("(Start Address = 0x" 
					+ Long.toHexString(item.getStart())
					+ ", Length = 0x"
					+ Long.toHexString(item.getLength()) + ")");
			monitor.worked(1);
		}
		fastbootMonitor.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
		monitor.done();
	}
	/**
	 * For page i, reads up to pageCheckSize bytes from offset i*pageCheckSize into a fresh 0xFF
	 * buffer, so a short read leaves the tail as 0xFF. It then marks flag bytes, runs ECC,
	 * scrambles and inverts, and writes the page at i times page-plus-OOB. Returns the incoming
	 * ret, or false after the first read or write failure.
	 */
	private boolean writeDataToFile(FlashOption option,
			IFastbootProgressMonitor fastbootMonitor, int usedOobSize,
			int randomPageNum, int pageCheckSize, int pageCount,
			FileSystem fileSystem, RandomAccessFile inRanFile,
			RandomAccessFile outRanFile, boolean ret, int pageMakeSize,
			long start, int reversePageEccEec, int reverseBlockEec,
			boolean page0ReverseFlag, boolean page1ReverseFlag,
			boolean nandPinSaveMpde) {
		for (int i = 0; i < pageCount; ++i) {
			byte[] pagebuf = null;
			 pagebuf =BytesUtils.genBytesWithFF(pageMakeSize);
			try {
				inRanFile.seek(i*pageCheckSize);
				int read = inRanFile.read(pagebuf, 0, pageCheckSize);
				// End of file only prints a message; the all-0xFF buffer is still processed as a
				// page.
				if(read<0){
					System.out.println("Read Error.");
				}
				
				boolean isCAM = boardType!=null && boardType.equalsIgnoreCase("CAM");
				pageBufferValue(option, pageCheckSize, fileSystem, pageMakeSize,
						pagebuf, isCAM);
			} catch (IOException e) {
				fastbootMonitor.warnln("FAILED! (Read data error.)");
				ret = false;
				break;
			}
			byte[] data = null;
			try {
				data = genPageData(pagebuf, option, option.getOOBSize());
				if (data!=null){
					dealWithNandCRandom(option, usedOobSize, randomPageNum, i,
							data);
				}else {
					break;
				}
				// On page 0 the slice picked by the page-ECC table is inverted, and on page 1 the
				// slice picked by the block-size table. Later pages are left alone because both
				// flags are then set. Inversion happens after scrambling.
				if (nandPinSaveMpde&&start==0){
					if (!page0ReverseFlag){
						// 翻转PAGE0的第p段, (p是reverse_sec)
						int page0ReverseOff=32*reversePageEccEec;
						reverseBuf(data, page0ReverseOff, 32);
					}
					if (page0ReverseFlag&&!page1ReverseFlag){
						//翻转PAGE1的第q段, (q是reverse_sec)
						int page1ReverseOff=32*reverseBlockEec;
						reverseBuf(data, page1ReverseOff, 32);
						page1ReverseFlag=true;
					}
					page0ReverseFlag=true;
				}
				// With 2K pages and an OOB size of 64, page 3 is written at 3*2112 = 6336.
				outRanFile.seek(i*(option.getPageType().getPageSize() + option.getOOBSize()));
				outRanFile.write(data);
				// The file length must stay a whole multiple of page plus OOB, so genPageData has
				// to return exactly that many bytes.
				if ((outRanFile.length() % (option.getPageType().getPageSize() + option.getOOBSize())) != 0) {
					fastbootMonitor.warnln("FAILED! (Could not write output file.)");
					ret = false;
					break;
				}
			} catch (Exception e) {
				fastbootMonitor.warnln("FAILED! (Data convert error.)");
				ret = false;
				break;
			}
		}
		return ret;
	}
	/**
	 * Scrambles only when randomPageNum is positive. The page index is taken modulo randomPageNum,
	 * so with 128, page 130 uses seed 2. The map's used OOB size is preferred when it is nonzero.
	 */
	public void dealWithNandCRandom(FlashOption option, int usedOobSize,
			int randomPageNum, int i, byte[] data) {
		if (randomPageNum>0){
			NandCRandom random = new NandCRandom();
			if (usedOobSize!=0){
				random.page_random_gen610(data, option.getPageType().getPageSize(), usedOobSize, (i)%randomPageNum);
			}else {
				random.page_random_gen610(data, option.getPageType().getPageSize(), option.getOOBSize(), (i)%randomPageNum);
			}
		}
	}
	/**
	 * Appends fill pages at the file's current position, right after the last page written.
	 * Scramble seeds continue from pageCount, so the sequence carries on from the data pages. Fill
	 * pages are written only when randomPageNum is above -1 and ECC succeeded, but the index still
	 * advances when they are not written.
	 */
	private boolean checkEmptyFlagAndWriteToFile(FlashOption option,
			int blockSize, IFastbootProgressMonitor fastbootMonitor,
			int usedOobSize, int randomPageNum, int pageCheckSize,
			int pageCount, FileSystem fileSystem, RandomAccessFile outRanFile,
			boolean ret, int pageMakeSize) {
		int currentPageIndex = 0;
		currentPageIndex += pageCount;
		int pageNumInclData = pageCount;
		// 计算PAGE填充区空白数据
		// 将PAGE数向上取整到整块, 得到所需最小PAGE数
		int pagePerBlock = blockSize / option.getPageType().getPageSize();
		// The masks assume pagePerBlock is a power of two. For example, 300 pages with 64 per
		// block: 300 & ~63 is 256, and 300 & 63 is 44, which is above 0, so the total becomes 320
		// and 20 fill pages follow.
		int pageNumTotalBlock = pageNumInclData & ~(pagePerBlock - 1);
		pageNumTotalBlock += (pageNumInclData & (pagePerBlock - 1)) > 0 ? pagePerBlock : 0;
		int pageNumFillNull = 0;
		if (((pageNumTotalBlock - pageNumInclData) > 0)) {
			pageNumFillNull = pageNumTotalBlock - pageNumInclData;
		}
		while (pageNumFillNull--> 0) {
			byte[] pagebuf = null;
			pagebuf =BytesUtils.genBytesWithFF(pageMakeSize);
			boolean isCAM = (boardType!=null && boardType.equalsIgnoreCase("CAM"));
			pageBufferValue(option, pageCheckSize, fileSystem, pageMakeSize,pagebuf,isCAM);
			byte[] data = null;
			try {
				data = genPageData(pagebuf, option, option.getOOBSize());
				NandCRandom random = new NandCRandom();
				if(randomPageNum>-1&&data!=null){
					if (usedOobSize!=0){
						random.page_random_gen610(data, option.getPageType().getPageSize(), usedOobSize, (currentPageIndex)%randomPageNum);
					}else {
						random.page_random_gen610(data, option.getPageType().getPageSize(), option.getOOBSize(), (currentPageIndex)%randomPageNum);
					}
					outRanFile.write(data);
				}
				currentPageIndex++;
			} catch (Exception e) {
				fastbootMonitor.warnln("FAILED! (Write Empty flag error.)");
				ret = false;
				break;
			}
		}
		return ret;
	}
	/**
	 * Sets two flag bytes to 0: bytes 30 and 31 of the spare area, at page size + 30 and + 31. For
	 * example, these are bytes 2078 and 2079 for 2K pages. Off CAM the last two buffer bytes are
	 * used, which are the same offsets since the buffer is page + 32. For ubiFs the bytes are set
	 * only when the data is not all 0xFF.
	 */
	public void pageBufferValue(FlashOption option, int pageCheckSize,
			FileSystem fileSystem, int pageMakeSize, byte[] pagebuf,
			boolean isCAM) {
		if (isCAM){
			int camPageEmptyFlag = option.getPageType().getPageSize()+32;
			if(fileSystem==FileSystem.ubiFs){
				if (checkBufferFF(pagebuf,pageCheckSize)){
					pagebuf[camPageEmptyFlag-1]=0x0;
					pagebuf[camPageEmptyFlag-2]=0x0;
				}
			}else{
				pagebuf[camPageEmptyFlag-1]=0x0;
				pagebuf[camPageEmptyFlag-2]=0x0;
			}
			
		}else{
			if(fileSystem==FileSystem.ubiFs){
				if (checkBufferFF(pagebuf,pageCheckSize)){
					pagebuf[pageMakeSize-1]=0x0;
					pagebuf[pageMakeSize-2]=0x0;
				}
			}else{
				 pagebuf[pageMakeSize-1]=0x0;
				 pagebuf[pageMakeSize-2]=0x0;
			}
		}
	}
	/**
	 * Returns true at the first byte in [0, length) that differs from 0xFF. It returns false when
	 * all of them are 0xFF or length is 0.
	 */
	public boolean  checkBufferFF(byte[] pagebuf,int length) {
		for (int i=0;i<length;i++){
			if (pagebuf[i]!=(byte)0xff){
				return true;
			}
		}
		return false;
	}
	/**
	 * Prints each byte as two uppercase hex digits followed by a comma, for example 0x0A as "0A,",
	 * with no trailing newline.
	 */
	public static void printHexString(byte[] b) { 
		   for (int i = 0; i < b.length; i++) { 
		     String hex = Integer.toHexString(b[i] & 0xFF); 
		     if (hex.length() == 1) { 
		       hex = '0' + hex; 
		     } 
		     System.out.print(hex.toUpperCase() + ","); 
		   } 
		  
		}
	/**
	 * XOR with all ones flips every bit, for example 0x5A to 0xA5. The range [startOff,
	 * startOff+reverseLen) must lie inside buf.
	 */
	private static void reverseBuf(byte[] buf, int startOff, int reverseLen) {
		for (int i = startOff; i < startOff + reverseLen; i++) {
			buf[i] = (byte) (0xffffffff ^ (int) buf[i]);
		}
	}
	/**
	 * Linear search that returns the first entry matching both types, or null when none does.
	 */
	private ReversePageEccSector getPageSizeEccReverseSector(
			PageType pagetype, ECCType ecctype,ReversePageEccSector[] sector) {
		for (int i=0;i<sector.length;i++){
			if (sector[i].getEcctype()==ecctype&&sector[i].getPagetype()==pagetype){
				return sector[i];
			}
		}
		return null;
	}
	/**
	 * Returns null when no entry has that page count, for example when blockSize is -1.
	 */
	private ReverseBlockSizeSector getBlockSizeReverseSector(
			int blocksize, PageType pageType) {
		int pageNum =  blocksize/pageType.getPageSize();
		ReverseBlockSizeSector[] sector = nfc620_blocksize_reverse_sector;
		for (int i=0;i<sector.length;i++){
			if (sector[i].getBlocktype().getSize()==pageNum){
				return sector[i];
			}
		}
		return null;
	}
	/**
	 * Builds the lookup from the ECC type and page size and returns the map value. For example, 8K
	 * pages with Ecc40bit1k give 592. It returns 0 when no pair matches or the key is absent.
	 */
	private int getUsedOobSize(FlashOption option) {
		int usedOobSize=0;
		if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType()==PageType.Size2K){
				if (map.get("2k4bit")!=null){
					return map.get("2k4bit");
				}
			}else if(option.getPageType()==PageType.Size4K){
				if (map.get("4k4bit")!=null){
					return map.get("4k4bit");
				}
			}
	    }
		if (option.getEccType() == ECCType.Ecc8bit512) {
			if (option.getPageType()==PageType.Size2K){
				if (map.get("2k8bit")!=null){
					return map.get("2k8bit");
				}
			}else if(option.getPageType()==PageType.Size4K){
				if (map.get("4k8bit")!=null){
					return map.get("4k8bit");
				}
			}
		 }
		if (option.getEccType() == ECCType.Ecc13bit) {
			if (option.getPageType()==PageType.Size2K){
				if (map.get("2k13bit")!=null){
					return map.get("2k13bit");
				}
			}else if(option.getPageType()==PageType.Size4K){
				if (map.get("4k13bit")!=null){
					return map.get("4k13bit");
				}
			}
		 }
		if (option.getEccType() == ECCType.Ecc24bit1k) {
			if (option.getPageType()==PageType.Size2K){
				if (map.get("2k24bit")!=null){
					return map.get("2k24bit");
				}
			} else if(option.getPageType()==PageType.Size4K){
				if (map.get("4k24bit")!=null){
					return map.get("4k24bit");
				}
			}else if(option.getPageType()==PageType.Size8K){
				if (map.get("8k24bit")!=null){
					return map.get("8k24bit");
				}
			}
		    }
		if (option.getEccType() == ECCType.Ecc27bit) {

			if (option.getPageType() == PageType.Size2K) {
				if (map.get("2k27bit")!=null){
					return map.get("2k27bit");
				}
			} else if (option.getPageType() == PageType.Size4K) {
				if (map.get("4k27bit")!=null){
					return map.get("4k27bit");
				}
			} else if (option.getPageType() == PageType.Size8K) {
				if (map.get("8k27bit")!=null){
					return map.get("8k27bit");
				}
			} 
		}
		if (option.getEccType() == ECCType.Ecc40bit1k) {
			if (option.getPageType() == PageType.Size8K){
				if (map.get("8k40bit")!=null){
					return map.get("8k40bit");
				}
			}else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k40bit")!=null){
					return map.get("16k40bit");
				}
			
		    }
		}
		if (option.getEccType() == ECCType.Ecc41bit) {
			if (option.getPageType() == PageType.Size8K){
				if (map.get("8k41bit")!=null){
					return map.get("8k41bit");
				}
			}else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k41bit")!=null){
					return map.get("16k41bit");
				}
			
		    }
		}
		if (option.getEccType() == ECCType.Ecc60bit) {
			if (option.getPageType() == PageType.Size8K){
				if (map.get("8k60bit")!=null){
					return map.get("8k60bit");
				}
			}else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k60bit")!=null){
					return map.get("16k60bit");
				}
			
		    }
		}
		if (option.getEccType() == ECCType.Ecc64bit1k) {
			
			if (option.getPageType() == PageType.Size8K){
				if (map.get("8k64bit")!=null){
					return map.get("8k64bit");
				}
			}else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k64bit")!=null){
					return map.get("16k64bit");
				}
			    }
				
		    }
		if (option.getEccType() == ECCType.Ecc80bit) {
			
			if (option.getPageType() == PageType.Size8K){
				if (map.get("8k80bit")!=null){
					return map.get("8k80bit");
				}
			}else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k80bit")!=null){
					return map.get("16k80bit");
				}
			
		    }
		}
		return usedOobSize;
	}
	@Override
	public String toString() {
		return "Nand IP 620";
	}
	/**
	 * Reads the chip name on every call. It returns false for a null name and true only on a
	 * case-insensitive match in FMCLIST.
	 */
	private boolean isFMC() {
		String chipName = ToolUtils.getChipNameType();
		if (chipName==null)return false;
		if (chipName.contains("-")) {
			chipName = chipName.replace("-", "_");
		}
		for(String name: FMCLIST) {
			if (chipName.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns a shallow copy of the array, so callers cannot replace the table's entries, although
	 * the entry objects are shared.
	 */
	public static ReversePageEccSector[] getNfc620PageEccReverseSector(){
		return nfc620_page_ecc_reverse_sector.clone();
	}
}
