/*
 * Manages p2 installable units for tools and the platform: it reads the running profile to find
 * installed tool and platform features, loads remote or local repositories to find units to
 * install, and installs or removes units through a p2 planner and engine. Four lists cache
 * installed units and their ToolDescriptor wrappers; initInstalledInformation fills them lazily
 * when a getter finds them empty, and they are cleared after each install or uninstall so the next
 * read reloads from the profile. installIU, uninstallIU and listRootIUs each create their own
 * agent from the activator's IProvisioningAgentProvider service, then stop it and release the
 * service before returning. Site strings become URIs through normalizeToURI, which rewrites local
 * archive paths as jar URIs.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.Messages;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.ExpressionMatchQuery;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.util.NLS;

public class ToolManager implements IToolManager {

	private static String COPYRIGHT = StringConstants.decode("1834257714965148821620"); //$NON-NLS-1$
	/**
	 * Compared case-insensitively with unit property values in isToolUnit and isPlatformUnit, so a
	 * missing property (null) never matches.
	 */
	private static String TRUE = StringConstants.decode("1953658213"); //$NON-NLS-1$

	/**
	 * Expression handed to FeatureQuery; every profile and repository scan in this class filters
	 * units through it.
	 */
	private static String ID_FEATURE_GROUP = StringConstants
			.decode("10094463917596447559979757208760261063223131799725371439"); //$NON-NLS-1$

	/**
	 * Fallback profile id used when the bundle context has no value for ECLIPSE_P2_PROFILE.
	 */
	private static String BUCKMINSTER = StringConstants.decode("80343454941683828890297714"); //$NON-NLS-1$

	/**
	 * findPlatformUpdatableUnit compares unit ids against this after stripping the FEATURE_GROUP
	 * suffix.
	 */
	public static final String Platform_Updatble_Feature = "com.quanenix.platform.update.feature"; //$NON-NLS-1$
	
	public static final String Platform_Updatble_Feature_Group = "com.quanenix.platform.update.feature.feature.group"; //$NON-NLS-1$

	private static String ID = StringConstants.decode("26980"); //$NON-NLS-1$
	private static String ZIP = StringConstants.decode("779774320"); //$NON-NLS-1$
	private static String UPD = StringConstants.decode("779448420"); //$NON-NLS-1$
	private static String TOOL_PLUGINS = StringConstants.decode("36034978083527504076355497587"); //$NON-NLS-1$
	/**
	 * Suffix on feature-group ids; getToolInfo and findPlatformUpdatableUnit strip it, while
	 * getRootIUs appends it when missing.
	 */
	public static final String FEATURE_GROUP = StringConstants.decode("941103490146189284522303861781872"); //$NON-NLS-1$
	private static String ECLIPSE_P2_PROFILE = StringConstants.decode("8832172937528445164687600416771833374272613"); //$NON-NLS-1$
	private static String LICENSE = StringConstants.decode("30515173109166949"); //$NON-NLS-1$
	private static String PLATFORM_PROPERTY = StringConstants.decode("341953090008327039971949"); //$NON-NLS-1$
	private static String JAR = StringConstants.decode("778723698"); //$NON-NLS-1$
	private static String TOOL_PROPERTY = StringConstants.decode("79617225355116"); //$NON-NLS-1$
	private static String VERSION = StringConstants.decode("33325589488824174"); //$NON-NLS-1$

	// returned when planning or executing was cancelled
	public static final int EXIT_FORCED = 2;
	public static final int EXIT_FAIL = 1;
	/**
	 * Returned by planAndExecute only when both planning and execution finish without a cancel or
	 * error status.
	 */
	public static final int EXIT_OK = 0;

	/**
	 * Cache of installed tool units; initInstalledInformation always fills it in step with
	 * installedTools, one descriptor per unit.
	 */
	private final List<IInstallableUnit> installedToolIUs = new ArrayList<IInstallableUnit>();
	private final List<IInstallableUnit> installedPlatformIUs = new ArrayList<IInstallableUnit>();
	private final List<ToolDescriptor> installedTools = new ArrayList<ToolDescriptor>();
	/**
	 * Cache of platform descriptors, kept in step with installedPlatformIUs.
	 */
	private final List<ToolDescriptor> installedPlatforms = new ArrayList<ToolDescriptor>();

	/**
	 * Empties all four caches; the next getter call that finds its list empty reloads from the
	 * profile.
	 */
	public void clearInstalledInformation() {
		installedToolIUs.clear();
		installedPlatformIUs.clear();
		installedTools.clear();
		installedPlatforms.clear();
	}

	/**
	 * Rebuilds the caches from the current profile; a null profile leaves them empty, and any
	 * exception is logged rather than thrown, so callers see empty lists instead of an error.
	 */
	private void initInstalledInformation() {
		clearInstalledInformation();
		try {
			IProfile profile = P2Utils.getProfile();
			if (profile == null) {
				return;
			}
			for (IInstallableUnit iu : profile.query(new FeatureQuery(), null)) {
				// The else-if means a unit that is both a tool and a platform is recorded only as
				// a tool.
				if (isToolUnit(iu)) {
					installedToolIUs.add(iu);
					installedTools.add(new ToolDescriptor(iu));
				} else if (isPlatformUnit(iu)) {
					installedPlatformIUs.add(iu);
					installedPlatforms.add(new ToolDescriptor(iu));
				}
			}
		} catch (Exception e) {
			ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	@Override
	public Map<String, String> getToolInfo(IInstallableUnit iu) {
		Map<String, String> map = new HashMap<String, String>();
		String id = iu.getId();
		if (id.endsWith(FEATURE_GROUP)) {
			// Drops a fixed 14 characters from the end of ids that end with FEATURE_GROUP, so the
			// map holds the bare feature id.
			id = id.substring(0, id.length() - 14);
		}
		map.put(ID, id);
		if (iu.getVersion() != null)
			map.put(VERSION, iu.getVersion().toString());
		if (iu.getCopyright() != null)
			map.put(COPYRIGHT, iu.getCopyright().getBody());

		// Only the first license from the iterator is kept; any others are ignored.
		if (iu.getLicenses() != null && iu.getLicenses().size() > 0) {
			Iterator<ILicense> itor = iu.getLicenses().iterator();
			map.put(LICENSE, itor.next().getBody());
		}
		Map<String, String> props = iu.getProperties();
		if (props != null) {
			Set<Map.Entry<String, String>> keys = props.entrySet();
			for (Map.Entry<String, String> key : keys) {
				map.put(key.getKey(), key.getValue());
			}
		}
		return map;
	}

	/**
	 * Returns the first installed platform descriptor, reloading the cache once if it is empty;
	 * null when the profile holds no platform unit.
	 */
	@Override
	public ToolDescriptor findPlatformTool() throws Exception {
		if (installedPlatforms.size() == 0) {
			initInstalledInformation();
		}
		if (installedPlatforms.size() == 0) {
			return null;
		}
		return installedPlatforms.get(0);
	}

	/**
	 * Looks up a unit in the running profile by id and version string; null when there is no
	 * profile or no match.
	 */
	@Override
	public IInstallableUnit findInstallIU(String id, String ver) throws Exception {
		IProfile profile = P2Utils.getProfile();
		if (profile == null) {
			return null;
		}
		Version version = Version.create(ver);
		IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(id, version);
		// When Version.create yields null, the query is wrapped in a latest query so only the
		// highest matching version is returned.
		if (version == null) {
			query = QueryUtil.createLatestQuery(query);
		}
		IQueryResult<IInstallableUnit> roots = profile.query(query, null);

		if (!roots.isEmpty()) {
			return roots.iterator().next();
		}
		return null;
	}

	/**
	 * Installs one unit from the repository at url into the running profile and returns one of the
	 * EXIT codes; planning or execution errors surface as CoreException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public int installIU(String url, IInstallableUnit iu, IProgressMonitor monitor) throws Exception {
		P2Utils.updateProfile();

		URI site = getSite(url);
		// create a P2 agent (a Java representation of the P2 bundle)
		PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();
		IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) bucky
				.getService(IProvisioningAgentProvider.class);
		IProvisioningAgent agent = agentProvider.createAgent(null);
		// referencing the currently running profile
		String profileId = bucky.getBundle().getBundleContext().getProperty(ECLIPSE_P2_PROFILE);
		// With no profile id in the bundle context, the fallback id is used and also set as a
		// system property, so later reads of the same key see it.
		if (profileId == null) {
			profileId = BUCKMINSTER;
			System.setProperty(ECLIPSE_P2_PROFILE, profileId);
		}

		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);

		try {
			IProfile profile = profileRegistry.getProfile(profileId);

			// creating a request to change (by adding) IUs
			ProfileChangeRequest request = new ProfileChangeRequest(profile);
			// Marking the unit as a root keeps it installed in its own right rather than only as a
			// dependency of another unit.
			request.setInstallableUnitProfileProperty(iu, "org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString());
			// Install folder and cache both point at the same install destination.
			request.setProfileProperty("org.eclipse.equinox.p2.installFolder", P2Utils.getIntallDestination());
			request.setProfileProperty("org.eclipse.equinox.p2.cache", P2Utils.getIntallDestination());

			// request the installation of the unit
			request.add(iu);

			// createContext returns null when there is no install destination, in which case the
			// planner receives no explicit context.
			return planAndExecute(agent, profile, request, createContext(agent, site), monitor);
		} finally {
			// Runs on success and failure alike: the agent is stopped, the provider service
			// released and the caches cleared so later getters reload the changed profile.
			agent.stop();
			bucky.ungetService(agentProvider);
			clearInstalledInformation();
		}
	}

	/**
	 * Creates and returns a fresh agent after refreshing the profile; returns null if creation
	 * throws. The agent is returned unstopped, so stopping it falls to the caller.
	 */
	@Override
	public IProvisioningAgent getAgent() {
		P2Utils.updateProfile();

		// create a P2 agent (a Java representation of the P2 bundle)
		PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();
		IProvisioningAgent agent = null;
		try {
			IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) bucky
					.getService(IProvisioningAgentProvider.class);
			agent = agentProvider.createAgent(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return agent;
	}

	@Override
	public URI getSite(String url) {
		String p2Repos = url;
		URI site = normalizeToURI(p2Repos);
		return site;
	}

	/**
	 * Removes one unit from the running profile with the same profile lookup and cleanup as
	 * installIU, but with no provisioning context and no profile refresh first.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public int uninstallIU(IInstallableUnit iu, IProgressMonitor monitor) throws Exception {
		// create a P2 agent (a Java representation of the P2 bundle)
		PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();
		IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) bucky
				.getService(IProvisioningAgentProvider.class);
		IProvisioningAgent agent = agentProvider.createAgent(null);
		// referencing the currently running profile
		String profileId = bucky.getBundle().getBundleContext().getProperty(ECLIPSE_P2_PROFILE);
		if (profileId == null) {
			profileId = BUCKMINSTER;
			System.setProperty(ECLIPSE_P2_PROFILE, profileId);
		}
		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);

		try {
			IProfile profile = profileRegistry.getProfile(profileId);

			// creating a request to change (by removing ) IUs
			ProfileChangeRequest request = new ProfileChangeRequest(profile);
			request.setInstallableUnitProfileProperty(iu, "org.eclipse.equinox.p2.type.root", Boolean.TRUE.toString());

			request.remove(iu);

			final ProvisioningContext context = null;
			return planAndExecute(agent, profile, request, context, monitor);

		} finally {
			agent.stop();
			bucky.ungetService(agentProvider);
			clearInstalledInformation();
		}
	}

	/**
	 * Returns the live cached list, not a copy, reloading it first when empty.
	 */
	@Override
	public List<IInstallableUnit> getInstalledToolIUs() {
		if (installedToolIUs.size() == 0) {
			initInstalledInformation();
		}
		return installedToolIUs;
	}

	@Override
	public List<IInstallableUnit> getInstalledToolAndPlatformIUs() {
		// Reloads when either list is empty, so a profile without any platform unit triggers a
		// reload on every call.
		if (installedToolIUs.size() == 0 || installedPlatformIUs.size() == 0) {
			initInstalledInformation();
		}
		List<IInstallableUnit> list = new ArrayList<IInstallableUnit>();
		list.addAll(installedToolIUs);
		list.addAll(installedPlatformIUs);
		return list;
	}

	/**
	 * Plans the request, then runs it through the engine. At both stages a CANCEL status returns
	 * EXIT_FORCED and an ERROR status throws CoreException; warning and info statuses go on.
	 */
	@SuppressWarnings("restriction")
	static int planAndExecute(IProvisioningAgent agent, IProfile profile, ProfileChangeRequest request,
			ProvisioningContext context, IProgressMonitor monitor) throws CoreException {
		IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
		IProvisioningPlan plan = planner.getProvisioningPlan(request, context, monitor);

		IStatus status = plan.getStatus();
		if (status.getSeverity() == IStatus.CANCEL)
			return ToolManager.EXIT_FORCED;
		else if (status.getSeverity() == IStatus.ERROR)
			throw new CoreException(status);

		// execute the plan to install the tool
		IPhaseSet set = PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_COLLECT,
				PhaseSetFactory.PHASE_UNCONFIGURE, PhaseSetFactory.PHASE_UNINSTALL, PhaseSetFactory.PHASE_PROPERTY,
				PhaseSetFactory.PHASE_INSTALL, PhaseSetFactory.PHASE_CONFIGURE });
		IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
		status = engine.perform(plan, set, monitor);
		if (status.getSeverity() == IStatus.CANCEL)
			return ToolManager.EXIT_FORCED;
		else if (status.getSeverity() == IStatus.ERROR)
			throw new CoreException(status);
		return ToolManager.EXIT_OK;
	}

	/**
	 * Builds a context whose artifact repositories are the site followed by the local install
	 * destination; returns null when there is no install destination.
	 */
	static ProvisioningContext createContext(IProvisioningAgent agent, URI site) throws URISyntaxException {
		if (P2Utils.getIntallDestination() == null) {
			return null;
		}
		URI dest = new File(P2Utils.getIntallDestination()).toURI();
		URI[] repoLocations = { site, dest };
		ProvisioningContext context = new ProvisioningContext(agent);
		context.setArtifactRepositories(repoLocations);

		return context;
	}

	/**
	 * Finds the latest unit named iuName (feature-group suffix added if missing) in the site's
	 * repository, or in the repository manager when site is null, falling back to the profile;
	 * throws when neither has it.
	 */
	@SuppressWarnings({ "cast", "unchecked", "rawtypes" })
	static IQueryResult<IInstallableUnit> getRootIUs(IProvisioningAgent agent, URI site, IProfile profile,
			String iuName, Version version, IProgressMonitor monitor) throws Exception {
		// get the root IU to be installed
		Object o;
		if (!iuName.endsWith(ToolManager.FEATURE_GROUP)) {
			iuName += ToolManager.FEATURE_GROUP;
		}
		IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(iuName, version);
		// Progress is split 100 ways: 80 for loading the repository, 10 for the repository query
		// and 10 for the profile fallback.
		SubMonitor subMon = SubMonitor.convert(monitor, 100);
		IMetadataRepositoryManager repoManager = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		if (site == null) {
			o = repoManager;
			subMon.worked(80);
		} else
			o = repoManager.loadRepository(site, subMon.newChild(80));

		IQueryResult<IInstallableUnit> roots = ((IQueryable<IInstallableUnit>) o).query(
				QueryUtil.createLatestQuery(query), subMon.newChild(10));

		if (roots.isEmpty()) {
			// The profile fallback uses the plain query, not the latest query, so it can return
			// more than one version.
			roots = profile.query(query, subMon.newChild(10));
		}
		if (roots.isEmpty()) {
			throw new Exception(Messages.ToolManager_1);
		}
		return roots;
	}

	/**
	 * Turns a site string into a URI. Spaces become %20, then local archive paths are rewritten as
	 * jar URIs; if the result is not a valid URL, the string is treated as a file path. Throws
	 * IllegalArgumentException when neither works.
	 */
	static URI normalizeToURI(String surl) {
		URL url;
		try {
			surl = surl.replace(" ", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			surl = makeLocalURIString(surl);
			url = new URL(surl);
		} catch (MalformedURLException e) {
			try {
				url = new File(surl).toURI().toURL();
			} catch (MalformedURLException e2) {
				throw new IllegalArgumentException(NLS.bind(Messages.ToolManager_0, surl));
			}
		}
		return URI.create(url.toString());
	}

	/**
	 * Returns the first tool unit among the site's latest feature units, or the first unit of any
	 * kind when none is a tool; null when the site lists none.
	 */
	@Override
	public IInstallableUnit findToolUnit(String url, IProgressMonitor monitor) throws Exception {
		IInstallableUnit[] units = listRootIUs(url, monitor);
		if (units == null || units.length == 0) {
			return null;
		}
		for (IInstallableUnit iu : units) {
			if (isToolUnit(iu)) {
				return iu;
			}
		}
		return units[0];
	}

	/**
	 * Loads the repository at url with a temporary agent and returns the latest version of each
	 * unit matched by FeatureQuery; progress is 8 parts loading and 2 querying.
	 */
	IInstallableUnit[] listRootIUs(String url, IProgressMonitor monitor) throws Exception {
		URI site = getSite(url);
		// create a P2 agent (a Java representation of the P2 bundle)
		PlatformCoreActivator bucky = PlatformCoreActivator.getDefault();
		IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) bucky
				.getService(IProvisioningAgentProvider.class);
		IProvisioningAgent agent = agentProvider.createAgent(null);
		SubMonitor subMon = SubMonitor.convert(monitor, 10);
		try {
			IMetadataRepositoryManager repoManager = (IMetadataRepositoryManager) agent
					.getService(IMetadataRepositoryManager.SERVICE_NAME);
			IQueryResult<IInstallableUnit> roots = repoManager.loadRepository(site, subMon.newChild(8)).query(
					QueryUtil.createLatestQuery(new FeatureQuery()), subMon.newChild(2));
			return roots.toArray(IInstallableUnit.class);
		} finally {
			agent.stop();
			bucky.ungetService(agentProvider);
			subMon.done();
		}
	}

	/**
	 * Returns the path rewritten by localRepoURIHelper, or unchanged when it does not parse as a
	 * URI, so normalizeToURI then fails on it or treats it as a file path.
	 */
	static String makeLocalURIString(String path) {
		// attempt to make the local repo uri into a jar uri
		try {
			URI localURI = URIUtil.fromString(path);
			return URIUtil.toUnencodedString(localRepoURIHelper(localURI));
		} catch (URISyntaxException e) {
			// do nothing if intialization fails, we will barf later
			// when we try to use the malformed repo url
		}
		return path;
	}

	/**
	 * Leaves URIs with a scheme other than file unchanged. A URI with no scheme becomes an
	 * absolute file URI, for example "repo/site" resolved against the working directory. A
	 * one-letter scheme is read as a drive letter.
	 */
	static URI localRepoURIHelper(URI location) {
		if (location == null)
			return null;

		if (location.getScheme() == null) {
			location = new File(location.getPath()).getAbsoluteFile().toURI();
		} else if (location.getScheme().length() == 1) {
			// a single-letter scheme is a drive letter, so turn it back into
			// a file path before creating the URI
			location = new File(URIUtil.toUnencodedString(location)).toURI();
		} else if (!FILE_SCHEME.equalsIgnoreCase(location.getScheme())) {
			return location;
		}

		// at this point the location must be local so optimistically add the
		// jar scheme
		String lowerCase = location.toString().toLowerCase();
		// Local locations ending in the JAR, ZIP or UPD suffix are wrapped as jar URIs with no
		// entry path; other local locations are returned as file URIs.
		if (lowerCase.endsWith(JAR) || lowerCase.endsWith(ZIP) || lowerCase.endsWith(UPD))
			return URIUtil.toJarURI(location, null);
		return location;
	}

	/**
	 * Expression query over installable units, matching each unit against the expression in
	 * ID_FEATURE_GROUP.
	 */
	static class FeatureQuery extends ExpressionMatchQuery<IInstallableUnit> {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public FeatureQuery() {
			super(IInstallableUnit.class, ID_FEATURE_GROUP);
		}
	}

	protected static final String FILE_SCHEME = "file"; //$NON-NLS-1$

	/**
	 * True when the unit's TOOL_PROPERTY equals TRUE ignoring case and ToolFilter does not flag
	 * its id.
	 */
	@Override
	public boolean isToolUnit(IInstallableUnit unit) {

		String p = unit.getProperty(TOOL_PROPERTY);
		if (TRUE.equalsIgnoreCase(p) && !ToolFilter.isToolPlatformFilterIU(unit.getId()))
			return true;
		return false;
	}

	@Override
	public boolean isPlatformUnit(IInstallableUnit unit) {
		String p = unit.getProperty(PLATFORM_PROPERTY);
		if (TRUE.equalsIgnoreCase(p))
			return true;
		return false;
	}

	/**
	 * Splits the TOOL_PLUGINS property on semicolons into a set, so duplicates collapse; "a;;b;"
	 * yields a, b and an empty string, because split drops only trailing empty parts.
	 */
	@Override
	public Set<String> getToolPlugins(IInstallableUnit iu) {
		Set<String> list = new HashSet<String>();
		String plugins = iu.getProperty(TOOL_PLUGINS);
		if (plugins != null) {
			String[] arr = plugins.split(";"); //$NON-NLS-1$
			for (String p : arr) {
				list.add(p);
			}
		}
		return list;
	}

	@Override
	public String[] getToolNames(List<ToolDescriptor> tools) {
		List<String> names = new ArrayList<String>();
		Iterator<ToolDescriptor> itor = tools.iterator();
		while (itor.hasNext()) {
			ToolDescriptor t = itor.next();
			names.add(t.getName());
		}
		String[] input = names.toArray(new String[names.size()]);
		return input;
	}

	/**
	 * Returns the live cached tool list, reloading it when empty.
	 */
	@Override
	public List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> installIUs) {

		if (installedTools.size() == 0) {
			initInstalledInformation();
		}
		return installedTools;
	}

	@Override
	public List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> installIUs) {
		// Builds a new list, with tools first and platforms after them.
		if (installedTools.size() == 0 || installedPlatforms.size() == 0) {
			initInstalledInformation();
		}
		List<ToolDescriptor> list = new ArrayList<ToolDescriptor>();
		list.addAll(installedTools);
		list.addAll(installedPlatforms);
		return list;
	}
	
	/**
	 * Returns the site unit whose id, without the FEATURE_GROUP suffix, equals
	 * Platform_Updatble_Feature; otherwise the first listed unit, or null when the site lists
	 * none.
	 */
	@Override
	public IInstallableUnit findPlatformUpdatableUnit(String url, IProgressMonitor monitor) throws Exception {
		IInstallableUnit[] units = listRootIUs(url, monitor);
		if (units == null || units.length == 0) {
			return null;
		}
		for (IInstallableUnit iu : units) {
			String id = iu.getId();
			if (id.endsWith(FEATURE_GROUP)) {
				id = id.substring(0, id.length() - 14);
			}
			if (id.equals(Platform_Updatble_Feature)) {
				return iu;
			}
		}
		return units[0];
	}
}
