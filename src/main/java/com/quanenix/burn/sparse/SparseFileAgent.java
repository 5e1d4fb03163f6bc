/*
 * Prepares images for flashing. It has the native library, through CallLibBootromWorker, split a
 * sparse or yaffs image into pieces, and parses the returned comma-separated list of lengths and
 * paths into PartitionItems. It also detects an Android sparse header in a file or a byte array,
 * and expands a sparse image chunk by chunk into a raw ".unsparse" file. The 28-byte file header
 * is read through SparseHeader and each 12-byte chunk header through SparseChunkHeader.
 */
package com.quanenix.burn.sparse;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.CallLibBootromWorker;
import com.quanenix.burn.utilitily.BytesUtils;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

public class SparseFileAgent {
	
	/* DDR usable size above which the packet size is set explicitly */
	static final int FILE_BLOCK_SIZE_32 = 0x2000000;
	/* Buffer size of the XML list for the sparse file. */
	static final int SEPARATE_FILE_XML_LIST = 30000; 
	/* Max size of raw chunk data read and written at once when unsparsing */
	static final int SEPARATE_CHUNKLEN = 0x500000;
	
	/**
	 * Returns one PartitionItem per piece of the split image, each holding a length and a file, or
	 * an empty list when the split fails.
	 */
	public static List<PartitionItem> getSparseFileXmlList(long ddrUsableSize, PartitionItem partitionItem) throws IOException {
		List<PartitionItem> partitionItemList = new ArrayList<PartitionItem>();
		
		if (ddrUsableSize > FILE_BLOCK_SIZE_32)
			CallLibBootromWorker.setPacketSize((int) ddrUsableSize);

		String fileName = partitionItem.getFile().getCanonicalPath();
		// The native call writes the comma-separated list into this fixed buffer; its unused tail
		// stays zero.
		byte[] sparseFileXmlList = new byte[SEPARATE_FILE_XML_LIST];
		// The finally block fills the buffer even when the split fails, but the early return then
		// discards it.
		try {
			// call native library
			if (!CallLibBootromWorker.splitSparseFile(fileName, partitionItem.getFileSystem().name(),
					partitionItem.getStart(), partitionItem.getLength())) {
				Log.error(NLS.bind(Messages.fileSpiltFailed, fileName));
				return partitionItemList;
			}
		} finally {
			CallLibBootromWorker.getSparseFileXmlList(fileName, sparseFileXmlList);
		}
		
		return getPartitionItemList(fileName, sparseFileXmlList);
	}

	/**
	 * Same flow as getSparseFileXmlList for a yaffs image. The page and OOB sizes pass through to
	 * the native split, and the packet size is left unchanged.
	 */
	public static List<PartitionItem> getYaffsFileXmlList(File file, FileSystem fileSystem, long address, long length, long[] yaffsPageAndOobSize) throws IOException {
		String fileName = file.getCanonicalPath();
		List<PartitionItem> partitionItemList = new ArrayList<>();
		byte[] sparseFileXmlList = new byte[SEPARATE_FILE_XML_LIST];
		try {
			// call native library
			if (!CallLibBootromWorker.splitYaffsFile(fileName, fileSystem.name(), address, length, yaffsPageAndOobSize)) {
				Log.error(NLS.bind(Messages.fileSpiltFailed, fileName));
				return partitionItemList;
			}
		} finally {
			CallLibBootromWorker.getSparseFileXmlList(fileName, sparseFileXmlList);
		}
		
		return getPartitionItemList(fileName, sparseFileXmlList);
	}

	/**
	 * Fields alternate between length and path, so "4096,/out/sys_1.img,8192,/out/sys_2.img" gives
	 * two items. An unpaired last field is dropped by the break, and a non-numeric length throws
	 * NumberFormatException.
	 */
	private static List<PartitionItem> getPartitionItemList(String fileName, byte[] sparseFileXmlList) {
		List<PartitionItem> partitionItemList = new ArrayList<PartitionItem>();
		String[] fields = new String(sparseFileXmlList, StandardCharsets.UTF_8).split(",");
		for (int i =0; i < fields.length; i ++) {
			if (i + 1 == fields.length)
				break;
			PartitionItem partitionItem = new PartitionItem();
			partitionItem.setLength(Long.parseLong(fields[i]));
			String filePath = fields[i + 1];
			i++;
			File file = new File(filePath);
			// A listed path that does not exist is rebuilt in the source file's directory with the
			// same file name. For example, source /img/system.img and a missing /tmp/system_1.img
			// give /img/system_1.img.
			if (!file.exists() && fileName.lastIndexOf(File.separator) != -1 && filePath.lastIndexOf(File.separator) != -1) {
				filePath = fileName.substring(0, fileName.lastIndexOf(File.separator)) + filePath.substring(filePath.lastIndexOf(File.separator));
				file = new File(filePath);
			} 
			partitionItem.setFile(file);
			partitionItemList.add(partitionItem);
		}
		return partitionItemList;
	}
	
