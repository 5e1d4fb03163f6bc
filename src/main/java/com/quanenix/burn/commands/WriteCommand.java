package com.quanenix.burn.commands;

import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;

public class WriteCommand extends SerialCommand {

    private static final String KEY_WRITE = "write";

    private static final String KEY_WRITE_YAFFS = "write.yaffs";

    private static final String KEY_WRITE_YAFFSUC = "write.yaffsuc";


    private static final String KEY_MMC = "mmc write";
    private static final String KEY_MMC_BOOTWRITE = "mmc bootwrite";
    private static final String KEY_MMC_SP = "mmc write.ext4sp";

    private static final String KEY_SSD = "nvme write";
    private static final String KEY_SSD_SP = "nvme write.sparse";

    private static final String KEY_UFS = "ufs write";
    private static final String KEY_UFS_SP = "ufs write.ext4sp";
    private static final String KEY_UFS1 = "ufs bootwrite";

    private static final int HEX = 16;
    public static final int EMMC_ALIGN_LEN = 512;
    public static final int UFS_ALIGN_LEN = 4096;

    /**
     * calculateTimeOut runs from this constructor, so the anonymous overrides below execute before
     * any subclass field would be set. They must rely only on lengthSize and static state.
     */
    private WriteCommand(String cmd, String lengthSize) {
        super(cmd);
        setTimeout(calculateTimeOut(lengthSize));
    }

