/*
 * Runs a two-page wizard for installing a tool: a tool page where a package is chosen, followed by
 * a license page. The tool page stores the parsed descriptor here through setToolDescriptor, and
 * the license page reads it when getNextPage refreshes that page. performFinish only copies the
 * zip path, register code and chip selection from the tool page into fields, and callers read them
 * through the getters once the wizard has finished.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.internal.dialogs.NewWizard;

public class InstallToolWizard extends NewWizard {

  private LicenseWizardPage licensePage;
  private InstallToolWizardPage toolPage;

  private ToolDescriptor toolDesc;
  private String installZipFile;
  private String registerCode;
  private String[] tools;
  private String[] chips;

  public InstallToolWizard(String[] tools) {
    // Cloned so later changes to the caller's array don't alter the names the tool page checks the
    // chosen package against.
    this.tools = tools.clone();
    setNeedsProgressMonitor(true);
    setWindowTitle(Messages.InstallToolWizard_0);
  }

  @Override
  public void addPages() {
    toolPage = new InstallToolWizardPage(Messages.InstallToolWizard_1, tools);
    addPage(toolPage);
    licensePage = new LicenseWizardPage(Messages.InstallToolWizard_2);
    addPage(licensePage);
  }

  @Override
  public IWizardPage getNextPage(IWizardPage page) {
    IWizardPage next = super.getNextPage(page);
    // Refreshing just before the license page is shown loads the license of the descriptor picked
    // on the tool page.
    if (next == licensePage)
      licensePage.refresh();
    return next;
  }

  public String getRegisterCode() {
    return registerCode;
  }

  @Override
  public boolean performFinish() {
    installZipFile = toolPage.getInstallZipFile();
    registerCode = toolPage.getRegisterCode();
    chips = toolPage.getSelectChips();
    return true;
  }

  public void setToolDescriptor(ToolDescriptor toolDescriptor) {
    this.toolDesc = toolDescriptor;
  }

  public ToolDescriptor getToolDescriptor() {
    return toolDesc;
  }

  public String getInstallZipFile() {
    return installZipFile;
  }

  public String[] getSelectChips() {
    // Returns a copy; null when the tool page gave no chip selection, as for packages that are not
    // test builds.
    return chips == null ? null : chips.clone();
  }

  /**
   * Delegates to the tool page, which empties the temp folder used for decrypted packages.
   */
  public void clean() {
    toolPage.clean();
  }

}
