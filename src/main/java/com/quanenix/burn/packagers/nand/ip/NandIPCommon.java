/*
 * Turns partition image files into NAND burn images and holds the page-encoding helpers shared by
 * the NAND controller IP versions. make() walks the checked partitions and pads each file to a
 * whole block through differenceBlockSize. It then reads the file page by page, passes each page
 * to genPageData, optionally scrambles it with NandCRandom, and writes page plus OOB bytes to a
 * '.burn' file. The genPageDataBytes helpers cut a page into pageSize/1024 chunks, run the ECC
 * generator picked by the option's ECC type on each chunk, and interleave data, ECC and control
 * bytes. The padded temp file is handed from differenceBlockSize to make() through the
 * PartitionItem, and make() deletes it after each partition.
 */
package com.quanenix.burn.packagers.nand.ip;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.NandCRandom;
import com.quanenix.burn.packagers.nand.PageType;
import com.quanenix.burn.packagers.nand.ecc.ECC610;
import com.quanenix.burn.packagers.nand.ecc.ECC620;
import com.quanenix.burn.packagers.nand.ecc.ECCBase;
import com.quanenix.burn.packagers.nand.ecc.ECCType;
import com.quanenix.burn.utilitily.BytesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Common public method for various versions of NANDC IP.
 */
public class NandIPCommon implements INandSetting {

    /** nand or spinand. */
    public static final String NAND = "Nand";
    public static final String SPINAND = "SPINand";
    
    /** the version of nand ip*/
    public static final int NandIP_500 = 500;
    /**
     * Compared with the device's reported IP version in chooseNandVersion and
     * chooseSPINandVersion.
     */
    public static final int NANDIP_600 = 600;
    public static final int NANDIP_610 = 610;
	public static final int NandIP_611 = 611;
    public static final int NANDIP_620 = 620;

    /**Obtaining 32 bytes of Nand reverse data.*/
    protected static final int REVERSE_DATA_LENTH = 32;

    /**Nand pin save mode.*/
    private static final String[] PIN_SAVE_MODE_ARRAY = new String[]{"v2", "v3"};
    
    /** default oob size */
    protected static final int DEFAULT_OOB_SIZE = 32;
    
    protected String curSelectedNandWay;

