/*
 * Builds NAND burner images for the 0x610 controller. For each checked partition, make reads the
 * source file page by page into a buffer of page size plus 32 bytes. genPageData and the inherited
 * genPageDataBytesFor610 turn that buffer into an output page, and make writes it to a .burn file.
 * Two optional steps can change each page first: NandCRandom scrambles it using the page's index
 * within its block, and in pin save mode one 32-byte sector of the first page is inverted when the
 * partition starts at address 0. Two static tables, keyed by page size and ECC strength, supply
 * the OOB byte count for the scrambler and the index of the sector to invert.
 */
package com.quanenix.burn.packagers.nand.ip;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.NandCRandom;
import com.quanenix.burn.packagers.nand.PageType;
import com.quanenix.burn.packagers.nand.ReversePageEccSector;
import com.quanenix.burn.packagers.nand.ecc.ECC610;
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

public class NandIP610 extends NandIPCommon {

	/**
	 * Keys are page size plus ECC strength, as in "8k41bit"; values are the OOB byte counts that
	 * getUsedOobSize hands to the page scrambler. The map is static but filled by every
	 * constructor call, which re-puts the same values.
	 */
	private static Map<String, Integer> map = new HashMap<String, Integer>();
	private static int NANDIP_610 = 0x610;
	/**
	 * Length in bytes of the sector inverted in pin save mode; the byte offset is this times the
	 * sector index taken from the table below.
	 */
	private static final int REVERSE_DATA_LENTH = 32;
	
	/**
	 * Gives the sector index inverted on page 0 for each page size and ECC pair, e.g. 8K with
	 * 41-bit gives index 2, so bytes 64 to 95 are inverted.
	 */
	private static final ReversePageEccSector[] nfc610_page_ecc_reverse_sector = {
		new ReversePageEccSector(NANDIP_610,PageType.Size8K,ECCType.Ecc24bit,0),
		new ReversePageEccSector(NANDIP_610,PageType.Size4K,ECCType.Ecc24bit,1),
		new ReversePageEccSector(NANDIP_610,PageType.Size8K,ECCType.Ecc41bit,2),
		new ReversePageEccSector(NANDIP_610,PageType.Size16K,ECCType.Ecc41bit,3),
		new ReversePageEccSector(NANDIP_610,PageType.Size2K,ECCType.Ecc4bit,4),
		new ReversePageEccSector(NANDIP_610,PageType.Size4K,ECCType.Ecc4bit,5),
		new ReversePageEccSector(NANDIP_610,PageType.Size2K,ECCType.Ecc24bit,6),
		new ReversePageEccSector(NANDIP_610,PageType.Size16K,ECCType.Ecc60bit,7),
		new ReversePageEccSector(NANDIP_610,PageType.Size8K,ECCType.Ecc60bit,8),
		new ReversePageEccSector(NANDIP_610,PageType.Size16K,ECCType.Ecc80bit,9),
		new ReversePageEccSector(NANDIP_610,PageType.Size32K,ECCType.Ecc41bit,10),
		new ReversePageEccSector(NANDIP_610,PageType.Size32K,ECCType.Ecc60bit,11),
		new ReversePageEccSector(NANDIP_610,PageType.Size8K,ECCType.Ecc80bit,12),
		new ReversePageEccSector(NANDIP_610,PageType.Size32K,ECCType.Ecc80bit,13),
	};

	
	public NandIP610() {
		map.put("2k4bit", 60);
		map.put("2k13bit", 64);
		map.put("2k24bit", 116);
		map.put("2k27bit", 128);
		
		map.put("4k4bit", 88);
		map.put("4k13bit", 112);
		map.put("4k24bit", 200);
		map.put("4k27bit", 224);

		map.put("8k24bit", 368);
		map.put("8k27bit", 416);
		map.put("8k41bit", 608);
		map.put("8k60bit", 896);
		map.put("8k80bit", 1152);

		// There is no 32K key, so getUsedOobSize returns 0 for 32K pages and make falls back to
		// the option's OOB size.
		map.put("16k41bit", 1184);
		map.put("16k60bit", 1760);
		map.put("16k80bit", 2272);
		

	}
	
