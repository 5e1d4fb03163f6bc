/*
 * Holds a chip's settings as an ordered list of string key/value pairs and reads them back as text
 * or as integers written in decimal or 0x-prefixed hex. set either updates an existing key or
 * appends a new one, so each key appears at most once. The query methods return null for a missing
 * key and, for integers, also for a value that will not parse. UDFlashSetting reads its flash
 * flags through queryForInteger.
 */
package com.quanenix.burn.model.devices.unknown;

import java.util.ArrayList;

public class UDProperties {
    /**
     * Key names passed to set and the query methods; lookups use String.equals, so case must match
     * exactly, e.g. "BurnByLibBootrom" is not found as "BURNBYLIBBOOTROM".
     */
    public static final String PROPERTY_PRESTEP0 = "PRESTEP0";
    public static final String PROPERTY_PRESTEP1 = "PRESTEP1";
    public static final String PROPERTY_DDRSTEP0 = "DDRSTEP0";
    public static final String PROPERTY_ADDRESS0 = "ADDRESS0";
    public static final String PROPERTY_ADDRESS1 = "ADDRESS1";
    public static final String PROPERTY_ADDRESS1_NOTNUDE= "ADDRESS1_NOTNUDE";
    public static final String PROPERTY_ADDRESS2 = "ADDRESS2";
    public static final String PROPERTY_FILELEN0 = "FILELEN0";
    public static final String PROPERTY_FILELEN1 = "FILELEN1";
    public static final String PROPERTY_STEPLEN0 = "STEPLEN0";
    public static final String PROPERTY_STEPLEN1 = "STEPLEN1";
    public static final String PROPERTY_STARTFRAMETIMEOUT = "STARTFRAMETIMEOUT";

    public static final String PROPERTY_FLASH_EMMC   = "EMMC";
    public static final String PROPERTY_BADCHECK     = "BADCHECK";
    public static final String PROPERTY_TYPE         = "TYPE";
    public static final String PROPERTY_CA           = "CA";
    public static final String PROPERTY_FS_EXT       = "EXT";
    public static final String PROPERTY_FS_FAT32     = "FAT32";
    public static final String PROPERTY_FS_YAFFS     = "YAFFS";
    public static final String PROPERTY_FS_SQUASHFS  = "SQUASHFS";
    public static final String PROPERTY_FS_UBI       = "UBIFS";
    public static final String PROPERTY_FEATURE_NANDBURN = "NANDBURN";
    public static final String PROPERTY_FEATURE_SPINANDBURN = "SPINANDBURN";
    public static final String PROPERTY_FEATURE_EMMCBURN = "EMMCBURN";
    public static final String PROPERTY_ONLYSERIAL   = "ONLYSERIAL";
    //是否隐藏nand
    public static final String PROPERTY_FLASH_NOT_NAND = "NOTNAND";
    //是否隐藏spi
    public static final String PROPERTY_FLASH_NOT_SPI = "NOTSPI";
    public static final String PROPERTY_CHECKSUM     = "CHECKSUM";
    public static final String PROPERTY_DDRBURN      = "DDRBURN";
    //是否支持eeprom
    public static final String PROPERTY_FLASH_EEPROM = "EEPROM";
    //是否支持轻量化调试
    public static final String PROPERTY_LIGHT_DEBUG = "LIGHTDEBUG";
    //是否支持jtag及usb转以太网卡
    public static final String PROPERTY_JTAGANDUSB2ETH = "JTAGANDUSB2ETH";
    //是否支持usb转以太网卡
    public static final String PROPERTY_USB2ETH = "USB2ETH";
    //是否支持tftp调试
    public static final String PROPERTY_TFTPWIN = "TFTPWIN";
    public static final String PROPERTY_NOTSUPPORTNET = "NOTSUPPORTNET";
    //串口烧录时是否支持压缩烧录
    public static final String PROPERTY_UART2COMPRESS = "UART2COMPRESS";
    //是否支持USB转I2C
    public static final String PROPERTY_USB2I2C = "USB2I2C";
    //是否使用lib方式烧录bootrom
    public static final String PROPERTY_BURN_BY_LIB_BOOTROM = "BurnByLibBootrom";
    //是否显示ddr调试界面
    public static final String PROPERTY_DEBUG_DDRTRAINING = "DebugDDrTraining";
    //nand烧录管脚模式
    public static final String PROPERTY_NAND_PINSAVEMODE = "NandPinSaveMode";
    //spi-nand烧录管脚模式
    public static final String PROPERTY_SPI_NAND_PINSAVEMODE = "SPINandPinSaveMode";
    //nand对齐方式
    public static final String PROPERTY_NAND_ALIGNMENT_TYPE = "NANDAlignmentType";
    //nand清空
    public static final String PROPERTY_NAND_EMPTY = "NandEmpty";
    //spinand清空
    public static final String PROPERTY_SPI_NAND_EMPTY = "SPINandEmpty";
    //i2c bootrom
    public static final String PROPERTY_I2C_BOOTROM = "I2CBootrom";
    //DDR训练界面delay
    public static final String PROPERTY_DDR_TRAINING_DEBUG = "DDrTrainingDelay";
    //芯片类型
    public static final String PROPERTY_CHIPTYPE = "ChipType";
    //芯片名称类型
    public static final String PROPERTY_CHIPNAMETYPE = "ChipNameType";
    //是否擦除芯片
    public static final String PROPERTY_ERASECHIP = "isEraseChip";