    /**
     * Lays out one ECC-protected page. pageSize + 2 + ctrlSize input bytes are cut into
     * pageSize/1024 equal chunks, and each chunk is written followed by its eccSize-byte ECC. The
     * last chunk is split around its ECC so that its ctrlSize control bytes come after the ECC.
     * ECC types not handled below return null. Example: pageSize 2048 and ctrlSize 4 give totalLen
     * 2054 and 2 chunks of 1027 bytes; chunk 0 goes to result[0..1026] with its ECC at 1027, and
     * chunk 1 starts at 1027 + eccSize.
     */
    protected byte[] genPageDataBytes(final ECCBase ecc, final FlashOption option, final byte[] data, final int ctrlSize,
            final int eccSize) {
        // Starts as all 0xFF, so any byte that no chunk writes stays 0xFF.
        byte[] result = BytesUtils.genBytesWithFF(option.getPageType().getPageSize() + option.getOOBSize());
        int pageSize = option.getPageType().getPageSize();
        int totalLen = pageSize + 2 + ctrlSize;
        int partCount = pageSize / 1024;
        // Integer division, so any remainder of totalLen over partCount falls outside every chunk.
        int partSize = totalLen / partCount;

        for (int i = 0; i < partCount; i++) {
            byte[] part = new byte[partSize];
            // The ECC generator gets its own copy, so the bytes written out come from part
            // whatever the generator does to its input buffer.
            byte[] partForEcc = new byte[partSize];
            BytesUtils.copyBytes(part, data, 0, i * partSize, partSize);
            BytesUtils.copyBytes(partForEcc, data, 0, i * partSize, partSize);

            byte[] eccBuffer = BytesUtils.genBytesWithFF(eccSize);
            ECCType type = option.getEccType();
            if (type == ECCType.Ecc4bit) {
                ecc.ecc_4bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc16bit1k) {
                ecc.ecc_16bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc24bit1k) {
                ecc.ecc_24bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc40bit1k) {
                ecc.ecc_40bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc64bit1k) {
                ecc.ecc_64bit1k_gen(partForEcc, partSize, eccBuffer);
            } else {
                return null;
            }

            // Every chunk but the last is written as data then ECC, packed back to back at a
            // stride of partSize + eccSize.
            if (i < partCount - 1) {
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
            } else {
                // The last chunk ends with 2 marker bytes and ctrlSize control bytes, so its first
                // lastPartDataSize bytes are the remaining page data. In the 2048/4 example that
                // is 1021 bytes, so chunk 1 covers data[1027..2047]. The bytes at data[pageSize]
                // and data[pageSize+1] are skipped here, and the control bytes from
                // data[pageSize+2] go after the ECC.
                int lastPartDataSize = partSize - 2 - ctrlSize;
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, lastPartDataSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + lastPartDataSize, 0, eccSize);
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + lastPartDataSize + eccSize,
                        lastPartDataSize + 2, ctrlSize);
            }
        }

        // Shifts every byte after pageSize right by 2 and drops the buffer's last 2 bytes. It then
        // puts data[pageSize] and data[pageSize+1] at offsets pageSize and pageSize+1. The loop
        // runs from the end so no byte is overwritten before it has been moved.
        for (int i = result.length - 1; i > pageSize + 1; i--) {
            result[i] = result[i - 2];
        }
        result[pageSize] = data[pageSize];
        result[pageSize + 1] = data[pageSize + 1];
        return result;
    }
    
    /**
     * Same chunk layout and final 2-byte shift as genPageDataBytes, but it calls the ECC610
     * generators. Only the ECC types listed below are accepted; any other type returns null.
     */
    protected byte[] genPageDataBytesFor610(final ECC610 ecc, final FlashOption option, final byte[] data,
            final int ctrlSize, final int eccSize) {
        byte[] result = BytesUtils.genBytesWithFF(option.getPageType().getPageSize() + option.getOOBSize());
        int pageSize = option.getPageType().getPageSize();
        int totalLen = pageSize + 2 + ctrlSize;
        int partCount = pageSize / 1024;
        int partSize = totalLen / partCount;

        for (int i = 0; i < partCount; i++) {
            byte[] part = new byte[partSize];
            byte[] partForEcc = new byte[partSize];
            BytesUtils.copyBytes(part, data, 0, i * partSize, partSize);
            BytesUtils.copyBytes(partForEcc, data, 0, i * partSize, partSize);

            byte[] eccBuffer = BytesUtils.genBytesWithFF(eccSize);
            ECCType type = option.getEccType();
            if (type == ECCType.Ecc4bit) {
                ecc.ecc_8bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc13bit) {
                ecc.ecc_13bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc24bit) {
                ecc.ecc_24bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc27bit) {
                ecc.ecc_27bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc41bit) {
                ecc.ecc_41bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc60bit) {
                ecc.ecc_60bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc80bit) {
                ecc.ecc_80bit1k_gen(partForEcc, partSize, eccBuffer);
            } else {
                return null;
            }

            if (i < partCount - 1) {
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
            } else {
                int lastPartDataSize = partSize - 2 - ctrlSize;
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, lastPartDataSize);
                BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + lastPartDataSize, 0, eccSize);
                BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + lastPartDataSize + eccSize,
                        lastPartDataSize + 2, ctrlSize);
            }
        }

        for (int i = result.length - 1; i > pageSize + 1; i--) {
            result[i] = result[i - 2];
        }
        result[pageSize] = data[pageSize];
        result[pageSize + 1] = data[pageSize + 1];
        return result;
    }
    
    /**
     * Variant for ECC620 whose layout depends on page size and ECC type. For 16K pages with
     * Ecc40bit1k or Ecc64bit1k, and for 8K pages with Ecc64bit1k, the two bytes
     * data[pageSize..pageSize+1] are placed inside a chunk directly. Pages that are neither 16K
     * nor 8K with Ecc64bit1k use the genPageDataBytes layout plus the final shift. Unsupported ECC
     * types return null.
     */
    protected byte[] genPageDataBytesFor620(final ECC620 ecc, final FlashOption option, final byte[] data,
            final int ctrlSize, final int eccSize) {
        byte[] result = BytesUtils.genBytesWithFF(option.getPageType().getPageSize() + option.getOOBSize());
        int pageSize = option.getPageType().getPageSize();
        int totalLen = pageSize + 2 + ctrlSize;
        int partCount = pageSize / 1024;
        int partSize = totalLen / partCount;

        for (int i = 0; i < partCount; i++) {
            byte[] part = new byte[partSize];
            byte[] partForEcc = new byte[partSize];
            BytesUtils.copyBytes(part, data, 0, i * partSize, partSize);
            BytesUtils.copyBytes(partForEcc, data, 0, i * partSize, partSize);

            byte[] eccBuffer = BytesUtils.genBytesWithFF(eccSize);
            ECCType type = option.getEccType();
            if (type == ECCType.Ecc4bit) {
                ecc.ecc_4bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc8bit512) {
                ecc.ecc_8bit_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc24bit1k) {
                ecc.ecc_24bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc40bit1k) {
                ecc.ecc_40bit1k_gen(partForEcc, partSize, eccBuffer);
            } else if (type == ECCType.Ecc64bit1k) {
                ecc.ecc_64bit1k_gen(partForEcc, partSize, eccBuffer);
            } else {
                return null;
            }

            // 16K pages have 16 chunks. Chunks 0 to 13 are packed normally, chunk 14 takes in the
            // two marker bytes, and chunk 15 starts 2 bytes later to make room for them.
            if (option.getPageType() == PageType.Size16K) {
                if (option.getEccType() == ECCType.Ecc40bit1k) {
                    if (i < partCount - 2) {
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                    } else if (i == partCount - 2) {
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                        BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + partSize + 14, pageSize, 2);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, 14);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize + 2 + 14, 14, 56);
                    } else {
                        // The last chunk starts 2 bytes past its stride offset because chunk 14
                        // grew by 2. It is written as data, then ECC, then ctrlSize control bytes
                        // copied straight from data[pageSize+2].
                        int lastPartDataSize = partSize - 2 - ctrlSize;
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 2, 0, lastPartDataSize);
                        BytesUtils.copyBytes(result, data,
                                i * (partSize + eccSize) + 2 + lastPartDataSize + eccSize, pageSize + 2, ctrlSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 2 + lastPartDataSize, 0,
                                eccSize);

                    }
                }

                if (option.getEccType() == ECCType.Ecc64bit1k) {

                    if (i < partCount - 2) {
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                    } else if (i == partCount - 2) {
                        // Chunk 14 under Ecc64bit1k puts the marker bytes after its first 452 data
                        // bytes. The other 574 data bytes follow, 1026 in all, and then 112 ECC
                        // bytes.
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, 452);
                        BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 452, pageSize, 2);
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 452 + 2, 452, 574);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 452 + 2 + 574, 0, 112);
                    } else {
                        // As in the Ecc40bit1k case, the last chunk starts 2 bytes late so it
                        // follows the enlarged chunk 14.
                        int lastPartDataSize = partSize - 2 - ctrlSize;
                        BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 2, 0, lastPartDataSize);
                        BytesUtils.copyBytes(result, data,
                                i * (partSize + eccSize) + 2 + lastPartDataSize + eccSize, pageSize + 2, ctrlSize);
                        BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 2 + lastPartDataSize, 0,
                                eccSize);

                    }
                }

            } else if (option.getPageType() == PageType.Size8K && option.getEccType() == ECCType.Ecc64bit1k) {

                if (i < partCount - 1) {
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                } else {
                    // For 8K pages with Ecc64bit1k only the last of the 8 chunks differs. The
                    // marker bytes go after its first 212 data bytes, then come the other 784 data
                    // bytes and the ECC. The control bytes from data[pageSize+2] sit at a fixed
                    // 112 bytes after the ECC start.
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, 212);
                    BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 212, pageSize, 2);
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + 212 + 2, 212, 784);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + 212 + 2 + 784, 0, eccSize);
                    BytesUtils.copyBytes(result, data, i * (partSize + eccSize) + 212 + 2 + 784 + 112, pageSize + 2,
                            ctrlSize);
                }

            } else {
                if (i < partCount - 1) {
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, partSize);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + partSize, 0, eccSize);
                } else {
                    int lastPartDataSize = partSize - 2 - ctrlSize;
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize), 0, lastPartDataSize);
                    BytesUtils.copyBytes(result, eccBuffer, i * (partSize + eccSize) + lastPartDataSize, 0, eccSize);
                    BytesUtils.copyBytes(result, part, i * (partSize + eccSize) + lastPartDataSize + eccSize,
                            lastPartDataSize + 2, ctrlSize);
                }
            }

        }

        // The special layouts above have already placed the marker bytes. So the 2-byte shift runs
        // only when the page is neither 16K with Ecc40bit1k or Ecc64bit1k nor 8K with Ecc64bit1k.
        boolean isSomeOption = (option.getPageType() != PageType.Size16K)
                || ((option.getEccType() != ECCType.Ecc40bit1k) && (option.getEccType() != ECCType.Ecc64bit1k));

        if (isSomeOption) {
            boolean needInsertBB = (option.getPageType() != PageType.Size8K)
                    || (option.getEccType() != ECCType.Ecc64bit1k);

            if (needInsertBB) {
                for (int i = result.length - 1; i > pageSize + 1; i--) {
                    result[i] = result[i - 2];
                }
                result[pageSize] = data[pageSize];
                result[pageSize + 1] = data[pageSize + 1];
            }
        }
        return result;
    }

    /**
	 * Make NAND burner image file according to input parameters.
	 */
	public void make(String outputPath, FlashOption option, List<PartitionItem> partitions, int blockSize,
	        boolean isSelectRandom, IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor) {
	    fastbootMonitor.infoln("\nStart to make nand burner image...");
	    fastbootMonitor.infoln("Options: " + option.toString() + "\n");
	    // One unit of work per partition. Skipped, failed and successful items each report
	    // worked(1); cancellation returns without calling done().
	    monitor.beginTask(Messages.NandImageDialog_Title, partitions.size());
	    // -1 means no scrambling. Otherwise the page index passed to NandCRandom cycles every
	    // blockSize/8192 pages; for example, blockSize 262144 gives 32, so page 40 uses 40 % 32 =
	    // 8.
	    int randomPageNum = -1;
	    if (blockSize > -1) {
	        randomPageNum = blockSize / 8192;
	    }
	    
	    for (PartitionItem item : partitions) {
	        // Cancellation is checked before each partition and again before each page.
	        if (monitor.isCanceled()) {
	            return;
	        }
	        
	        // Unchecked partitions and those without a source file are skipped but still counted
	        // as worked.
	        boolean itemState = !item.isChecked() || (item.getFile() == null);
	        if (itemState) {
	            monitor.worked(1);
	            continue;
	        }
	        
	        // May pad the file to whole blocks in a temp copy recorded on the item; that copy is
	        // then read instead of the original.
	        differenceBlockSize(item, blockSize);
	        fastbootMonitor.info("Make image for '" + item.getFile().getName() + "'...");
	        // Yaffs images already carry OOB bytes for each page, so their input page is page plus
	        // OOB. Other images hold page data only.
	        int pageCheckSize = option.getPageType().getPageSize();
	        if (item.getFileSystem() == FileSystem.yaffs) {
	            pageCheckSize = option.getPageType().getPageSize() + option.getOOBSize();
	        }
	        
	        File file = item.getNewTempFile() == null ? item.getFile() : item.getNewTempFile();
	        // Non-yaffs input rounds up, so a trailing partial page is still written; 5000 bytes
	        // at 2048 per page gives 3 pages. Yaffs input rounds down and drops an incomplete
	        // trailing record; 5000 at 2112 gives 2.
	        int pageCount = (int) ((file.length() + pageCheckSize - 1) / pageCheckSize);
	        FileSystem fileSystem = item.getFileSystem();
	        if (fileSystem == FileSystem.yaffs) {
	            pageCount = (int) (file.length() / pageCheckSize);
	        }
	        // The output is named after the original file, not the temp copy, with '.burn' added.
	        // An existing file of that name is deleted first.
	        File outFile = FileUtils.getFile(outputPath + File.separator + item.getFile().getName() + ".burn");
	        if (outFile.exists()) {
	            com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
	        }
	        
	        RandomAccessFile inRanFile = null;
	        RandomAccessFile outRanFile = null;
	        // Set to false by a read or convert failure. The finally block then deletes the
	        // partial output and moves on to the next partition.
	        boolean success = true;
	        
	        try {
	            com.quanenix.burn.utilitily.FileUtils.checkFilePath(file);
	            inRanFile = new RandomAccessFile(file, "r");
	            
	            outRanFile = new RandomAccessFile(outFile, "rw");
	            // Every output page is page plus OOB bytes and is placed at i * pageMakeSize,
	            // whatever the input page size.
	            int pageMakeSize = option.getPageType().getPageSize() + option.getOOBSize();
	            for (int i = 0; i < pageCount; i++) {
	                //repeatedly check cancellation status for timely termination.
	                if (monitor.isCanceled()) {
	                    return;
	                }
	                
	                // Prefilled with 0xFF, so a short last read stays padded with 0xFF. For
	                // non-yaffs input the whole OOB area also stays 0xFF before encoding.
	                byte[] pagebuf = BytesUtils.genBytesWithFF(pageMakeSize);
	                try {
	                    inRanFile.seek(i * pageCheckSize);
	                    
	                    int read = inRanFile.read(pagebuf, 0, pageCheckSize);
	                    // A negative read is only logged, and the page is still encoded from the
	                    // 0xFF buffer.
	                    if (read < 0) {
	                        System.out.println("Read Error.");
	                    }
	                    
	                    // The empty-page flag is cleared only when scrambling is off.
	                    if (randomPageNum == -1) {
	                        makeEmtpyFlag(option, pagebuf);
	                    }
	                } catch (IOException e) {
	                    fastbootMonitor.warnln("FAILED! (Read data error.)");
	                    success = false;
	                    break;
	                }
	                
	                /** Start to generate page data. **/
	                byte[] data = null;
	                try {
	                    // genPageData encodes the raw page. When randomPageNum is set, the result
	                    // is scrambled in place before it is written.
	                    data = genPageData(pagebuf, option, option.getOOBSize());
	                    
	                    if (randomPageNum > -1) {
	                        NandCRandom randomObject = new NandCRandom();
	                        randomObject.page_random_gen(data, option.getPageType().getPageSize(), option.getOOBSize(),
	                                i % randomPageNum);
	                    }
	                    
	                    //reset file seek
	                    outRanFile.seek(i * pageMakeSize);
	                    //write data
	                    outRanFile.write(data);
	                } catch (Exception e) {
	                    fastbootMonitor.warnln("FAILED! (Data convert error.)");
	                    success = false;
	                    break;
	                }
	            }
	        } catch (FileNotFoundException e1) {
	            // Reached when either file cannot be opened. The finally block still runs before
	            // continue, closing whatever was opened and deleting the temp copy.
	            fastbootMonitor.warnln("FAILED! (Source file not found.)");
	            monitor.worked(1);
	            continue;
	        } catch (IOException e) {
	            //no op
	        } finally {
	            // Runs on every exit from the try, including the per-page return on cancellation.
	            // Both files are closed and the temp copy removed each time, and the continue here
	            // ends the iteration after a failure.
	            closeTransportStream(fastbootMonitor, inRanFile, outRanFile);
	            com.quanenix.burn.utilitily.FileUtils.deleteFile(item.getNewTempFile());
	            if (!success) {
	                com.quanenix.burn.utilitily.FileUtils.deleteFile(outFile);
	                monitor.worked(1);
	                continue;
	            }
	        }
	        
	        // Reached after success, and also after an IOException from the outer try, which is
	        // ignored.
	        fastbootMonitor.info("OK!");
	        fastbootMonitor.warnln("(Start Address = 0x" + Long.toHexString(item.getStart()) + ", Length = 0x"
	                + Long.toHexString(item.getLength()) + ")");
	        monitor.worked(1);
	    }
	    
	    fastbootMonitor.infoln("\nImage creating operation ends. All of the selected partitions are processed.");
	    monitor.done();
	}

    /**
	 * Clears the two empty-page flag bytes in the OOB area of the page buffer, marking the page as not empty.
	 */
	public void makeEmtpyFlag(FlashOption option, byte[] pagebuf) {
	    int emptyFlagIndex;
	    // 2K pages with 1-bit ECC use a different free-OOB offset table. The flag index is page
	    // size plus the first free OOB offset plus getNfc504EpmPos(), both read from NandIP500
	    // whatever the IP version. pagebuf must extend past that index by one byte.
	    if (option.getPageType() == PageType.Size2K && option.getEccType() == ECCType.Ecc1bit) {
	        emptyFlagIndex = option.getPageType().getPageSize() + NandIP500.getOobfree2k1bit()[0]
	                + NandIP500.getNfc504EpmPos();
	    } else {
	        emptyFlagIndex = option.getPageType().getPageSize() + NandIP500.getOobfreeDef()[0] + NandIP500.getNfc504EpmPos();
	    }
	    
	    pagebuf[emptyFlagIndex] = 0;
	    pagebuf[emptyFlagIndex + 1] = 0;
	}

	/**
	 * Pads a partition file to a whole number of blocks. When its length is not a multiple of
	 * blockSize, it copies the file to '<canonical path>.temp', records that copy on the item and
	 * appends 0xFF bytes up to the next block boundary. Example: length 300000 with blockSize
	 * 131072 leaves 37856, so 93216 bytes are appended, making 393216, which is 3 blocks. An
	 * aligned file gets no temp file from this call. I/O errors are swallowed.
	 */
	protected void differenceBlockSize(PartitionItem item, int blockSize) {

	    long length = item.getFile().length();
	    // With blockSize -1, the value make() uses when scrambling is off, the remainder is always
	    // 0, so nothing is padded.
	    int differenceValue = (int) length % blockSize;

	    if (differenceValue != 0) {
	        File oldFile = item.getFile();
	        RandomAccessFile tempFile = null;
	        try {
	            String newFilePath = oldFile.getCanonicalPath() + ".temp";

	            File newFile = new File(newFilePath);// temp
	            // Set before the copy so that make() reads the temp file and later deletes it.
	            item.setNewTempFile(newFile);
	            com.quanenix.burn.utilitily.FileUtils.copy(null, oldFile, newFile); // use temp, copy origin

	            // 计算差值
	            byte[] temp = BytesUtils.genBytesWithFF(blockSize - differenceValue);

	            com.quanenix.burn.utilitily.FileUtils.checkFilePath(newFile);
	            tempFile = new RandomAccessFile(newFile, "rw");
	            // Seeks to the old end, which the copy reproduces, and appends the padding there.
	            tempFile.seek(length);
	            tempFile.write(temp);

	        } catch (FileNotFoundException e) {
	        } catch (IOException e) {

	        } finally {
	            // Closing is attempted even after a failed copy or write, and close errors are
	            // ignored.
	            if (null != tempFile) {
	                try {
	                    tempFile.close();
	                } catch (IOException e) {
	                    // no op
	                }
	            }
	        }
	    }
	}

    /**
     * Closes the input and output files separately, so a failure closing one does not stop the
     * other from being closed. Failures are only reported as warnings. Either argument may be null
     * when opening failed.
     */
    protected void closeTransportStream(IFastbootProgressMonitor fastbootMonitor, RandomAccessFile inRanFile,
            RandomAccessFile outRanFile) {
        try {
            if (null != inRanFile) {
                inRanFile.close();
            }
        } catch (IOException e) {
            fastbootMonitor.warnln("FAILED! (Close file error.)");
        }
        
        try {
            if (null != outRanFile) {
                outRanFile.close();
            }
        } catch (IOException e) {
            fastbootMonitor.warnln("FAILED! (Close file error.)");
        }
    }

    /**
	 * Chooses the NandIP implementation matching the device's nand IP version.
	 * @param device the connected device
	 * @return the matching implementation, or null if the version is not supported
	 */
	public static NandIPCommon chooseNandVersion(UnknownDevice device) {
	    NandIPCommon nandSet = null;
	    
	    // Versions 500, 600, 610 and 620 each map to their implementation. Any other value shows
	    // an information dialog and returns null, so callers must check for null.
	    // Display.getCurrent() returns null off the SWT UI thread, so this path needs to be
	    // reached from that thread.
	    if (device.getNandIPVer() == NandIP_500) {
	        nandSet = new NandIP500();
	    } else if (device.getNandIPVer() == NANDIP_600) {
	        nandSet = new NandIP600();
	    } else if (device.getNandIPVer() == NANDIP_610) {
	        nandSet = new NandIP610();
	    } else if (device.getNandIPVer() == NANDIP_620) {
	        nandSet = new NandIP620();
	    } else {
	        MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "BurnTool",
	                Messages.NandImage_DoNotSupport);
	        return null;
	    }
	    
	    return nandSet;
	}

	/**
	 * Same mapping and dialog as chooseNandVersion, but keyed on getSpinandIPVer().
	 */
	public static NandIPCommon chooseSPINandVersion(UnknownDevice device) {
	    NandIPCommon nandSet = null;
	    
	    if (device.getSpinandIPVer() == NandIP_500) {
	        nandSet = new NandIP500();
	    } else if (device.getSpinandIPVer() == NANDIP_600) {
	        nandSet = new NandIP600();
	    } else if (device.getSpinandIPVer() == NANDIP_610) {
	        nandSet = new NandIP610();
	    } else if (device.getSpinandIPVer() == NANDIP_620) {
	        nandSet = new NandIP620();
	    } else {
	        MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "BurnTool",
	                Messages.NandImage_DoNotSupport);
	        return null;
	    }
	    
	    return nandSet;
	}

    /**
     * This base version offers no options and returns null.
     */
    @Override
    public FlashOption[] getAvailableOptions(IBurner burner) {
        return null;
    }

    /**
     * make() calls this for every page and writes whatever it returns, so the instance make() runs
     * on needs to return the encoded page of page plus OOB bytes. This base version returns null.
     */
    @Override
    public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize) {
        return null;
    }
    
    public String getCurSelectedNandWay() {
        return curSelectedNandWay;
    }

    public void setCurSelectedNandWay(String curSelectedNandWay) {
        this.curSelectedNandWay = curSelectedNandWay;
    }

    /**
     * Returns a copy so callers cannot change the shared array.
     */
    public static String[] getPinSaveModeArray() {
        return PIN_SAVE_MODE_ARRAY.clone();
    }
}
