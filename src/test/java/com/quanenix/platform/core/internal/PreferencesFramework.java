package com.quanenix.platform.core.internal;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts an Equinox framework (system bundle only) with the preferences service and
 * the runtime's service lookup on it, so that instance-scope preferences work in a
 * test, kept in memory.
 */
final class PreferencesFramework {

	private static Framework framework;

	static synchronized BundleContext start() throws Exception {
		// Started once per JVM. Later calls return the same context, so several test classes can
		// share it.
		if (framework == null) {
			Map<String, String> props = new HashMap<>();
			props.put(Constants.FRAMEWORK_STORAGE, Paths.get("target", "osgi-preferences").toString());
			// @none gives no instance area on disk, so instance-scope preferences are not written
			// to a workspace.
			props.put("osgi.instance.area", "@none");
			// The first FrameworkFactory on the class path. If there is none, next() throws
			// NoSuchElementException.
			framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
			framework.start();
			// No bundles are installed, so the preferences and runtime activators are started by
			// hand on the system bundle's context.
			new org.eclipse.core.internal.preferences.Activator().start(framework.getBundleContext());
			org.eclipse.core.internal.runtime.InternalPlatform.getDefault().start(framework.getBundleContext());
		}
		return framework.getBundleContext();
	}
}
