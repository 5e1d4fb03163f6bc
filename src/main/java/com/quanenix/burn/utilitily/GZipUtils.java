/*
 * Gzip-compresses files on disk, writing the output either beside the source or under the install
 * path. Both file-level methods open the input and output, check free space, hand the streams to
 * the stream-level compress, then delete the source if asked. They return the new file, or null on
 * an I/O error or when free space is short.
 */
package com.quanenix.burn.utilitily;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class GZipUtils {
	public static final String EXT = ".gz";
	/**
	 * 64 KiB, used both as the GZIPOutputStream buffer size and as the read chunk size.
	 */
	public static final int BUFFER = 1024 * 64;
	private static final String ZIP = ".zip";
	
	public static File compress(IProgressMonitor uimonitor, File file, boolean delete, boolean tftpOccupied) {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(file);
			String outPutFileName = null;
			// When tftpOccupied is true the .gz goes next to the source; otherwise its path is
			// ToolUtils.getInstallPath() joined to the file name by plain concatenation.
			if(tftpOccupied){
				outPutFileName = file.getPath();
			}else{
				outPutFileName = ToolUtils.getInstallPath() + file.getName();
			}
			
			fos = new FileOutputStream(outPutFileName + GZipUtils.EXT);
			
			// Free space is compared with the uncompressed length of the source.
			if (!FileUtils.checkFreeSpace(new File(outPutFileName).getParent(), file.length())) {
				fis.close();
				fos.flush();
				fos.close();
				return null;
			}

			compress(uimonitor, fis, fos);
			fis.close();
			fos.flush();
			fos.close();

			// The source is deleted only after compression and closing succeed, since an
			// IOException skips this step.
			if (delete) {
				FileUtils.deleteFile(file);
			}

			File gzFile = new File(outPutFileName  + GZipUtils.EXT);

			return gzFile;

		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}
	
	/**
	 * Builds the placement data into the output name: for file "a.img" with partStart 4096,
	 * startOffset 0, isSparse true and size 1024, the output is "a.img.4096.0.y.1024.zip", holding
	 * gzip content despite the .zip suffix.
	 */
	public static File compress(File file, boolean isDelete, long size, boolean isSparse, long startOffset, long partStart) {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = org.apache.commons.io.FileUtils.openInputStream(file);
			String outPutFileName = file.getPath();
			String isSparseStr = isSparse ? "y" : "n";
			StringBuffer buffer = new StringBuffer();
			buffer.append(outPutFileName);
			buffer.append("." + partStart);
			buffer.append("." + startOffset);
			buffer.append("." + isSparseStr);
			buffer.append("." + size);
			buffer.append(GZipUtils.ZIP);
			fos = org.apache.commons.io.FileUtils.openOutputStream(new File(buffer.toString()));
			
			if (!FileUtils.checkFreeSpace(new File(outPutFileName).getParent(), file.length())) {
				fis.close();
				fos.flush();
				fos.close();
				return null;
			}

			// No monitor is passed, so this variant cannot be cancelled.
			compress(null, fis, fos);
			fis.close();
			fos.flush();
			fos.close();
			
			if (isDelete) {
				FileUtils.deleteFile(file);
			}

			File gzFile = new File(buffer.toString());
			return gzFile;

		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}

	public static void compress(IProgressMonitor uimonitor, InputStream is, OutputStream os) throws IOException {
		GZIPOutputStream gos = new GZIPOutputStream(os, BUFFER);
		byte[] data = new byte[BUFFER];
		int count;
    	// A cancel stops reading, but finish still writes the gzip trailer, so the output is a
    	// complete gzip stream of the data read so far.
    	while((count = is.read(data, 0, BUFFER)) != -1) {
    		if(uimonitor != null){
    			if (uimonitor.isCanceled()){
    				break;
    			}
    		}
    		gos.write(data, 0, count);
    	}
    	gos.finish();
		gos.flush();
		// Closing the GZIPOutputStream also closes os, so the callers' later flush and close on
		// that stream have nothing left to do.
		gos.close();
	}
}
