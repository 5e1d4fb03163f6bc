package org.quanenix.preferences;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "org.verdor.preferences"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	/**
	 * getDefault returns null before start completes and after stop begins.
	 */
	private static void registerActivator(Activator ac) {
		plugin = ac;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		IWorkbench workbench = PlatformUI.getWorkbench();
		// On workbench shutdown, unsaved partition tables are offered for saving.
		workbench.addWorkbenchListener(new IWorkbenchListener() {

			@Override
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				// False means no cancel option, and returning true never vetoes the shutdown.
				BurnState.INSTANCE.promptToSave(false);
				return true;
			}

			@Override
			public void postShutdown(IWorkbench workbench) {

			}

		});

		// Registered last, so getDefault stays null while start is still running.
		registerActivator(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so getDefault no longer hands out a stopping plug-in.
		registerActivator(null);
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
