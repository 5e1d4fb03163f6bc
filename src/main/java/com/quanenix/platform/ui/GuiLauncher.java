package com.quanenix.platform.ui;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox and the platform application (gui.sh puts it on the class path beside org.eclipse.osgi) and exits
 * with the application's exit code: 23 (IApplication.EXIT_RESTART) asks gui.sh to start it again. Unlike
 * EclipseStarter.main it shuts the framework down when the application ends.
 */
public class GuiLauncher {

	public static void main(String[] args) throws Exception {
		Object result = EclipseStarter.run(args, null);
		System.exit(result instanceof Integer ? (Integer) result : 13);
	}
}
