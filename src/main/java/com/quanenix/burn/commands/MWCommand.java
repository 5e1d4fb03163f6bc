/*
 * Builds "mw.b" serial commands that fill a memory range with one byte value, taken from
 * command-line config or from the preference store. Each command gets a timeout that grows with
 * the fill length.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;

import org.eclipse.jface.preference.IPreferenceStore;

public class MWCommand extends SerialCommand {
    private static final String KEY_MW = "mw.b";
    public static final String HEX_0xFF = "0xFF";
    public static final String HEX_0x00 = "0x00";

    /**
     * Private, so instances come only from mwAddress. The timeout is derived from the raw length
     * argument, not from the prefixed command text.
     */
    private MWCommand(String command, String length) {
        setCommand(command);
        init(length);
    }

    private void init(String length) {
        setTimeout(calculateTimeOut(length));
    }

    /**
     * Only a value equal to "0xFF", ignoring case, selects the 0xFF fill. Anything else, including
     * null or an empty string, falls through to the 0x00 fill.
     */
    public static MWCommand mwAddress(String startAddress, String length) {
        String fillData = null;
        if (ToolUtils.isCmdLine()) {
            fillData = String.valueOf(PreferenceConfig.getImgFillData());
        } else {
            IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
            fillData = preferences.getString("vendor.burn.config.imageFill");
        }
        if (HEX_0xFF.equalsIgnoreCase(fillData)) {
            return mwAddress_0xFF(startAddress, length);
        }
        return mwAddress_0x00(startAddress, length);

    }

    /**
     * A "0x" prefix is added only when missing. For example, "80000000" and "1000" become "mw.b
     * 0x80000000 0xFF 0x1000".
     */
    private static MWCommand mwAddress_0xFF(String startAddress, String length) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_MW).append(" ");
        if (!startAddress.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(startAddress).append(" ");
        sb.append(HEX_0xFF).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);
        return new MWCommand(sb.toString(), length);
    }

    /**
     * Same layout as the 0xFF builder, but writes 0x00 as the fill byte.
     */
    private static MWCommand mwAddress_0x00(String startAddress, String length) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_MW).append(" ");
        if (!startAddress.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(startAddress).append(" ");
        sb.append(HEX_0x00).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);
        return new MWCommand(sb.toString(), length);
    }

    @Override
    public int calculateTimeOut(String length) {
        return (int) (getLength(length) / (30));
    }
}
