/*
 * Builds an "sf probe" command whose argument is 1 for chip1 and 0 for any other chip id.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.ChipID;

/**
 * @ClassName: SFCommand  
 * @Description: send sf probe 1 or 0 command
 */
public class SFCommand extends SerialCommand {
    private static final String SF_PROBE_CMD         = "sf probe ";

    private SFCommand() {
    }

    public static SFCommand getInstance(ChipID chipID) {
        String sfcmdStr = "";
        // The == comparison never dereferences chipID, so null also yields "sf probe 0".
        if (chipID == ChipID.chip1) {
            sfcmdStr = SF_PROBE_CMD + 1;
        } else {
            sfcmdStr = SF_PROBE_CMD + 0;
        }
        SFCommand sfCommand = new SFCommand();
        sfCommand.setCommand(sfcmdStr);
        return sfCommand;
    }
}
