/*
 * Scans the install directory's updates folder for .upd files, decrypts each into a sibling .zip,
 * deletes the .upd once decryption succeeded, and records each zip the tool manager resolves to a
 * tool unit. Results stay in updateFileList, keyed by the zip's canonical path, for
 * UpdateFileInstaller to read. isOK turns true when the scan ends, including when the folder does
 * not exist, and UpdateTipsWindow polls it.
 */
package com.quanenix.platform.ui.update;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.internal.EncryptZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateFileChecker implements Runnable {
    private static final String DIR_UPDATES = "updates/";
    private static final String UPDATE_EXT = ".upd";
    private static final String UPDATE_ZIP = ".zip";

    public static final UpdateFileChecker INSTANCE = new UpdateFileChecker();

    /**
     * getUpdateFileList returns this map itself, so UpdateFileInstaller iterates the same instance
     * this class fills.
     */
    HashMap<String, ToolDescriptor> updateFileList = new HashMap<String, ToolDescriptor>();

    protected boolean isOK = false;

    private UpdateFileChecker() {
    }

    public boolean isOK() {
        return isOK;
    }

    public HashMap<String, ToolDescriptor> getUpdateFileList() {
        return updateFileList;
    }

    @Override
    public void run() {
        File dirUpdates = new File(Platform.getInstallLocation().getURL().getFile() + DIR_UPDATES);
        if (!dirUpdates.exists()) {
            isOK = true;
            return;
        }

        IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();

        File[] files = dirUpdates.listFiles();
        for (File file : files) {
            File unzip = null;
            try {
                if (file.isDirectory() || !file.getCanonicalPath().endsWith(UPDATE_EXT)) {
                    continue;
                }

                // For example "tool.upd" is decrypted into "tool.upd.zip".
                unzip = new File(file.getCanonicalPath() + UPDATE_ZIP);
            } catch (IOException exce) {
                exce.printStackTrace();
            }

            // Null here means the path lookup threw, so the file is skipped.
            if (unzip == null) {
                continue;
            }

            // The && order deletes the .upd only after a successful decrypt, and the zip is used
            // only if that delete also succeeded.
            if (EncryptZipUtil.decryptZip(file, unzip) && file.delete()) {
                if (unzip.exists()) {
                    ToolDescriptor tool = null;
                    try {
                        IInstallableUnit unit = toolManager.findToolUnit(unzip.getCanonicalPath(), new NullProgressMonitor());
                        // A zip that resolves to no unit, or whose lookup throws, stays on disk
                        // but is not listed.
                        if (unit == null)
                            continue;
                        tool = new ToolDescriptor(unit);
                    } catch (Exception e) {
                        continue;
                    }

                    try {
                        updateFileList.put(unzip.getCanonicalPath(), tool);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        isOK = true;
    }
}
