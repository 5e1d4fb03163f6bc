/*
 * Holds one command string and a timeout for a serial command, with the command set by subclasses
 * through the protected setter. Reading the timeout never returns less than TIMEOUT. getLength
 * turns hex length text into a number for timeout math.
 */
package com.quanenix.burn.commands;

public class SerialCommand {


    protected static final String BLANK = " ";
    protected static final String PREFIX_HEX = "0x";
    protected static final int TIMEOUT = 10000;

    private String command = null;
    private int timeout = TIMEOUT;

    public SerialCommand() {
    }

    public SerialCommand(String command) {
        init(command);
    }

    private void init(String command) {
        setCommand(command);
    }

    public String getCommand() {
        return command;
    }

    protected void setCommand(String command) {
        this.command = command;
    }

    public int getTimeout() {
        // Any smaller stored value, including one passed to setTimeout, is raised to the floor
        // when read.
        if (timeout < TIMEOUT) {
            timeout = TIMEOUT;
        }
        return timeout;
    }
    public int calculateTimeOut(String lengthSize) {
        // For example, "0x100" parses to 256, and 256 / 8 = 32.
        return (int) (getLength(lengthSize) / 8);
    }


    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }



    protected static Long getLength(final String hexlength) {
        if (hexlength == null || hexlength.length() == 0) {
            return (long) 0;
        }
        // Everything up to and including the first x is dropped, so "0x1f" and "1f" both parse as
        // 31. With no x, the index is -1 and substring(0) keeps the whole string.
        int index = hexlength.toLowerCase().indexOf("x");
        long temp = 0;
        try {
            temp = Long.parseLong(hexlength.substring(index + 1), 16);
        } catch (NumberFormatException e) {
            return (long) 0;
        }
        return temp;
    }
}
