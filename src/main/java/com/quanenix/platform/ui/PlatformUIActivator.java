/*
 * Activator for the platform UI plug-in, which also serves as a source of workbench hooks and UI
 * parts. start and stop keep a static reference to the running instance for getDefault and forward
 * the context to the inherited hooks. Its other methods build actions and menu listeners tied to
 * the device manager and platform state, prune preference pages once a window opens, and lazily
 * create one shared font and tool image.
 */
package com.quanenix.platform.ui;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.core.StopLicenceCheck;
import com.quanenix.platform.ui.internal.AbstractUIActivator;
import com.quanenix.platform.ui.internal.LanguageMenuBuilder;
import com.quanenix.platform.ui.internal.MenuUtils;
import com.quanenix.platform.ui.internal.NTP;
import com.quanenix.platform.ui.internal.PlatformStateControlUtils;
import com.quanenix.platform.ui.internal.ToolMenuBuilder;
import com.quanenix.platform.ui.internal.UpdateDeviceDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

public class PlatformUIActivator extends AbstractUIActivator {
	public static final String PLUGIN_ID = "com.quanenix.platform.ui"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so getDefault returns null whenever the bundle is not
	 * active.
	 */
	private static PlatformUIActivator plugin;

	/**
	 * Created on first request and then reused by every caller.
	 */
	private static Font font;
	private static Image image;

	public static final String TOOL_PNG = "TOOL.PNG"; //$NON-NLS-1$

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The reference is published after the inherited start and before onBundleStart, so that
		// hook can already use getDefault.
		registerActivator(this);
		onBundleStart(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Clearing the reference first makes getDefault return null during the inherited stop and
		// during onBundleStop.
		unregisterActivator();
		super.stop(context);
		onBundleStop();
	}

	private static void registerActivator(PlatformUIActivator activator) {
		plugin = activator;
	}

	private static void unregisterActivator() {
		plugin = null;
	}

	public static PlatformUIActivator getDefault() {
		return plugin;
	}

	public Action createUpdateDeviceAction(String title, final Shell shell) {
		Action action = new Action(title) {
			@Override
			public void run() {
				UpdateDeviceDialog dialog = new UpdateDeviceDialog(shell);
				dialog.open();
			}
		};
		action.setId("com.quanenix.updateDeviceList");
		return action;
	}

	public Action showCurrentDeviceAction(String title) {
		IDeviceManager m = getDeviceManager();
		// The first label appends whatever the manager reports as the current device. Later labels
		// come from the listener below.
		Action action = new Action(title + m.getCurrentDevice()) {
		};
		action.setId("com.quanenix.currentDevice");
		IDeviceChangedListener listener = new IDeviceChangedListener() {
			@Override
			public void deviceChanged(Chip device) {
				// A null device leaves only the bare title. For example, a title of "Device: "
				// stays "Device: ".
				String deviceName = ""; //$NON-NLS-1$
				if (device != null) {
					deviceName = device.getName();
				}
				action.setText(title + deviceName);
			}
		};
		// A new listener is registered on each call, so every returned action keeps tracking
		// device changes.
		m.addDeviceChangedListener(listener);
		return action;
	}

	public void addToolMenuListener(MenuManager toolMenu) {
		IMenuListener menu = new ToolMenuBuilder("allTools"); //$NON-NLS-1$
		toolMenu.addMenuListener(menu);
	}

	public void addLanguageMenuListener(MenuManager languageMenu) {
		LanguageMenuBuilder menu = new LanguageMenuBuilder();
		languageMenu.addMenuListener(menu);
		// The menu is filled once right away, in addition to whatever the listener does before the
		// menu is shown.
		menu.fillMenu(languageMenu);
	}

	public void createDeviceMenuList(MenuManager newMenu) {
		IDeviceManager m = getDeviceManager();
		MenuUtils.fillDeviceList(newMenu, m);
	}

	public void postWindowOpen() {
		// Removes these pages by id from the workbench preference tree before the onWindowOpen
		// hook runs.
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		pm.remove("org.eclipse.tm.terminal.TerminalPreferencePage");
		pm.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
		pm.remove("org.eclipse.help.ui.browsersPreferencePage");
		pm.remove("org.eclipse.ui.preferencePages.Workbench");
		pm.remove("org.eclipse.oomph.ui.preferences.OomphPreferencePage");
		pm.remove("org.eclipse.m2e.core.preferences.Maven2PreferencePage");
		pm.remove("ValidationPreferencePage");
		pm.remove("org.eclipse.debug.ui.DebugPreferencePage");
		pm.remove("org.eclipse.team.ui.TeamPreferences");
		pm.remove("org.eclipse.wst.xml.ui.preferences.xml");
		pm.remove("org.eclipse.mylyn.preferencePages.Mylyn");
		pm.remove("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage");
		pm.remove("org.eclipse.buildship.ui.preferences");
		pm.remove("org.eclipse.ant.ui.AntPreferencePage");
		pm.remove("org.eclipse.pde.ui.MainPreferencePage");
		pm.remove("org.eclipse.swtbot.eclipse.ui.preferences.SWTBotPreferencePage");
		pm.remove("org.eclipse.e4.tools.emf.editor3x.modeleditor");

		onWindowOpen();
	}

	public void preWindowOpen() {
		// Runs before the workbench window opens. When openCheck returns false, this method does
		// nothing.
		if (StopLicenceCheck.openCheck()) {
			NTP.init();
		}
	}

	public IMenuListener createMenuStateListener(final Action action) {
		return new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// The enabled state is read again each time the menu is about to show, so the
				// action follows platform state.
				action.setEnabled(PlatformStateControlUtils
						.isPlatformEnabled());
			}

		};
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static Font getToolFont() {
		if (font == null) {
			font = new Font(Display.getDefault(), "Arial", 15, SWT.BOLD); //$NON-NLS-1$
		}
		return font;
	}

	public static Image getToolDefaultImage() {
		if (image == null) {
			ImageDescriptor imageDescriptor = getImageDescriptor("icons/" + TOOL_PNG); //$NON-NLS-1$
			// If no descriptor is found, the field stays null, null is returned, and the lookup is
			// tried again on the next call.
			if (imageDescriptor != null) {
				image = imageDescriptor.createImage();
			}
		}
		return image;
	}

}
