package com.quanenix.platform.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ICoolBarManager;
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

	private IWorkbenchWindow window;
	private IWorkbenchAction preferencesAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		this.window = window;
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		PlatformUIActivator ui = PlatformUIActivator.getDefault();

		MenuManager deviceMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_0, "device"); //$NON-NLS-1$
		MenuManager switchDeviceMenu = new MenuManager(Messages.SelectDialog_0, "switchDevice"); //$NON-NLS-1$
		ui.createDeviceMenuList(switchDeviceMenu);
		Action updateDeviceAction = ui.createUpdateDeviceAction(Messages.UpdateDeviceDialog_0, window.getShell());
		deviceMenu.add(switchDeviceMenu);
		deviceMenu.add(updateDeviceAction);
		deviceMenu.add(ui.showCurrentDeviceAction(Messages.ApplicationActionBarAdvisor_1));
		deviceMenu.addMenuListener(ui.createMenuStateListener(updateDeviceAction));
		menuBar.add(deviceMenu);

		MenuManager toolsMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_2, "tools"); //$NON-NLS-1$
		toolsMenu.add(new MenuManager(Messages.ApplicationActionBarAdvisor_3, "allTools")); //$NON-NLS-1$
		toolsMenu.add(preferencesAction);
		ui.addToolMenuListener(toolsMenu);
		menuBar.add(toolsMenu);

		MenuManager languageMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_4, "language"); //$NON-NLS-1$
		ui.addLanguageMenuListener(languageMenu);
		menuBar.add(languageMenu);
	}

	@Override
	protected void fillCoolBar(ICoolBarManager coolBar) {
		coolBar.add(new ToolBarContributionItem(new ToolBarManager(), "tool_entry")); //$NON-NLS-1$
	}
}
