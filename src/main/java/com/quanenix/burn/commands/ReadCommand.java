/*
 * Builds flash read commands from a device verb, destination, source and length, adding "0x" to
 * each number when it lacks one. The timeout comes from calculateTimeOut applied to the raw length
 * argument.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.FlashType;

public class ReadCommand extends SerialCommand {

    private static final String KEY_READ      = "read";
    private static final String KEY_READ_YAFFS= "read.yaffs";

    private ReadCommand(String command, String length) {
        super(command);
        setTimeout(calculateTimeOut(length));
    }

    public static ReadCommand read(FlashType flashType, String destination,
            String original, String length) {
        return read(flashType, KEY_READ, destination, original, length);
    }

    public static ReadCommand readYaffs(FlashType flashType, String destination,
            String original, String length) {
        return read(flashType, KEY_READ_YAFFS, destination, original, length);
    }

	/**
	 * ufs gives "ufs read 0", ssd gives "nvme read" with no device number, and every other type
	 * gives "mmc read 0". Example: mmc with "40000000", "0", "800" gives "mmc read 0 0x40000000
	 * 0x0 0x800".
	 */
	public static ReadCommand readMMC_0_Destination_(String destination, String original,
			String length, FlashType flashType) {
		StringBuilder sb = new StringBuilder();
		if (flashType == FlashType.ufs) {
			sb.append("ufs").append(" ").append(KEY_READ).append(" ").append(0).append(" ");
        } else if (flashType == FlashType.ssd) {
			sb.append("nvme").append(" ").append(KEY_READ).append(" ");
		} else {
			sb.append("mmc").append(" ").append(KEY_READ).append(" ").append(0).append(" ");
        }
        if (!destination.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(destination).append(" ");
        if (!original.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(original).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);
		ReadCommand readCommand = new ReadCommand(sb.toString(), length);
		return readCommand;

	}

    /**
     * spi is written as "sf" and any other type as its enum name; KEY is "read" or "read.yaffs".
     */
    private static ReadCommand read(FlashType flashType, String KEY, String destination,
            String original, String length) {
        StringBuilder sb = new StringBuilder();
        if (flashType == FlashType.spi) {
            sb.append("sf");
        } else {
            sb.append(flashType.name());
        }
        sb.append(" ").append(KEY).append(" ");
        if (!destination.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(destination).append(" ");
        if (!original.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(original).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);
        return new ReadCommand(sb.toString(), length);
    }
}
