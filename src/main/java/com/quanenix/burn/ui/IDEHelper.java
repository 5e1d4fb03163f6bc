package com.quanenix.burn.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench helpers of the burn tool's UI.
 */
public class IDEHelper {

	/**
	 * Brings the workbench window to the front (restoring it when minimized) so that the dialog opened next is seen.
	 * Must run on the UI thread.
	 */
	public static void preOpenDialog() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			if (windows.length == 0) {
				return;
			}
			window = windows[0];
		}
		Shell shell = window.getShell();
		if (shell.getMinimized()) {
			shell.setMinimized(false);
		}
		shell.forceActive();
	}
}