    /**
     * util to generate a write command
     *
     * @param type        flash type of nand, spi, emmc...
     * @param writeType   command type for the write command use the following 3 type:
     *                    1. write
     *                    2. write.yaffs
     *                    3. write.yaffsuc
     * @param destaddr    the dest address to write, may start with 0x or not, the prefix is added when missing
     * @param source      the source addr of the file located in memory
     * @param lengthBytes the length of the file in bytes, may start with 0x or not, the prefix is added when missing
     * @return write command
     */
    private static WriteCommand write(FlashType type, String writeType, String destaddr, String source, String lengthBytes) {
        StringBuilder sb = new StringBuilder();
        // SPI flash takes the "sf" command word. Every other type uses its enum name as the
        // command word.
        if (type == FlashType.spi) {
            sb.append("sf");
        } else {
            sb.append(type.name());
        }
        sb.append(BLANK).append(writeType).append(BLANK);
        if (!destaddr.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(destaddr).append(BLANK);
        if (!source.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(source).append(BLANK);

        if (!lengthBytes.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(lengthBytes);
        // Without an override, the timeout is the hex length divided by 8.
        WriteCommand writeCommand = new WriteCommand(sb.toString(), lengthBytes);
        return writeCommand;
    }


    /**
     * get an write command for partition on emmc, nvme or ufs
     *
     * @param flashType  use ssd, ufs or emmc
     * @param loadAddr   the source addr of the file in memory
     * @param startBlock from the block to start write
     * @param numBlock   the block length to write, can start with 0x or not.
     * @return write command
     */
    public static WriteCommand writeeMMC(FlashType flashType, String loadAddr, String startBlock, String numBlock) {


        // UFS goes to getUfsCmd, which converts the 512-byte sector values to 4096-byte blocks and
        // may return null.
        if (flashType == FlashType.ufs) {
            return getUfsCmd(KEY_UFS, loadAddr, startBlock, numBlock);
        }
        StringBuilder sb = new StringBuilder();
        if (flashType == FlashType.ssd) {
            // nvme write takes no device index, unlike mmc below.
            sb.append(KEY_SSD).append(BLANK);

        } else {
            // The device index is fixed at 0x0.
            String deviceIndex = "0x0";
            sb.append(KEY_MMC);
            sb.append(" ").append(deviceIndex).append(BLANK);
        }
        if (!loadAddr.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(loadAddr).append(BLANK);
        if (!startBlock.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(startBlock).append(BLANK);
        if (!numBlock.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(numBlock);

        // The timeout is blocks * 512 * 1000 / speed / 256, floored at 100: 0x800 blocks at speed
        // 1024 gives 4000. A zero speed leaves only the floor.
        WriteCommand writeeMMC = new WriteCommand(sb.toString(), numBlock) {
            @Override
            public int calculateTimeOut(String lengthSize) {

                int speed = 0;
                if (ToolUtils.isCmdLine()) {
                    speed = PreferenceConfig.getCmdEmmcWriteSpeed();
                } else {
                    speed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                }

                long timeout = 0;
                if (speed != 0) {
                    timeout = getLength(lengthSize) * EMMC_ALIGN_LEN * 1000 / (speed) / 256;
                }

                // This floor of 100 is below TIMEOUT, so getTimeout still returns at least 10000.
                if (timeout < 100) {
                    timeout = 100;
                }
                return (int) timeout;
            }
        };


        return writeeMMC;
    }
    public static WriteCommand writeEmmcOrUfs(FlashType flashType, String loadAddr, String startBlock, String numBlock, IBurner burner) {
        // Only boot type boot1 (any case) on UFS uses ufs bootwrite. Everything else, UFS
        // included, goes through writeeMMC.
        final String bootType = burner.getBurnContext().getEmmcBootType();
        boolean isUfs = (bootType.equalsIgnoreCase("boot1") && flashType == FlashType.ufs);
        if (isUfs) {
            return getUfsCmd(KEY_UFS1, loadAddr, startBlock, numBlock);
        } else {
            return writeeMMC(flashType, loadAddr, startBlock, numBlock);
        }

    }

    /**
     * Builds "<key> 0x0 0x<loadAddr> 0x<start> 0x<count>", with start and count turned from
     * 512-byte sectors into 4096-byte UFS blocks. It returns null when either value is not valid
     * hex, including a value that is empty after the prefix.
     */
    private static WriteCommand getUfsCmd(String key, String loadAddr, String startBlock, String numBlock) {
        StringBuilder ufs = new StringBuilder(key);
        ufs.append(" ").append("0x0").append(BLANK);

        if (!loadAddr.startsWith(PREFIX_HEX)) {
            ufs.append(PREFIX_HEX);
        }
        ufs.append(loadAddr).append(BLANK);
        try {
            if (startBlock.startsWith(PREFIX_HEX)) {
                startBlock = startBlock.substring(PREFIX_HEX.length());
            }
            if (numBlock.startsWith(PREFIX_HEX)) {
                numBlock = numBlock.substring(PREFIX_HEX.length());
            }
            long startByte = Long.parseLong(startBlock, 16) * EMMC_ALIGN_LEN;
            long lengthByte = Long.parseLong(numBlock, 16) * EMMC_ALIGN_LEN;

            // Rounds up to whole UFS blocks: start 0x9 sectors is 4608 bytes, giving block 2; a
            // count of 0x10 sectors is 8192 bytes, also 2 blocks.
            long ufsStartBlock = ((startByte + UFS_ALIGN_LEN - 1) / UFS_ALIGN_LEN);
            long ufsLengthBlock = ((lengthByte + UFS_ALIGN_LEN - 1) / UFS_ALIGN_LEN);
            // toHexString never adds 0x, so the prefix checks below always append it.
            startBlock = Long.toHexString(ufsStartBlock);
            numBlock = Long.toHexString(ufsLengthBlock);

            if (!startBlock.startsWith(PREFIX_HEX)) {
                ufs.append(PREFIX_HEX);
            }
            ufs.append(startBlock).append(BLANK);
            if (!numBlock.startsWith(PREFIX_HEX)) {
                ufs.append(PREFIX_HEX);
            }
            ufs.append(numBlock);
            // The converted count has no prefix, so getLength parses the whole string as hex. The
            // multiplier is 4096 because the count is now in UFS blocks.
            WriteCommand writeemmc = new WriteCommand(ufs.toString(), numBlock) {
                @Override
                public int calculateTimeOut(String lengthSize) {
                    int speed = 0;
                    if (ToolUtils.isCmdLine()) {
                        speed = PreferenceConfig.getCmdEmmcWriteSpeed();
                    } else {
                        speed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                    }

                    long timeout = 0;
                    if (speed != 0) {
                        timeout = getLength(lengthSize) * UFS_ALIGN_LEN * 1000 / (speed) / 256;
                    }

                    if (timeout < 100) {
                        timeout = 100;
                    }
                    return (int) timeout;
                }
            };
            return writeemmc;
        } catch (NumberFormatException e) {
            // sectors that are not valid hex yield no command
        }
        return null;
    }

    /**
     * get an write command for partition on emmc, nvme or ufs
     *
     * @param fileSystem file sytem of the file
     * @param flashType  use ssd, ufs or emmc
     * @param loadAddr   the source addr of the file in memory
     * @param startBlock from the block to start write
     * @param numBlock   the block length to write, can start with 0x or not.
     * @return write command
     */
    public static WriteCommand writeeMMCSP(FileSystem fileSystem, FlashType flashType, String loadAddr, String startBlock, String numBlock) {

        // UFS sparse writes use ufs write.ext4sp through the same sector conversion, and can
        // return null.
        if (flashType == FlashType.ufs) {
            return getUfsCmd(KEY_UFS_SP, loadAddr, startBlock, numBlock);
        }
        StringBuilder sb = new StringBuilder();
        if (flashType == FlashType.ssd) {
            // nvme uses write.sparse with no device index. eMMC uses write.ext4sp on device 0x0.
            sb.append(KEY_SSD_SP).append(BLANK);
        } else {
            sb.append(KEY_MMC_SP);
            //TODO right now, this is hard code.
            String deviceIndex = "0x0";
            sb.append(" ").append(deviceIndex).append(BLANK);
        }

        if (!loadAddr.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(loadAddr).append(BLANK);

        if (!startBlock.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(startBlock).append(BLANK);

        if (!numBlock.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(numBlock);
        // Divides by 128 rather than 256, so the same block count gets twice the plain write
        // timeout: 0x800 blocks at speed 1024 gives 8000.
        WriteCommand writeemmcsp = new WriteCommand(sb.toString(), numBlock) {
            @Override
            public int calculateTimeOut(String lengthSize) {
                int speed = 0;
                if (ToolUtils.isCmdLine()) {
                    speed = PreferenceConfig.getCmdEmmcWriteSpeed();
                } else {
                    speed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                }

                long timeout = 0;
                if (speed != 0) {
                    timeout = getLength(lengthSize) * EMMC_ALIGN_LEN * 1000 / (speed) / 128;
                }
                if (timeout < 100) {
                    timeout = 100;
                }
                return (int) timeout;
            }
        };
        return writeemmcsp;
    }

    /**
     * get an write command for boot partition on emmc
     */
    public static WriteCommand bootWriteeMMC(String loadAddr, String startBlock, String numBlock) {
        // Always targets mmc bootwrite on device 0x0, with no flash type choice. The timeout
        // follows the plain eMMC write formula.
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_MMC_BOOTWRITE);
        //TODO right now, this is hard code.
        String deviceIndex = "0x0";
        sb.append(" ").append(deviceIndex).append(BLANK);

        if (!loadAddr.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(loadAddr).append(BLANK);
        if (!startBlock.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(startBlock).append(BLANK);
        if (!numBlock.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(numBlock);

        WriteCommand writeemmc = new WriteCommand(sb.toString(), numBlock) {
            @Override
            public int calculateTimeOut(String lengthSize) {
                int speed = 0;
                if (ToolUtils.isCmdLine()) {
                    speed = PreferenceConfig.getCmdEmmcWriteSpeed();
                } else {
                    speed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                }

                long timeout = 0;
                if (speed != 0) {
                    timeout = getLength(lengthSize) * EMMC_ALIGN_LEN * 1000 / (speed) / 256;
                }
                if (timeout < 100) {
                    timeout = 100;
                }
                return (int) timeout;
            }
        };
        return writeemmc;
    }

    /**
     * util to generate a write.yaffs command
     *
     * @param type        flash type of nand, spi, emmc...
     * @param destaddr    flash address to write the file to
     * @param source      address of the data in memory
     * @param lengthBytes length of the data to burn
     * @return write command
     */
    public static WriteCommand writeYaffs(FlashType type, String destaddr, final String source, String lengthBytes) {
        return write(type, KEY_WRITE_YAFFS, destaddr, source, lengthBytes);
    }

    /**
     * util to generate a write.yaffsuc command
     *
     * @param type        flash type of nand, spi, emmc...
     * @param destaddr    flash address to write the file to
     * @param source      address of the data in memory
     * @param lengthBytes length of the data to burn
     * @return write command
     */
    public static WriteCommand writeYaffsuc(FlashType type, String destaddr,
                                            final String source, String lengthBytes) {
        return write(type, KEY_WRITE_YAFFSUC, destaddr, source, lengthBytes);
    }

    /**
     * util to generate a write command
     *
     * @param type        flash type of nand, spi, emmc...
     * @param destaddr    flash address to write the file to
     * @param source      address of the data in memory
     * @param lengthBytes length of the data to burn
     * @return write command
     */
    public static WriteCommand write(FlashType type, String destaddr,
                                     final String source, String lengthBytes) {
        return write(type, KEY_WRITE, destaddr, source, lengthBytes);
    }
}