	/**
	 * Reads only the first 28 bytes. Missing files, files shorter than 28 bytes and read errors
	 * all give false.
	 */
	public static boolean isAndroidSparseFile(File file) {
		if (!file.exists())
			return false;
		if (file.length() < 28)
			return false;
		
		RandomAccessFile randFile = null;
		SparseHeader header = new SparseHeader();  
		try {  
			randFile = new RandomAccessFile(file, "r");
			byte[] data = new byte[28];
			int readLen = randFile.read(data);
			if (readLen <= 0){
				return false;
			}
			header.fromBytes(data);
		} catch (IOException e) {  
			return false;
		} finally {
			try {
				if (randFile != null)
					randFile.close();
			} catch (IOException e) {
			}
		}  
		// The magic value, major version 1 and a 28-byte file header size must all match.
		if (header.magic == -316211398 &&  header.major_version == 1 && header.file_hdr_sz == 28)
			return true;
		return false;
	}
	
	public static boolean isSparse(FileSystem fileSystem) {
		return fileSystem == FileSystem.TAT32 || fileSystem == FileSystem.ext3
				|| fileSystem == FileSystem.f2fs || fileSystem == FileSystem.erofs;
	}

    /**
     * Checks whether the data starts with an Android sparse image header.
     */
    public static boolean isAndroidSparseFile(byte[] data) {
        // Applies the same three-field check as the File overload to an array of at least 28
        // bytes.
        if (data.length < 28) {
            return false;
        }
        SparseHeader header = new SparseHeader();
        header.fromBytes(data);
        if (header.magic == -316211398 && header.major_version == 1 && header.file_hdr_sz == 28)
			return true;
		return false;
    }
    
