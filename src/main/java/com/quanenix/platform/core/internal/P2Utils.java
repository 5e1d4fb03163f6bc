/*
 * Works with the running installation's p2 profile. updateProfile gets a provisioning agent and
 * resolves the profile ID from a bundle-context property, falling back to BUCKMINSTER and storing
 * it as a system property. If the profile's cache path differs from the canonical install
 * location, it rewrites the install folder and cache to that location, marks the profile roaming
 * and deletes the DEFAULT_PREFERENCES_DIRNAME subdirectory of its data directory. getProfile
 * resolves the same ID without changing anything. The three string constants are produced by
 * StringConstants.decode when the class loads.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.EngineActivator;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * This class is meant to be a utility for anything to do with eclipse's P2
 */
public class P2Utils {
	private static String DEFAULT_PREFERENCES_DIRNAME = StringConstants.decode("856865407720982734707"); //$NON-NLS-1$

	private static String BUCKMINSTER = StringConstants.decode("80343454941683828890297714"); //$NON-NLS-1$

	private static String ECLIPSE_P2_PROFILE = StringConstants.decode("8832172937528445164687600416771833374272613"); //$NON-NLS-1$

	// Point the p2 profile at the current install location
	public static void updateProfile() {
		// Any failure in this lookup, including a missing agent provider or unknown profile, is
		// logged through the core plugin's ErrorLog rather than thrown.
		try {
			PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();
			IProvisioningAgentProvider agentProvider = bucky
					.getService(IProvisioningAgentProvider.class);
			IProvisioningAgent agent = agentProvider.createAgent(null);

			String profileId = bucky.getBundle().getBundleContext()
					.getProperty(ECLIPSE_P2_PROFILE);
			if (profileId == null) {
				profileId = BUCKMINSTER;
				System.setProperty(ECLIPSE_P2_PROFILE, profileId);
			}

			updateProfile(agent, profileId);
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(
					e.getMessage(), e);
		}
	}

	/**
	 * Returns early when there is no install location or when the stored cache path already equals
	 * the install path ignoring case, so an up-to-date profile is left alone. A profile ID with no
	 * registered profile leaves profile null, and the resulting exception reaches the public
	 * method's catch.
	 */
	private static void updateProfile(IProvisioningAgent agent, String profileId) {
		IProfileRegistry profileRegistry = (IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = (IProfile) profileRegistry.getProfile(profileId);

		Location installLocation = (Location) ServiceHelper.getService(
				EngineActivator.getContext(), Location.class.getName(),
				Location.INSTALL_FILTER);

		if (installLocation == null) {
			return;
		}

		File location = new File(installLocation.getURL().getPath());

		String propCache = profile
				.getProperty(IProfile.PROP_CACHE);

		// An IOException while canonicalizing only prints a trace and falls through to the rewrite
		// below.
		try {

			if (propCache != null
					&& propCache.equalsIgnoreCase(location.getCanonicalPath())) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only the concrete Profile and SimpleProfileRegistry types are modified; other
		// implementations are left unchanged.
		if (profile instanceof Profile
				&& profileRegistry instanceof SimpleProfileRegistry) {

			SimpleProfileRegistry reg = (SimpleProfileRegistry) profileRegistry;
			Profile p = (Profile) profile;

			File profileDataDirectory = reg.getProfileDataDirectory(profileId);
			FileUtils.deleteAll(new File(profileDataDirectory,
					DEFAULT_PREFERENCES_DIRNAME));

			// The property changes happen while the profile is locked, and updateProfile persists
			// them through the registry before the lock is released.
			reg.lockProfile(p);

			try {
				p.setProperty(IProfile.PROP_INSTALL_FOLDER,
						location.getCanonicalPath());
				p.setProperty(IProfile.PROP_CACHE,
						location.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}

			p.setProperty(IProfile.PROP_ROAMING, "true"); //$NON-NLS-1$
			reg.updateProfile(p);
			reg.unlockProfile(p);
		}
	}

	/**
	 * Resolves the ID exactly as updateProfile does and returns the registered profile, or null if
	 * the registry has none; exceptions reach the caller.
	 */
	public static IProfile getProfile() throws Exception {
		PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();

		IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) bucky
				.getService(IProvisioningAgentProvider.class);

		IProvisioningAgent agent = agentProvider.createAgent(null);

		String profileId = bucky.getBundle().getBundleContext()
				.getProperty(ECLIPSE_P2_PROFILE);
		if (profileId == null) {
			profileId = BUCKMINSTER;
			System.setProperty(ECLIPSE_P2_PROFILE, profileId);
		}

		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		IProfile profile = profileRegistry.getProfile(profileId);

		return profile;
	}

	/**
	 * Returns the canonical install path, null when no install Location service is found, and an
	 * empty string when canonicalizing fails. The service is looked up through the core plugin's
	 * bundle context.
	 */
	public static String getIntallDestination() {
		Location installLocation = (Location) ServiceHelper.getService(PlatformCoreActivator.getBundleContext(), Location.class.getName(),
				Location.INSTALL_FILTER);

		if (installLocation == null) {
			return null;
		}

		File location = new File(installLocation.getURL().getPath());

		try {
			return location.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}	
}
