/*
 * Builds the initial page layout. It hides the editor area, gives almost all of the space to a
 * welcome view that cannot be closed, and adds one show-view shortcut and three new-wizard
 * shortcuts.
 */
package com.quanenix.platform.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory{
	public static final String ID = "com.quanenix.platform.ui.Perspective";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// For a LEFT split the new view gets the stated ratio of the reference area. 0.95 is the
		// largest ratio the layout allows, so the welcome view takes 95%.
		layout.addView("com.quanenix.platform.ui.view.welcome",
				IPageLayout.LEFT, 0.95f, layout.getEditorArea());
		// This lookup uses the same id string as addView above; if the two differ, the view stays
		// closeable.
		layout.getViewLayout("com.quanenix.platform.ui.view.welcome").setCloseable(false);

		layout.addShowViewShortcut("org.eclipse.tm.terminal.view.TerminalView");

		layout.addNewWizardShortcut("com.quanenix.build.ui.NewBuildProjectWizard");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
	}
}
