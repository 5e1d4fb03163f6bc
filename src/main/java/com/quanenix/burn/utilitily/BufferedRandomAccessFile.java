package com.quanenix.burn.utilitily;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file read sequentially through a buffer, for sending it in small frames.
 */
public class BufferedRandomAccessFile {

	private static final int BUFFER_SIZE = 64 * 1024;

	private final RandomAccessFile file;
	private final byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferPos;
	private int bufferEnd;

	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		this.file = new RandomAccessFile(file, mode);
	}

	/**
	 * Reads up to len bytes into b at off; fewer only at the end of the file, -1 if nothing is left.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			if (bufferPos == bufferEnd) {
				int read = file.read(buffer, 0, buffer.length);
				if (read <= 0) {
					break;
				}
				bufferPos = 0;
				bufferEnd = read;
			}
			int count = Math.min(len - total, bufferEnd - bufferPos);
			System.arraycopy(buffer, bufferPos, b, off + total, count);
			bufferPos += count;
			total += count;
		}
		return (total == 0 && len > 0) ? -1 : total;
	}

	public void close() throws IOException {
		file.close();
	}
}