	/**
	 * Each of the sixteen pairs offered here has a matching branch in genPageData, so none of them
	 * makes it return null.
	 */
	@Override
	public FlashOption[] getAvailableOptions(IBurner burner) {
		return new FlashOption[] {
				new FlashOption(ECCType.Ecc4bit, PageType.Size2K, -1),			
				new FlashOption(ECCType.Ecc13bit, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc24bit, PageType.Size2K, -1),
				new FlashOption(ECCType.Ecc27bit, PageType.Size2K, -1),			
				new FlashOption(ECCType.Ecc4bit, PageType.Size4K, -1),			
				new FlashOption(ECCType.Ecc13bit, PageType.Size4K, -1),			
				new FlashOption(ECCType.Ecc24bit, PageType.Size4K, -1),			
				new FlashOption(ECCType.Ecc27bit, PageType.Size4K, -1),			
				new FlashOption(ECCType.Ecc24bit, PageType.Size8K, -1),			
				new FlashOption(ECCType.Ecc27bit, PageType.Size8K, -1),			
				new FlashOption(ECCType.Ecc41bit, PageType.Size8K, -1),			
				new FlashOption(ECCType.Ecc60bit, PageType.Size8K, -1),			
				new FlashOption(ECCType.Ecc80bit, PageType.Size8K, -1),			
				new FlashOption(ECCType.Ecc41bit, PageType.Size16K, -1),			
				new FlashOption(ECCType.Ecc60bit, PageType.Size16K, -1),			
				new FlashOption(ECCType.Ecc80bit, PageType.Size16K, -1),
		};
	}

