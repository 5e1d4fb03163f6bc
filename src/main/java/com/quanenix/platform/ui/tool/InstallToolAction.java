/*
 * Menu action that installs a tool from the package chosen in the wizard, which is given the names
 * of the tools already installed. On OK the unit is installed, then an optional register code is
 * applied, then the tool's chips are merged into the device manager, and a message reports the
 * result. Any exception in these steps is logged and shown as an error dialog. The wizard is
 * cleaned up in every case, cancel included.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.platform.ui.internal.RegisterUtils;
import com.quanenix.platform.ui.internal.TestBuildUtils;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the {@link InstallToolWizard} and installs the chosen tool package: the p2 unit, the register code given and
 * the chips the tool suits.
 */
public class InstallToolAction extends Action {

	private Shell shell;

	public InstallToolAction(Shell shell) {
		super(Messages.InstallToolWizard_0);
		this.shell = shell;
	}

	@Override
	public void run() {
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		InstallToolWizard wizard = new InstallToolWizard(
				toolManager.getToolNames(toolManager.collectFeatureTools(toolManager.getInstalledToolIUs())));
		try {
			// Cancel returns here, but the finally block still runs wizard.clean().
			if (new WizardDialog(shell, wizard).open() != Window.OK) {
				return;
			}
			ToolDescriptor tool = wizard.getToolDescriptor();
			// Installation comes first, so a failed install skips the register and chip steps.
			toolManager.installIU(wizard.getInstallZipFile(), tool.iu, new NullProgressMonitor());
			String code = wizard.getRegisterCode();
			// An empty code skips registration; a rejected code only warns, and the chip step
			// still runs.
			if (code.length() > 0 && !RegisterUtils.registerCode(tool.getProperties(), code)) {
				MessageDialog.openWarning(shell, Messages.ToolManagerDialog_53, Messages.ToolManagerDialog_58);
			}
			// If getInstance returned another type, the cast would throw, and the catch below
			// would report it as a failed install.
			DeviceManager deviceManager = (DeviceManager) DeviceManager.getInstance();
			String buildId = tool.getProperties().get("build.id"); //$NON-NLS-1$
			// Test builds take the chips picked in the wizard; other builds take the tool's own
			// Chips property.
			if (TestBuildUtils.isTestBuild(tool.getProperties())) {
				deviceManager.combinedNewTestToolSuiltableChips(wizard.getSelectChips(), buildId);
			} else {
				deviceManager.combinedNewToolSuiltableChips(buildId, tool.getProperties().get("Chips")); //$NON-NLS-1$
			}
			MessageDialog.openInformation(shell, Messages.ToolManagerDialog_46, Messages.ToolManagerDialog_47);
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			MessageDialog.openError(shell, Messages.ToolManagerDialog_46, Messages.ToolManagerDialog_48);
		} finally {
			wizard.clean();
		}
	}
}
