/*
 * Preference page that edits four settings in one dialog: a stay-on-top flag in the preferences
 * Activator's store, the device popup flag held by DeviceManager, the TFTP timeout and the KO
 * command. init must run before createContents, because the popup checkbox reads from the
 * DeviceManager that init fetches. Typing in the timeout field revalidates the page. performOk
 * then writes each value back to its own store.
 */
package com.quanenix.platform.ui;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.internal.DeviceManager;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.quanenix.preferences.Activator;
import org.quanenix.preferences.ToolPreferences;
import org.quanenix.tftp.prefences.TFTPPreferences;

public class ToolPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Key under which the stay-on-top checkbox state is stored in the preferences Activator's
	 * store; createContents reads it and performOk writes it.
	 */
	private static final String TOOL_PREF_DIALOG_ON_TOP = "dialog_on_top"; //$NON-NLS-1$
	private Button dialogOnTopBtn;
	/**
	 * Set in init. Both createContents and performOk dereference it, so they need init to have run
	 * first.
	 */
	private DeviceManager instance;
    private Button defaultChipBtn;
	private Text tftpTimeoutText;
	private Text KOText;

	public ToolPreferencePage() {
		super();
		// Hides the Restore Defaults and Apply buttons, so values are saved only through
		// performOk.
		noDefaultAndApplyButton();
	}

	public void init(IWorkbench workbench) {
		instance = (DeviceManager) DeviceManager.getInstance();
	}

	@Override
	protected Control createContents(Composite parent) {
		Group globalSettings = new Group(parent, SWT.NONE);
		globalSettings.setText(Messages.ToolPreferencePage_0);
		globalSettings.setLayout(new GridLayout(2, false));
		globalSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		dialogOnTopBtn = new Button(globalSettings, SWT.CHECK);
		dialogOnTopBtn.setText(Messages.AbstractUIActivator_3);
		dialogOnTopBtn.setSelection(Activator.getDefault()
				.getPreferenceStore().getBoolean(TOOL_PREF_DIALOG_ON_TOP));

        defaultChipBtn = new Button(globalSettings, SWT.CHECK);
        defaultChipBtn.setText(Messages.AbstractUIActivator_2);
        // Shows whether DeviceManager currently asks for a device popup; performOk saves it back
        // through updateDevicePopup.
        defaultChipBtn.setSelection(instance.needPopupDevice());

		//TFTP starts here.
		Group netSettings = new Group(parent, SWT.NONE);
		netSettings.setText(Messages.ToolPreferencePage_1);
		netSettings.setLayout(new GridLayout(2, false));
		netSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(netSettings, SWT.NONE).setText(org.quanenix.tftp.prefences.Messages.Preferences_Timeout + " (s)"); //$NON-NLS-1$
		tftpTimeoutText = new Text(netSettings, SWT.NONE | SWT.BORDER);
		// Fills the field from the stored timeout. Only this field gets a modify listener, so the
		// KO command text is not validated.
		tftpTimeoutText.setText("" + TFTPPreferences.getTimeout());//$NON-NLS-1$
		tftpTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tftpTimeoutText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}			
		});
		//TFTP ends here.

		//Preferences starts here.
		Group KOSettings = new Group(parent, SWT.NONE);
		KOSettings.setText(org.quanenix.preferences.Messages.PreferencePage_InstallKOCommand);
		KOSettings.setLayout(new GridLayout(2, false));
		KOSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(KOSettings, SWT.NONE).setText(org.quanenix.preferences.Messages.PreferencePage_InstallKOCommand);
		KOText = new Text(KOSettings, SWT.NONE | SWT.BORDER);
		KOText.setText(ToolPreferences.getPreferenceKOCommand());
		KOText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		//Preferences ends here.

		return parent;	
	}

	/**
	 * Accepts only whole numbers from 1 to 60 inclusive. "30" passes, while "0", "61", "" or "2.5"
	 * set the JFace range message and mark the page invalid, which disables OK. Every path ends
	 * with updateApplyButton so that button state follows validity.
	 */
	protected void validate() {
		String timeout = tftpTimeoutText.getText();
		String timeoutWarning = JFaceResources.format(
				"IntegerFieldEditor.errorMessageRange",  //$NON-NLS-1$
				new Object[] { 1, 60 });
		try {
			int iTimeout = Integer.parseInt(timeout);
			if (iTimeout < 1 || iTimeout > 60) {
				this.setErrorMessage(timeoutWarning);
				this.setValid(false);
				this.updateApplyButton();
				return;
			}
		} catch (NumberFormatException e) {
			this.setErrorMessage(timeoutWarning);
			this.setValid(false);
			this.updateApplyButton();
			return;
		}
		// Clearing the message matters after an earlier invalid entry; without it the old range
		// error would stay on screen.
		this.setErrorMessage(null);
		this.setValid(true);
		this.updateApplyButton();		
	}

	@Override
	public boolean performOk() {
		try {
			// Values are written in this order. If the timeout fails to parse, the error is logged
			// and the KO command write is skipped, but the first two settings are already saved.
			Activator.getDefault().getPreferenceStore()
					.setValue(TOOL_PREF_DIALOG_ON_TOP, dialogOnTopBtn.getSelection());

            instance.updateDevicePopup(defaultChipBtn.getSelection());
			TFTPPreferences.setTimeout(
					Integer.parseInt(tftpTimeoutText.getText()));
			ToolPreferences.setKOCommand(KOText.getText());
		} catch (NumberFormatException e) {
			PlatformCoreActivator.getLogger(
					PlatformUIActivator.getDefault()).logError(
							e.getMessage(), e);
		}
		return super.performOk();
	}
}
