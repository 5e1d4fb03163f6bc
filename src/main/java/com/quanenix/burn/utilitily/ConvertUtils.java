package com.quanenix.burn.utilitily;

public class ConvertUtils {

	private final static String 	HEX 	= "0x"; //$NON-NLS-1$
	private static final String STRING_TRUE = "true"; //$NON-NLS-1$
	
	/**
	 * Convert from string to boolean
	 * 
	 * @param text
	 *            item
	 * @return boolean true: specified string is true string false: specified string
	 *         is false string
	 */
	public static boolean stringToBoolean(String text) {
		// Matches "true" in any case. Any other text gives false, and null throws.
		return text.equalsIgnoreCase(STRING_TRUE);
	}
	
	/**
	 * Convert a String to int
	 * 
	 * @param text
	 * @return
	 */
	public static int stringToInt(String text) {
		// The prefix check ignores case, so "0X1F" gives 31. Values above Integer.MAX_VALUE, such
		// as "0xFFFFFFFF", throw NumberFormatException.
		if (text.toLowerCase().startsWith(HEX)) {
			String substring = text.substring(HEX.length());
			return Integer.parseInt(substring, 16);
		}else {
			return Integer.parseInt(text);
		}
	}
}
