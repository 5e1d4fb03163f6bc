package com.quanenix.platform.ui;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The platform window: menu bar, tool bar and the progress indicator (whose progress service shows the burns'
 * progress dialogs), and the platform's own hooks before and after the window opens.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// The flags take effect only if set here, before the window's controls are made.
		configurer.setShowCoolBar(true);
		configurer.setShowMenuBar(true);
		// Without the indicator there is no progress service, and the burns' progress dialogs have
		// nowhere to show.
		configurer.setShowProgressIndicator(true);
		// The platform's hook runs after the flags above are set.
		PlatformUIActivator.getDefault().preWindowOpen();
	}

	@Override
	public void postWindowOpen() {
		// Runs once the window is open.
		PlatformUIActivator.getDefault().postWindowOpen();
	}
}
