/*
 * Holds the UI text: when the class loads, NLS.initializeMessages fills each public static String
 * field from the messages properties bundle in this package, matching keys to field names.
 */
package org.quanenix.tftp.prefences;

import org.eclipse.osgi.util.NLS;

/**
 * This is the main class for the messages.properties file
 * it contains all the UI messages.
 * useful to internationalization
 */
public class Messages extends NLS {

    /**
     * Resolves to messages.properties and its locale variants in this package; changing the name
     * breaks every lookup.
     */
    private static final String BUNDLE_NAME = "org.quanenix.tftp.prefences.messages"; //$NON-NLS-1$

    /**
     * Each field name must equal a key in the bundle; for a field without a key NLS sets a
     * missing-message text instead of a value.
     */
    public static String TFTPView_Copy;
    public static String Warning;
    public static String TFTPServerService_shutdown;
    public static String TFTPServerService_start_dialog;
    public static String TFTPView_Start_Button;
    public static String TFTPView_Stop_Button;
    public static String TFTPView_Server_Not_Start;
    public static String TFTPView_Server_Stopped;
    public static String TFTPView_Server_Failed_Stopped;
    public static String TFTPView_Server_Has_Been_Start;
    public static String TFTPView_Server_Success_Start;
    public static String TFTPView_Server_Failed_Start;
    public static String TFTPView_Remove_Menu;
    public static String TFTPView_RemoveAll_Menu;
    public static String TFTPView_Current_Directory_Label;
    public static String TFTPView_Browser_Button;
    public static String TFTPView_Show_All_Files_Button;
    public static String TFTPView_Directory_Changed;
    public static String TFTPView_Failed_To_Change;
    public static String TFTPView_Download_Success;
    public static String TFTPView_Download_Fail;
    public static String TFTPView_Upload_Success;
    public static String TFTPView_Upload_Fail;
    public static String MessageDialog_OK;
    public static String MessageDialog_Cancel;
    public static String MessageDialog_Close;
    public static String TFTPServerService_start_dialog_force;
    public static String MessageDialog_YES;
    public static String Preferences_Timeout;

    public static String TFTPView_ServerIP;
    public static String TFTPView_Reload;

    /**
     * Binds resources from a given resource file
     */
    static {
        // Runs once on class load, so the fields are filled before any code reads them.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private constructor: only the static fields are used.
     */
    private Messages() {
    }
}
