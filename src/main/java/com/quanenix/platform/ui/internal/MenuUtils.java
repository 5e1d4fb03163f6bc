/*
 * Builds the check-box list of devices inside the switchDevice submenu of the device menu, with
 * one action for each device an IDeviceManager reports. Choosing an entry makes that device
 * current. refreshDeviceMenu clears the submenu and rebuilds it from the DeviceManager singleton,
 * so the list and its check mark follow the manager's state.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.core.internal.DeviceManager;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchWindow;

public class MenuUtils {
	/**
	 * fill device list
	 * 
	 * @param newMenu
	 */
	public static void fillDeviceList(MenuManager newMenu, final IDeviceManager m) {
		// Device actions are appended to this marker, so it must exist before createDeviceMenu
		// runs.
		newMenu.add(new GroupMarker("deviceGroup"));
		String current = m.getCurrentDevice();
		List<String> devices = m.getAllDevices();
		for (String d : devices) {
			// Only the text after the first @ is used as label and name, e.g. "id@Lab1@x" gives
			// Lab1; entries with no @ are skipped.
			String[] split = d.split("@");
			if (split != null && split.length > 1) {
				String name = split[1];
				createDeviceMenu(newMenu, m, current, name, name);
			}
		}
	}

	private static void createDeviceMenu(MenuManager newMenu, final IDeviceManager m, String current,
			final String d, final String name) {
		final Action aDevice = new Action(d, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				m.setCurrentDevice(name);
			}
		};
		if (name.equals(current)) {
			aDevice.setChecked(true);
		}
		aDevice.setId("com.quanenix.device." + d);
		newMenu.appendToGroup("deviceGroup", aDevice);
		// Each entry registers its own listener, which enables or disables it from the platform
		// state every time the menu opens.
		newMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				aDevice.setEnabled(PlatformStateControlUtils.isPlatformEnabled());
			}
		});
	}

	/**
	 * refresh device menu
	 */
	public static synchronized void refreshDeviceMenu() {
		// If the active window, the device menu or its switchDevice submenu is missing or of
		// another type, nothing is rebuilt.
		IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
		if (window instanceof WorkbenchWindow) {
			MenuManager menuManager = ((WorkbenchWindow) window).getMenuManager();
			IContributionItem deviceItem = menuManager.find("device");
			if (deviceItem != null && deviceItem instanceof MenuManager) {
				MenuManager deviceMenu = (MenuManager) deviceItem;
				IContributionItem switchDeviceItem = deviceMenu.find("switchDevice");
				if (switchDeviceItem != null && switchDeviceItem instanceof MenuManager) {
					MenuManager switchDeviceMenu = (MenuManager) switchDeviceItem;
					switchDeviceMenu.removeAll();
					DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
					fillDeviceList(switchDeviceMenu, instance);
				}
			}
		}
	}
}
