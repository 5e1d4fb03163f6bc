/*
 * Drives an I2C adapter through a native library reached by JNA: it opens and closes channel 0,
 * exchanges raw byte frames with one device address, and builds the framed upgrade commands sent
 * over that link. Each open method stores the baud rate and device address in static fields, and
 * every later transfer reads them, so an open must come first. The connected flag records a
 * successful open and decides whether closing calls the library. Upgrade frames pack the command
 * type in the low nibble of byte 0 and a 4-bit checksum of the later bytes in the high nibble.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.Messages;
import com.quanenix.burn.analysis.TimeLogger;
import com.quanenix.burn.jna.I2cDllByJNA;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FT_STATUS;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.AbstractBurnerWorker;
import com.quanenix.burn.utilitily.I2cUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.IOException;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class I2cCommand {
    /**
     * Set true only after a native open passes its return check, and cleared by close or by a
     * caught Error; closing calls the library only while it is true.
     */
    private static boolean connected                        = false;
    private static final int DEFAULT_CHANNEL_ID             = 0;
    /**
     * Short frame layout: byte 0 type plus checksum, byte 1 command, bytes 2-5 a little-endian
     * int, byte 6 a flag or id.
     */
    private static final int I2C_BUFFER_LEN                 = 7;
    private static final int MW_DB_CMD_TYPE_DB              = 0x3;
    /**
     * Run frame is 3 header bytes (type/checksum, command, index) plus I2C_RUN_BUFFER_LEN data
     * bytes: 3 + 124 = 127.
     */
    public static final int  I2C_RUN_CMD_LEN                = 127;
    public static final int  I2C_RUN_BUFFER_LEN             = 124;
    public static final int  I2C_RUN_MAX_INDEX              = 256;
    /**
     * sendGetUpgradeStatus returns UPGRADE_FAIL when either native transfer fails; otherwise it
     * returns the raw status byte the device sent.
     */
    public static final int  UPGRADE_FAIL                   = -1;
    public static final int  UPGRADE_RUN                    = 0;
    public static final int  UPGRADE_FINISH                 = 1;
    public static final int  BOOTROM_ADDRESS                = 0x34;
    /**
     * Milliseconds slept before each bootrom transfer attempt; the shorter BOOTROM_DELAY1 is used
     * for the series-6 chip branch.
     */
    private static final int BOOTROM_DELAY                  = 15;
    private static final int BOOTROM_DELAY1                 = 3;
    private static int       baudRate;
    private static int       deviceAddress;
    /**
     * Mode value passed to the native open: slow when no chip name is known, quick when one is.
     */
    private static final int I2C_SLOW                       = 0;
    private static final int I2C_QUICK                      = 1;

    public static final int GET_CUR_RECEIVED_LEN            = 1024;
    public static final int WAIT_BOOT_RUN_RECE_LEN          = 256;

    /**
     * The ordinals are the command byte values sent on the wire (START 0, RUN 1, FINISH 2, STATUS
     * 3), so reordering the constants changes the protocol.
     */
    public enum I2cCmd {
        MW_DB_SET_UPGRADE_START,
        MW_DB_SET_UPGRADE_RUN,
        MW_DB_SET_UPGRADE_FINISH,
        MW_DB_SET_UPGRADE_STATUS,
    }

    /**
     * Reads the baud rate text and device address from preferences, converts the rate, picks the
     * mode from whether a chip name exists, and opens channel 0. Any thrown Exception or Error
     * from the native layer is turned into a false result with connected cleared.
     */
    public static boolean I2cOpenChannel() {
        // JNA reads this property to convert Java strings passed to native code, so it is set
        // before the first native call.
        System.setProperty("jna.encoding", "GBK");
        String baudRateStr = FastbootPreferences.getBaudRate();
        baudRate = I2cUtils.getbaudRateValue(baudRateStr);
        deviceAddress = FastbootPreferences.getDeviceAddress();
        int mode = 0;
        String chipName = ToolUtils.getChipName();
        if (chipName == null) {
            mode = I2C_SLOW;
        } else {
            mode = I2C_QUICK;
        }
        try {
            int openResult = I2cDllByJNA.instance.I2C_OpenChannel(DEFAULT_CHANNEL_ID,
                    baudRate, mode);
            if (!I2cUtils.checkI2cReturn(openResult)) {
                return false;
            }
            connected = true;
        } catch (Exception e) {
            connected = false;
            return false;
        } catch (Error e) {
            connected = false;
            return false;
        }
        return true;
    }

    /**
     * Same open sequence for bootrom work, but the address comes from the caller, the baud rate
     * comes from properties in command-line mode, and return codes are reported through the
     * monitor.
     */
    public static boolean I2cOpenChannelForBootrom(int address,
            IFastbootProgressMonitor fastbootMonitor) {
        System.setProperty("jna.encoding", "GBK");
        String baudRateStr;
        if (ToolUtils.isCmdLine()) {
            baudRateStr = PropertiesUtility.queryForString("baudRate");
            // A missing baudRate property ends here before any native call, leaving the stored
            // baud rate and device address unchanged.
            if (baudRateStr == null || baudRateStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "baudRate"));
                return false;
            }
        } else {
            baudRateStr = FastbootPreferences.getBaudRate();
        }
        baudRate = I2cUtils.getbaudRateValue(baudRateStr);
        deviceAddress = address;
        int mode = 0;
        String chipName = ToolUtils.getChipName();
        if (chipName == null) {
            mode = I2C_SLOW;
        } else {
            mode = I2C_QUICK;
        }
        try {
            int openResult = I2cDllByJNA.instance.I2C_OpenChannel(DEFAULT_CHANNEL_ID,
                    baudRate, mode);
            if (!I2cUtils.checkI2cReturn(openResult, fastbootMonitor)) {
                return false;
            }
            connected = true;
        } catch (Exception e) {
            connected = false;
            return false;
        } catch (Error e) {
            connected = false;
            return false;
        }
        return true;
    }

    /**
     * @param sizetowrite
     *            size of data to write to I2C device
     * @param inputbuffer
     *            buffer containing the data to be written to the I2C device
     * @param sizetoread
     *            size of the data to be read from the I2C device
     * @param outputbuffer
     *            buffer that will contain the data read from the I2C device
     * @throws IOException
     */
    public static boolean sendI2cCmd(int sizetowrite, byte[] inputbuffer,
            int sizetoread, byte[] outputbuffer) throws IOException {
        // Starting at -1 guarantees the first attempt runs; the loop then stops after a zero
        // result or once the attempt count passes the preference limit. With a retry count of 3 it
        // makes at most 3 attempts (sendCount 1, 2, 3); a count of 0 or 1 still makes exactly one.
        int setCmdResult = -1;
        int sendCount = 1;
        int i2cDelay = FastbootPreferences.getI2cDelay();
        int i2cRetryCount = FastbootPreferences.getI2cRetryCount();
        try {
            do {
                if (setCmdResult == 0) {
                    break;
                }
                try {
                    // Each attempt, including the first, waits the preference delay before
                    // sending.
                    Thread.sleep(i2cDelay);
                } catch (InterruptedException e) {
                }
                setCmdResult = I2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
                        deviceAddress, sizetowrite, inputbuffer, sizetoread,
                        outputbuffer);
                System.out.println("setCmdResult: " + setCmdResult + "sendCount: " + sendCount);
            } while ((++sendCount) <= i2cRetryCount);
        } catch (Exception e) {
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                            Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
                }
            });
            return false;
        } catch (Error e) {
            connected = false;
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                            Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
                }
            });
            return false;
        }
        // Only the last attempt's result is judged, by the shared return check.
        return I2cUtils.checkI2cReturn(setCmdResult);
    }

    /**
     * Bootrom variant: no dialogs, no preference lookup, and sendCount starts at 0, so a retry
     * count of 3 allows up to 4 attempts and 0 allows one. Success is an exact match with FT_OK's
     * ordinal.
     */
    public static boolean sendI2cCmdForBootrom(int sizetowrite,
            byte[] inputbuffer, int sizetoread, byte[] outputbuffer,
            int i2cRetryCount, AbstractBurnerWorker worker) throws IOException {
        int setCmdResult = -1;
        int sendCount = 0;
        TimeLogger sendI2cTime = null;
        // Timing is started only in debug mode and only when a buffer exists, labelled as a send
        // when inputbuffer is present, else as a receive.
        if (ToolUtils.isDebugOn()) {
            sendI2cTime = new TimeLogger();
            if (inputbuffer != null) {
                sendI2cTime.logStart("Send I2C input data", inputbuffer.length);
            } else if (outputbuffer != null) {
                sendI2cTime.logStart("Receive I2C output data", outputbuffer.length);
            }
        }
        int sleepTime = BOOTROM_DELAY;
        if (FastbootView.isChipBranchSeries6Series()) {
            sleepTime = BOOTROM_DELAY1;
        }
        try {
            do {
                if (setCmdResult == 0) {
                    break;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
                setCmdResult = I2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
                        deviceAddress, sizetowrite, inputbuffer, sizetoread,
                        outputbuffer);
            } while ((++sendCount) <= i2cRetryCount);
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
        // The count printed is the loop counter after exit; a success on the first attempt reports
        // 1.
        if (ToolUtils.isDebugOn() && sendI2cTime != null) {
            sendI2cTime.logEnd();
            worker.debugPrintln("The retransmission times: " + sendCount);
            worker.debugPrintln(sendI2cTime.exportLog("Single I2C time statistics"));
        }
        if (setCmdResult == FT_STATUS.FT_OK.ordinal()) {
            return true;
        }
        return false;
    }

    /**
     * connected is cleared only after the native close returns, so an Exception leaves it true,
     * while an Error clears it.
     */
    public static void I2cCloseChannel() {
        if (connected) {
            try {
                I2cDllByJNA.instance.I2C_CloseChannel(DEFAULT_CHANNEL_ID);
                connected = false;
            } catch (Exception e) {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                                Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
                    }
                });
            } catch (Error e) {
                connected = false;
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                                Messages.FASTBOOT_WARNING_Title, Messages.Message_FT_I2C);
                    }
                });
            }
        }
    }

    /**
     * Bytes 2-5 carry fileLen least significant byte first, so 0x12345678 becomes 78 56 34 12;
     * byte 6 is 1 when the image is compressed.
     */
    public static boolean sendUpgradeStart(int fileLen, boolean isCompress) {
        byte[] buffer = new byte[I2C_BUFFER_LEN];
        buffer[1] = (byte) I2cCmd.MW_DB_SET_UPGRADE_START.ordinal();
        buffer[2] = (byte) (fileLen & 0xFF);
        buffer[3] = (byte) ((fileLen >> 8) & 0xFF);
        buffer[4] = (byte) ((fileLen >> 16) & 0xFF);
        buffer[5] = (byte) ((fileLen >> 24) & 0xFF);
        buffer[6] = (byte) booleanToInt(isCompress);
        // Byte 0 is still zero here and the checksum excludes it anyway, so it is filled in last.
        int checksum = checksum(buffer);
        /** The high 4 bit of the type byte is checksum */
        buffer[0] = (byte) ((MW_DB_CMD_TYPE_DB & 0x0F) | ((checksum << 4) & 0xF0));
        try {
            return sendI2cCmd(buffer.length, buffer, 0, null);
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Copies runData[0..123] into bytes 3..126, so runData must hold at least 124 bytes or the
     * loop throws ArrayIndexOutOfBoundsException. The index keeps only its low 8 bits, so 256 is
     * sent as 0.
     */
    public static boolean sendUpgradeRun(int index, byte[] runData) {
        byte[] buffer = new byte[I2C_RUN_CMD_LEN];
        buffer[1] = (byte) I2cCmd.MW_DB_SET_UPGRADE_RUN.ordinal();
        buffer[2] = (byte) index;
        for (int i = 3; i < I2C_RUN_CMD_LEN; ++i) {
            buffer[i] = runData[i - 3];
        }
        // The run frame uses the wider checksum covering all 126 bytes after byte 0.
        int checksum = checksumForRun(buffer);
        buffer[0] = (byte) ((MW_DB_CMD_TYPE_DB & 0x0F) | ((checksum << 4) & 0xF0));
        try {
            return sendI2cCmd(buffer.length, buffer, 0, null);
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * @Title: sendUpgradeFinish  
     * @Description: upgrade finish command
     * @return boolean
     */
    public static boolean sendUpgradeFinish(int address, ChipID chipID) {
        byte[] buffer = new byte[I2C_BUFFER_LEN];
        buffer[1] = (byte) I2cCmd.MW_DB_SET_UPGRADE_FINISH.ordinal();
        buffer[2] = (byte) (address & 0xFF);
        buffer[3] = (byte) ((address >> 8) & 0xFF);
        buffer[4] = (byte) ((address >> 16) & 0xFF);
        buffer[5] = (byte) ((address >> 24) & 0xFF);
        buffer[6] = (byte) (chipID.ordinal());
        int checksum = checksum(buffer);
        /** The high 4 bit of the type byte is checksum */
        buffer[0] = (byte) ((MW_DB_CMD_TYPE_DB & 0x0F) | ((checksum << 4) & 0xF0));
        try {
            return sendI2cCmd(buffer.length, buffer, 0, null);
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Null or empty input gives null; otherwise uppercase hex with no separators, e.g. {0x0A,
     * (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }
        String hexStr = DatatypeConverter.printHexBinary(src);
        return hexStr;
    }

    /**
     * Unlike the other commands this makes exactly one write and one read with no retry loop or
     * catch, sleeping i2cDelay milliseconds between them; exceptions from the native calls
     * propagate to the caller.
     */
    public static int sendGetUpgradeStatus(int i2cDelay, IFastbootProgressMonitor monitor) {
        byte[] buffer = new byte[I2C_BUFFER_LEN];
        buffer[1] = (byte) I2cCmd.MW_DB_SET_UPGRADE_STATUS.ordinal();
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0;
        buffer[5] = 0;
        buffer[6] = 0;
        int checksum = checksum(buffer);
        buffer[0] = (byte) ((MW_DB_CMD_TYPE_DB & 0x0F) | ((checksum << 4) & 0xF0));
        int writeResult = I2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
                deviceAddress, buffer.length, buffer, 0, null);
        if (writeResult != FT_STATUS.FT_OK.ordinal()) {
            return UPGRADE_FAIL;
        }
        try {
            Thread.sleep(i2cDelay);
        } catch (InterruptedException e) {
        }
        // monitor is dereferenced only in debug mode, so it must be non-null whenever debugging is
        // on.
        if (ToolUtils.isDebugOn()) {
            monitor.println(bytesToHexString(buffer));
        }
        byte[] readBuffer = new byte[1];
        int readResult = I2cDllByJNA.instance.I2C_DeviceStream(DEFAULT_CHANNEL_ID,
                deviceAddress, 0, null, 1, readBuffer);
        if (readResult != FT_STATUS.FT_OK.ordinal()) {
            return UPGRADE_FAIL;
        }
        if (ToolUtils.isDebugOn()) {
            monitor.println(bytesToHexString(readBuffer));
        }
        // The byte is widened as a signed Java byte before being returned.
        return readBuffer[0];
    }

    /**
     * Sums bytes 1-6 and keeps the low 4 bits. Java bytes are signed, but the low nibble of a
     * two's-complement sum equals that of the unsigned sum, so 0xFF counts as 15 either way.
     * Example: bytes 0,0,1,0,0,1 give 2.
     */
    private static int checksum(byte[] i2cWriteCmd) {
        return (i2cWriteCmd[1] + i2cWriteCmd[2] + i2cWriteCmd[3] + i2cWriteCmd[4] + i2cWriteCmd[5]
                + i2cWriteCmd[6]) & 0x0F;
    }

    /**
     * Same rule over every byte after index 0, so it also covers the index and all 124 data bytes.
     */
    private static int checksumForRun(byte[] i2cWriteCmd) {
        int total = 0;
        for (int i = 0; i < i2cWriteCmd.length; i++) {
            if (i == 0) {
                continue;
            }
            total = total + i2cWriteCmd[i];
        }
        return (total) & 0x0F;
    }

    public static int booleanToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    /**
     * Both getters return whatever the most recent open stored, or 0 before any open.
     */
    public static int getBaudRate() {
        return baudRate;
    }

    public static int getDeviceAddress() {
        return deviceAddress;
    }
}
