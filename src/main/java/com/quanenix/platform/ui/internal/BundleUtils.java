/*
 * Wraps OSGi bundle administration for the UI: finding bundles by symbolic name or numeric id,
 * starting, stopping, enabling and disabling them, and explaining why one failed to resolve. Most
 * static methods use the PlatformAdmin state and bundle context of PlatformCoreActivator. The
 * lazily created singleton keeps its own service trackers for PackageAdmin and PlatformAdmin,
 * opened on the UI activator's context. The class also maps perspective ids to bundle ids and
 * closes a tool's perspective. It decides whether a tool or perspective suits the current chip by
 * matching the chip's tool ids against a fixed table that pairs tools with perspectives.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.internal.HelpPlugin;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.resolver.VersionConstraint;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class BundleUtils {

	/**
	 * Two parallel rows: row 0 holds tool ids and row 1 holds the perspective id at the same
	 * index. isExistentTool relies on both rows keeping the same length and order.
	 */
	public static final String[][] TOOLS_AND_CLASSES_ARR = {
			{"BurnTool", "FastplayBinTool", "LoaderBinTool", "RegBinTool", "VRCTool", "PanelBinTool"},
			{"com.quanenix.burn.perspectives.FastbootPerspective", "com.quanenix.fastplay.perspectives.FastplayPerspective",
					"com.quanenix.loader.perspectives.Perspective", "com.quanenix.regbin.perspectives.RegbinPerspective",
					"com.quanenix.vrc.perspectrives.Perspective", "com.quanenix.panel.perspectives.PanelPerspective"}
	};


	public static final String PACK_NAME = "com.quanenix";
	/**
	 * Filled only through insertMapping. Keys are perspective ids and values are numeric bundle
	 * ids held as strings.
	 */
	public static final Map<String, String> PERS_BUNDLE_ID_MAP = new HashMap<String, String>();

	private static BundleUtils instance;

	private ServiceTracker packageAdminTracker;
	private ServiceTracker platformAdminTracker;

	/**
	 * Turns a perspective id into the decimal string of the contributing bundle's id, so bundle 42
	 * gives "42". Returns null when the perspective or its plugin bundle is not found.
	 */
	public static String findBundleIDByPersID(final PerspectiveRegistry perspectiveReg,
			final String id) {

		final PerspectiveDescriptor perspective = (PerspectiveDescriptor) perspectiveReg
				.findPerspectiveWithId(id);

		String bundleId = null;
		if (perspective != null) {
			final Bundle bundle = Platform.getBundle(perspective.getPluginId());
			if (bundle != null) {
				bundleId = String.valueOf(bundle.getBundleId());
			}

		}
		return bundleId;
	}

	/**
	 * Null or empty bundle ids are dropped, so a null result from findBundleIDByPersID can be
	 * passed straight in without creating an entry. An existing key is overwritten.
	 */
	public static synchronized void  insertMapping(final String persID, final String bundleID) {
		if ((bundleID != null) && (bundleID.length() > 0)) {
			PERS_BUNDLE_ID_MAP.put(persID, bundleID);
		}
	}

	private BundleUtils(BundleContext context) {
		packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
		packageAdminTracker.open();


		platformAdminTracker = new ServiceTracker(context, PlatformAdmin.class.getName(), null);
		platformAdminTracker.open();
	}

	/**
	 * Builds the single instance on the first call. The method is synchronized so that concurrent
	 * first calls create only one pair of trackers. The UI activator must already be started,
	 * because its context is read here.
	 */
	public static synchronized BundleUtils getInstance() {
		if (instance == null) {
			instance = new BundleUtils(PlatformUIActivator.getDefault().getContext());
		}
		return instance;
	}

	/**
	 * Returns null when no PlatformAdmin service is currently tracked. Otherwise it returns the
	 * non-mutable state that getState(false) asks for.
	 */
	public State getBundlesState() {
		PlatformAdmin platformAdmin = getPlatformAdmin();
		if (platformAdmin == null) {
			return null;
		} else {
			return platformAdmin.getState(false);
		}
	}

	public PackageAdmin getPackageAdmin() {
		if (packageAdminTracker == null) {
			return null;
		}

		return (PackageAdmin) packageAdminTracker.getService();
	}

	public PlatformAdmin getPlatformAdmin() {
		if (platformAdminTracker == null) {
			return null;
		}

		return (PlatformAdmin) platformAdminTracker.getService();
	}

	/**
	 * Looks the bundle up by numeric id in the core activator's context. A BundleException thrown
	 * by start reaches the caller.
	 */
	public static void startBundle(long id) throws BundleException {
		PlatformCoreActivator.getDefault().getBundleContext().getBundle(id).start();
	}

	public static void stopBundle(long id) throws BundleException {
		PlatformCoreActivator.getDefault().getBundleContext().getBundle(id).stop();
	}

	/**
	 * Does nothing when no bundle with this symbolic name is present in the resolver state.
	 */
	public static void startBundle(String name) throws BundleException {
		if (getBundleId(name) != null) {
			startBundle(getBundleId(name));
		}
	}

	public static void stopBundle(String name) throws BundleException {
		if (getBundleId(name) != null) {
			stopBundle(getBundleId(name));
		}
	}

	/**
	 * Returns the boxed id, or null when the state has no bundle with that symbolic name.
	 */
	public static Long getBundleId(String name) {
		BundleDescription descr = PlatformCoreActivator.getDefault().getPlatformAdmin().getState(false)
				.getBundle(name, null);
		return descr == null ? null : descr.getBundleId();
	}

	/**
	 * A tool that lists no plugins counts as enabled. Otherwise only the first listed plugin's
	 * bundle is checked.
	 */
	public static boolean isToolEnabled(ToolDescriptor tool) {
		List list = tool.getPlugins();
		if (list.size() == 0) {
			return true;
		}
		return isBundleEnabled(((ToolDescriptor.PluginDetail) list.get(0)).getPluginId());
	}

	/**
	 * A tool counts as registered when RegisterUtils finds a registration date in its properties.
	 */
	public static boolean isToolRegistered(ToolDescriptor tool) {
		Date d = RegisterUtils.getRegisterDate(tool.getProperties());
		if (d != null) {
			return true;
		}
		return false;
	}

	/**
	 * A symbolic name that is not present in the state counts as disabled.
	 */
	public static boolean isBundleEnabled(String name) {
		State state = PlatformCoreActivator.getDefault().getPlatformAdmin().getState(false);
		BundleDescription descr = state.getBundle(name, null);
		if (descr != null) {
			return isBundleEnabled(descr.getBundle());
		} else {
			return false;
		}
	}

	/**
	 * A bundle is enabled exactly when the state records no DisabledInfo for it. A null state or a
	 * null bundle counts as disabled.
	 */
	public static boolean isBundleEnabled(Bundle bundle) {
		PlatformAdmin plaformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		State state = plaformAdmin.getState(false);
		if (state == null || bundle == null) {
			return false;
		}
		BundleDescription description = state.getBundle(bundle.getBundleId());
		return state.getDisabledInfos(description).length == 0;
	}

	public static void setBundleEnabled(String name, boolean enabled) {
		Long bundleId = getBundleId(name);
		if (bundleId != null) {
			setBundleEnabled(bundleId.longValue(), enabled);
		}
	}

	/**
	 * Enabling removes every DisabledInfo recorded for the bundle, and disabling adds one new
	 * DisabledInfo. Either way the bundle's packages are then refreshed and the help
	 * table-of-contents cache is cleared. An id that is not in the state returns before any
	 * change.
	 */
	public static void setBundleEnabled(long id, boolean enabled) {
		State state = PlatformCoreActivator.getDefault().getState();
		BundleDescription desc = state.getBundle(id);
		if (desc == null) {
			return;
		}
		if (enabled) {
			// enable
			DisabledInfo[] infos = state.getDisabledInfos(desc);
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
					platformAdmin.removeDisabledInfo(infos[i]);
				}
			}
		} else {
			// disable
			DisabledInfo info = new DisabledInfo("org.eclipse.pde.ui", "Disabled via PDE", desc);
			PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
			platformAdmin.addDisabledInfo(info);
		}

		Bundle b = PlatformCoreActivator.getDefault().getBundleContext().getBundle(id);

		// The package refresh is skipped when no PackageAdmin is available.
		PackageAdmin packageAdmin = PlatformCoreActivator.getDefault().getPackageAdmin();
		if (packageAdmin != null) {
			packageAdmin.refreshPackages(new Bundle[] { b });
		}

		// A failure while clearing the help cache is swallowed so that the enable or disable step
		// still finishes.
		try {
			HelpPlugin.getTocManager().clearCache();
		}

		// silently ignore exceptions
		catch (Exception e) {
			;
		}
	}

	/**
	 * Closes only the first perspective id the tool declares. A tool that declares none is left
	 * alone.
	 */
	public static synchronized void closeToolPerspective(ToolDescriptor tool) {
		Map<String, IExtension> reg = PerspectiveUtil.loadPerspectiveRegistry();
		List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(tool, reg);
		if (ids.size() == 0) {
			return;
		}

		String id = ids.get(0);
		PerspectiveUtil.closePerpective(id);
	}

	/**
	 * The registry is looked up with the plugin bundle's Bundle-Name header, not its symbolic
	 * name. If there is no entry, or the entry declares no ids, nothing is closed.
	 */
	public static synchronized void closeToolPerspective(Map<String, IExtension> perspectiveRegistry, Plugin plugin) {
		IExtension ext = perspectiveRegistry.get(plugin.getBundle().getHeaders().get("Bundle-Name"));
		if (ext == null) {
			return;
		}

		List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(ext);
		if (ids.isEmpty()) {
			return;
		}

		String id = ids.get(0);
		PerspectiveUtil.closePerpective(id);
	}

	/**
	 * Gathers the bundle's resolver errors and unsatisfied constraints as WARNING children of one
	 * MultiStatus. When neither source reports anything, the MultiStatus has no children.
	 */
	public MultiStatus diagnoseBundleStatus(long id) {
		PlatformAdmin plaformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		State state = plaformAdmin.getState(false);
		BundleDescription desc = state.getBundle(id);

		PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		VersionConstraint[] unsatisfied = platformAdmin.getStateHelper().getUnsatisfiedConstraints(desc);
		ResolverError[] resolverErrors = platformAdmin.getState(false).getResolverErrors(desc);

		MultiStatus problems = new MultiStatus("com.quanenix.platform.core", 1,
				Messages.BundleUtils_0, null);
		for (int i = 0; i < resolverErrors.length; i++) {
			// skip missing-constraint errors, those are reported through the unsatisfied constraints below
			if ((resolverErrors[i].getType() & 0x8007) == 0) {
				IStatus status = new Status(IStatus.WARNING, "com.quanenix.platform.core",
						resolverErrors[i].toString());
				problems.add(status);
			}
		}
		for (int i = 0; i < unsatisfied.length; i++) {
			IStatus status = new Status(IStatus.WARNING, "com.quanenix.platform.core",
					MessageHelper.getResolutionFailureMessage(unsatisfied[i]));
			problems.add(status);
		}

		return problems;
	}

	// Builds readable messages for unresolved bundle constraints
	static class MessageHelper {
		/**
		 * Throws IllegalArgumentException for a constraint that is already resolved. Otherwise it
		 * picks the message by constraint kind: imported package, optional required bundle,
		 * mandatory required bundle, or any other kind.
		 */
		public static String getResolutionFailureMessage(VersionConstraint unsatisfied) {
			if (unsatisfied.isResolved()) {
				throw new IllegalArgumentException();
			}

			if (unsatisfied instanceof ImportPackageSpecification) {
				return NLS.bind(Messages.BundleUtils_1, toString(unsatisfied));
			} else if (unsatisfied instanceof BundleSpecification) {
				if (((BundleSpecification) unsatisfied).isOptional()) {
					return NLS.bind(Messages.BundleUtils_2, toString(unsatisfied));
				}
				return NLS.bind(Messages.BundleUtils_3, toString(unsatisfied));
			} else {
				return NLS.bind(Messages.BundleUtils_4, toString(unsatisfied));
			}
		}

		/**
		 * Returns the bare name when there is no range. Otherwise it joins them, so name "a.b"
		 * with range r gives "a.b_" followed by r's string form.
		 */
		private static String toString(VersionConstraint constraint) {
			VersionRange versionRange = constraint.getVersionRange();
			if (versionRange == null) {
				return constraint.getName();
			}

			return constraint.getName() + '_' + versionRange;
		}
	}

	/**
	 * Returns the first bundle with this symbolic name whose state lacks the UNINSTALLED bit.
	 * Returns null when PackageAdmin is missing or no bundle qualifies.
	 */
	public Bundle getBundle(String symbolicName) {
		PackageAdmin packageAdmin = getPackageAdmin();
		if (packageAdmin == null) {
			return null;
		}
		Bundle[] bundles = packageAdmin.getBundles(symbolicName, null);
		if (bundles == null) {
			return null;
		}
		for (int i = 0; i < bundles.length; i++) {
			if ((bundles[i].getState() & (Bundle.UNINSTALLED)) == 0) {
				return bundles[i];
			}
		}
		return null;
	}
	
	/**
	 * True only when the chip lists at least one suitable tool id and that list contains the
	 * tool's "build.id" property.
	 */
	public static boolean suitableForChip(ToolDescriptor tool,String chip){
		Chips chips = DeviceManager.getCurrentChips();
		ArrayList<String> suiltableToolIDs =  chips.getSuitableToolIDs(chip);
		if(suiltableToolIDs != null && suiltableToolIDs.size() > 0){
			if(suiltableToolIDs.contains(tool.getProperties().get("build.id"))){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Each tool id that the current device's chip supports is looked up in row 0 of
	 * TOOLS_AND_CLASSES_ARR, and the perspective at the same index in row 1 is compared with
	 * packId. For example, supported ids ["Flasher"] become ["BurnTool"], which matches index 0,
	 * so the result is true only for the first perspective id in row 1.
	 */
	public static boolean isExistentTool(String packId) {
		Chips chips = DeviceManager.getCurrentChips();
		IDeviceManager dm = DeviceManager.getInstance();
		ArrayList<String> suiltableToolIDs = chips.getSuitableToolIDs(dm.getCurrentDevice()); // 获取芯片支持的工具id号
		if(!suiltableToolIDs.isEmpty() && "Flasher".equals(suiltableToolIDs.get(0))) {
			suiltableToolIDs.set(0, "BurnTool");  // 若为Flasher，则用BurnTool替换
		}

		String[] toolsMap = TOOLS_AND_CLASSES_ARR[0];
		String[] classMap = TOOLS_AND_CLASSES_ARR[1];
		
		for(int i=0; i<suiltableToolIDs.size(); i++) {
			for(int j=0; j<toolsMap.length; j++) {
				if(suiltableToolIDs.get(i).equals(toolsMap[j]) && classMap[j].equals(packId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the perspective's id as the packId for isExistentTool.
	 */
	public static boolean isSuitForTool(PerspectiveDescriptor perspective) {
		return isExistentTool(perspective.getId());
	}

}
