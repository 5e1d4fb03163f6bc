/*
 * Builds the serial "crc32" command and computes local checksums to compare with the device's
 * reply. sendCRCCommand sends address and hex size with a timeout scaled by the configured TFTP
 * speed. receiveCRC parses the device's hex value, and compareFileCRC checks it against
 * calculateCRC. A byte sum and a CRC16 over zero-padded 32-byte blocks are also offered.
 * ToolUtils.isCmdLine chooses config classes or preferences as the source of settings.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.CRC16;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

public class CrcCommand extends SerialCommand {

    private static final String KEY_CRC32 = "crc32";
    
    private static final String KEY_FLAG = "==>";
    private static int defaultTftpPort = 69;

    private CrcCommand(String command) {
        setCommand(command);
    }
    
    public static CrcCommand sendCRCCommand(File file, String address) {
        long fileSize = file.length();
        StringBuilder commandStr = new StringBuilder();
        commandStr.append(KEY_CRC32);
        commandStr.append(" ");
        commandStr.append(address);
        commandStr.append(" ");
        // The address is appended as given and the size as hex without a prefix; 4096 bytes
        // becomes "1000".
        commandStr.append(Long.toHexString(fileSize));
        CrcCommand crcCommand = new CrcCommand(commandStr.toString());
        crcCommand.setTimeout(calculateTimeout(file.length()));
        return crcCommand;
    }

    /**
     * Command-line mode takes the port from BurnConfig; otherwise the default 69 is used.
     */
    public static int getTFTPPort() {
        int port;
        if (ToolUtils.isCmdLine()) {
            port = BurnConfig.getPort();
        }
        else {
            port = defaultTftpPort;
        }
        return port;
    }
    
    private static int calculateTimeout(long length) {
        int speed = 0;
        if (ToolUtils.isCmdLine()) {
            speed = PreferenceConfig.getTftpSpeed();
        }
        else {
            speed = FastbootPreferences.getInt("vendor.burn.tftp.speed");
        }
        // A speed of 0 becomes 1, so the division below cannot divide by zero.
        if (speed == 0) {
            speed = 1;
        }

        // Integer division plus two seconds of slack: 1,000,000 at speed 500,000 gives (2 + 2) *
        // 1000 = 4000.
        return (int) (((length / speed) + 2) * 1000);
    }

    public static int calculateCheckSum(File file) throws IOException {
        int checkSum = 0;
        InputStream inputStream = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file.getPath()));
            byte[] tempBytes = new byte[32];
            int read;
            while ((read = inputStream.read(tempBytes)) != -1) {
                // Zeroes the part of the buffer this read did not fill, so stale bytes from the
                // previous read are never counted.
                Arrays.fill(tempBytes, read, tempBytes.length, (byte) 0);
                for (int i = 0; i < tempBytes.length; i++) {
                    // The mask makes each byte unsigned (0..255); the int sum wraps on overflow.
                    checkSum += (tempBytes[i] & 0xFF);
                }
            }
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException e) {
            }
        }

        return checkSum;
    }

    public static int calculateCRC16(File file) throws IOException {
        int crc16 = 0xFFFF;
        InputStream inputStream = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file.getPath()));
            byte[] tempBytes = new byte[32];
            int read;
            while ((read = inputStream.read(tempBytes)) != -1) {
                Arrays.fill(tempBytes, read, tempBytes.length, (byte) 0);
                int[] dataList = new int[8];
                byte[] bytes = null;
                // Splits the 32-byte block into eight 4-byte words, reversing each group: bytes 01
                // 02 03 04 become {04, 03, 02, 01} before bytesToInt.
                for (int k = 0; k < dataList.length; k++) {
                    bytes = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        bytes[i] = tempBytes[4 * k + 3 - i];
                    }
                    dataList[k] = CRC16.bytesToInt(bytes);
                }

                crc16 = CRC16.CRC_CAL_4B(crc16, 1, dataList);
            }
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException e) {
            }
        }
        // Only the low 16 bits form the result.
        crc16 = (int) (crc16 & 0xFFFF);
        return crc16;
    }

    public static long calculateCRC(File file) throws IOException {
        CRC32 crc32 = new CRC32();
        InputStream inputStream = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file.getPath()));
            int read = 0;
            // Feeds one byte at a time. Any IOException, including a missing file, returns 0
            // instead of propagating.
            while ((read = inputStream.read()) != -1) {
                crc32.update(read);
            }
        }
        catch (IOException e) {
            return 0;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException e) {
            }
        }
        return crc32.getValue();
    }

    public static long receiveCRC(String crcStr) {
        // The hex CRC value lies between "==>" and "\r\n[EOT]"
        int flag = crcStr.indexOf(KEY_FLAG);
        int endIndex = crcStr.indexOf("\r\n[EOT]");
        // "x ==> 1a2b3c4d\r\n[EOT]" yields 0x1a2b3c4d. A missing marker or nothing between the
        // markers gives 0, and non-hex text there makes parseLong throw.
        if (flag != -1 && endIndex != -1 && flag + KEY_FLAG.length() < endIndex) {
            String substring = crcStr.substring(flag + KEY_FLAG.length(), endIndex).trim();
            return Long.parseLong(substring, 16);
        }
        return 0;
    }

    public static boolean compareFileCRC(long fileCrc, long receiveCrcValue) {
        if (fileCrc == receiveCrcValue) {
            return true;
        }
        return false;
    }

}
