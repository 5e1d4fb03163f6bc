/*
 * Holds MAX_BLOCK, 65536, the modulus that wraps TFTP block numbers.
 */
package org.quanenix.tftp.tool;

public class TFTPUtils {

    public static final int MAX_BLOCK = 65536;
}
