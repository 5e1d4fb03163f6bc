/*
 * Presents the page where the user picks a tool package, then reads the package's installable unit
 * and shows its name, version, provider, release date, privilege type and register code. The file
 * field's selection listener and its modify listener both lead to checkInstallUnit. That method
 * decrypts encrypted packages into a temp folder under the core plugin's state location, looks up
 * the unit through the tool manager and stores a ToolDescriptor on the owning InstallToolWizard.
 * updatePageComplete marks the page complete exactly when no error message is set.
 * getInstallZipFile returns the decrypted copy when there is one, and clean empties the temp
 * folder afterwards.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.ControlFactory;
import com.quanenix.platform.ui.internal.EncryptZipUtil;
import com.quanenix.platform.ui.internal.RegisterUtils;
import com.quanenix.platform.ui.internal.TestBuildUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class InstallToolWizardPage extends WizardPage {

  /**
   * Placeholder that trim shows for null values; getRegisterCode maps it back to an empty string.
   */
  private static final String N_A = "N/A";

  private Text nameField;
  private Text versionField;
  private Text providerField;
  private Text releaseDateField;
  private Text privilegeTypeField;
  private Text registerCodeField;
  private Text installZipFile;
  private String[] tools;
  /**
   * The path handed to the tool manager: the chosen file itself, or its decrypted copy in the temp
   * folder when it is encrypted; null until a package is checked and again after a missing file is
   * entered.
   */
  private String tempDecryptZipFile;
  private Group chipGroup;
  private List aList;

  protected InstallToolWizardPage(String pageName, String[] tools) {
    super(pageName);
    setTitle(Messages.InstallToolWizardPage_1);
    setDescription(Messages.InstallToolWizardPage_2);

    this.tools = tools;
  }

  @Override
  public void createControl(Composite parent) {

    Composite composite = new Composite(parent, SWT.NONE);
    initializeDialogUnits(parent);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    createPageControls(composite);

    // validatePage returns false, so the page starts incomplete until a package passes
    // checkInstallUnit.
    setPageComplete(validatePage());

    // Show description on opening
    setErrorMessage(null);
    setMessage(null);
    setControl(composite);
    Dialog.applyDialogFont(composite);

  }

  @Override
  public void dispose() {
    super.dispose();
  }

  /**
   * Passes the same temp folder that checkInstallUnit decrypts into to EncryptZipUtil.cleanFolder.
   */
  public void clean() {
    // clean temp directory
    EncryptZipUtil.cleanFolder(PlatformCoreActivator.getDefault().getStateLocation().append("temp")
        .toFile());
  }

  private boolean validatePage() {
    return false;
  }

  public String getInstallZipFile() {
    // The decrypted or checked path takes priority over the raw text typed in the field.
    if (tempDecryptZipFile != null) {
      return tempDecryptZipFile;
    }

    return installZipFile.getText();
  }

  public String getRegisterCode() {
    String text = registerCodeField.getText();
    // A field holding the N/A placeholder yields an empty register code.
    return text.equals(N_A) ? "" : text;
  }

  private void createPageControls(Composite composite) {
    Composite comp = ControlFactory.createComposite(composite, 3);
    installZipFile =
        ControlFactory.createFileField(comp, Messages.InstallToolWizardPage_5,
            Messages.InstallToolWizardPage_6, new SelectionListener() {

              @Override
              public void widgetSelected(SelectionEvent e) {
                String zipFile = installZipFile.getText();
                // Empty text is ignored, so clearing the field leaves the previous details and
                // error state unchanged.
                if (zipFile.length() == 0)
                  return;

                checkInstallUnit(zipFile);
              }

              @Override
              public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
              }
            });
    installZipFile.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        String zipFile = installZipFile.getText();
        if (zipFile.length() == 0)
          return;

        // A path that doesn't exist clears the shown details and the remembered package path, and
        // the error it sets makes updatePageComplete mark the page incomplete.
        if (!new File(zipFile).exists()) {
          setErrorMessage(Messages.InstallToolWizardPage_7);
          clearInstallPackageInfo();
          tempDecryptZipFile = null;
          updatePageComplete();
          return;
        }

        checkInstallUnit(zipFile);
      }
    });

    Group group =
        ControlFactory.createGroup(composite, Messages.InstallToolWizardPage_8, 4);
    nameField =
        ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_9,
            SWT.BORDER, null);
    versionField =
        ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_10,
            SWT.BORDER, null);
    providerField =
        ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_11,
            SWT.BORDER, null);
    releaseDateField =
        ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_12,
            SWT.BORDER, null);
    privilegeTypeField =
        ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_13,
            SWT.BORDER, null);
    registerCodeField =
        ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_14,
            SWT.BORDER, null);

    chipGroup =
        ControlFactory.createGroup(composite, Messages.InstallToolWizardPage_3, 2);

    Label label = new Label(chipGroup, SWT.NONE);
    label.setText(Messages.InstallToolWizardPage_4);
    GridData gd = new GridData();
    gd.verticalAlignment = SWT.BEGINNING;
    label.setLayoutData(gd);
    aList = new List(chipGroup, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
    // Fills the list with the id of each chip from the device manager's chip data; a null or empty
    // result leaves the list empty.
    DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
    Chips chips = instance.initChipsData();
    if (null != chips && chips.getChips().size() > 0) {
      ArrayList<Chip> list = chips.getChips();
      for (int i = 0; i < list.size(); i++) {
        Chip chip = list.get(i);
        aList.add(chip.getId());
      }
    }
    gd = new GridData();
    gd.widthHint = 200;
    aList.setLayoutData(gd);
    // Stays hidden until a test-build package that is not yet in the tools list has been checked.
    chipGroup.setVisible(false);

    // The register code field is left out here because checkInstallUnit switches it between
    // editable and read-only for each package.
    ControlFactory.setEditable(false, nameField, versionField, providerField,
        releaseDateField, privilegeTypeField);
  }

  private void checkInstallUnit(String zipFile) {

    try {
      IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();

      // Starts as the chosen path; only an encrypted package redirects it to a decrypted copy.
      tempDecryptZipFile = zipFile;
      if (EncryptZipUtil.isEncrypted(new File(zipFile))) {
        IPath path = PlatformCoreActivator.getDefault().getStateLocation().append("temp");
        
        File pathFile = new File(path.toOSString());
        // If the temp folder can't be created, or an older copy can't be deleted, the method
        // returns early, and the finally block still runs updatePageComplete.
        if (!pathFile.exists() && !pathFile.mkdirs()) {
          return;
        }

        // Example: an encrypted file tools/foo.zip is decrypted to temp/foo.zip under the state
        // location, replacing an earlier copy with the same name.
        tempDecryptZipFile = path.append(new File(zipFile).getName()).toOSString();
        File decryptedZipFile = new File(tempDecryptZipFile);
        
        if (decryptedZipFile.exists() && !decryptedZipFile.delete()) {
          return;
        }
        EncryptZipUtil.decryptZip(new File(zipFile), decryptedZipFile);
      }

      IInstallableUnit unit =
          toolManager.findToolUnit(tempDecryptZipFile, new NullProgressMonitor());

      // When no unit is found the error is set and the fields are cleared, and the finally block
      // then marks the page incomplete.
      if (unit == null) {
        setErrorMessage(Messages.InstallToolWizardPage_15);
        clearInstallPackageInfo();
        return;
      }

      ToolDescriptor toolDesc = new ToolDescriptor(unit);
      ToolDescriptor.ToolProperties props = toolDesc.props;
      nameField.setText(trim(props.getName()));
      versionField.setText(trim(props.getVersion()));
      providerField.setText(trim(props.getProvider()));
      releaseDateField.setText(trim(props.getReleaseDate()));

      // Test builds and unlimited packages show N/A as a read-only register code; otherwise the
      // field becomes editable and the privilege type shows a message followed by the usage limit.
      if (TestBuildUtils.isTestBuild(toolDesc.getProperties())) {
        privilegeTypeField.setText(Messages.InstallToolWizardPage_16_1);
        ControlFactory.setEditable(false, registerCodeField);
        registerCodeField.setText(trim(null));
      } else if (RegisterUtils.isUnlimited(props.getProperties())) {
        privilegeTypeField.setText(Messages.InstallToolWizardPage_16);
        ControlFactory.setEditable(false, registerCodeField);
        registerCodeField.setText(trim(null));
      } else {
        ControlFactory.setEditable(true, registerCodeField);
        String limit = RegisterUtils.getUsageLimit(props.getProperties());
        privilegeTypeField.setText(Messages.InstallToolWizardPage_17 + limit);
      }

      // Stored on the wizard so the license page and getSelectChips can read it; this happens even
      // when the tool turns out to be in the list already.
      InstallToolWizard wizard = (InstallToolWizard) getWizard();
      wizard.setToolDescriptor(toolDesc);

      java.util.List<String> toolList = Arrays.asList(tools);
      // A package whose name is already in the tools array is refused with an error; otherwise the
      // chip list is shown only for test builds.
      if (!toolList.contains(toolDesc.getName())) {
        if (TestBuildUtils.isTestBuild(toolDesc.getProperties())) {
          chipGroup.setVisible(true);
        } else {
          chipGroup.setVisible(false);
        }
        setErrorMessage(null);
      } else {
        setPageComplete(false);
        setErrorMessage(Messages.InstallToolWizardPage_01);
      }
    } catch (IOException e) {
      setErrorMessage(Messages.InstallToolWizardPage_18);
      clearInstallPackageInfo();
    } catch (Exception e) {
      setErrorMessage(Messages.InstallToolWizardPage_18);
      clearInstallPackageInfo();
    } finally {
      updatePageComplete();
    }
  }

  private void clearInstallPackageInfo() {
    nameField.setText("");
    versionField.setText("");
    providerField.setText("");
    releaseDateField.setText("");
    privilegeTypeField.setText("");
    registerCodeField.setText("");
  }

  /**
   * Null becomes the N/A placeholder; any other value has its surrounding whitespace removed.
   */
  public String trim(String value) {
    return value == null ? N_A : value.trim();
  }

  public void updatePageComplete() {
    setPageComplete(getErrorMessage() == null);
  }

  public String[] getSelectChips() {
    InstallToolWizard wizard = (InstallToolWizard) getWizard();
    ToolDescriptor toolDesc = wizard.getToolDescriptor();
    // Only test builds return the selected chip ids, read against the descriptor that
    // checkInstallUnit stored on the wizard; others return null.
    if (TestBuildUtils.isTestBuild(toolDesc.getProperties())) {
      return aList.getSelection();
    }
    return null;
  }
}
