/*
 * Launches an external updater program with a command line built from the install directory's
 * Updater.ini, the UI language, every installed tool and platform with its version, and an
 * optional resource version read from a text file. runUpdate, reached through the INSTANCE
 * singleton, is the only public entry point. It returns false without launching anything when the
 * ini file or its Product option is missing, when the language is neither US English nor
 * simplified Chinese, or when starting the process throws IOException.
 */
package com.quanenix.platform.ui.update;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.internal.IniUtils;
import com.quanenix.platform.ui.internal.OptionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.WorkbenchEncoding;

public class UpdateAgent {
    private static final String CFG_FILE            = "Updater.ini";
    private static final String RES_VER_FILE        = "Resources/about me.txt";
    private static final String CFG_GROUP           = "Options";
    private static final String CFG_KEY             = "Product";
    private static final String SIGN_TAB            = "\t";
    private static final String SIGN_SPACE          = " ";
    private static final String SIGN_EMPTY          = "";
    private static final String RES_VER_HEAD        = "version:V";
    private static final String RES_VER_CMD         = "Resources:";
    private static final String SILENT = "/S ";

    public static final UpdateAgent INSTANCE = new UpdateAgent();

    private UpdateAgent() {
    }

    /**
     * The osgi.nl setting wins over the JVM default; only values equal to en_US or zh_CN map to
     * their Locale constants, and anything else falls back to Locale.getDefault().
     */
    private Locale getCurrentLocale() {
        String nl = IniUtils.getIniConfiguration("osgi.nl");
        if(nl.length() == 0) {
            nl = Locale.getDefault().toString();
        }

        if(nl.equals(Locale.US.toString())) {
            return Locale.US;
        }
        else if(nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
            return Locale.SIMPLIFIED_CHINESE;
        }

        return Locale.getDefault();
    }

    /**
     * Returns what follows "version:V" on the first line that starts with it once all spaces and
     * tabs are removed; for example "version : V 2.1" becomes "version:V2.1" and yields "2.1".
     * Returns null when the file is missing, no line matches, or reading fails.
     */
    private String getResourceVersion() {
        File resVerFile = new File(Platform.getInstallLocation().getURL().getFile() + RES_VER_FILE);
        if (!resVerFile.exists()) {
            return null;
        }

        BufferedReader reader = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(resVerFile);
            reader = new BufferedReader(new InputStreamReader(stream, WorkbenchEncoding.getWorkbenchDefaultEncoding()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                String lineTrim = line.replace(SIGN_SPACE, SIGN_EMPTY).replace(SIGN_TAB, SIGN_EMPTY);
                if (lineTrim.startsWith(RES_VER_HEAD)) {
                    String version = lineTrim.substring(RES_VER_HEAD.length());
                    return version;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public boolean runUpdate(boolean silent) {
        File iniFile = new File(Platform.getInstallLocation().getURL().getFile() + CFG_FILE);
        if (!iniFile.exists()) {
            return false;
        }

        OptionManager manager = new OptionManager(iniFile);
        manager.readFile();

        String product = manager.getOption(CFG_GROUP,CFG_KEY);
        if(product == null) {
            return false;
        }

        StringBuilder sbCmd = new StringBuilder();
        sbCmd.append("Updater.exe");
        sbCmd.append(SIGN_SPACE);

        Locale locale = getCurrentLocale();
        // These identity checks match the two constants getCurrentLocale can return; any other
        // Locale object ends the method with false.
        if(locale == Locale.US) {
            sbCmd.append("en");
        }
        else if(locale == Locale.SIMPLIFIED_CHINESE) {
            sbCmd.append("cn");
        }
        else {
            return false;
        }
        sbCmd.append(SIGN_SPACE);

        sbCmd.append("Tool");
        sbCmd.append(SIGN_SPACE);

        sbCmd.append(product);
        sbCmd.append(SIGN_SPACE);

        // SILENT carries its own trailing space, so the tool tokens that follow stay separated.
        if(silent) {
            sbCmd.append(SILENT);
        }

        IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
        List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager().getInstalledToolAndPlatformIUs();
        List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);

        // Each tool adds one "name:version " token.
        for(ToolDescriptor tool : listTools) {
            sbCmd.append(tool.getName());
            sbCmd.append(":");
            sbCmd.append(tool.getVersion());
            sbCmd.append(SIGN_SPACE);
        }

        String resVer = getResourceVersion();

        // With product X, US locale, silent set, one tool A at 1.0 and resource version 2.1, the
        // command reads "Updater.exe en Tool X /S A:1.0 Resources:2.1".
        if(resVer != null) {
            sbCmd.append(RES_VER_CMD);
            sbCmd.append(resVer);
        }

        Runtime rt = Runtime.getRuntime();
        try {
            // The process is only started, not awaited, so true means the launch succeeded, not
            // the update.
            rt.exec(sbCmd.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
