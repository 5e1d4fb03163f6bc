/*
 * Bundle activator for the core plug-in. On start it stores itself for getDefault, opens trackers
 * for the PackageAdmin and PlatformAdmin services, and registers a log manager and the device
 * manager singleton as OSGi services; stop undoes these steps. The static helpers that call
 * getDefault work only between start and stop. Both getService variants record each returned
 * object against its reference in an identity map, so ungetService can release that reference
 * later. The class also hands out the preference storage manager, a lazily created tool manager,
 * error logs, XML writing and a temp folder path.
 */
package com.quanenix.platform.core;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.ILog2;
import com.quanenix.platform.api.ILogManager;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.core.internal.ErrorLog;
import com.quanenix.platform.core.internal.JaxbUtils;
import com.quanenix.platform.core.internal.LogManager;
import com.quanenix.platform.core.internal.PreferenceStorageManager;
import com.quanenix.platform.core.internal.PreferenceUtils;
import com.quanenix.platform.core.internal.ToolManager;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.tracker.ServiceTracker;

public class PlatformCoreActivator extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "com.quanenix.platform.core"; //$NON-NLS-1$

  /**
   * Set by start and cleared by stop. Every static helper that calls getDefault needs it to be
   * non-null.
   */
  private static PlatformCoreActivator plugin;
  /**
   * Null until start, so getPackageAdmin and getPlatformAdmin return null before then.
   */
  private ServiceTracker packageAdminTracker;
  private ServiceTracker platformAdminTracker;

  /**
   * Handles kept so that stop can unregister the services that start publishes.
   */
  private ServiceRegistration<ILogManager> logManager;

  private ServiceRegistration<IDeviceManager> deviceManager;

  /**
   * Maps each service object handed out by getService to its reference, and is created on the
   * first lookup. Identity keys keep distinct but equal objects apart. Getting the same object
   * again overwrites its entry.
   */
  private IdentityHashMap<Object, ServiceReference<?>> services;

  /**
   * Package-visible and created on the first getToolManager call.
   */
  ToolManager toolManager;

  public PlatformCoreActivator() {
    super();
  }

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Registered before the trackers and services exist, so getDefault is already usable by then.
    registerActivator(this);

    // With a null customizer the tracker only holds the available service. It returns one only
    // after open.
    packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
    packageAdminTracker.open();

    platformAdminTracker = new ServiceTracker(context, PlatformAdmin.class.getName(), null);
    platformAdminTracker.open();
    // Each start creates a new LogManager, while the device manager is the shared DeviceManager
    // instance.
    logManager = context.registerService(ILogManager.class, new LogManager(), null);
    deviceManager = context.registerService(IDeviceManager.class, DeviceManager.getInstance(), null);
  }

  public static BundleContext getBundleContext() {
    return getDefault().getBundle().getBundleContext();
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // From here on getDefault returns null, so the static helpers that dereference it throw.
    unregisterActivator();
    super.stop(context);
    if (packageAdminTracker != null)
      packageAdminTracker.close();
    if (platformAdminTracker != null)
      platformAdminTracker.close();
    // Called without null checks, so stop expects start to have completed both registrations.
    logManager.unregister();
    deviceManager.unregister();
  }

  private static void registerActivator(PlatformCoreActivator theActivator) {
    plugin = theActivator;
  }

  private static void unregisterActivator() {
    plugin = null;
  }

  public static PlatformCoreActivator getDefault() {
    return plugin;
  }

  /**
   * get a service of the type specified in the parameter. this method also will remember the
   * reference of the service in order to unregister it after {@link #ungetService(Object)} is
   * invoked.
   *
   * @param clazz Class
   * @return service T
   * @throws Exception
   */
  public <T> T getService(Class<T> clazz) throws Exception {
    BundleContext context = getBundle().getBundleContext();
    String name = clazz.getName();
    // The lookup is by class name and yields the highest-ranked match. When none exists, an
    // exception is thrown with the name appended.
    ServiceReference<?> ref = context.getServiceReference(name);
    if (ref == null) {
      throw new Exception("service ref null" + name);
    }
    // clazz.cast throws ClassCastException when the registered object is not of type T.
    T service = clazz.cast(context.getService(ref));
    if (services == null) {
      services = new IdentityHashMap<>();
    }
    // remember the reference and the service in the maps
    services.put(service, ref);
    return service;
  }

  /**
   * @param clazz Class
   * @param filter String
   * @return service object
   * @throws Exception
   */
  public <T> T getService(Class<T> clazz, String filter) throws Exception {
    BundleContext context = getBundle().getBundleContext();
    String name = clazz.getName();
    ServiceReference<?>[] refArray;
    try {
      // filter is an OSGi LDAP-style filter string. A syntax error is rethrown wrapped in a plain
      // Exception.
      refArray = context.getServiceReferences(name, filter);
    } catch (InvalidSyntaxException e) {
      throw new Exception(e);
    }
    if (refArray == null || refArray.length == 0) {
      // no service found
      throw new Exception(Messages.PlatformCoreActivator_1);
    }
    // When several services match, only the first returned reference is used and recorded.
    T service = clazz.cast(context.getService(refArray[0]));
    if (services == null) {
      services = new IdentityHashMap<>();
    }
    // remember the reference and the service in the maps
    services.put(service, refArray[0]);
    return service;
  }

  /**
   * unregister the service that is specified in the parameter object once the service won't be used
   * at all.
   *
   * @param o Object of the service that will be unregistered
   */
  public void ungetService(Object o) {
    // Null or unknown objects, and objects already released, are ignored. Removing the entry means
    // each recorded reference is ungotten once.
    if (services != null && o != null) {
      // retrieve the reference of the service from the maps
      ServiceReference<?> ref = services.remove(o);
      if (ref != null) {
        getBundle().getBundleContext().ungetService(ref);
      }
    }
  }

  public State getState() {
    // false asks for the state without a mutable copy. Before start, getPlatformAdmin returns
    // null, so this throws NullPointerException.
    return getPlatformAdmin().getState(false);
  }

  public static void log(Throwable t) {
    if (t == null) {
      return;
    }

    // An InvocationTargetException is unwrapped once to its target, so the real cause gets logged.
    Throwable e = t;
    if (e instanceof InvocationTargetException) {
      e = ((InvocationTargetException) e).getTargetException();
    }

    IStatus status = null;
    // A CoreException keeps its own status. Any other throwable becomes an ERROR status under this
    // plug-in's ID, with toString standing in when the message is null.
    if (e instanceof CoreException) {
      status = ((CoreException) e).getStatus();
    } else {
      if (e.getMessage() != null) {
        status = new Status(IStatus.ERROR, PlatformCoreActivator.PLUGIN_ID, 0, e.getMessage(), e);
      } else {
        status = new Status(IStatus.ERROR, PlatformCoreActivator.PLUGIN_ID, 0, e.toString(), e);
      }
    }

    if (status != null) {
      // Needs a started plug-in, because getDefault is dereferenced here.
      getDefault().getLog().log(status);
    }
  }

  public static IWorkbenchPage getActivePage() {
    return getDefault().internalGetActivePage();
  }

  private IWorkbenchPage internalGetActivePage() {
    // Throws NullPointerException when no workbench window is active, for example when called from
    // a non-UI thread.
    return getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  public static Shell getActiveWorkbenchShell() {
    return getActiveWorkbenchWindow().getShell();
  }

  public static IWorkbenchWindow getActiveWorkbenchWindow() {
    return getDefault().getWorkbench().getActiveWorkbenchWindow();
  }

  public PackageAdmin getPackageAdmin() {
    if (packageAdminTracker == null) {
      return null;
    }
    // After stop the closed tracker returns null here as well.
    return (PackageAdmin) packageAdminTracker.getService();
  }

  public PlatformAdmin getPlatformAdmin() {
    if (platformAdminTracker == null) {
      return null;
    }
    return (PlatformAdmin) platformAdminTracker.getService();
  }

  public IPreferenceStorageManager getPreferenceStorageManager() {
    return PreferenceStorageManager.getInstance();
  }

  public void saveXml(Object object, Writer writer) throws Exception {
    JaxbUtils.writeObject(object, writer);
  }

  public static ILog2 getLogger(Plugin plugin) {
    return ErrorLog.getInstance(plugin);
  }

  public IToolManager getToolManager() {
    if (toolManager == null) {
      toolManager = new ToolManager();
    }
    return toolManager;
  }

  public Preferences getPreferenceNode(String pid, String qualifier) {
    return PreferenceUtils.getPreferenceNode(pid, qualifier);
  }

  public File getTempFile() {
    // Reads the static plugin field, so the plug-in must be started. The .temp folder under the
    // state location is only named here, not created.
    IPath progressLocation = plugin.getStateLocation();
    IPath workFolder = progressLocation.append(".temp");

    return workFolder.toFile();
  }
}
