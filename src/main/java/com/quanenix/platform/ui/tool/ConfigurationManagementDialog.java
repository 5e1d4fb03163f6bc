/*
 * Lets the user import or export the preference settings of a tool's plugins from or to a chosen
 * file. createDialogArea builds a two-option radio group and a file field, and the OK button,
 * relabelled in createButtonsForButtonBar, leads to okPressed. okPressed calls process, which
 * validates the path and delegates to the core preference storage manager. process returns false
 * only when validation fails, which keeps the dialog open, while a failed import or export is
 * reported in a message box and the dialog still closes. Exceptions from process are shown with
 * their message and also keep the dialog open.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.IPreferenceStorageManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.platform.ui.internal.ControlFactory;
import com.quanenix.platform.ui.internal.RadioButtonsArea;

import java.io.File;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ConfigurationManagementDialog extends Dialog {

  private ToolDescriptor tool;
  private IPreferenceStore preferenceStore;
  private Text filePath;
  private RadioButtonsArea radios;

  /**
   * Radio indices: 0 is import and 1 is export, matching the order of the options in
   * createDialogArea and the index process reads.
   */
  private static final int IMPORT_MODE = 0;
  private static final int EXPORT_MODE = 1;

  public ConfigurationManagementDialog(Shell parentShell, ToolDescriptor tool) {
    super(parentShell);
    setShellStyle(SWT.RESIZE | getShellStyle());
    this.tool = tool;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.ConfigurationManagementDialog_0);
    newShell.setSize(360, 200);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {

    // Makes the button bar span the dialog's width so the two buttons, each centred and grabbing
    // extra space, spread evenly across it.
    GridData data = new GridData(SWT.FILL, SWT.CENTER,
        true, false);
    parent.setLayoutData(data);

    Button excute =
        createButton(parent, IDialogConstants.OK_ID, Messages.ConfigurationManagementDialog_1, true);

    Button close =
        createButton(parent, IDialogConstants.CANCEL_ID,
            Messages.ConfigurationManagementDialog_2, false);

    // createButton gives each button GridData layout data, which is adjusted here to centre each
    // button in an equal share of the bar.
    GridData executeGD = (GridData)excute.getLayoutData();
    executeGD.horizontalAlignment = SWT.CENTER;
    executeGD.grabExcessHorizontalSpace = true;

    GridData closeGD = (GridData)close.getLayoutData();
    closeGD.horizontalAlignment = SWT.CENTER;
    closeGD.grabExcessHorizontalSpace = true;

  }

  @Override
  protected void okPressed() {

    // process shows its own validation errors; a false result means the input needs correcting, so
    // the dialog stays open.
    try {
      if (!process())
        return;
    } catch (Exception e) {
      MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_3,
          Messages.ConfigurationManagementDialog_4 + e.getMessage());
      return;
    }
    // Sets the OK return code and closes, the same outcome as the base okPressed.
    setReturnCode(OK);
    close();
  }

  private boolean process() {

    String path = filePath.getText();
    if (path == null || path.length() == 0) {

      MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_5,
          Messages.ConfigurationManagementDialog_6);
      return false;
    }
    File file = new File(path);

    // Any index other than IMPORT_MODE falls into the export branch.
    int mode = radios.getSeletedIndex();

    // The tool's plugin ids decide which plugins' preferences are imported or exported.
    String[] plugins = tool.getPluginIds();

    IPreferenceStorageManager manager =
        PlatformCoreActivator.getDefault().getPreferenceStorageManager();

    if (IMPORT_MODE == mode) {
      // Only import requires the file to exist; export passes the path on without checking it.
      if (!file.exists()) {
        MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_7,
            Messages.ConfigurationManagementDialog_8 + file.getName()
                + Messages.ConfigurationManagementDialog_9);
        return false;
      }

      if (manager.importPreferences(plugins, file)) {
        // The log line is the tool's "tool.name" property followed by " : " and the import log
        // message.
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
            tool.getProperties().get("tool.name") + " : " //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.CONFIGURATION_IMPORT_LOG);

        MessageDialog.openInformation(getShell(), Messages.ConfigurationManagementDialog_10,
            Messages.ConfigurationManagementDialog_11);
      } else {
        MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_12,
            Messages.ConfigurationManagementDialog_13);
      }

    } else {
      if (manager.exportPreferences(plugins, file)) {
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
            tool.getProperties().get("tool.name") + " : " //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.CONFIGURATION_EXPORT_LOG);

        MessageDialog.openInformation(getShell(), Messages.ConfigurationManagementDialog_14,
            Messages.ConfigurationManagementDialog_15);
      } else {
        MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_16,
            Messages.ConfigurationManagementDialog_17);
      }
    }
    // Reached after either branch, whether the manager reported success or failure, so the dialog
    // closes after the result message.
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite comp = (Composite)super.createDialogArea(parent);
    radios = new RadioButtonsArea(comp, Messages.ConfigurationManagementDialog_18, 2, new String[][] {
        {Messages.ConfigurationManagementDialog_19, "import"}, //$NON-NLS-1$
        {Messages.ConfigurationManagementDialog_21, "export"}});//$NON-NLS-1$
    // IMPORT_MODE is 0, the first option, so import is preselected.
    radios.setSelectedButton(IMPORT_MODE);

    Composite c = ControlFactory.createCompositeEx(comp, 3, 772, 1);
    filePath =
        ControlFactory.createFileField(c, Messages.ConfigurationManagementDialog_23,
            Messages.ConfigurationManagementDialog_24, null);

    return comp;
  }

  /**
   * The first call creates an instance-scope store for the given plugin id and caches it in the
   * field; later calls return that cached store whatever id they pass.
   */
  public IPreferenceStore getPreferenceStore(String pluginId) {

    if (preferenceStore == null)
      preferenceStore = new ScopedPreferenceStore(new InstanceScope(), pluginId);
    return preferenceStore;
  }

}
