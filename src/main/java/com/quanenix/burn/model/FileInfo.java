package com.quanenix.burn.model;

/**
 * A file to send, by its length.
 */
public class FileInfo {
	private final long length;

	public FileInfo(long length) {
		this.length = length;
	}

	public long getLength() {
		return length;
	}
}
