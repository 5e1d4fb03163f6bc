/*
 * Platform UI activator logic that registers the language and UI-initial OSGi services and wires
 * tool enablement to framework events and device changes. It also tracks the perspectives
 * extension point so the welcome view follows perspectives being added or removed. onBundleStart
 * registers the services and listeners. onWindowOpen then creates the shared static extension
 * tracker, runs tool registration checks and the chip selection dialog, and sets the window title.
 * onBundleStop unregisters the services and closes that tracker.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.ILanguageManager;
import com.quanenix.platform.api.IUIInitial;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.StopLicenceCheck;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.core.internal.PreferenceUtils;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.platform.ui.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IFilter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Acts as its own extension change handler; add and remove events for perspective extensions both
 * end in PerspectiveUtil.addPerspectiveToWelcomeView.
 */
public class AbstractUIActivator extends AbstractUIPlugin implements IExtensionChangeHandler {

  /**
   * Custom FrameworkEvent type codes, compared against event.getType() in the framework listener
   * added by StateListener.onBundleStart.
   */
  public static final int PLATFROM_DISABLE_EVENT = -1;
  public static final int TOOL_DISABLE_EVENT = -10;

  /**
   * Registrations are kept so onBundleStop can unregister both services.
   */
  private ServiceRegistration<ILanguageManager> languageManager;
  private ServiceRegistration<IUIInitial> uiInitial;
  private IDeviceManager deviceManager;
  /**
   * Static and shared: created in onWindowOpen, and closed and reset to null in onBundleStop.
   */
  private static ExtensionTracker tracker = null;

  /**
   * Appended to the install path by plain string concatenation, with no separator inserted between
   * them.
   */
  private static final String TOOL_PLATFORMCONFIGURATION =
    "Resources/Common/ChipProperties/PlatformConfiguration"; //$NON-NLS-1$

  public BundleContext getContext() {
    return getBundle().getBundleContext();
  }

  /**
   * Looked up from the OSGi service registry on first use and cached in the field; the assert only
   * fires when assertions are enabled.
   */
  public IDeviceManager getDeviceManager() {
    if (deviceManager == null) {
      ServiceReference reference = getContext().getServiceReference(IDeviceManager.class.getName());
      deviceManager = (IDeviceManager) getContext().getService(reference);
      assert deviceManager != null;
    }
    return deviceManager;
  }

  /**
   * Services are registered before StateListener adds its framework and device listeners.
   */
  protected void onBundleStart(BundleContext context) {
    languageManager = context.registerService(ILanguageManager.class, new LanguageManager(), null);
    uiInitial = context.registerService(IUIInitial.class, new IUIInitialImpl(), null);

    IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
    IDeviceManager dm = getDeviceManager();

    StateListener.onBundleStart(context, m, dm);
  }

  /*
   * (non-Javadoc)
   *
   * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#addExtension(org.eclipse.
   * core.runtime.dynamichelpers.IExtensionTracker, org.eclipse.core.runtime.IExtension)
   */
  public void addExtension(IExtensionTracker tracker, IExtension extension) {
    // Change type 1 marks an added extension; removeExtension passes 2 instead.
    updateWelcomeViewAfterExtensionChanged(extension, 1);
  }

  /*
   * (non-Javadoc)
   *
   * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#removeExtension(org.eclipse
   * .core.runtime.IExtension, java.lang.Object[])
   */
  public void removeExtension(IExtension extension, Object[] objects) {
    updateWelcomeViewAfterExtensionChanged(extension, 2);

  }

  /**
   * Maps each qualifying perspective id to the change type, e.g. an added extension declaring id
   * "com.quanenix.a.perspective" yields {"com.quanenix.a.perspective" -> 1}. Invalid or
   * element-less extensions return early, but an empty map is still passed on when no id
   * qualifies.
   */
  private void updateWelcomeViewAfterExtensionChanged(IExtension extension, int type) {
    if (!extension.isValid()) {
      return;
    }

    IConfigurationElement[] configurationElements = extension.getConfigurationElements();

    if (configurationElements == null || configurationElements.length <= 0) {
      return;
    }

    Map<String, Integer> needUpdatePerspectiveIDS = new HashMap<String, Integer>();

    PlatformCoreActivator.getDefault().getToolManager();

    for (IConfigurationElement configurationElement : configurationElements) {
      String perspectiveID = configurationElement.getAttribute("id"); //$NON-NLS-1$
      if (perspectiveID == null || perspectiveID.length() <= 0) {
        continue;
      }

      // Substring match, so the prefix may appear anywhere in the id.
      if (perspectiveID.contains("com.quanenix")) {
        needUpdatePerspectiveIDS.put(perspectiveID, type);
      }
    }

    PerspectiveUtil.addPerspectiveToWelcomeView(needUpdatePerspectiveIDS);
  }

  /**
   * The tracker may still be null if no window was ever opened, hence the null check.
   */
  protected void onBundleStop() {
    languageManager.unregister();
    uiInitial.unregister();

    if (tracker != null) {
      tracker.close();
      tracker = null;
    }
  }

