package com.quanenix.platform.core;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * interface to make all available tool methods
 *
 */
public interface IToolManager {

	/**
	 * collect and return basic tool information by {@link IInstallableUnit}
	 *
	 * @param unit
	 *            tool unit
	 * @return informations collection
	 */
	Map<String, String> getToolInfo(IInstallableUnit unit);

	/**
	 * find platform tool information
	 *
	 * @return {@link ToolDescriptor}
	 * @throws Exception
	 */
	ToolDescriptor findPlatformTool() throws Exception;

	/**
	 * find available unit by given tool id and version
	 *
	 * @param id
	 *            tool id
	 * @param newVersion
	 *            specific version
	 * @return {@link IInstallableUnit}
	 * @throws Exception
	 */
	IInstallableUnit findInstallIU(String id, String newVersion)
			throws Exception;

	/**
	 * install a tool by given {@link IInstallableUnit}
	 *
	 * @param id site url id
	 * @param unit tool unit
	 * @param monitor {@link IProgressMonitor}
	 * @return statics integer of P2 Install status code
	 * @throws Exception
	 */
	int installIU(String id, IInstallableUnit unit, IProgressMonitor monitor)
			throws Exception;

	/**
	 * uninstall a tool
	 *
	 * @param toolIU
	 * @param monitor
	 * @return
	 * @throws Exception
	 */
	int uninstallIU(IInstallableUnit toolIU, IProgressMonitor monitor)
			throws Exception;

	/**
	 * get a {@link List} of installed {@link IInstallableUnit}
	 *
	 * @return
	 */
	List<IInstallableUnit> getInstalledToolIUs();

	/**
	 * get a {@link List} of installed tool and platform {@link IInstallableUnit}
	 *
	 * @return
	 */
	List<IInstallableUnit> getInstalledToolAndPlatformIUs();

	/**
	 * find {@link IInstallableUnit} by the name of a tool plug-in
	 *
	 * @param name
	 * @param monitor
	 * @return
	 * @throws Exception
	 */
	IInstallableUnit findToolUnit(String name, IProgressMonitor monitor)
			throws Exception;

	/**
	 * identify a {@link IInstallableUnit} is a platform or not
	 *
	 * @param iu
	 * @return
	 */
	boolean isPlatformUnit(IInstallableUnit iu);

	/**
	 * get names of the tools of the given list
	 *
	 * @param descriptor
	 * @return
	 */
	String[] getToolNames(List<ToolDescriptor> descriptor);

	/**
	 * collect tool descriptors
	 *
	 * @param ius
	 * @return
	 */
	List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> ius);

	/**
	 * collect tool descriptor and platform descriptor
	 *
	 * @param ius
	 * @return
	 */
	List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> ius);

	/**
	 * collect information of all plugins of the given unit
	 *
	 * @param unit {@link IInstallableUnit}
	 * @return unit information
	 */
	Set<String> getToolPlugins(IInstallableUnit unit);

	/**
	 * find {@link IInstallableUnit} by the given update site uri and monitor
	 *
	 * @param id
	 *            update site id
	 * @param monitor
	 *            {@link IProgressMonitor}
	 * @return {@link IInstallableUnit}
	 * @throws Exception
	 */
	IInstallableUnit findPlatformUpdatableUnit(String id, IProgressMonitor monitor)
			throws Exception;

	/**
	 * get {@link IProvisioningAgent}
	 *
	 * @return provisioning agent {@link IProvisioningAgent}
	 */
	IProvisioningAgent getAgent();

	/**
	 * get tool update uri by given site id
	 *
	 * @param id
	 *            update site id
	 * @return uri
	 */
	URI getSite(String id);

  /**
   * identify a {@link IInstallableUnit} is a TOOL or not
   *
   * @param iu
   * @return
   */
	boolean isToolUnit(IInstallableUnit iu);
}