	/**
	 * Converts an Android sparse image into a raw image next to it (suffix ".unsparse").
	 * Returns null on failure.
	 */
	public static File unsparse(File file) {
		// On the command line, the fill for don't-care blocks comes from PreferenceConfig, and
		// otherwise from the preference store. Only the exact string "0xFF" gives 0xFF bytes; any
		// other value gives zeros.
		String fillData = null;
		if (ToolUtils.isCmdLine()) {
			fillData = String.valueOf(PreferenceConfig.getImgFillData());
		} else {
			IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
			fillData = preferences.getString("vendor.burn.config.imageFill");
		}
		// The output sits beside the input, so /img/system.img becomes /img/system.img.unsparse,
		// written from offset 0.
		String newFilePath = file.getParent() + java.io.File.separator + file.getName() + ".unsparse";
		long byteNum = 0;
		RandomAccessFile randFile = null;
		RandomAccessFile outFile = null;
		try {
			randFile = new RandomAccessFile(file, "r");
			outFile = new RandomAccessFile(newFilePath, "rw");
			
			byte[] sparseHeaderData = new byte[28];
			randFile.seek(0);
			int readLen = randFile.read(sparseHeaderData);
			if (readLen != sparseHeaderData.length) {
				return null;
			}
			outFile.seek(0);
			SparseHeader sparseHeader = new SparseHeader();
			sparseHeader.fromBytes(sparseHeaderData);
			// byteNum is a running count used only in the per-chunk print.
			byteNum += 28;
			
			// Chunks are read back to back, so after each header the file pointer must end just
			// past that chunk's input data, where the next header starts.
			for (int i = 0; i < sparseHeader.total_chunks; i++) {
				byte[] chunkHeaderData = new byte[SparseChunkHeader.LENGTH];
				int read = randFile.read(chunkHeaderData);
				if (read < 0) {
					System.out.println("Read Error");
				}
				SparseChunkHeader chunkHeader = new SparseChunkHeader();
				chunkHeader.fromBytes(chunkHeaderData);
				byteNum += SparseChunkHeader.LENGTH;
				System.out.println("CHUNK: " + i + " type = " + chunkHeader.chunk_type + " chunk_sz = "
						+ chunkHeader.chunk_sz + " Total Bytes = " + byteNum);
				
				// A bad length, or a raw chunk longer than the rest of the input, closes and
				// deletes the partial output and returns null.
				int chunkLen = getChunkLength(chunkHeader, sparseHeader);
				if (chunkLen < 0 || (chunkHeader.chunk_type == SparseChunkHeader.CHUNK_TYPE_RAW
						&& chunkLen > randFile.length() - randFile.getFilePointer())) {
					outFile.close();

					FileUtils.deleteFile(new File(newFilePath));
					return null;
				}
				
				if (chunkHeader.chunk_type == SparseChunkHeader.CHUNK_TYPE_RAW) {
					// Raw data is copied in pieces of at most SEPARATE_CHUNKLEN. A chunkLen of
					// 0xC00000 gives three pieces of 0x500000, 0x500000 and 0x200000, while
					// 0xA00000 gives two full pieces because its remainder is 0. The long cast
					// keeps the rounding-up sum from overflowing.
					int chunkDataSpaceCount = (int) (((long) chunkLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN);
					int chunkDataSpaceSpace = chunkLen % SEPARATE_CHUNKLEN;
					
					// The count is 0 only when chunkLen is 0, so this branch writes an empty
					// array.
					if (chunkDataSpaceCount == 0) {
						byte[] chunkData = new byte[chunkLen];
						read = randFile.read(chunkData);
						if (read < 0) {
							System.out.println("Read Error");
						}
						outFile.write(chunkData);
						byteNum += chunkLen;
					} else {
						for (int j = 0; j < chunkDataSpaceCount; j++) {
							byte[] chunkData = null;
							int len = 0;
							if (j == chunkDataSpaceCount -1){
								if (chunkDataSpaceSpace == 0) {
									chunkData = new byte[SEPARATE_CHUNKLEN];
									len = SEPARATE_CHUNKLEN;
								} else {
									chunkData = new byte[chunkDataSpaceSpace];
									len = chunkDataSpaceSpace;
								}
							}else {
								chunkData = new byte[SEPARATE_CHUNKLEN];
								len = SEPARATE_CHUNKLEN;
							}
							read = randFile.read(chunkData);
							if (read < 0) {
								System.out.println("Read Error");
							}
							outFile.write(chunkData);
							byteNum += len;
						}
					}
				} else if (chunkHeader.chunk_type == SparseChunkHeader.CHUNK_TYPE_DONT_CARE) {
					if (chunkHeader.chunk_sz > 0) {
						byte[] bytes = new byte[sparseHeader.blk_sz];
						if (fillData.equals("0xFF")) {
							bytes = BytesUtils.genBytesWithFF(sparseHeader.blk_sz);
						}
						for (int n = 0; n < chunkHeader.chunk_sz; n++) {
							outFile.write(bytes);
						}
					}
					byteNum += chunkLen;
				} else if (chunkHeader.chunk_type == SparseChunkHeader.CHUNK_TYPE_FILL) {
					byte[] fill_val = new byte[4];
					int len = randFile.read(fill_val, 0, fill_val.length);
					if (len < 0) {
						System.out.println("Read Error.");
					}
					if (chunkHeader.chunk_sz > 0) {
						byte[] fill_data = BytesUtils.genBytesFillValues(sparseHeader.blk_sz, fill_val);
						for (int n = 0; n < chunkHeader.chunk_sz; n++) {
							outFile.write(fill_data);
						}
					}
					byteNum += fill_val.length;
				} else {
					outFile.close();

					FileUtils.deleteFile(new File(newFilePath));
					return null;
				}
			}
		} catch (IOException e) {  
			// Any I/O failure gives null; both files are still closed in the finally block.
			return null;
		} finally {
			if (randFile != null)
				try {
					randFile.close();
				} catch (IOException e) {
				}
			if (outFile != null)
				try {
					outFile.close();
				} catch (IOException e) {
				}
		}
		return new File(newFilePath);
	}

	/**
	 * Returns the expanded size of a chunk in bytes, or -1 if the header values are out of range.
	 */
	private static int getChunkLength(SparseChunkHeader chunkHeader, SparseHeader sparseHeader) {
		// The block size must be positive and a multiple of 4, and the block count must not be
		// negative.
		if (sparseHeader.blk_sz <= 0 || sparseHeader.blk_sz % 4 != 0 || chunkHeader.chunk_sz < 0) {
			return -1;
		}
		// The product is taken in long to avoid int overflow. chunk_sz 1024 with blk_sz 4096 gives
		// 4194304, while 0x80000 blocks of 4096 make 2^31, above Integer.MAX_VALUE, so -1 is
		// returned.
		long chunkLen = (long) chunkHeader.chunk_sz * sparseHeader.blk_sz;
		if (chunkLen > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) chunkLen;
	}

}
