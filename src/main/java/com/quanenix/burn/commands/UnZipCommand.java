/*
 * Builds an unzip command from a source address and a destination address, adding 0x to either
 * when missing. The command keeps the default timeout.
 */
package com.quanenix.burn.commands;

public class UnZipCommand extends SerialCommand {

    private static final String KEY_UNZIP = "unzip";

    /**
     * All calls share this one static builder, and unzip empties it before each use, so calls must
     * not overlap.
     */
    private static StringBuilder sb = new StringBuilder();

    private UnZipCommand(String cmd) {
        setCommand(cmd);
    }

    public static UnZipCommand unzip(String loadaddr, String dst_addr) {
        sb.delete(0, sb.length());
        sb.append(KEY_UNZIP).append(BLANK);
        if (!loadaddr.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(loadaddr).append(BLANK);
        if (!dst_addr.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(dst_addr);
        UnZipCommand unZipCommand = new UnZipCommand(sb.toString());
        return unZipCommand;
    }

    @Override
    public String toString() {
        return getCommand();
    }
}
