/*
 * Shows a read-only license text and an agree checkbox, and the page is complete only while the
 * box is checked. The wizard calls refresh just before this page is shown, and refresh copies the
 * license from the tool descriptor stored on InstallToolWizard into the text field.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.ControlFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class LicenseWizardPage extends WizardPage {

  private Text licenseText;
  private Button agreeButton;

  protected LicenseWizardPage(String pageName) {
    super(pageName);
    setTitle(Messages.LicenseWizardPage_0);
    setDescription(Messages.LicenseWizardPage_1);
  }

  @Override
  public void createControl(Composite parent) {

    Composite composite = new Composite(parent, SWT.NONE);
    initializeDialogUnits(parent);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    createPageControls(composite);

    // Completion follows the checkbox state from the moment the page is created.
    setPageComplete(validatePage());

    // Show description on opening
    setErrorMessage(null);
    setMessage(null);
    setControl(composite);
    Dialog.applyDialogFont(composite);

  }

  private void createPageControls(Composite composite) {

    ControlFactory.createLabel(composite, Messages.LicenseWizardPage_2, 1);
    licenseText = ControlFactory.createLongTextField(composite, 1, SWT.BORDER | SWT.READ_ONLY);

    agreeButton = ControlFactory.createCheckBox(composite, Messages.LicenseWizardPage_3);
    agreeButton.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Each toggle re-evaluates completion, so unchecking the box stops the user from moving on
        // again.
        updatePageComplete();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {

      }
    });
  }

  private boolean validatePage() {
    return isAgreed();
  }

  /**
   * Replaces the text directly, without the descriptor lookup that refresh does.
   */
  public void setLicense(String license) {
    licenseText.setText(license);
  }

  public boolean isAgreed() {
    return agreeButton.getSelection();
  }

  public void updatePageComplete() {
    setPageComplete(validatePage());
  }

  public void refresh() {
    InstallToolWizard wizard = (InstallToolWizard) getWizard();
    ToolDescriptor toolDesc = wizard.getToolDescriptor();
    // Without a descriptor, as before any package has been checked, the text keeps whatever it
    // already holds.
    if (toolDesc != null)
      licenseText.setText(toolDesc.props.getLicense());
  }
}
