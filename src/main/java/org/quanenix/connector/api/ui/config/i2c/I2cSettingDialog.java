/*
 * Shows an I2cSettingsPage inside a JFace dialog that edits a given I2cSetting. The page is built
 * when the dialog area is created. The settings are saved back only when OK is pressed, and Cancel
 * leaves the I2cSetting untouched. The main method opens the dialog on a new shell and then prints
 * the resulting summary.
 */
package org.quanenix.connector.api.ui.config.i2c;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class I2cSettingDialog extends Dialog {
    private String title = "I2c Settings";
    private I2cSettingsPage i2sSettingPage;
    private I2cSetting i2cSetting;

    public I2cSettingDialog(Shell parentShell, I2cSetting i2cSetting) {
        super(parentShell);
        this.i2cSetting = i2cSetting;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Control area = super.createDialogArea(parent);
        // The page is created here rather than in the constructor because its widgets need the
        // parent composite that only exists at this point.
        i2sSettingPage = new I2cSettingsPage(i2cSetting);
        i2sSettingPage.createControl((Composite) area);
        return area;
    }

    protected void okPressed() {
        // Saving must happen before super.okPressed, because that call closes the dialog and
        // disposes the widgets the page reads from.
        i2sSettingPage.saveSettings();
        super.okPressed();
    }

    protected Point getInitialSize() {
        return new Point(400, 300);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // Center alignment places the button bar in the middle of the dialog's bottom row.
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        parent.setLayoutData(gd);

        String okLabel = "\u786e\u951f\u65a4\u62f7";
        String cancelLabel = "\u53d6\u951f\u65a4\u62f7";
        
        // Both buttons are created with defaultButton set to false, so neither is marked as the
        // default button.
        createButton(parent, Dialog.OK, okLabel, false);
        createButton(parent, Dialog.CANCEL, cancelLabel, false);
    }

    public static void main(String[] args) {
        I2cSetting i2cSetting = new I2cSetting();
        I2cSettingDialog i2cSettingDialog = new I2cSettingDialog(new Shell(), i2cSetting);
        // The dialog constructor turns on blocking, so open returns only after the dialog closes,
        // and the summary printed next reflects any saved edits.
        i2cSettingDialog.open();
        System.out.println(i2cSetting.getSummary());
    }
}
