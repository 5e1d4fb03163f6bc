/*
 * Shows a resizable dialog where the user sees the tool's current registration state and types a
 * registration code. createDialogArea builds a red status label and a code field, then
 * updateStatus picks the status text from the tool's properties. The register button runs
 * okPressed, which checks the code locally and hands it to RegisterUtils.registerCode through
 * process. The dialog closes with OK only when that call returns true; every failure shows a
 * message and leaves the dialog open.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.ControlFactory;
import com.quanenix.platform.ui.internal.RegisterUtils;
import com.quanenix.platform.ui.internal.TestBuildUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RegisterDialog extends Dialog {

    private Label registerStatus;
    private Text registerCode;
    private ToolDescriptor tool;
    /**
     * Accepts one or more ASCII letters, digits or underscores and nothing else, because okPressed
     * uses matches() on the whole text; for example "ab_12" passes and "ab-12" fails.
     */
    private Pattern pswPattern = Pattern.compile("[0-9A-Za-z_]+");

    public RegisterDialog(Shell parentShell, ToolDescriptor tool) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.tool = tool;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setText(Messages.RegisterDialog_0);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);

        Display d = getShell().getDisplay();

        // This initial text is replaced by updateStatus at the end of this method.
        registerStatus = ControlFactory.createLabel(comp, Messages.RegisterDialog_1, 1);
        ControlFactory.setColor(d.getSystemColor(SWT.COLOR_RED), registerStatus);

        ControlFactory.createLabel(comp, Messages.RegisterDialog_2, 1);
        registerCode = ControlFactory.createLongTextField(comp, 1, SWT.BORDER);

        // The cast relies on ControlFactory having given the field GridData; the 260-pixel width
        // hint is what the shell is packed around in createContents.
        GridData layoutData = (GridData) registerCode.getLayoutData();
        layoutData.widthHint = 260;
        registerCode.setLayoutData(layoutData);
        // Must come after both widgets exist, since updateStatus writes to the label and may
        // disable the field.
        updateStatus();

        return comp;
    }

    @Override
    protected Control createContents(Composite parent) {
        // Packing after the base class has built the area and buttons sizes the shell to fit its
        // widgets.
        Control createContents = super.createContents(parent);
        getShell().pack();
        return createContents;
    }

    private void updateStatus() {

        // A test build and an unlimited license show the same message and disable the code field;
        // a stored register date only changes the message and leaves entry open.
        if (TestBuildUtils.isTestBuild(tool.getProperties())) {
            registerStatus.setText(Messages.RegisterDialog_3);
            registerCode.setEnabled(false);
        } else if (RegisterUtils.isUnlimited(tool.getProperties())) {
            registerStatus.setText(Messages.RegisterDialog_3);
            registerCode.setEnabled(false);
        } else if (RegisterUtils.getRegisterDate(tool.getProperties()) != null) {
            registerStatus.setText(Messages.RegisterDialog_4);
        } else {
            registerStatus.setText(Messages.RegisterDialog_5);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        parent.setLayoutData(data);
        // OK_ID routes this button to okPressed, and as the default button it also responds to
        // Enter.
        Button registerButton = createButton(parent, IDialogConstants.OK_ID, Messages.RegisterDialog_6, true);
        Button closeButton = createButton(parent, IDialogConstants.CANCEL_ID, Messages.RegisterDialog_7, false);
        GridData registerGD = (GridData) registerButton.getLayoutData();
        registerGD.horizontalAlignment = SWT.CENTER;
        registerGD.grabExcessHorizontalSpace = true;
        GridData closeGD = (GridData) closeButton.getLayoutData();
        closeGD.horizontalAlignment = SWT.CENTER;
        closeGD.grabExcessHorizontalSpace = true;
    }

    /**
     * Null is shown as an empty label; callable only after createDialogArea has created the label.
     */
    void setRegiserStatus(String state) {
        if (state == null)
            registerStatus.setText("");
        else
            registerStatus.setText(state);
    }

    @Override
    protected void okPressed() {
        try {

            String code = registerCode.getText();
            // check value
            if (code == null || code.length() == 0) {
                MessageDialog.openError(getShell(), Messages.RegisterDialog_9, Messages.RegisterDialog_10);
                return;
            } else {
                Matcher matcher = pswPattern.matcher(code);
                if (!matcher.matches()) {
                    MessageDialog.openWarning(getShell(), Messages.RegisterDialog_20, Messages.RegisterDialog_21);
                    return;
                }
            }

            // process reads the field again and returns the RegisterUtils result; false is
            // reported as a registration failure.
            if (!process()) {
                MessageDialog.openError(getShell(), Messages.RegisterDialog_11, Messages.RegisterDialog_12);
                return;
            }
        } catch (Exception e) {
            MessageDialog.openError(getShell(), Messages.RegisterDialog_13, Messages.RegisterDialog_14 + e.getMessage());
            return;
        }
        MessageDialog.openInformation(getShell(), Messages.RegisterDialog_15, Messages.RegisterDialog_16);
        // Reached only on success; setting OK before close lets the caller of open() see that
        // registration worked.
        setReturnCode(OK);
        close();
    }

    private boolean process() {

        String code = registerCode.getText();
        return RegisterUtils.registerCode(tool.getProperties(), code);
    }
}
