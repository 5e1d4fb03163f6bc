/*
 * Appends eMMC partition-config commands to a caller's command list, choosing the arguments from
 * the write phase and the eMMC boot type held in the burner's context. Nothing is added unless the
 * flash is emmc on the series-4 chip branch, and on series 8 only the before-write phase adds
 * anything.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.views.FastbootView;

import java.util.List;

public class MmcPartCommand extends SerialCommand {
    public static final String MMC_PARTCONF = "mmc partconf";
    public static final String BOOT_ONE = " 0 0 1 1";
    public static final String BOOT_ONE_BOOT_ZERO = " 0 0 1 0";
    public static final String BOOT_TWO = " 0 0 2 2";
    public static final String BOOT_TWO_BOOT_ZERO = " 0 0 2 0";
    public static final String BOOT_ZERO = " 0 0 7 0";
    public static final String BOOT_ONE_BOOT_TWO = " 0 0 1 2";
    public static final String WRITEBEFORE = "writeBefore";
    public static final String BOOTONE = "boot1";
    public static final String BOOTTWO = "boot2";
    public static final String USERBOOT = "userBoot";

    private MmcPartCommand() {
    }

    public static void addMmcPartConfCommand(String writeBeforeOrAfter, List<SerialCommand> commands,
            FlashType flash, IBurner burner) {
        boolean isAddCommand = (flash == FlashType.emmc)
                && FastbootView.isChipBranchSeries4();
        // This check can only clear the flag, never set it.
        if (FastbootView.isChipBranchSeries8() && !writeBeforeOrAfter.equalsIgnoreCase(WRITEBEFORE)) {
            isAddCommand = false;
        }
        // boot1 gives " 0 0 1 1" before writing and " 0 0 1 0" after; boot2 gives " 0 0 2 2" and "
        // 0 0 2 0"; userBoot adds " 0 0 7 0" only before writing; any other boot type adds
        // nothing.
        if (isAddCommand) {
            // A null boot type throws NullPointerException on the comparisons below.
            String emmcBootType = burner.getBurnContext().getEmmcBootType();
            if (emmcBootType.equalsIgnoreCase(BOOTONE)) {
                if (writeBeforeOrAfter.equalsIgnoreCase(WRITEBEFORE)) {
                    commands.add(new SerialCommand(MMC_PARTCONF + BOOT_ONE));
                } else {
                    commands.add(new SerialCommand(MMC_PARTCONF + BOOT_ONE_BOOT_ZERO));
                }
            } else if (emmcBootType.equalsIgnoreCase(BOOTTWO)) {
                if (writeBeforeOrAfter.equalsIgnoreCase(WRITEBEFORE)) {
                    commands.add(new SerialCommand(MMC_PARTCONF + BOOT_TWO));
                } else {
                    commands.add(new SerialCommand(MMC_PARTCONF + BOOT_TWO_BOOT_ZERO));
                }
            } else if (emmcBootType.equalsIgnoreCase(USERBOOT)) {
                if (writeBeforeOrAfter.equalsIgnoreCase(WRITEBEFORE)) {
                    commands.add(new SerialCommand(MMC_PARTCONF + BOOT_ZERO));
                }
            }
        }
    }
}
