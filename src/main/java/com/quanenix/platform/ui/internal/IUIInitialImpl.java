/*
 * Bridges the Object-typed IUIInitial interface to the UI plug-in: each method casts its arguments
 * to the JFace or SWT type the activator expects, then forwards the call to the singleton from
 * PlatformUIActivator.getDefault() and returns whatever it returns. No state is kept here, so
 * every call depends on that activator being available.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IUIInitial;
import com.quanenix.platform.ui.PlatformUIActivator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Shell;

public class IUIInitialImpl implements IUIInitial {

	@Override
	public Object createMenuStateListener(Object action) {
		// Callers must pass a JFace Action; any other type fails the cast with a
		// ClassCastException before the activator is reached.
		return PlatformUIActivator.getDefault().createMenuStateListener((Action) action);
	}

	@Override
	public void createDeviceMenuList(Object newMenu) {
		PlatformUIActivator.getDefault().createDeviceMenuList((MenuManager) newMenu);
	}

	@Override
	public void addLanguageMenuListener(Object newMenu) {
		PlatformUIActivator.getDefault().addLanguageMenuListener((MenuManager) newMenu);
	}

	@Override
	public Object createUpdateDeviceAction(String deviceToCheckout, Object activeShell) {
		return PlatformUIActivator.getDefault().createUpdateDeviceAction(deviceToCheckout, (Shell) activeShell);
	}

	@Override
	public Object showCurrentDeviceAction(String currentDevice) {
		return PlatformUIActivator.getDefault().showCurrentDeviceAction(currentDevice);
	}

	@Override
	public Object getPreferenceStore() {
		return PlatformUIActivator.getDefault().getPreferenceStore();
	}

	@Override
	public void postWindowOpen() {
		PlatformUIActivator.getDefault().postWindowOpen();
	}

	@Override
	public void preWindowOpen() {
		PlatformUIActivator.getDefault().preWindowOpen();
	}
}
