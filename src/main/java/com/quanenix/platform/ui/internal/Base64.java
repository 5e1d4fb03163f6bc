package com.quanenix.platform.ui.internal;

/**
 * Base64 decoding of the licence and signature texts (line breaks allowed).
 */
public class Base64 {

	public static byte[] decode(String text) {
		// The MIME decoder skips line breaks, so wrapped text decodes.
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