  /**
   * Only extensions of the perspectives extension point reach this handler, because of the filter.
   */
  protected void onWindowOpen() {
    final IExtensionRegistry reg = Platform.getExtensionRegistry();
    final IExtensionPoint ep = reg
      .getExtensionPoint("org.eclipse.ui.perspectives"); //$NON-NLS-1$
    final IFilter filter = ExtensionTracker.createExtensionPointFilter(ep);

    tracker = new ExtensionTracker(reg);
    tracker.registerHandler(this, filter);

    ToolEntryBarManager.INSTANCE.init();
    AbstractUIActivator.StateListener.onWindowOpen();

    // Add existing extension at startup
    IExtension[] extensions = ep.getExtensions();
    for (int i = 0; i < extensions.length; i++) {
      addExtension(tracker, extensions[i]);
    }
  }

  /**
   * Static hooks shared by bundle start and window open; they tie tool state, device selection and
   * the window title together.
   */
  public static class StateListener {

    static void onBundleStart(BundleContext context, final IToolManager m,
      final IDeviceManager dm) {
      // Imports the default chip list once, before any listener can react to device changes.
      loadDefaultChipsListIfNeeded();

      context.addFrameworkListener(new FrameworkListener() {

        @Override
        public void frameworkEvent(FrameworkEvent event) {
          if (event.getType() == AbstractUIActivator.PLATFROM_DISABLE_EVENT) {
            PlatformStateControlUtils.setPlatformState(false);
            ToolStateControlUtils.autoPlatformDisabledTools();
          }
          else if (event.getType() == AbstractUIActivator.TOOL_DISABLE_EVENT) {
            // For a tool-disable event, the affected tool's name is carried as the throwable's
            // message.
            Throwable throwable = event.getThrowable();
            String toolName = throwable.getMessage();
            ToolStateControlUtils.autoAuthorityDisabledTool(toolName);
          }
        }

      });

      dm.addDeviceChangedListener(new IDeviceChangedListener() {
        // Synchronized on this listener instance, so overlapping device changes are processed one
        // at a time.
        @Override
        public synchronized void deviceChanged(Chip device) {
          List<ToolDescriptor> installTools = m.collectFeatureTools(m.getInstalledToolIUs());
          if (installTools != null && installTools.size() > 0) {
            // A null device is passed on as an empty device name.
            String deviceName = "";
            if (device != null) {
              deviceName = device.getName();
            }
            // Two full passes: every tool is updated with false before any tool is updated with
            // true. A failure for one tool is logged and does not stop the rest.
            for (int i = 0; i < installTools.size(); i++) {
              try {
                ToolStateControlUtils.updateToolStateForChipChange(deviceName,
                  installTools.get(i), false);
              }
              catch (Exception e) {
                PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(
                  e.getMessage(), e);
              }
            }

            for (int i = 0; i < installTools.size(); i++) {
              try {
                ToolStateControlUtils.updateToolStateForChipChange(deviceName,
                  installTools.get(i), true);
              }
              catch (Exception e) {
                PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(
                  e.getMessage(), e);
              }
            }
          }
          // Device changes can arrive before a workbench window exists, e.g. during bundle start,
          // so the title is only touched once an active window is present.
          try {
            if (Workbench.getInstance() != null && PlatformUI.getWorkbench() != null
              && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
              StateListener.updateCurrentWindowTitle();
            }
          }
          catch (Exception e) {
            PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(
              e.getMessage(), e);
          }
        }
      });

      // Re-applies the current device right after the listener has been attached.
      dm.setCurrentDevice(dm.getCurrentDevice());
    }

    static void onWindowOpen() {
      IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
      // Registration data is checked only when openCheck returns true.
      boolean pass = StopLicenceCheck.openCheck();
      if (pass) {
        List<ToolDescriptor> installTools = m.collectFeatureTools(m.getInstalledToolIUs());
        checkBundleRegData(installTools);
      }

      // If the dialog reports a changed device, only the device menu is refreshed; otherwise the
      // current device is re-applied through the DeviceManager singleton.
      if (showSelectChipDialog()) {
        try {
          MenuUtils.refreshDeviceMenu();
        }
        catch (Exception e) {
          PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(
            e.getMessage(), e);
        }
      }
      else {
        IDeviceManager deviceManager = DeviceManager.getInstance();
        deviceManager.setCurrentDevice(deviceManager.getCurrentDevice());
      }
      PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .addPerspectiveListener(new PerspectiveAdapter() {

          // After a perspective closes, the page switches to the first perspective shortcut, if
          // there is one; the page is cast to the internal WorkbenchPage type.
          public void perspectiveClosed(final IWorkbenchPage page,
            final IPerspectiveDescriptor perspective) {
            super.perspectiveClosed(page, perspective);
            WorkbenchPage workbenchPage = (WorkbenchPage) page;
            IPerspectiveDescriptor somePerspective = PerspectiveUtil.findFirstPerspectiveShortcut();

            if (somePerspective != null) {
              workbenchPage.setPerspective(somePerspective);
            }
          }

        });

      StateListener.updateCurrentWindowTitle();
      // The installed tool list is collected again here, after the device and licence steps above.
      List<ToolDescriptor> installTools = m.collectFeatureTools(m.getInstalledToolIUs());
      if (installTools != null && installTools.size() > 0) {
        for (int i = 0; i < installTools.size(); i++) {
          ToolStateControlUtils.reDisableToolsForBundleStateRestore(installTools.get(i));
        }
      }
    }

