/*
 * A preference page for burn command settings, grouped into boxes for serial timeout, eMMC write
 * speed, erase, erase-before-burn, reset-before-burn, network interface and I2C parameters. Each
 * box is an SWT Group stacked in one column, and each holds JFace field editors bound to the
 * shared fastboot preference store. Each group's GridLayout spacing is adjusted only after its
 * editors are created, and then the group is laid out again. Defaults for every key come from the
 * preference initializer.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CommandSettingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, PreferenceConstants
{
	/**
	 * Each row is a label/value pair for the radio group. The stored value "Auto" matches the
	 * initializer's default for the ethact key.
	 */
	private String[][] data = { { "Auto", "Auto" }, { "ethact 0", "ethact 0" }, { "ethact 1", "ethact 1" }, { "ethact 2", "ethact 2" }, { "ethact 3", "ethact 3" } };
	/**
	 * These are label/value pairs for the I2C baud rate combo. The initializer's default "900K" is
	 * one of the values, and "115200" is the only entry not written with a K suffix.
	 */
	private String[][] baudRateArray = { { "1000K", "1000K" }, { "900K", "900K" }, { "800K", "800K" },
									     { "700K", "700K" }, { "600K", "600K" }, { "500K", "500K" }, { "400K", "400K" }, 
									     { "300K", "300K" }, { "200K", "200K" }, { "115200", "115200" }, { "100K", "100K" }, { "50K", "50K" } };
	
	private BooleanFieldEditor eraseEditor;
	private BooleanFieldEditor eraseBeforeBurnEditor;
	private BooleanFieldEditor resetBeforeBurnEditor;
	
	private ComboFieldEditor baudRateEditor;
	private IntegerFieldEditor deviceAddressEditor;
	private IntegerFieldEditor i2cDelayEditor;
	private IntegerFieldEditor writeFlashTimeoutEditor;
	private IntegerFieldEditor i2cCmdRetryCountEditor;

	@Override
	public void init(IWorkbench workbench)
	{
		// This is the same store the initializer fills, so the editors show those defaults until
		// the user changes them.
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors()
	{
		
		Composite parent = getFieldEditorParent();
        // A single column makes every group stack vertically and fill the page width.
        parent.setLayout(new GridLayout(1, false));

		Group serialCommandGroup = new Group(parent, SWT.NONE);
		serialCommandGroup.setLayout(new GridLayout(1, false));
		serialCommandGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		serialCommandGroup.setText(Messages.Serial_Command);
		
		IntegerFieldEditor serialCommandTimeoutEditor = new IntegerFieldEditor(
				"vendor.burn.commands.serial_command_timeout", Messages.Serial_Command_Timeout,
				serialCommandGroup);
		// The initializer's default of 40 lies inside 25 to 300, so the page starts out valid.
		serialCommandTimeoutEditor.setValidRange(25, 300);
		addField(serialCommandTimeoutEditor);

		Label serialCommandTips = new Label(serialCommandGroup, SWT.WRAP);
		serialCommandTips.setText(Messages.Serial_Command_Timeout_Tips);
		// It spans two columns because a two-control integer editor sets a two-column GridLayout
		// on its parent. This lets the tip sit under both the label and the text box.
		GridData lblData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		serialCommandTips.setLayoutData(lblData);
		// The layout is fetched after the editor is built because a JFace field editor installs
		// its own GridLayout on its parent. Margins set on the layout created earlier would
		// therefore be lost.
		GridLayout gl = (GridLayout) serialCommandGroup.getLayout();
		gl.verticalSpacing = 10;
		gl.marginHeight = 10;
		gl.marginWidth = 10;
		// The group is laid out again so the new spacing and margins take effect.
		serialCommandGroup.layout();
		
		Group writeCommandGroup = new Group(parent, SWT.NONE);
		writeCommandGroup.setLayout(new GridLayout(1, false));
		writeCommandGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		writeCommandGroup.setText(Messages.Command_Setting);
		
		IntegerFieldEditor mmcSpeedEditor = new IntegerFieldEditor(
				"vendor.burn.commands.speed.emmc_write", Messages.Mmc_Write_Command_Speed,
				writeCommandGroup);
		// The minimum of 1 rules out zero and negative speeds. Both initializer defaults, 1024 and
		// 3072, fall within the range.
		mmcSpeedEditor.setValidRange(1, Integer.MAX_VALUE - 1);
		addField(mmcSpeedEditor);
		
		Label lblMmcTips = new Label(writeCommandGroup, SWT.WRAP);
		lblMmcTips.setText(Messages.Mmc_Write_Command_Setting_Tips);
		lblMmcTips.setLayoutData(lblData);
		writeCommandGroup.layout();
		
		Group eraseCommandGroup = new Group(parent, SWT.NONE);
		eraseCommandGroup.setLayout(new GridLayout(1, false));
		// This GridData object is reused by the erase, erase-before-burn and reset groups, so all
		// three fill horizontally and grab extra width.
		GridData gdData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		eraseCommandGroup.setLayoutData(gdData);
		eraseCommandGroup.setText(Messages.Erase_Command_Setting);
		
		eraseEditor = new BooleanFieldEditor("vendor.burn.config.emmcErase",
				Messages.CommandSettingPreferencePage_DiskFormatting, eraseCommandGroup) {
			// The override only forwards to the superclass, so the editor behaves like a plain
			// BooleanFieldEditor.
			@Override
			protected void fireStateChanged(String property, boolean oldValue,
					boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
			}
		};
		addField(eraseEditor);

		gl = (GridLayout) eraseCommandGroup.getLayout();
		gl.verticalSpacing = 10;
		gl.marginHeight = 10;
		gl.marginWidth = 10;
		eraseCommandGroup.layout();
		
		Group eraseCACommandGroup = new Group(parent, SWT.NONE);
		eraseCACommandGroup.setLayout(new GridLayout(1, false));
		eraseCACommandGroup.setLayoutData(gdData);
		eraseCACommandGroup.setText(Messages.Erase_BeforeBurn_Command_Setting);
		
		eraseBeforeBurnEditor = new BooleanFieldEditor("vendor.burn.config.emmcErase.beforeBurn",
				Messages.CommandSettingPreferencePage_EraseCASetting, eraseCACommandGroup) {
			@Override
			protected void fireStateChanged(String property, boolean oldValue,
					boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
			}
		};
		addField(eraseBeforeBurnEditor);
		GridLayout eraseCAGL = (GridLayout) eraseCACommandGroup.getLayout();
		eraseCAGL.verticalSpacing = 10;
		eraseCAGL.marginHeight = 10;
		eraseCAGL.marginWidth = 10;
		eraseCACommandGroup.layout();
		
		/* reset command */
		Group resetCommandGroup = new Group(parent, SWT.NONE);
		resetCommandGroup.setLayout(new GridLayout(1, false));
		resetCommandGroup.setLayoutData(gdData);
		resetCommandGroup.setText(Messages.Reset_BeforeBurn_Command_Setting);
		
		resetBeforeBurnEditor = new BooleanFieldEditor("vendor.burn.config.reset.beforeBurn",
				Messages.CommandSettingPreferencePage_ResetCommandSetting, resetCommandGroup) {
			@Override
			protected void fireStateChanged(String property, boolean oldValue,
					boolean newValue) {
				super.fireStateChanged(property, oldValue, newValue);
			}
		};
		addField(resetBeforeBurnEditor);
		GridLayout resetCommand = new GridLayout();
		// A GridLayout is always a Layout, so this check always passes and the group's own layout
		// is the one that gets adjusted.
		if(resetCommand instanceof Layout)
			resetCommand = (GridLayout) resetCommandGroup.getLayout();
		resetCommand.verticalSpacing = 10;
		resetCommand.marginHeight = 10;
		resetCommand.marginWidth = 10;
		resetCommandGroup.layout();
		
		
		Group netCommandGroup = new Group(parent, SWT.NONE);
		netCommandGroup.setLayout(new GridLayout(1, false));
		netCommandGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		netCommandGroup.setText(Messages.CommandSettingPreferencePage_NetSelect_Tips);
		
		// Five columns put all five choices of the data array in a single row. The empty label
		// leaves the group title as the only caption.
		RadioGroupFieldEditor ethactField = new RadioGroupFieldEditor("vendor.burn.config.ethact","",5,data,netCommandGroup);
		addField(ethactField);
		
		gl = (GridLayout) netCommandGroup.getLayout();
		gl.verticalSpacing = 5;
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		netCommandGroup.layout();

		/* I2C config */
		Group i2cCommandGroup = new Group(parent, SWT.NONE);
		// Two columns hold each editor's label and its input control side by side.
		i2cCommandGroup.setLayout(new GridLayout(2, false));
		i2cCommandGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		i2cCommandGroup.setText(Messages.CommandSettingPreferencePage_I2C_Command_Tips);
		
		baudRateEditor = new ComboFieldEditor("vendor.burn.i2c.baudrate", Messages.CommandSettingPreferencePage_I2C_BaudRate, baudRateArray, i2cCommandGroup);
		addField(baudRateEditor);

		deviceAddressEditor = new IntegerFieldEditor("vendor.burn.i2c.deviceAddress", Messages.CommandSettingPreferencePage_I2C_DeviceAddress,i2cCommandGroup);
		// The range 0 to 255 limits the address to one byte. The default is 56.
		deviceAddressEditor.setValidRange(0, 255);
		addField(deviceAddressEditor);

		i2cDelayEditor = new IntegerFieldEditor("vendor.burn.i2c.delay", Messages.CommandSettingPreferencePage_I2C_Delay,i2cCommandGroup);
		// The initializer default of 50 is inside 0 to 3000.
		i2cDelayEditor.setValidRange(0, 3000);
		addField(i2cDelayEditor);

		writeFlashTimeoutEditor = new IntegerFieldEditor("vendor.burn.i2c.timeout", Messages.CommandSettingPreferencePage_I2C_Timeout, i2cCommandGroup);
		// The default of 60000 lies between the bounds of 3000 and 120000.
		writeFlashTimeoutEditor.setValidRange(3000, 120000);
		addField(writeFlashTimeoutEditor);

		i2cCmdRetryCountEditor = new IntegerFieldEditor("vendor.burn.i2c.retry.count", Messages.CommandSettingPreferencePage_I2C_RetryCount, i2cCommandGroup);
		// The default of 30 lies within 10 to 50.
		i2cCmdRetryCountEditor.setValidRange(10, 50);
		addField(i2cCmdRetryCountEditor);

		gl = (GridLayout) i2cCommandGroup.getLayout();
		gl.verticalSpacing = 5;
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		i2cCommandGroup.layout();
	}
}