    // usb vid, pid
    public static final String PROPERTY_USB_VID = "vid";
    public static final String PROPERTY_USB_PID = "pid";
    //是否为usb非nude接口
    public static final String PROPERTY_ISUSBNONNUDE = "isUsbNonNude";

    //是否支持usb bootrom接口
    public static final String PROPERTY_USB_BOOTROM = "USBBootrom";
    //是否支持非nude usb接口
    public static final String PROPERTY_USB_NON_NUDE = "USBNonNude";
    //是否支持非nude net接口
    public static final String PROPERTY_NET_NON_NUDE = "NETNonNude";
    public static final String PROPERTY_JTAG_AND_NET = "JTAGAndNet";
    public static final String PROPERTY_JTAG_AND_SERIAL = "JTAGAndSerial";
    public static final String PROPERTY_JTAG = "JTAG";
    public static final String PROPERTY_USB_AND_SERIAL = "UsbAndSerial";

    public static final String PROPERTY_SSD = "SSD";
    public static final String PROPERTY_GPT = "GPT";

    public static final String PROPERTY_COMMON_PARTITION = "CommonPartition";

    public static final String PROPERTY_UFS = "UFS";

    public static final int CHIPTYPE5_MIN = 512;
    public static final int CHIPTYPE5_MAX = 768;

    //flash信息
    public static final String FLASH_INFO = "FlashInfo";

    //loader路径及烧录地址
    public static final String LOADERPATH = "LoaderPath";
    public static final String LOADER_ADDRESS = "LoadBurnAddress";

    //分区信息
    public static final String PART_INFO = "PartInfo";

    /**
     * A list rather than a map, so lookups are linear scans and pairs stay in the order they were
     * first set.
     */
    private ArrayList<UDProperty> properties = new ArrayList<>();

    /**
     * Returns the first pair whose key equals the argument, or null; since set never adds a second
     * pair for a key, the first match is the only one. key must not be null, as equals is called
     * on it.
     */
    protected  UDProperty get(String key){
        for(UDProperty prop:properties){
            if(key.equals(prop.getKey()))
                return prop;
        }
        return null;
    }

    public boolean loadFromFile(String chipName){
        return false;
    }

    /**
     * Overwrites in place when the key exists, keeping its position, otherwise appends; setting
     * "SSD" to "1" twice leaves a single pair SSD=1.
     */
    public void set(String key,String value){
        UDProperty prop=get(key);
        if(prop!=null){
            prop.setValue(value);
        } else{
            properties.add(new UDProperty(key,value));
        }
    }

    /**
     * Returns the stored text unchanged, or null when the key was never set.
     */
    public String queryForString(String key){
        UDProperty prop=get(key);
        if(prop!=null){
            return prop.getValue();
        }
        return null;
    }

    /**
     * A missing key and an unparseable value both come back as null, so callers see them alike as
     * absent.
     */
    public Integer queryForInteger(String key){
        UDProperty prop=get(key);
        if(prop!=null){
                try {
                    int rtValue;
                    // The prefix test lowercases first, so "0X10" and "0x10" both read as 16; the
                    // two prefix characters are dropped and the rest parsed in base 16.
                    if(prop.getValue().toLowerCase().startsWith("0x")){
                        // Long.parseLong accepts up to 0x7FFFFFFFFFFFFFFF and intValue keeps the
                        // low 32 bits, so "0xFFFFFFFF" becomes -1 and "0x100000001" becomes 1; a
                        // bare "0x" leaves an empty string, which throws and yields null.
                        Long tmpNum=Long.parseLong(prop.getValue().substring(2),16);
                        rtValue = tmpNum.intValue();
                    }else {
                        // Decimal text must fit in an int: "-5" gives -5, but "3000000000" throws
                        // and returns null, unlike the hex path, which wraps.
                        rtValue = Integer.parseInt(prop.getValue());
                    }
                    return rtValue;
                } catch (NumberFormatException e){
                    return null;
                }
        }
        return null;
    }

    /**
     * One key/value pair; the key is fixed at construction and only the value changes, which lets
     * set update in place.
     */
    static class UDProperty{
        private String key;
        private String value;

        UDProperty(String key,String value){
            this.key=key;
            this.value=value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Renders the pair as key=value, e.g. SSD=1.
         */
        @Override
        public String toString() {
            return getKey()+"="+getValue();
        }
    }
}