    /**
     * Replaces the text after the last '-' with the current device. E.g. "Studio - A" with device
     * B becomes "Studio -B". A title whose first '-' is at index 0, such as "-x", falls to the
     * else branch and becomes "-x-B". An empty title is left unchanged.
     */
    private static void updateCurrentWindowTitle() {
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      String currentTitle = shell.getText();
      IDeviceManager dm = PlatformUIActivator.getDefault().getDeviceManager();

      if (currentTitle == null || currentTitle.length() <= 0) {
        return;
      }
      if (currentTitle.indexOf("-") > 0) {
        String substring = currentTitle.substring(0, currentTitle.lastIndexOf("-"));
        shell.setText(substring + "-" + dm.getCurrentDevice());

      }
      else {
        shell.setText(currentTitle + "-" + dm.getCurrentDevice());
      }
    }

    /**
     * Skips test builds and unlimited tools. Among the rest, a tool is disabled only when it has a
     * register date and a non-null code that fails validation; tools lacking either are left as
     * they are.
     */
    private static void checkBundleRegData(List<ToolDescriptor> installTools) {
      if (installTools == null || installTools.size() <= 0) {
        return;
      }

      for (int i = 0; i < installTools.size(); i++) {
        ToolDescriptor tool = installTools.get(i);
        if (TestBuildUtils.isTestBuild(tool.getProperties())
          || RegisterUtils.isUnlimited(tool.getProperties())) {
          continue;
        }
        if (RegisterUtils.getRegisterDate(tool.getProperties()) != null) {
          String code = RegisterUtils.getRegisterCode(tool);
          if (code != null) {
            boolean result = RegisterUtils.isValidRegisterCode(tool, code);
            if (!result) {
              ToolUpdateUtils.setToolEnableState(tool, false);
            }
          }
        }
      }
    }

    /**
     * Returns true only when the dialog actually ran and reported a device change. It returns
     * false when no popup is needed, when the platform is disabled, or when an exception is
     * logged.
     */
    private static boolean showSelectChipDialog() {
      // A one-element array lets the anonymous Runnable hand its result back to this method.
      final boolean[] isDeviceChanged = new boolean[1];
      final Display display = Display.getDefault();
      final DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
      try {
        if (instance.needPopupDevice() && PlatformStateControlUtils.isPlatformEnabled()) {
          // syncExec blocks the caller until the dialog has closed on the UI thread.
          display.syncExec(new Runnable() {

            public void run() {
              Shell activeShell = display.getActiveShell();
              ChipsSelectDialog chipsSelectDialog = new ChipsSelectDialog(activeShell,
                DeviceManager.getCurrentChips(), false);

              chipsSelectDialog.open();
              isDeviceChanged[0] = chipsSelectDialog.isDeviceChanged();
            }
          });
        }
      }
      catch (Exception e) {
        PlatformCoreActivator.log(e);
      }
      return isDeviceChanged[0];
    }
  }

  /**
   * The preference flag keeps the default chip list from being imported again on later starts; the
   * flag is set after any call that does not throw.
   */
  private static void loadDefaultChipsListIfNeeded() {
    boolean alsoImportedChipListFile = PreferenceUtils.isAlsoImportedChipListFile();
    if (!alsoImportedChipListFile) {
      try {
        initializeDefaultPreferences();
        PreferenceUtils.updateAlsoImportedChipListFile(true);
      }
      catch (Exception e) {
        PlatformCoreActivator.log(e);
      }
    }
  }

  /**
   * Imports devices only if the configuration file exists. An update failure is logged, and the
   * flag is set anyway.
   */
  private static void initializeDefaultPreferences() {
    String installPath = ToolUtils.getInstallPath();
    File file = new File(installPath + TOOL_PLATFORMCONFIGURATION);
    if (file.exists()) {
      try {
        DeviceManager instance = (DeviceManager)DeviceManager.getInstance();
        instance.updateDevices(file, false, false);
      }catch(Exception e) {
        PlatformCoreActivator.log(e);
      }

      PreferenceUtils.updateAlsoImportedChipListFile(true);
    }
  }

  /**
   * Tries a URI-based conversion first. If that fails, for example because toURI rejects
   * characters that are not escaped, it falls back to the raw path from getFile(). Returns null if
   * both attempts fail.
   */
  private static File resolveFile(URL url) {
    File source = null;
    try {
      source = new File(FileLocator.toFileURL(url).toURI());
    }
    catch (Exception e) {
      try {
        source = new File(FileLocator.toFileURL(url).getFile());
      }
      catch (IOException e1) {
        // do nothing at this time
      }
    }
    return source;
  }

}
