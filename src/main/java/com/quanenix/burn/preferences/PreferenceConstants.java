/*
 * Holds the preference key strings shared by the preference pages and the FastbootPreferences
 * getters, plus four colour values for console output. Classes implement the interface to use the
 * keys unqualified.
 */
package com.quanenix.burn.preferences;

import org.eclipse.swt.graphics.RGB;

/**
 * Key text is part of the saved data: changing any of these strings leaves values stored under the
 * old key unreadable through the new one.
 */
public interface PreferenceConstants {
    /** Dialog pops when interrupting */
    public final static String PRE_DIALOG_ON = "vendor.burn.dialogs.on";

    /** console result output */
    public final static String PRE_CONSOLE_DEBUG = "vendor.burn.console.out.debug";

    /**
     * below is the RGB
     */
    // Console-default
    public final static String PRE_RGB_DEFAULT  = "vendor.burn.console.out.rgb.default";
    /**
     * Read as colours by the FastbootPreferences console getters, which return null when a key has
     * no value or default.
     */
    public final static String PRE_RGB_RECEIVED = "vendor.burn.console.out.rgb.received";
    public final static String PRE_RGB_WARNING  = "vendor.burn.console.out.rgb.warning";
    public final static String PRE_RGB_INFO     = "vendor.burn.console.out.rgb.info";

    /**
     * Read as a boolean by isUpdateBootargsOn; the next key is read by isCheckSameNetWork.
     */
    public final static String PRE_Update_Bootargs     = "vendor.burn.update.bootrags";//update bootargs
    public final static String PRE_Check_SameNetwork     = "vendor.burn.check.network";

    // used for tftp
    public final static String PRE_TFTP_PORT    = "vendor.burn.tftp.port";
    public final static String PRE_TFTP_SPEED = "vendor.burn.tftp.speed";
    /**
     * Of the TFTP keys, this one, the CRC check key and the window-size switch are read as
     * booleans by FastbootPreferences.
     */
    public final static String PRE_TFTP_LOSING_PACKAGE_IS_DEAL_WITH = "vendor.burn.tftp.losingpackage.enable";
    public final static String PRE_TFTP_LOSING_PACKAGE_COUNT   = "vendor.burn.tftp.losingpackage.count";
    public final static String PRE_TFTP_RETRY_COUNT            = "vendor.burn.tftp.retry.count";
    public final static String PRE_TFTP_NO_RESPONSE_TIMEOUT   = "vendor.burn.tftp.timeout.noresponse";
    public final static String PRE_TFTP_Split_File_Size   = "vendor.burn.tftp.split.fileSize";
    /**
     * Holds a size in megabytes; getUsbSpliteFileSize multiplies it by 1,048,576 to get bytes.
     */
    public final static String PRE_USB_Split_File_Size   = "vendor.burn.usb.split.fileSize";
    public final static String PRE_TFTP_CRC_CHECK = "vendor.burn.tftp.crc.check";
    public final static String PRE_TFTP_WINDOW_SIZE_OPEN   = "vendor.burn.tftp.windowSize.open";
    public final static String PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT  = "vendor.burn.tftp.windowSize.blockCount";

    // used for  i2c

    public final static String PRE_I2C_BAUD_RATE    = "vendor.burn.i2c.baudrate";
    public final static String PRE_I2C_DEVICE_ADDRESS    = "vendor.burn.i2c.deviceAddress";
    public final static String PRE_I2C_DELAY    = "vendor.burn.i2c.delay";
    public final static String PRE_I2C_TIMEOUT    = "vendor.burn.i2c.timeout";
    /**
     * Kept with the I2C keys but holds the JTAG board model, written by the JTAG page combo and
     * read by getJtagSmallBoradModel.
     */
    public final static String PRE_JTAG_SMALL_BOARD_MODEL  ="vendor.burn.jtag.small.borad.model";
    public final static String PRE_I2C_RETRY_COUNT   = "vendor.burn.i2c.retry.count";

    //Config
    public final static String PRE_CONFIG_serverip  = "vendor.burn.config.serverip";
    /**
     * The server and client network keys are read and written as strings through
     * FastbootPreferences.CONFIG.
     */
    public final static String PRE_CONFIG_serial    = "vendor.burn.config.serial";
    public final static String PRE_CONFIG_client_gateway  = "vendor.burn.config.client.gateway";
    public final static String PRE_CONFIG_client_netmask  = "vendor.burn.config.client.netmask";
    public final static String PRE_CONFIG_client_ip = "vendor.burn.config.client.ip";
    public final static String PRE_CONFIG_client_mac = "vendor.burn.config.client.mac";
    public final static String PRE_CONFIG_client_wholeConfig = "vendor.burn.config.client.wholeConfig";

    //Serial time out
    public final static String PRE_SERIAL_COMMAND_TIMEOUT    = "vendor.burn.commands.serial_command_timeout";

    public final static String PRE_COMMAND_SPEED_EMMC_WRITE   = "vendor.burn.commands.speed.emmc_write";
    
    //config bootargs
    public final static String PRE_BOOTARGS_CONFIG = "vendor.burn.config.bootargs";
    
    //config imagefill
    public final static String Image_Fill_CONFIG ="vendor.burn.config.imageFill";
    /**
     * Boolean written by the checkbox on the image-fill page and read by isNandPinSaveMpde; the
     * key above holds "0x00" or "0xFF" from that page's radio group.
     */
    public final static String Image_Fill_NAND_PIN_SAVE_MODE ="vendor.burn.config.imageFill.nand.pinSaveMode";

    //set ethact
    public final static String Net_Ethact_CONFIG ="vendor.burn.config.ethact";
    
    // Write set
    public final static String Write_EmmcErase_CONFIG = "vendor.burn.config.emmcErase";
    /**
     * These and the eMMC erase key are booleans read by isDiskFormatting, isEmmcEraseBeforeBurn
     * and isResetBeforeBurn.
     */
    public final static String Write_EmmcEraseBeforeBurn_CONFIG = "vendor.burn.config.emmcErase.beforeBurn";
    public final static String Write_ResetBeforeBurn_CONFIG = "vendor.burn.config.reset.beforeBurn";
    
    /**
     * Colour values named after the four console keys: black for default, red for received,
     * magenta for warning and blue for info.
     */
    public final static RGB RGB_DEFAULT  = new RGB(0, 0, 0);
    public final static RGB RGB_RECEIVED = new RGB(255, 0, 0);
    public final static RGB RGB_WARNING  = new RGB(255, 0, 255);
    public final static RGB RGB_INFO     = new RGB(0, 0, 255);
}
