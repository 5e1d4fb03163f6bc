/*
 * Builds erase commands with timeouts sized by length. The generic form is "<type> erase 0x<addr>
 * 0x<len>", using "sf" for SPI flash and the enum name for other types. The eMMC form is "mmc
 * erase 0 <start> <length>"; its timeout comes from a separate string.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.FlashType;

/**
 * Erase Command
 *
 */
public class EraseCommand extends SerialCommand {

    private static final String KEY_ERASE = "erase";
    private static final String KEY_EMMC_ERASE = "mmc erase";

    public EraseCommand(String command) {
        setCommand(command);
    }

    public static EraseCommand erase(FlashType flashType, String address, String length) {
        StringBuilder sb = new StringBuilder();
        if (flashType == FlashType.spi) {
            sb.append("sf");
        } else {
            sb.append(flashType.name());
        }

        sb.append(" ").append(KEY_ERASE).append(" ");

        // The prefix is added only when missing, so "0x1000" and "1000" both become "0x1000".
        if (!address.startsWith("0x")) sb.append("0x");
        sb.append(address).append(" ");

        if (!length.startsWith("0x")) sb.append("0x");
        sb.append(length);

        EraseCommand eraseCommand = new EraseCommand(sb.toString());
        eraseCommand.setTimeout(calTimeout(length, flashType));
        return eraseCommand;
    }

    public static EraseCommand eraseEmmc(String startAddress, String length, String timeout) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_EMMC_ERASE);
        sb.append(" ").append(0);
        sb.append(" ").append(startAddress).append(" ");
        sb.append(length);

        EraseCommand eraseCommand = new EraseCommand(sb.toString());
        // The timeout string is passed in the length slot, so it is scaled exactly like an eMMC
        // length.
        eraseCommand.setTimeout(calTimeout(timeout, FlashType.emmc));
        return eraseCommand;
    }

    /**
     * The per-MiB unit is 30000 for spi, 15000 for nand and emmc, and 3000 otherwise. A null or
     * empty length gives a flat 30000.
     */
    public static int calTimeout(String length, FlashType flashType) {
        int timeout = 30000;

        int unit = 3000;
        if (flashType == FlashType.spi) {
            unit = 30000;
        }
        else if (flashType == FlashType.nand) {
            unit = 15000;
        }
        else if (flashType == FlashType.emmc) {
            unit = 15000;
        }

        if (length == null || length.length() == 0) {
            return timeout;
        }

        long lengthBytes = getLength(length);
        // With lengthBytes 3,145,728 on spi: (3 + 1) * 30000 = 120000; any part of a MiB still
        // adds a whole unit.
        timeout = (int) ((lengthBytes / (1024 * 1024) + 1) * unit);
        return timeout;
    }

}
