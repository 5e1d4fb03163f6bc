/*
 * Converts strings to and from a decimal number form. encode reads the string's bytes, in the
 * workbench default encoding, as one big-endian two's-complement integer. decode reverses this
 * through hexadecimal.
 */
package com.quanenix.platform.ui.internal;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.eclipse.ui.WorkbenchEncoding;

public class StringConstants {

	public static String encode(String s) {
		BigInteger i = null;
		try {
			i = new BigInteger(s.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return i.toString();
	}

	public static String decode(String s) {
		BigInteger i = new BigInteger(s);
		String str = i.toString(16);
		// Pads the hex to an even length so each byte takes two digits, e.g. "abc" becomes "0abc",
		// which gives the bytes 0x0a and 0xbc.
		if (str.length() % 2 != 0) {
			str = "0" + str;
		}
		byte[] buf = new byte[str.length() / 2];
		for (int k = 0; k < str.length(); k+=2) {
			byte b = (byte) Integer.parseInt(str.substring(k, k+2), 16);
			buf[k >> 1] = b;
		}
		try {
			return new String(buf, WorkbenchEncoding.getWorkbenchDefaultEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
