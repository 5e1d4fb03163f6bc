package com.quanenix.platform.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * An installed or installable tool: a feature {@link IInstallableUnit} with its
 * properties and the plug-ins listed in its "tool.plugins" property.
 */
public class ToolDescriptor {

	public IInstallableUnit iu;

	public ToolProperties props;

	private Map<String, String> properties;

	private String[] pluginIds;

	private List<PluginDetail> plugins = new ArrayList<PluginDetail>();

	public ToolDescriptor(IInstallableUnit iu) {
		this.iu = iu;
		IToolManager manager = PlatformCoreActivator.getDefault().getToolManager();
		properties = manager.getToolInfo(iu);
		Set<String> ids = manager.getToolPlugins(iu);
		pluginIds = ids.toArray(new String[ids.size()]);
		for (String id : pluginIds) {
			plugins.add(new PluginDetail(id));
		}
		props = new ToolProperties();
	}

	/**
	 * @return the feature id (without ".feature.group")
	 */
	public String getId() {
		return properties.get("id"); //$NON-NLS-1$
	}

	public String getName() {
		return props.getName();
	}

	public String getVersion() {
		return props.getVersion();
	}

	/**
	 * @return id, version, copyright, license and all properties of the unit
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public String[] getPluginIds() {
		return pluginIds;
	}

	/**
	 * @return a {@link PluginDetail} per plug-in of the tool
	 */
	public List<PluginDetail> getPlugins() {
		return plugins;
	}

	/**
	 * What the install wizard and the details dialog show of a tool.
	 */
	public class ToolProperties {

		public String getName() {
			String name = iu.getProperty(IInstallableUnit.PROP_NAME, null);
			return name != null ? name : getId();
		}

		public String getVersion() {
			return properties.get("version"); //$NON-NLS-1$
		}

		public String getProvider() {
			return iu.getProperty(IInstallableUnit.PROP_PROVIDER, null);
		}

		public String getReleaseDate() {
			return properties.get("build.time"); //$NON-NLS-1$
		}

		public String getLicense() {
			String license = properties.get("license"); //$NON-NLS-1$
			return license != null ? license : ""; //$NON-NLS-1$
		}

		public Map<String, String> getProperties() {
			return properties;
		}
	}

	/**
	 * A plug-in of a tool; name and version come from the installed bundle.
	 */
	public static class PluginDetail {

		private String pluginId;

		public PluginDetail(String pluginId) {
			this.pluginId = pluginId;
		}

		public String getPluginId() {
			return pluginId;
		}

		public String getName() {
			return getHeader(Constants.BUNDLE_NAME);
		}

		public String getVersion() {
			return getHeader(Constants.BUNDLE_VERSION);
		}

		private String getHeader(String key) {
			Bundle bundle = Platform.getBundle(pluginId);
			return bundle == null ? null : bundle.getHeaders().get(key);
		}
	}
}
