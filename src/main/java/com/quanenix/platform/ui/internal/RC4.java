package com.quanenix.platform.ui.internal;

import java.io.UnsupportedEncodingException;

import org.eclipse.ui.WorkbenchEncoding;

/**
 * RC4 stream cipher. The key stream goes on across calls of {@link #rc4(byte[])},
 * so a stream may be processed in chunks.
 */
public class RC4 {

	private final int[] s = new int[256];
	private int i;
	private int j;

	public RC4(byte[] key) {
		for (int k = 0; k < 256; k++) {
			s[k] = k;
		}
		for (int k = 0, l = 0; k < 256; k++) {
			l = (l + s[k] + (key[k % key.length] & 0xff)) & 0xff;
			swap(k, l);
		}
	}

	public RC4(String key) throws UnsupportedEncodingException {
		this(key.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
	}

	/**
	 * Encrypts or decrypts the next bytes of the stream.
	 */
	public byte[] rc4(byte[] data) {
		byte[] out = new byte[data.length];
		for (int k = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(i, j);
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private void swap(int a, int b) {
		int t = s[a];
		s[a] = s[b];
		s[b] = t;
	}
}
