/*
 * Converts between numbers and text: byte counts to M or K strings, and decimal or hex text to
 * numbers.
 */
package com.quanenix.burn.utilitily;

import java.math.BigInteger;

/** 
 * 工具类:String的功能拓展 
 *  
 */  
public class StringUtils {  
	/**
	 * Returns the count in whole multiples of 1024*1024 or 1024, else null: 2097152 gives 2M, 3072
	 * gives 3K, 1500 gives null, and 0 gives 0M.
	 */
	public static String getStorageSizeString(long length) {
		String result = null;
		if (length % (1024 * 1024) == 0)
			result = (length / (1024 * 1024)) + "M";
		else if (length % 1024 == 0)
			result = (length / 1024) + "K";

		return result;
	}

    /**  
     * 判断是否为长整型  
     *  
     * @param str   传入的字符串  
     * @return      是长整型返回true，否则返回false  
     */  
    public static boolean isLong(String str) {  
        if (str == null || str.length() == 0) {  
            return false;  
        }  
        try {  
            Long.parseLong(str);  
            return true;  
        } catch (NumberFormatException e) {  
            return false;  
        }  
    } 
    
	/**
	 * Returns 0 for null or empty text. Text containing 0x or 0X has its first two chars dropped
	 * and is read as hex through BigInteger, keeping the low 32 bits, so 0xFFFFFFFF gives -1.
	 * Other text is parsed as decimal and may throw NumberFormatException.
	 */
	public static int str2Num(String str) {
		int chipId = 0;

		if (null != str && !str.isEmpty()) {
			if (str.contains("0x") || str.contains("0X")) {
				String num = str.substring(2);
				chipId = new BigInteger(num, 16).intValue();
			} else {
				chipId = Integer.parseInt(str);
			}
		}
		return chipId;

	}
    
}
