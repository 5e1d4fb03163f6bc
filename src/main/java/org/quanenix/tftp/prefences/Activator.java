/*
 * OSGi bundle activator that publishes the running instance through a static field while the
 * bundle is active, so TFTPPreferences can reach its preference store.
 */
package org.quanenix.tftp.prefences;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.quanenix.tftp";

	private static Activator activator;

	public static Activator getActivator() {
		return activator;
	}

	public static void setActivator(Activator activator) {
		Activator.activator = activator;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		setActivator(this);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first, so callers see null once stopping begins.
		setActivator(null);
		super.stop(context);
	}
}
