/*
 * Builds the workbench window's menu bar and cool bar. The workbench calls makeActions before the
 * fill methods, which is why window and preferencesAction are set there and then read in
 * fillMenuBar and in the tool manager submenu actions. The device, tools and language menus get
 * most of their items and listeners from PlatformUIActivator. The tool manager submenu is rebuilt
 * from the installed tools each time it opens.
 */
package com.quanenix.platform.ui;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.tool.ConfigurationManagementDialog;
import com.quanenix.platform.ui.tool.InstallToolAction;
import com.quanenix.platform.ui.tool.RegisterDialog;
import com.quanenix.platform.ui.tool.ToolDetialDialog;
import com.quanenix.platform.ui.update.UpdateAgent;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The platform menus (device, tools, language) and the "tool_entry" tool bar, filled by the platform UI plug-in.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/**
	 * Set in makeActions; the dialogs opened from the menus use its shell as their parent.
	 */
	private IWorkbenchWindow window;
	private IWorkbenchAction preferencesAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		this.window = window;
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		// register hands the action to the advisor, which disposes it along with the action bars.
		register(preferencesAction);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		PlatformUIActivator ui = PlatformUIActivator.getDefault();

		MenuManager deviceMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_0, "device"); //$NON-NLS-1$
		MenuManager switchDeviceMenu = new MenuManager(Messages.SelectDialog_0, "switchDevice"); //$NON-NLS-1$
		// The device list entries come from the UI plug-in, while the language menu further down
		// gets only a listener from it here.
		ui.createDeviceMenuList(switchDeviceMenu);
		Action updateDeviceAction = ui.createUpdateDeviceAction(Messages.UpdateDeviceDialog_0, window.getShell());
		deviceMenu.add(switchDeviceMenu);
		deviceMenu.add(updateDeviceAction);
		deviceMenu.add(ui.showCurrentDeviceAction(Messages.ApplicationActionBarAdvisor_1));
		deviceMenu.addMenuListener(ui.createMenuStateListener(updateDeviceAction));
		menuBar.add(deviceMenu);

		MenuManager toolsMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_2, "tools"); //$NON-NLS-1$
		toolsMenu.add(new MenuManager(Messages.ApplicationActionBarAdvisor_3, "allTools")); //$NON-NLS-1$
		toolsMenu.add(new InstallToolAction(window.getShell()));
		MenuManager toolManagerMenu = new MenuManager(Messages.ToolManagerDialog_0, "toolManager"); //$NON-NLS-1$
		// Remove-all-when-shown empties the menu before each opening, and the listener below then
		// adds the current tools again. Installs or removals therefore show up without rebuilding
		// the bar, and entries do not pile up from one opening to the next.
		toolManagerMenu.setRemoveAllWhenShown(true);
		toolManagerMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				fillToolManagerMenu(manager);
			}
		});
		toolsMenu.add(toolManagerMenu);
		toolsMenu.add(new Action(Messages.ToolManagerDialog_11) {
			@Override
			public void run() {
				UpdateAgent.INSTANCE.runUpdate(false);
			}
		});
		toolsMenu.add(preferencesAction);
		ui.addToolMenuListener(toolsMenu);
		menuBar.add(toolsMenu);

		MenuManager languageMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_4, "language"); //$NON-NLS-1$
		ui.addLanguageMenuListener(languageMenu);
		menuBar.add(languageMenu);
	}

	/**
	 * One submenu per installed tool: register it, export / import its configuration, show its details.
	 */
	private void fillToolManagerMenu(IMenuManager menu) {
		// Turns the installed units into ToolDescriptors and makes one submenu per tool, labelled
		// with the tool's name; with no installed tools the menu stays empty.
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		for (ToolDescriptor tool : m.collectFeatureTools(m.getInstalledToolIUs())) {
			MenuManager toolMenu = new MenuManager(tool.getName());
			// Each anonymous action captures the tool of this loop pass, so the actions of a
			// submenu act on that submenu's own tool.
			toolMenu.add(new Action(Messages.ToolManagerDialog_13) {
				@Override
				public void run() {
					new RegisterDialog(window.getShell(), tool).open();
				}
			});
			toolMenu.add(new Action(Messages.ToolManagerDialog_9) {
				@Override
				public void run() {
					new ConfigurationManagementDialog(window.getShell(), tool).open();
				}
			});
			toolMenu.add(new Action(Messages.ToolManagerDialog_12) {
				@Override
				public void run() {
					new ToolDetialDialog(window.getShell(), tool).open();
				}
			});
			menu.add(toolMenu);
		}
	}

	@Override
	protected void fillCoolBar(ICoolBarManager coolBar) {
		// Only an empty ToolBarManager is added here, under the id tool_entry.
		coolBar.add(new ToolBarContributionItem(new ToolBarManager(), "tool_entry")); //$NON-NLS-1$
	}
}
