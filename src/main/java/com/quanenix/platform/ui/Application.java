package com.quanenix.platform.ui;

import com.quanenix.platform.ui.update.UpdateFileChecker;
import com.quanenix.platform.ui.update.UpdateFileInstaller;
import com.quanenix.platform.ui.update.UpdateTipsWindow;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The platform's Eclipse application: runs the workbench and asks the launcher for a restart when the workbench does
 * (language switch, device list replaced).
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			applyQueuedUpdates(display);
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/**
	 * Installs the tool updates queued in the install area's updates/ folder: UpdateFileChecker, then (if it found
	 * any) UpdateFileInstaller, each in its own thread while its UpdateTipsWindow shows.
	 */
	private void applyQueuedUpdates(Display display) {
		runWithTips(display, UpdateFileChecker.INSTANCE, true);
		if (!UpdateFileChecker.INSTANCE.getUpdateFileList().isEmpty()) {
			runWithTips(display, UpdateFileInstaller.INSTANCE, false);
		}
	}

	private void runWithTips(Display display, Runnable job, boolean isCheck) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				job.run();
				display.wake();
			}
		}).start();
		new UpdateTipsWindow(isCheck).open();
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
