package com.quanenix.burn.thirdparty;

import java.util.zip.CRC32;

/**
 * The zlib CRC-32 (as in U-Boot environment images).
 */
public class ZlibCRC32 extends CRC32 {
}
