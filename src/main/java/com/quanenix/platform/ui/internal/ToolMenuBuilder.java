/*
 * Fills a submenu with one action per installed tool that is enabled, suits the current device and
 * declares a perspective. Each action opens that perspective on the right. The submenu is rebuilt
 * each time the menu is about to show, and again on each device change through the last menu
 * manager seen.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ToolMenuBuilder implements IMenuListener, IDeviceChangedListener {

	private String subMenuManagerID;
	/**
	 * Null until the menu first shows, so device changes before that do nothing.
	 */
	private IMenuManager menuManager;

	public ToolMenuBuilder(String subMenuManagerID) {

		this.subMenuManagerID = subMenuManagerID;
		// Each new builder registers itself, so every instance gets device changes.
		DeviceManager.getInstance().addDeviceChangedListener(this);
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {

		menuManager = manager;

		MenuManager allToolsMenu = (MenuManager) manager.find(subMenuManagerID);
		// Emptied on every call so the entries match the current device and installed tools.
		allToolsMenu.removeAll();

		IDeviceManager dm = DeviceManager.getInstance();
		String currentDevice = dm.getCurrentDevice();

		Map<String, IExtension> reg = PerspectiveUtil.loadPerspectiveRegistry();

		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = m.getInstalledToolIUs();
		List<ToolDescriptor> installTools = m.collectFeatureTools(installIUs);

		for (ToolDescriptor t : installTools) {

			if (!BundleUtils.isToolEnabled(t)) {
				continue;
			}

			if (!BundleUtils.suitableForChip(t, currentDevice)) {
				continue;
			}

			// A tool with no declared perspective gets no menu entry.
			List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(t, reg);
			if (ids.size() == 0) {
				continue;
			}

			// Only the first declared perspective is opened; the lambda captures it.
			String id = ids.get(0);

			Action action = new Action(t.getName()) {

				@Override
				public void run() {
					try {
						PerspectiveUtil.openPerspectiveOnTheRight(id);
					} catch (Exception e) {
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ToolMenuBuilder_0,
								Messages.ToolMenuBuilder_1 + id);
					}
				}
			};

			// The enabled state is read when the menu is built, not when the action runs.
			action.setEnabled(PlatformStateControlUtils.isPlatformEnabled());

			allToolsMenu.add(action);
		}
	}

	@Override
	public void deviceChanged(Chip chip) {

		if (menuManager != null) {
			menuAboutToShow(menuManager);
		}
	}
}
