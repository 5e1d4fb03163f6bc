/*
 * Gives the plugin's typed, read-only view of its settings: each static getter names one key from
 * PreferenceConstants and reads it from the Activator's preference store, either directly through
 * getInt/getBoolean or through getValue, which picks the store or PreferenceConverter call that
 * matches a requested class. The nested CONFIG class adds string getters and setters for the
 * network and image configuration values. Every read goes back to the store with no cache, so
 * values saved by the preference pages are seen on the next call.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public final class FastbootPreferences implements PreferenceConstants {

    public final static String ID = "com.quanenix.burn.preferences.FastbootPreferencePage";

    /**
     * Bytes in one megabyte, 1024 * 1024 = 1,048,576, used to turn megabyte settings into byte
     * counts.
     */
    public final static int MBYTE_SIZE_1 = 1024 * 1024;

    /**
     * Console output
     */
    public static RGB getConsoleOutDefault() {
        // Goes through getValue, so the result is null when the key has neither a stored nor a
        // default value; otherwise PreferenceConverter parses the stored colour.
        return (RGB) getValue(RGB.class, PRE_RGB_DEFAULT);
    }

    public static RGB getConsoleOutReceived() {
        return (RGB) getValue(RGB.class, PRE_RGB_RECEIVED);
    }

    public static RGB getConsoleOutWarning() {
        return (RGB) getValue(RGB.class, PRE_RGB_WARNING);
    }

    public static RGB getConsoleOutInfo() {
        return (RGB) getValue(RGB.class, PRE_RGB_INFO);
    }

    /**
     * tftp
     */
    public static boolean isTftpIgnoreBlockAck() {
        // Reads the boolean under the TFTP lost-package key; false when nothing is stored.
        return getBoolean(PRE_TFTP_LOSING_PACKAGE_IS_DEAL_WITH);
    }

    public static long getUsbSpliteFileSize() {
        // The stored setting is in megabytes; casting to long before multiplying keeps large sizes
        // from wrapping, e.g. 4096 * 1,048,576 = 4,294,967,296 fits a long but not an int, while a
        // setting of 100 gives 104,857,600 bytes.
        return (long) getInt(PRE_USB_Split_File_Size) * MBYTE_SIZE_1;
    }

    /**
     * I2C
     */
    public static String getBaudRate() {
        return (String) getValue(String.class, PRE_I2C_BAUD_RATE);
    }

    public static int getDeviceAddress() {
        return getInt(PRE_I2C_DEVICE_ADDRESS);
    }

    public static int getI2cDelay() {
        return getInt(PRE_I2C_DELAY);
    }

    public static int getI2cTimeout() {
        return getInt(PRE_I2C_TIMEOUT);
    }

    public static String getJtagSmallBoradModel() {
        // Null when the key is absent from the store, since getValue is used rather than
        // getString.
        return (String) FastbootPreferences.getValue(String.class, FastbootPreferences.PRE_JTAG_SMALL_BOARD_MODEL);
    }

    public static int getI2cRetryCount() {
        return getInt(PRE_I2C_RETRY_COUNT);
    }

    /**
     * Dialog pops when interrupting
     */
    public static boolean isDialogOn() {
        return getBoolean(PRE_DIALOG_ON);
    }

    /**
     * console debug switch
     */
    public static boolean isDebugOn() {
        return getBoolean(PRE_CONSOLE_DEBUG);
    }

    /**
     * update bootargs
     */
    public static boolean isUpdateBootargsOn() {
        return getBoolean(PRE_Update_Bootargs);
    }

    /**
     * check the sever and the client is the same network
     */
    public static boolean isCheckSameNetWork() {
        return getBoolean(PRE_Check_SameNetwork);
    }

    /**
     * whether to format the eMmc
     */
    public static boolean isDiskFormatting() {
        // Reads the eMMC erase key; a separate key governs erasing right before a burn.
        return getBoolean(Write_EmmcErase_CONFIG);
    }

    public static boolean isEmmcEraseBeforeBurn() {
        return getBoolean(Write_EmmcEraseBeforeBurn_CONFIG);
    }

    public static boolean isResetBeforeBurn() {
        return getBoolean(Write_ResetBeforeBurn_CONFIG);
    }

    public static boolean isNandPinSaveMpde() {
        return getBoolean(Image_Fill_NAND_PIN_SAVE_MODE);
    }

    /**
     * whether to open the data integrity verification of tftp function
     */
    public static boolean isOpenTftpCrcCheck() {
        return getBoolean(PRE_TFTP_CRC_CHECK);
    }

    public static boolean isOpenTftpWindowSize() {
        return getBoolean(PRE_TFTP_WINDOW_SIZE_OPEN);
    }

    /**
     * CONFIG
     */
    public static class CONFIG {
        /**
         * String settings for network and image options; getters return the stored text and
         * setters write straight into the same store.
         */
        public static String getServerIP() {
            // The JFace store returns an empty string when no value or default exists, so callers
            // get "" rather than null.
            return getPreferenceStore().getString(PRE_CONFIG_serverip);
        }

        public static String getSerial() {
            return getPreferenceStore().getString(PRE_CONFIG_serial);
        }

        public static String getClientIP() {
            return getPreferenceStore().getString(PRE_CONFIG_client_ip);
        }

        public static String getClientNetmask() {
            return getPreferenceStore().getString(PRE_CONFIG_client_netmask);
        }

        public static String getClientGateway() {
            return getPreferenceStore().getString(PRE_CONFIG_client_gateway);
        }

        public static String getClientMac() {
            return getPreferenceStore().getString(PRE_CONFIG_client_mac);
        }

        public static String getClientWholeConfig() {
            return getPreferenceStore().getString(PRE_CONFIG_client_wholeConfig);
        }

        public static String getImageFillConfig() {
            return getPreferenceStore().getString(Image_Fill_CONFIG);
        }

        public static String getNetEthactConfig() {
            return getPreferenceStore().getString(Net_Ethact_CONFIG);
        }

        public static void setServerIP(String value) {
            // Null is stored as an empty string, so the store never receives a null value and
            // later reads return "".
            getPreferenceStore().setValue(PRE_CONFIG_serverip, value != null ? value : "");
        }

        public static void setSerial(String value) {
            getPreferenceStore().setValue(PRE_CONFIG_serial, value != null ? value : "");
        }

        public static void setClientIP(String value) {
            getPreferenceStore().setValue(PRE_CONFIG_client_ip, value != null ? value : "");
        }

        public static void setClientNetmask(String value) {
            getPreferenceStore().setValue(PRE_CONFIG_client_netmask, value != null ? value : "");
        }

        public static void setClientGateway(String value) {
            getPreferenceStore().setValue(PRE_CONFIG_client_gateway, value != null ? value : "");
        }

        public static void setClientMac(String value) {
            getPreferenceStore().setValue(PRE_CONFIG_client_mac, value != null ? value : "");
        }

        public static void setClientWholeConfig(String value) {
            getPreferenceStore().setValue(PRE_CONFIG_client_wholeConfig, value != null ? value : "");
        }

        public static void setImageFillConfig(String value) {
            getPreferenceStore().setValue(Image_Fill_CONFIG, value != null ? value : "");
        }

        public static void setNetEthactConfig(String value) {
            getPreferenceStore().setValue(Net_Ethact_CONFIG, value != null ? value : "");
        }

    }

    public static int getInt(String name) {
        // JFace returns 0 when neither a value nor a default is set, so a missing key reads as
        // zero here.
        return getPreferenceStore().getInt(name);
    }

    public static boolean getBoolean(String name) {
        // A missing key reads as false.
        return getPreferenceStore().getBoolean(name);
    }

    public static IPreferenceStore getPreferenceStore() {
        // Returns null when the plugin's Activator instance is not available.
        Activator plugin = Activator.getDefault();
        if (null == plugin) {
            return null;
        }
        return plugin.getPreferenceStore();
    }

    public static Object getValue(Class<?> clzz, String key) {
        if (null == clzz) {
            return null;
        }
        IPreferenceStore ps = getPreferenceStore();
        // contains is true when either a current or a default value exists; otherwise null is
        // returned, so callers can tell an unset key apart from a stored 0 or false.
        if (!ps.contains(key)) {
            return null;
        }
        Object value;
        // Wrapper and primitive class tokens are treated alike; the primitive result is boxed into
        // the matching wrapper, so getValue(int.class, k) returns an Integer.
        if ((Integer.class == clzz) || (int.class == clzz)) {
            value = ps.getInt(key);
        } else if ((Boolean.class == clzz) || (boolean.class == clzz)) {
            value = ps.getBoolean(key);
        } else if ((Double.class == clzz) || (double.class == clzz)) {
            value = ps.getDouble(key);
        } else if ((Float.class == clzz) || (float.class == clzz)) {
            value = ps.getFloat(key);
        } else if ((Long.class == clzz) || (long.class == clzz)) {
            value = ps.getLong(key);
        } else if (String.class == clzz) {
            value = ps.getString(key);
        } else if (RGB.class == clzz) {
            value = PreferenceConverter.getColor(ps, key);
        } else if (FontData.class == clzz) {
            value = PreferenceConverter.getFontData(ps, key);
        } else if (Point.class == clzz) {
            value = PreferenceConverter.getPoint(ps, key);
        } else if (Rectangle.class == clzz) {
            value = PreferenceConverter.getRectangle(ps, key);
        } else {
            // Any other class gives null, the same result as a missing key.
            value = null;
        }
        return value;
    }
}
