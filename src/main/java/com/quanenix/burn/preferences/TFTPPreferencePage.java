/*
 * Builds a grid preference page of TFTP transfer settings, each an integer or boolean field editor
 * bound to a "vendor.burn.tftp..." key in the FastbootPreferences store that init installs. Two
 * checkboxes each control a dependent integer field. Toggling the lost-packet checkbox enables or
 * disables the lost-packet count field. Toggling the window-size checkbox goes through
 * setTftpBlock, which enables or disables the block count field and writes 3 or 1 into it. When
 * the page is built, each dependent field takes its enabled state from the stored flag.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TFTPPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage,PreferenceConstants {
	public final static String ID = "com.quanenix.burn.preferences.TFTPPreferencePage";
	private BooleanFieldEditor tftpCrcEditor;
	private BooleanFieldEditor winSizeOpenEditor;
	private IntegerFieldEditor tftpBlockCountEditor;
	private IntegerFieldEditor losingPackageCountEditor;
	private BooleanFieldEditor losingpackageEditor;
	public TFTPPreferencePage() {
		// GRID lays each editor's label and control out in aligned columns.
		super(FieldEditorPreferencePage.GRID);
	}
	
	@Override
	public void init(IWorkbench workbench) {
		// The field editors added in createFieldEditors load and save their values through the
		// store set here.
		this.setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = this.getFieldEditorParent();
		IntegerFieldEditor tftpSpeedEditor = new IntegerFieldEditor("vendor.burn.tftp.speed", Messages.TFTPPreferencePage_TFTP_SPEED, parent);
		// A speed must be at least 1; the upper bound stops one below Integer.MAX_VALUE.
		tftpSpeedEditor.setValidRange(1, Integer.MAX_VALUE - 1);
		this.addField(tftpSpeedEditor);
		
		losingpackageEditor = new BooleanFieldEditor("vendor.burn.tftp.losingpackage.enable", 
				Messages.TFTPPreferencePage_DEAL_WITH_LOSING_PACKAGE, parent){
			@Override
			protected void fireStateChanged(String property, boolean oldValue,
					boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
				// The count editor is created after this checkbox, so the guard skips a state
				// change that arrives before it exists.
				if (losingPackageCountEditor != null){
					losingPackageCountEditor.setEnabled(newValue,parent);
				}
			}
		};
		this.addField(losingpackageEditor);
		
		losingPackageCountEditor = new IntegerFieldEditor("vendor.burn.tftp.losingpackage.count",
				Messages.TFTPPreferencePage_MAX_LOSING_PACKAGES, parent);
		this.addField(losingPackageCountEditor);
		// The enabled state is read from the stored flag, so the count field matches the saved
		// checkbox value when the page opens.
		losingPackageCountEditor.setEnabled(
				FastbootPreferences.getBoolean("vendor.burn.tftp.losingpackage.enable"), parent);
		losingPackageCountEditor.setValidRange(1, Integer.MAX_VALUE - 1);
		
		IntegerFieldEditor tftpRetryCountEditor = new IntegerFieldEditor("vendor.burn.tftp.retry.count",
				Messages.TFTPPreferencePage_TFTP_RETRY_COUNT, parent);
		this.addField(tftpRetryCountEditor);
		// Unlike the other counts, a retry count of 0 is accepted.
		tftpRetryCountEditor.setValidRange(0, Integer.MAX_VALUE - 1);
		
		IntegerFieldEditor tftpNoResponseTimeoutEditor = new IntegerFieldEditor("vendor.burn.tftp.timeout.noresponse",
				Messages.TFTPPreferencePage_TFTP_NO_RESPONSE_TIMEOUT, parent);
		this.addField(tftpNoResponseTimeoutEditor);
		// The no-response timeout must be at least 3.
		tftpNoResponseTimeoutEditor.setValidRange(3, Integer.MAX_VALUE - 1);
		
		IntegerFieldEditor tftpSplitFileEditor = new IntegerFieldEditor("vendor.burn.tftp.split.fileSize", 
				Messages.TFTPPreferencePage_TFTP_SPLIT_FILE_SIZE, parent);
		this.addField(tftpSplitFileEditor);
		// The split file size is accepted only from 30 through 150, inclusive.
		tftpSplitFileEditor.setValidRange(30, 150);
		
		tftpCrcEditor = new BooleanFieldEditor("vendor.burn.tftp.crc.check",
				Messages.TFTPPreferencePage_TFTP_CRC_CHECK, parent){

					@Override
					protected void fireStateChanged(String property,
							boolean oldValue, boolean newValue) {
						// This override only calls super, so toggling CRC checking affects no
						// other field.
						super.fireStateChanged(property, oldValue, newValue);
						
					}
			
		};
		
		this.addField(tftpCrcEditor);
		
		winSizeOpenEditor = new BooleanFieldEditor("vendor.burn.tftp.windowSize.open", 
				Messages.TFTPPreferencePage_TFTP_WindowSize_Open, parent){

					@Override
					protected void fireStateChanged(String property,
							boolean oldValue, boolean newValue) {
						super.fireStateChanged(property, oldValue, newValue);
						// Toggling window size also resets the block count, so the field shows the
						// value that goes with the new state.
						setTftpBlock(newValue,parent);
					}
			
		};
		this.addField(winSizeOpenEditor);
		
		tftpBlockCountEditor = new IntegerFieldEditor("vendor.burn.tftp.windowSize.blockCount",
				Messages.TFTPPreferencePage_TFTP_WindowSize_BlockCount, parent);
		this.addField(tftpBlockCountEditor);
		tftpBlockCountEditor.setEnabled(FastbootPreferences.getBoolean(
				"vendor.burn.tftp.windowSize.open"), parent);
		// The range 1 to 3 covers both values that setTftpBlock writes.
		tftpBlockCountEditor.setValidRange(1, 3);

	}
	
	/**
	 * When window size is turned on, this enables the block count field and sets it to "3". When
	 * it is off, the field is disabled and set to "1". Like any other edit, the value reaches the
	 * store when the page's values are saved.
	 */
	private void setTftpBlock(boolean isAvailable, Composite parent){
		if (tftpBlockCountEditor != null ) {
			tftpBlockCountEditor.setEnabled(isAvailable, parent);
			if (!isAvailable) {
				tftpBlockCountEditor.setStringValue("1");
			} else {
				tftpBlockCountEditor.setStringValue("3");
			}
		}
	}
}
