/*
 * Keeps the OSGi bundle context in a static field while the bundle runs. Start stores it and stop
 * clears it, so getContext returns null before start and after stop.
 */
package org.quanenix.exceptions;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	private static void registerContext(BundleContext bc) {
		context = bc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		registerContext(bundleContext);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Clearing the field on stop means later getContext calls see null rather than the context
		// of a stopped bundle.
		registerContext(null);
	}

}
