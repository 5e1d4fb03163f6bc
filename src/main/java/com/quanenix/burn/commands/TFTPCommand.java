/*
 * Builds tftp command strings with a timeout scaled to the transfer size. download names the file,
 * optionally under a remote TFTP server directory from local config, and takes its timeout from
 * the file's size on disk. upload names a load address, the file and a length, and takes its
 * timeout from the parsed hex length. Both pass the size through calculateTimeout, which reads a
 * transfer speed preference.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;

public class TFTPCommand extends SerialCommand {

    private static final String KEY_TFTP = "tftp";

    private TFTPCommand(String cmd) {
        setCommand(cmd);
    }

    public static TFTPCommand download(File file, String length) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_TFTP).append(BLANK);
        if (!length.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        String filePath = "";
        LocalConfig localConfig = BurnConfig.getLocalConfig();
        if (localConfig != null) {
            boolean remoteTftpServer = localConfig.isRemoteTftpServer();
            String tftpServerDir = localConfig.getRemoteTftpServerDir();
            // The directory is prepended as is, with no separator added; otherwise the bare file
            // name is used.
            if (remoteTftpServer && tftpServerDir != null) {
                filePath = tftpServerDir;
            }
        }
        sb.append(length).append(BLANK).append(filePath+file.getName());
        TFTPCommand tftpCommand = new TFTPCommand(sb.toString());
        // The timeout comes from the file's actual size, not from the length argument.
        tftpCommand.setTimeout(calculateTimeout(file.length()));
        return tftpCommand;
    }

    private static int calculateTimeout(long length) {
        int tftpSpeed = 0;
        if (ToolUtils.isCmdLine()) {
            tftpSpeed = PreferenceConfig.getTftpSpeed();
        } else {
            tftpSpeed = FastbootPreferences.getInt("vendor.burn.tftp.speed");
        }
        // An unset or zero speed falls back to 1024, which also keeps the division below from
        // dividing by zero.
        if (tftpSpeed == 0) {
            tftpSpeed = 1024;
        }
        int time = 0;
        // For example, 102400 bytes at 1024 gives (100 + 2) * 1000 = 102000.
        time = (int) ((length / tftpSpeed + 2) * 1000);
        if (time < 1800000) {
            return time;
        }
        // At 1800000 or more, this formula applies instead. For example, 2048000000 bytes at 1024
        // gives 2048000000 / 512000 = 4000, plus 1000, times 1000 = 5000000.
        return ((int) (length / (tftpSpeed * 500) + 1000) * 1000);
    }

    public static TFTPCommand upload(File file, String loadaddr, String length) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_TFTP).append(BLANK);
        if (!loadaddr.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(loadaddr).append(BLANK).append(file.getName()).append(BLANK);
        if (!length.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(length);
        TFTPCommand tftpCommand = new TFTPCommand(sb.toString());
        // A length that fails to parse counts as 0, which gives (0 + 2) * 1000 = 2000.
        tftpCommand.setTimeout(calculateTimeout(getLength(length)));
        return tftpCommand;
    }
}
