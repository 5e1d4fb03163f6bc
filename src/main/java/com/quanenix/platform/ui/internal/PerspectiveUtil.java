/*
 * Opens, closes and resets workbench perspectives, and maps installed tools to the perspectives
 * their plug-ins declare. Perspective ids come from reading the org.eclipse.ui.perspectives
 * extension point into a map keyed by contributing plug-in id, then scanning each extension's
 * "perspective" elements; callers use the first id found for a tool. openPerspective is the shared
 * entry point: it picks the active window or else the first one, looks up the descriptor, and
 * either switches the active page or opens a new page. openSpecifyPerspective runs a background
 * Job that posts an OpenDefaultPespective runnable to the UI thread every 100 ms until that
 * runnable's opened flag is set or about 2000 ms pass. Methods marked synchronized share the class
 * lock.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.WelcomeView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;

public class PerspectiveUtil 
{
	public static final String PERSPECTIVE_SEP = "@";

	public static boolean activateToolsByHand = false;

	/**
	 * Open a perspective.
	 * <p/>
	 * The perspective is shown in the active page of the active workbench window. If there is no active window, the first
	 * workbench window is used; if the window has no active page, a new page is opened with the default page input.
	 * 
	 * @param perspectiveId
	 *            perspective to be shown
	 * @return the page showing the perspective, or <code>null</code> if there is no workbench window
	 * @throws ExecutionException
	 *             if perspective cannot be found or opened
	 */
	public static synchronized IWorkbenchPage openPerspective(final String perspectiveId) throws ExecutionException
	{
		IWorkbench workbench = PlatformUI.getWorkbench();

		// The active window is null when there is none, and the workbench also returns null when
		// this is called off the UI thread, so the first open window is the fallback.
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null)
		{
			// no active window, get the first opened window
			IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
			if (windows != null && windows.length > 0)
			{
				window = windows[0];
			}
		}
		if (window == null)
		{
			// still no window here, we cannot run
			return null;
		}

		IWorkbenchPage page = window.getActivePage();
		// The descriptor is looked up before the page is touched, so an unknown id throws without
		// changing what is shown.
		IPerspectiveDescriptor desc = window.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId);
		if (desc == null)
		{
			throw new ExecutionException("Perspective " + perspectiveId + " cannot be found.");
		}

		try
		{
			if (page != null)
			{
				page.setPerspective(desc);
			}
			else
			{
				// Only reached when the window has no page; the cast relies on the workbench being
				// the internal Workbench class, which supplies the input a fresh page is opened
				// with.
				IAdaptable input = ((Workbench) workbench).getDefaultPageInput();
				page = window.openPage(perspectiveId, input);
			}
			return page;
		}
		catch (WorkbenchException e)
		{
			// The WorkbenchException is kept as the cause so callers can see why opening failed.
			throw new ExecutionException("Perspective could not be opened.", e);
		}
	}

	public static void closeAllPerpectives()
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();

		final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		final IWorkbenchPage page = window.getActivePage();
		if (page == null)
		{
			return;
		}
		// Closes every perspective of the active page, saving editors first, while keeping the
		// page itself open.
		page.closeAllPerspectives(true, false);
	}

	/**
	 * Returns quietly when there is no window, no active page or no perspective with the id;
	 * otherwise closes it with parts saved and leaves the page open.
	 */
	public static synchronized void closePerpective(final String perspectiveId)
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();

		final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null)
		{
			return;
		}

		final IWorkbenchPage page = window.getActivePage();
		if (page == null)
		{
			return;
		}

		final IPerspectiveDescriptor desc = window.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId);
		if (desc == null)
		{
			return;
		}
		page.closePerspective(desc, true, false);
	}

	public static void revertPerspective()
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		final IWorkbenchPage page = window.getActivePage();
		final IPerspectiveDescriptor desc = page.getPerspective();
		PerspectiveRegistry reg = (PerspectiveRegistry) PlatformUI.getWorkbench().getPerspectiveRegistry();
		// The registry's stored definition is reverted before the reset, so resetPerspective
		// rebuilds the layout from the reverted definition rather than the customized one.
		reg.revertPerspective(desc);

		page.resetPerspective();
	}

	public static IPerspectiveDescriptor findFirstPerspectiveShortcut()
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		final IWorkbenchPage page = window.getActivePage();
		// Returns the first entry of the page's open perspectives, or null when none are open.
		IPerspectiveDescriptor[] descs = page.getOpenPerspectives();
		if (descs == null || descs.length < 1)
		{
			return null;
		}
		return descs[0];
	}

	public static synchronized void addPerspectiveShortcutForWelcome(final List<String> perspId)
	{
	}

	public static synchronized void removePerspectiveShortcut(final ToolDescriptor tool)
	{
	}

	public static synchronized void removePerspectiveShortcut(final String perspectiveId)
	{
	}

	public static synchronized void removePerspectiveShortcuts(final List<ToolDescriptor> tools, final Map<String, IExtension> reg)
	{
	}

	/**
	 * 加载工作台中的透视图扩展信息
	 */
	public static Map<String, IExtension> loadPerspectiveRegistry()
	{
		Map<String, IExtension> pluginExtensions = new HashMap<String, IExtension>();
		final IExtension[] extensions = PerspectiveUtil.getExtensions("org.eclipse.ui.perspectives");
		if (extensions != null)
		{
			for (IExtension e : extensions)
			{
				String pluginId = e.getContributor().getName();
				// Keyed by contributor name, so if one plug-in contributes several perspectives
				// extensions only the last one put survives; e.g. two extensions from plug-in "a"
				// leave just the second under "a".
				pluginExtensions.put(pluginId, e);
			}
		}
		return pluginExtensions;
	}

	public static IExtension[] getExtensions(String id)
	{
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		final IExtensionPoint point = registry.getExtensionPoint(id);
		if (point == null)
		{
			// Null means the extension point is not registered, which loadPerspectiveRegistry
			// treats as no perspectives; a registered point may still give an empty array.
			return null;
		}
		final IExtension[] extensions = point.getExtensions();
		return extensions;
	}

	public static List<String> finPerspectiveDeclareIds(IExtension e)
	{
		List<String> ids = new ArrayList<String>();
		final IConfigurationElement[] elements = e.getConfigurationElements();
		for (int i = 0; i < elements.length; i++)
		{
			// Only top-level elements named "perspective" count; their "id" attribute is added as
			// returned, in declaration order.
			if (elements[i].getName().equals("perspective"))
			{
				String id = elements[i].getAttribute("id");
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * @param reg
	 *            透视图扩展信息
	 */
	public static List<String> finPerspectiveDeclareIds(ToolDescriptor tool, Map<String, IExtension> reg)
	{
		// Ids are collected in the order of the tool's plug-in ids, then in declaration order;
		// e.g. plug-ins [a, b] where a has no entry in reg and b declares p1 and p2 give [p1, p2].
		List<String> ids = new ArrayList<String>();
		String[] plugins = tool.getPluginIds();
		for (String id : plugins)
		{
			IExtension ext = reg.get(id);
			if (ext != null)
			{
				List<String> list = finPerspectiveDeclareIds(ext);
				if (!list.isEmpty())
				{
					ids.addAll(list);
				}
			}
		}
		return ids;
	}

	public static void openBundlePerspective(ToolDescriptor tool)
	{
		// The registry is rebuilt on every call. A tool without declared perspectives opens
		// nothing.
		Map<String, IExtension> reg = loadPerspectiveRegistry();
		List<String> ids = finPerspectiveDeclareIds(tool, reg);
		if (ids.size() == 0)
		{
			return;
		}
		String id = ids.get(0);
		try
		{
			PerspectiveUtil.openPerspective(id);
		}
		catch (Exception e)
		{
			// Any failure to open shows an error dialog naming the id; openPerspective returning
			// null because no window exists is not an exception and shows nothing.
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PerspectiveUtil_1,
					Messages.PerspectiveUtil_2 + id);
		}
	}

	/**
	 * 打开
	 * 
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	@SuppressWarnings("restriction")
	public static synchronized void openSpecifyPerspective(final String id) throws InvocationTargetException, InterruptedException
	{
		// With 100 ms steps, this gives at most 20 attempts before the job gives up.
		int waitlong = 2000;
		String taskName = Messages.AbstractUIActivator_1;
		Job job = new Job(taskName)
		{
			@Override
			protected IStatus run(final IProgressMonitor monitor)
			{
				monitor.beginTask(Messages.AbstractUIActivator_0, IProgressMonitor.UNKNOWN);
				final OpenDefaultPespective openDefaultPespective = new OpenDefaultPespective(monitor, id);
				// 反复提交打开请求，直到透视图打开或超时
				for (int wait = 0; wait < waitlong; wait += 100)
				{
					// asyncExec returns at once, so the flag checked next reflects only runs the
					// UI thread has already finished, and success is usually seen on a later pass.
					Display.getDefault().asyncExec(openDefaultPespective);
					if (openDefaultPespective.opened)
					{
						break;
					}
					try
					{
						// An interrupt during the pause is ignored and the loop carries on.
						Thread.sleep(100l);
					}
					catch (InterruptedException e)
					{
					}
				}
				setName(""); //$NON-NLS-1$
				monitor.done();

				// The job reports OK whether or not the perspective was opened.
				return Status.OK_STATUS;
			}
		};
		// Marking the job as user-initiated lets the platform show its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	private static String getDefaultPerspective()
	{
		// Picks the perspective to show after startup: for each enabled installed tool it takes
		// the first declared id that the workbench registry knows, keeps the current perspective
		// if it is one of them, else returns the first collected id, and returns null when no
		// window or no candidate exists. E.g. tools declaring x, y with y current give y; with z
		// current they give x.
		final Map<String, IExtension> reg = PerspectiveUtil.loadPerspectiveRegistry();
		final IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		final List<IInstallableUnit> installIUs = m.getInstalledToolIUs();
		List<ToolDescriptor> installTools = m.collectFeatureTools(installIUs);
		final IWorkbench workbench = PlatformUI.getWorkbench();

		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null)
		{
			// no active window, get the first opened window
			IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
			if (windows != null && windows.length > 0)
			{
				window = windows[0];
			}
		}
		if (window == null)
		{
			// still no window here, we cannot run
			return null;
		}

		final List<String> list = new ArrayList<String>();
		final IWorkbenchPage page = window.getActivePage();
		IPerspectiveDescriptor perspective = page.getPerspective();
		String currentPerspectiveId = null;
		if (perspective != null)
		{
			currentPerspectiveId = perspective.getId();
		}
		for (ToolDescriptor t : installTools)
		{
			if (!BundleUtils.isToolEnabled(t))
			{
				// 扩充未启用时直接跳过
				continue;
			}
			final List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(t, reg);
			if (ids.size() == 0)
			{
				continue;
			}
			final String id = ids.get(0);
			IPerspectiveDescriptor desc = null;
			try
			{
				// A failed lookup leaves desc null, so that tool is skipped rather than aborting
				// the search.
				desc = window.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id);
			}
			catch (Exception e)
			{
				// no log needed here
			}
			if (desc != null)
			{
				if (currentPerspectiveId != null && currentPerspectiveId.equals(id))
				{
					return id;
				}
				list.add(id);
			}
		}
		// 当前透视图不属于已启用的扩充时，返回第一个透视图
		if (list.size() > 0)
		{
			return list.get(0);
		}
		return null;
	}

	/**
	 * Runs on the UI thread; the job thread polls the opened flag after posting it.
	 */
	private static final class OpenDefaultPespective implements Runnable
	{
		private final IProgressMonitor monitor;
		private String id;

		private OpenDefaultPespective(final IProgressMonitor monitor, final String id)
		{
			this.monitor = monitor;
			this.id = id;
		}

		/**
		 * Set after openPerspective returns without throwing, including when it returns null
		 * because no window exists.
		 */
		public boolean opened = false;

		@Override
		public void run()
		{
			monitor.beginTask(Messages.AbstractUIActivator_0, IProgressMonitor.UNKNOWN);
			if (id == null)
			{
				final String[] defaultPerspective = new String[1];
				try
				{
					defaultPerspective[0] = PerspectiveUtil.getDefaultPerspective();
					// When no default is found, opened stays false and the job keeps posting this
					// runnable until its time runs out.
					if (defaultPerspective[0] != null)
					{
						// 关闭默认入口透视图后再打开扩充的透视图
						PerspectiveUtil.closePerpective("com.quanenix.platform.ui.Perspective");
						PerspectiveUtil.removePerspectiveShortcut("com.quanenix.platform.ui.Perspective");

						PerspectiveUtil.openPerspective(defaultPerspective[0]);
						opened = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					PerspectiveUtil.openPerspective(id);
					opened = true;
				}
				catch (Exception e)
				{
				}
			}
			monitor.done();
		}
	}

	/**
	 * Same as {@link #openPerspective(String)}.
	 * 
	 * @param perspectiveId
	 *            perspective to be shown
	 */
	public static void openPerspectiveOnTheRight(final String perspectiveId) throws ExecutionException
	{
		// The page returned by openPerspective is dropped.
		PerspectiveUtil.openPerspective(perspectiveId);
	}

	public static void relocatePerspectiveBtn(String lastPerspIDS)
	{
	}

	/**
	 * 将需要刷新的透视图信息刷新到WelcomeView界面
	 * 
	 * @param needUpdate
	 */
	public static synchronized void addPerspectiveToWelcomeView(final Map<String, Integer> needUpdate)
	{
		// Values are recorded in the shared map before the instance check, so they are kept even
		// when no WelcomeView exists yet; the buttons are refreshed only when an instance exists.
		WelcomeView.READED_BUNDLES.putAll(needUpdate);
		WelcomeView wv = WelcomeView.getInstance();
		if (wv == null)
		{
			return;
		}
		wv.refreshPerspectiveButton(needUpdate);
	}
}
