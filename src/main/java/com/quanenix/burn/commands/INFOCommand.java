/*
 * Builds console text commands as INFOCommand objects through static factories, since the
 * constructor is private; each stores its string with the parent's setCommand. Most factories join
 * "getinfo" and a key with a space, and the rest format fastboot start lines or set a serial
 * environment variable.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.FlashType;

import java.util.Locale;

public class INFOCommand extends SerialCommand {
    private static final String KEY_INFO                       = "info";
    private static final String KEY_GETINFO                    = "getinfo";

    private static final String KEY_BOOTMODE                   = "bootmode";
    private static final String KEY_VERSION                    = "version";
    private static final String KEY_DDRFREE                    = "ddrfree";
    private static final String KEY_GPT                        = "gpt";
    private static final String KEY_SERIAL                     = "setenv serial# ";
    /**
     * The first %s is the base address and the second the length, e.g. ("0x80000000", "0x1000")
     * gives "fastboot -l 0x80000000 -s  0x1000 usb 0", keeping the two literal spaces before the
     * length.
     */
    private static final String KEY_FASTBOOT                   = "fastboot -l %s -s  %s usb 0";
    private static final String KEY_ENABLE_UDP_SERVICE         = "fastboot -l %s -s  %s udp";

    private INFOCommand(String command) {
        setCommand(command);
    }

    public static INFOCommand getBootmode() {
        return new INFOCommand(KEY_GETINFO + " " + KEY_BOOTMODE);
    }

	public static INFOCommand getInfoGpt() {
		return new INFOCommand(KEY_GETINFO + KEY_GPT);
	}

    public static INFOCommand getVersion() {
        return new INFOCommand(KEY_GETINFO + " " + KEY_VERSION);
    }

    public static INFOCommand getDDRFree() {
        return new INFOCommand(KEY_GETINFO + " " + KEY_DDRFREE);
    }

    /**
     * Uses the enum constant's name verbatim, so FlashType.emmc gives "getinfo emmc".
     */
    public static INFOCommand info(FlashType flashType) {
        return new INFOCommand(KEY_GETINFO + " " + flashType.name());
    }

    public static INFOCommand getUDPServiceCommand(String ddrFreeBaseAddr, String ddrfreeLength) {
        return new INFOCommand(String.format(Locale.ENGLISH, KEY_ENABLE_UDP_SERVICE, ddrFreeBaseAddr,
                ddrfreeLength));
    }

    public static INFOCommand getFastboot(String ddrStartAdd, String ddrfreeLength) {
        return new INFOCommand(String.format(Locale.ENGLISH, KEY_FASTBOOT, ddrStartAdd,
                ddrfreeLength));
    }

	/**
	 * The value is appended directly after "serial# " with no quoting or checks.
	 */
	public static INFOCommand getUsbSerial(String usbSerial) {
		return new INFOCommand(KEY_SERIAL + usbSerial);
	}

}