	/**
	 * Picks the two numbers passed to genPageDataBytesFor610 from the ECC strength and page size;
	 * 32K pages use 62 rather than 30 as the first. A pair with no branch, such as 4-bit or 13-bit
	 * on 8K pages, falls through to null.
	 */
	@Override
	public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
		ECC610 ecc = new ECC610();
		if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 14);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 14);
			}
		} else if (option.getEccType() == ECCType.Ecc13bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 14, 24);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 14, 24);
			}
		} else if (option.getEccType() == ECCType.Ecc24bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 42);
			} else if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 42);
			}
		} else if (option.getEccType() == ECCType.Ecc27bit) {
			if (option.getPageType() == PageType.Size2K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 48);
			} else if (option.getPageType() == PageType.Size4K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 48);
			} else if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 48);
			}
		} else if (option.getEccType() == ECCType.Ecc41bit) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 72);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 72);
			} else if (option.getPageType() == PageType.Size32K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 62, 72);
			}
		} else if (option.getEccType() == ECCType.Ecc60bit) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 108);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 108);
			} else if (option.getPageType() == PageType.Size32K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 62, 108);
			}
		} else if (option.getEccType() == ECCType.Ecc80bit) {
			if (option.getPageType() == PageType.Size8K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 140);
			} else if (option.getPageType() == PageType.Size16K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 30, 140);
			} else if (option.getPageType() == PageType.Size32K) {
				return genPageDataBytesFor610(ecc, option, pagebuf, 62, 140);
			}
		}
		// A null result makes make stop reading pages for the current partition.
		return null;
	}

	@Override
	public void make(String outputPath, FlashOption option, List<PartitionItem> partitions, int blockSize, boolean isSelectRandom, IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor) {
		// 0 when the pair has no map entry; the scrambler is then given option.getOOBSize()
		// instead.
		int usedOobSize = 0;
		usedOobSize = getUsedOobSize(option);
		fastbootMonitor.infoln("\nStart to make nand burner image...");
		fastbootMonitor.infoln("Options: " + option.toString() + "\n");
		// One unit of work per partition, skipped ones included.
		monitor.beginTask(Messages.NandImageDialog_Title, partitions.size());
		// -1 leaves scrambling off; it needs the option and a non-negative block size. The value
		// is pages per block, e.g. a 0x40000 block of 2048-byte pages gives 128, so page 130 is
		// scrambled as page 2. A block smaller than one page gives 0, and the modulo below then
		// throws, reported as a data convert error.
		int randomPageNum = -1;
		if (isSelectRandom && blockSize > -1) {// add random
			if (option.getPageType().getPageSize() != PageType.Size8K.getPageSize()) {
				randomPageNum = blockSize / option.getPageType().getPageSize();
			} else {
				// 8K ==0x2000
				randomPageNum = blockSize / 0x2000;
			}
			
		}

		for (PartitionItem item : partitions) {
			if (monitor.isCanceled()) {
				return;
			}
			// Unchecked partitions and those without a file are counted as done and produce no
			// output.
			boolean itemState = !item.isChecked() || item.getFile() == null;
			if (itemState) {
				monitor.worked(1);
			} else {
				differenceBlockSize(item, blockSize);
				fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");
				// YAFFS input carries 32 spare bytes after each page, so reads step by page size
				// plus 32. Plain files round up, e.g. 5000 bytes of 2048-byte pages gives 3 pages,
				// the last padded with 0xFF. YAFFS rounds down, so 5000 bytes at 2080 gives 2
				// pages and the trailing 840 bytes are dropped.
				int pageCheckSize = option.getPageType().getPageSize();
				if(item.getFileSystem() == FileSystem.yaffs){
					pageCheckSize= option.getPageType().getPageSize() + 32;
				}  
				// A temp file on the item, when present, is read instead of the original; the
				// finally block deletes it.
				File file =  item.getNewTempFile() == null ? item.getFile() : item.getNewTempFile();
				int pageCount = (int) ((file.length() + pageCheckSize - 1L)
						/ (pageCheckSize));
				if(item.getFileSystem() == FileSystem.yaffs){
					pageCount = (int) (file.length() / (pageCheckSize));
				}  

				// The output is named after the original file, not the temp file, and any earlier
				// output of that name is removed first.
				File outFile = FileUtils.getFile(outputPath + File.separator
						+ item.getFile().getName() + ".burn");
				
				if (outFile.exists()) {
					com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
				}

				RandomAccessFile inRanFile = null;
				RandomAccessFile outRanFile = null;
				// Cleared by any read, convert or write failure; the finally block then deletes
				// the output and skips the OK report.
				boolean ret = true;
				try {
					com.quanenix.burn.utilitily.FileUtils.checkFilePath(file);
					inRanFile = new RandomAccessFile(file, "r");
					outRanFile = new RandomAccessFile(outFile, "rw");
					
					// The buffer is pre-filled with 0xFF, so short reads and the spare area of
					// non-YAFFS input stay 0xFF.
					int pageMakeSize = option.getPageType().getPageSize() + 32;
					long start = item.getStart();
					int reversePageEccEec=0;
					boolean page0ReverseFlag=false;
					boolean nandPinSaveMpde=false;
					// The pin save setting comes from PreferenceConfig when running from the
					// command line, otherwise from FastbootPreferences.
					if(ToolUtils.isCmdLine()){
						nandPinSaveMpde = PreferenceConfig.isImgOpenPinSaveMode();
					}else {
						nandPinSaveMpde = FastbootPreferences.isNandPinSaveMpde();
					}
					// Only a partition starting at address 0 is affected. A pair missing from the
					// table leaves index 0, so the first 32 bytes are inverted.
					if(nandPinSaveMpde&&start==0l){
						PageType pageType = option.getPageType();
						ECCType eccType = option.getEccType();
						ReversePageEccSector pageSizeEccReverseSector = getPageSizeEccReverseSector(pageType, eccType);
						if(pageSizeEccReverseSector!=null){
							reversePageEccEec = pageSizeEccReverseSector.getReverse_sec();
						}
						
					}
					for (int i = 0; i < pageCount; ++i) {
						if (monitor.isCanceled()) {
							// The return still runs the outer finally, which closes the files
							// again and deletes the temp file; the partial .burn file is kept and
							// monitor.done is not reached.
							try {
								inRanFile.close();
							} catch (IOException ioe) {
							}
							try {
								outRanFile.close();
							} catch (IOException ioe) {
							}
							return;
						}

						byte[] pagebuf = BytesUtils.genBytesWithFF(pageMakeSize);
						
						try {
							inRanFile.seek(i * pageCheckSize);
							// A negative read past end of file only prints a message; the buffer
							// stays 0xFF apart from the flag bytes and the loop goes on.
							int read = inRanFile.read(pagebuf, 0, pageCheckSize);
							if(read<0){
								System.out.println("Read Error.");
							}
							//add 610 flag;
							pagebuf[pageMakeSize-1]=(byte)0x00;
							// For YAFFS input these two bytes overwrite the last two spare bytes
							// read from the file.
							pagebuf[pageMakeSize-2]=(byte)0x00;
						} catch (IOException err) {
							fastbootMonitor.warnln("FAILED! (Read data error.)");
							ret = false;
							break;
						}
						
						try {
							byte[] data = genPageData(pagebuf, option, option.getOOBSize());
							// This break leaves ret true, so the pages already written are kept
							// and the partition is reported OK.
							if (data == null) {
								break;
							}
							if (randomPageNum > -1) {
								NandCRandom random = new NandCRandom(); // add random
								// The page index modulo randomPageNum restarts the scramble
								// sequence at the start of each block.
								if(usedOobSize!=0){
									random.page_random_gen610(data, option.getPageType().getPageSize(), usedOobSize, i
											% randomPageNum);
								}else{
									random.page_random_gen610(data, option.getPageType().getPageSize(), option.getOOBSize(), i
											% randomPageNum);
								}
							}
							// in pin save mode, invert one sector of the first page of a partition starting at 0
							if(nandPinSaveMpde&&start==0l){
								// The flag limits the inversion to page 0; later pages are written
								// unchanged.
								if(!page0ReverseFlag){
									int page0ReverseOff = REVERSE_DATA_LENTH*reversePageEccEec;
									reverseBuf(data, page0ReverseOff, REVERSE_DATA_LENTH);
								}
								page0ReverseFlag=true;
							}
							// Output pages sit at i times page plus OOB size, so page indexes
							// match the input even where the input step differs.
							outRanFile
									.seek(i
											* (option.getPageType().getPageSize() + option
													.getOOBSize()));

							outRanFile.write(data);
							// Fails the partition when the file length is not a whole multiple of
							// page plus OOB size, e.g. when data is shorter than that span.
							if (outRanFile.length() % (option.getPageType().getPageSize() + option
													.getOOBSize()) != 0) {
								fastbootMonitor.warnln("FAILED! (Could not write output file.)");
								ret = false;
								break;
							}
						} catch (Exception err) {
							fastbootMonitor.warnln("FAILED! (Data convert error.)");
							ret = false;
							break;
						}			
					
					}
				} catch (FileNotFoundException ex) {
					// The continue still runs the finally block first; ret is true there, so the
					// unit of work is counted only once.
					fastbootMonitor
							.warnln("FAILED! (Source file not found.)");
					monitor.worked(1);
					continue;
				} catch (IOException ex) {
				} finally {
					// Runs on every exit from the try. An IOException caught just above is not
					// recorded, so such a partition still goes on to the OK report.
					closeTransportStream(fastbootMonitor, inRanFile, outRanFile);
					com.quanenix.burn.utilitily.FileUtils.deleteFile(item.getNewTempFile());
					if (!ret) {
						com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
						monitor.worked(1);
						continue;
					}
				}

				// Reached only when ret stayed true; the item's start and length are printed in
				// hex.
				fastbootMonitor.info("OK!");
				fastbootMonitor.warnln("(Start Address = 0x"
						+ Long.toHexString(item.getStart()) + ", Length = 0x"
						+ Long.toHexString(item.getLength()) + ")");
				monitor.worked(1);
			}
		}
		fastbootMonitor
				.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
		monitor.done();		
	}

	/**
	 * Linear search for the first table entry matching both page and ECC type; returns null when
	 * none does, e.g. 2K with 13-bit.
	 */
	private ReversePageEccSector getPageSizeEccReverseSector(PageType pagetype,ECCType ecctype) {
		ReversePageEccSector[] sector = nfc610_page_ecc_reverse_sector;
		for (int i=0;i<sector.length;i++) {
			if((sector[i].getEcctype()== ecctype)&&(sector[i].getPagetype()== pagetype)){
				return sector[i];
			}
		}
		return null;
	}

	
	

	/**
	 * Returns the map value for the option's pair, or 0 when there is none, e.g. 2K with 24-bit
	 * gives 116 and any 32K pair gives 0.
	 */
	private int getUsedOobSize(FlashOption option) {
		int usedOobSize = 0;
		if (option.getEccType() == ECCType.Ecc4bit) {
			if (option.getPageType() == PageType.Size2K) {
				if (map.get("2k4bit") != null) {
					return map.get("2k4bit");
				}
			} else if (option.getPageType() == PageType.Size4K) {
				if (map.get("4k4bit") != null) {
					return map.get("4k4bit");
				}
			}
		} 
		if (option.getEccType() == ECCType.Ecc13bit) {
			if (option.getPageType() == PageType.Size2K) {
				if (map.get("2k13bit") != null) {
					return map.get("2k13bit");
				}
			} else if (option.getPageType() == PageType.Size4K) {
				if (map.get("4k13bit") != null) {
					return map.get("4k13bit");
				}
			}
		} 
		if (option.getEccType() == ECCType.Ecc24bit) {
			if (option.getPageType() == PageType.Size2K) {
				if (map.get("2k24bit") != null) {
					return map.get("2k24bit");
				}
			} else if (option.getPageType() == PageType.Size4K) {
				if (map.get("4k24bit") != null) {
					return map.get("4k24bit");
				}
			} else if (option.getPageType() == PageType.Size8K) {
				if (map.get("8k24bit") != null) {
					return map.get("8k24bit");
				}
			}
		} 
		if (option.getEccType() == ECCType.Ecc27bit) {
			if (option.getPageType() == PageType.Size2K) {
				if (map.get("2k27bit") != null) {
					return map.get("2k27bit");
				}
			} else if (option.getPageType() == PageType.Size4K) {
				if (map.get("4k27bit") != null) {
					return map.get("4k27bit");
				}
			} else if (option.getPageType() == PageType.Size8K) {
				if (map.get("8k27bit") != null) {
					return map.get("8k27bit");
				}
			}
		} 
		if (option.getEccType() == ECCType.Ecc41bit) {
			if (option.getPageType() == PageType.Size8K) {
				if (map.get("8k41bit") != null) {
					return map.get("8k41bit");
				}
			} else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k41bit") != null) {
					return map.get("16k41bit");
				}
			}
		} 
		if (option.getEccType() == ECCType.Ecc60bit) {
			if (option.getPageType() == PageType.Size8K) {
				if (map.get("8k60bit") != null) {
					return map.get("8k60bit");
				}
			} else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k60bit") != null) {
					return map.get("16k60bit");
				}
			}
		} 
		if (option.getEccType() == ECCType.Ecc80bit) {
			if (option.getPageType() == PageType.Size8K) {
				if (map.get("8k80bit") != null) {
					return map.get("8k80bit");
				}
			} else if (option.getPageType() == PageType.Size16K) {
				if (map.get("16k80bit") != null) {
					return map.get("16k80bit");
				}
			}
		} 
			
		return usedOobSize;
	}
	/**
	 * XOR with 0xFFFFFFFF flips all eight bits of each byte once the compound assignment narrows
	 * back to byte, so 0x5A becomes 0xA5. The range from startOff for reverseLen bytes must lie
	 * inside buf.
	 */
	private static void reverseBuf(byte[] buf,int startOff, int reverseLen){
		for(int i=startOff;i<startOff+reverseLen;i++){
			buf[i] ^= 0xFFFFFFFF;
		}
	}
	/**
	 * Label under which this packager is shown.
	 */
	@Override
	public String toString() {
		return "Nand IP 610";
	}

}
