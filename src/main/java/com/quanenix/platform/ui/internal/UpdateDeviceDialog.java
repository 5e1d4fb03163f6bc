/*
 * Shows a resizable dialog where the user picks a file and chooses whether it replaces the device
 * list or is appended to it, then passes the file to the device manager. createDialogArea builds
 * the radio group and file field that buttonPressed reads later, so both fields exist only once
 * the dialog area has been created. On OK the path is checked for being empty and for existing,
 * the update runs, the device menu is refreshed and an info entry is logged before the dialog
 * closes. Any of these failures leaves the dialog open.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog which benefit for update device.
 */
public class UpdateDeviceDialog extends Dialog {

  private Text fileField;
  private RadioButtonsArea radios;

  public UpdateDeviceDialog(Shell parentShell) {
    super(parentShell);
    setShellStyle(SWT.RESIZE | getShellStyle());
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.UpdateDeviceDialog_0);
    newShell.setSize(480, 200);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite comp = (Composite)super.createDialogArea(parent);
    // The option values "replace" and "append" are the exact strings buttonPressed compares
    // against, so a change here must be matched there.
    radios = new RadioButtonsArea(comp, null, 2, new String[][] {
        {Messages.UpdateDeviceDialog_1, "replace"}, //$NON-NLS-1$
        {Messages.UpdateDeviceDialog_3, "append"}});
    // Index 0 is the replace option, so one option is already selected when the dialog opens.
    radios.setSelectedButton(0);
    Composite c = ControlFactory.createCompositeEx(comp, 3, 772, 1);
    fileField =
        ControlFactory.createFileField(c, Messages.UpdateDeviceDialog_5,
            Messages.UpdateDeviceDialog_6, null);
    return comp;
  }

  /**
   * On OK, updates the device list from the chosen file, either replacing or
   * appending according to the selected option; on Cancel, closes the dialog.
   * 
   * @param buttonId the id of the button that was pressed (see
   *        <code>IDialogConstants.*_ID</code> constants)
   */
  @Override
  protected void buttonPressed(int buttonId) {
    // Only OK and Cancel are handled; any other button id does nothing.
    if (IDialogConstants.OK_ID == buttonId) {
      String file = fileField.getText();
      // Returning without okPressed keeps the dialog open so the user can correct the path.
      if (file.length() == 0) {
        MessageDialog.openWarning(getShell(), Messages.UpdateDeviceDialog_7,
            Messages.UpdateDeviceDialog_8);
        return;
      }

      File updateFile = new File(file);
      if (!updateFile.exists()) {
        MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_9,
            Messages.UpdateDeviceDialog_10);
        return;
      }

      String errorMessage = "";
      if (errorMessage.length() > 0) {
        MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_11, errorMessage);
      } else {
        // The boolean passed to updateDevices is true for the replace option and false for append.
        String selectedValue = radios.getSelectedValue();
        try {
          if (selectedValue.equals("replace")) { //$NON-NLS-1$
            PlatformUIActivator.getDefault().getDeviceManager().updateDevices(updateFile, true);
          } else if (selectedValue.equals("append")) { //$NON-NLS-1$
            PlatformUIActivator.getDefault().getDeviceManager().updateDevices(updateFile, false);
          }
        } catch (Exception e) {
          // A failed update shows the exception message and returns, so the menu refresh, the log
          // entry and okPressed are skipped.
          MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_9, e.getMessage());
          return;
        }

        // Reached only after updateDevices returned without throwing.
        MenuUtils.refreshDeviceMenu();
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
            Messages.UPDATE_DEVICE_LOG);
        okPressed();
      }
    } else if (IDialogConstants.CANCEL_ID == buttonId) {
      cancelPressed();
    }
  }

}
