/*
 * Replaces installed tools with update packages that a checker has collected, keyed by file path.
 * For each package file still on disk, run finds the installed tool with the same name, uninstalls
 * it, installs the package's unit from that path, then reports the new unit's build id and chip
 * list to the device manager. The package file is deleted when no installed tool matches, when
 * uninstall fails, or after a successful install, and it is kept when install fails. isOK turns
 * true once the loop completes.
 */
package com.quanenix.platform.ui.update;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.internal.ToolStateControlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateFileInstaller implements Runnable {

    public static final UpdateFileInstaller INSTANCE = new UpdateFileInstaller();

    /**
     * Set only at the end of run and never reset, so it stays true after the first run whose loop
     * finishes, even if every entry was skipped.
     */
    protected boolean isOK = false;

    private UpdateFileInstaller() {
    }

    public boolean isOK() {
        return isOK;
    }

    @Override
    public void run() {
        IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
        HashMap<String, ToolDescriptor> updateList = UpdateFileChecker.INSTANCE.getUpdateFileList();
        for (Map.Entry<String, ToolDescriptor> entry : updateList.entrySet()) {
            String newToolPath = entry.getKey();
            File toolFile = new File(newToolPath);

            if (!toolFile.exists()) {
                continue;
            }

            ToolDescriptor newTool = entry.getValue();
            ToolDescriptor oldTool = null;
            // Installed units are queried again for each entry so the name match sees tools
            // changed by earlier iterations.
            List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager().getInstalledToolAndPlatformIUs();
            List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
            for (ToolDescriptor tool : listTools) {
                // If several installed tools share the name, the last one in the list wins.
                if (tool.getName().equals(newTool.getName())) {
                    oldTool = tool;
                }
            }

            if (oldTool == null) {
                if (!toolFile.delete()) {
                    System.out.print("Delete temp file failed.");
                }
                continue;
            }

            try {
                ToolStateControlUtils.setAutoModifyToolState(oldTool, null);
                toolManager.uninstallIU(oldTool.iu, new NullProgressMonitor());
            } catch (Exception e) {
                if (!toolFile.delete()) {
                    System.out.print("Delete temp file failed.");
                }
                continue;
            }

            try {
                toolManager.installIU(newToolPath, newTool.iu, new NullProgressMonitor());

                // Looks the unit up again by id and version, and if it is not found the device
                // manager is not told about the new tool.
                IInstallableUnit iu = toolManager.findInstallIU(newTool.iu.getId(), newTool.iu.getVersion().toString());
                if (iu != null) {
                    ToolDescriptor installedTool = new ToolDescriptor(iu);
                    DeviceManager deviceManager = (DeviceManager) DeviceManager.getInstance();
                    deviceManager.combinedNewToolSuiltableChips((String)installedTool.getProperties().get("build.id"), (String)installedTool.getProperties().get("Chips"));
                }
            } catch (Exception e) {
                // the old tool is uninstalled already: the package stays in updates/ to be installed by hand
                e.printStackTrace();
                continue;
            }

            if (!toolFile.delete()) {
                System.out.print("Delete temp file failed.");
            }
        }
        isOK = true;
    }

}
