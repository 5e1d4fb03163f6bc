/*
 * Static accessors that read and write the TFTP directory, server IP and timeout in the plug-in
 * preference store obtained through the Activator.
 */
package org.quanenix.tftp.prefences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.quanenix.tftp.tool.TFTPService;

public class TFTPPreferences {

    public static String TIMEOUT = "timeout";
    public static int DEFAULTVALUE = 5;
    /**
     * Keys under which the directory and server IP are stored; set and get must use the same key.
     */
    static String PRE_TFTP_DIRECTORY = "tftp.directory";
    static String PRE_TFTP_SERVERIP = "tftp.serverip";

    public static String getPRETFTPSERVERIP() {
        return getPreferenceStore().getString(PRE_TFTP_SERVERIP);
    }

    public static void setPRETFTPSERVERIP(String pRE_TFTP_SERVERIP) {
        getPreferenceStore().setValue(PRE_TFTP_SERVERIP, pRE_TFTP_SERVERIP);
    }

    /**
     * Returns the plug-ins preference store.
     * 
     * @return the plug-ins preference store.
     */
    public static IPreferenceStore getPreferenceStore() {
        // Null when the plug-in is not started; only getTimeout checks this, the other accessors
        // need a running plug-in.
        if (Activator.getActivator() == null)
            return null;
        return Activator.getActivator().getPreferenceStore();
    }

    public static void setTFTPDirectory(String value) {
        getPreferenceStore().setValue(PRE_TFTP_DIRECTORY, value);
    }

    public static String getTFTPDirectory() {
        return getPreferenceStore().getString(PRE_TFTP_DIRECTORY);
    }

    public static void setTimeout(int value) {
        getPreferenceStore().setValue(TIMEOUT, value);
    }

    public static int getTimeout() {
        // Without a store the timeout falls back to TFTPService, which holds 3 unless
        // setTftpTimeout changed it.
        if (getPreferenceStore() == null) {
            return TFTPService.getTftpTimeout();
        } else {
            return getPreferenceStore().getInt(TIMEOUT);
        }
    }
}
