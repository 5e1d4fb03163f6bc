/*
 * Recognizes and decrypts files laid out as a fixed magicFlag header, then an 8-byte big-endian
 * key, then ciphertext. decryptZip checks the header, builds an RC4 key from the decimal text of
 * that key value, and streams the remaining bytes through the cipher into the output file in
 * 4096-byte chunks. isEncrypted performs only the header check. cleanFolder deletes the files
 * under a path.
 */
package com.quanenix.platform.ui.internal;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.ui.WorkbenchEncoding;

public class EncryptZipUtil {

	static byte[] magicFlag = { 0x71,0x54, 0x39, 0x66, 0x00 };
	
	/**
	 * decrypt encrypted zip file and return false if failed.
	 */
	public static boolean decryptZip(File zipFile, File unzip) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(zipFile);

			// A short read or any mismatching byte rejects the file before anything is written.
			byte[] buf = new byte[magicFlag.length];
			int len = in.read(buf);
			if (len != buf.length) {
				return false;
			}

			for (int i = 0; i < len; i++) {
				if (buf[i] != magicFlag[i]) {
					return false;
				}
			}

			// pick up 8 bytes in the head of rest file as RC4 key
			buf = new byte[8];
			len = in.read(buf);
			if (len != buf.length) {
				return false;
			}

			// Bytes are combined big-endian, so 00 00 00 00 00 00 01 00 gives 256. The RC4 key is
			// then the text "256" in the workbench encoding, not the raw bytes.
			long key = toLong(buf);

			byte[] fileBuf = new byte[4096];
			RC4 r = new RC4(String.valueOf(key).getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));

			out = new BufferedOutputStream(new FileOutputStream(unzip));
			// Ciphertext length is the file length minus the header and key bytes. The loop counts
			// this down to zero.
			long size = zipFile.length() - magicFlag.length - 8;
			while (size > 0) {
				int read = in.read(fileBuf);
				size -= read;

				// A partial final chunk is trimmed so that only the bytes actually read are passed
				// to the cipher.
				if (read < fileBuf.length) {
					fileBuf = shrinkByteArray(fileBuf, read);
				}
				final byte[] b = r.rc4(fileBuf);
				out.write(b);
			}
		} catch (IOException e) {
			// Any I/O failure reports false. The output file may already hold partly written data.
			return false;
		} finally {
			EncryptZipUtil.close(in);
			EncryptZipUtil.close(out);
		}

		return true;
	}
	
	/**
	 * Closes quietly and prints any close failure instead of throwing.
	 */
	public static void close(Closeable in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the low seven bytes of s big-endian into indices 1 to 7. Index 0 stays zero.
	 */
	static byte[] toBytes(long s) {
		   byte[] buf = new byte[8];
		   for(int i=buf.length -1;i>0;i--){
			   buf[i] = (byte) (s & 0xff);
			   s>>= 8;
		   }
		   
		   return buf;
	}

	/**
	 * Big-endian fold: each byte shifts the value left by 8. With 8 bytes the first byte supplies
	 * the sign bit.
	 */
	private static long toLong(byte[] buf) {
		long val = 0;
		for(int i=0;i<buf.length;i++){
			val <<= 8;
			val |= (buf[i] & 0xff);
		}
		return val;
	}

	/**
	 * Copies the first size bytes into a new array of exactly that length.
	 */
	private static byte[] shrinkByteArray(byte[] fileBuf, int size) {
		byte[] r = new byte[size];
		System.arraycopy(fileBuf, 0, r, 0, Math.min(fileBuf.length, size));
		return r;
	}
	
	/**
	 * True only when the file holds at least the header length and starts with magicFlag. Any
	 * exception gives false.
	 */
	public static boolean isEncrypted(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);

			byte[] buf = new byte[magicFlag.length];
			int len = in.read(buf);
			if (len != buf.length) {
				return false;
			}

			for (int i = 0; i < len; i++) {
				if (buf[i] != magicFlag[i]) {
					return false;
				}
			}
		} catch (final Exception e) {
			return false;

		} finally {
			close(in);
		}

		return true;
	}

	/**
	 * Recurses into directories and deletes only the files. The directories themselves remain. A
	 * file that fails to delete is simply skipped.
	 */
	public static void cleanFolder(File file) {
		if (!file.exists()) {
			return;
		}

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					cleanFolder(files[i]);
				}
			}
		} else {
			if (!file.delete()) {
				return;
			}
		}
	}

}
