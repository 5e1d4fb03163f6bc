/*
 * A general fastboot preference page that edits the debug switch, the four console message
 * colours, the network check, the bootargs update flag and the USB split file size. It uses JFace
 * field editors on the shared fastboot store, and the initializer provides defaults for each key.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FastbootPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, PreferenceConstants
{
	public static final String ID = "com.quanenix.burn.preferences.FastbootPreferencePage";

	public FastbootPreferencePage()
	{
		// GRID style lines up each editor's label and controls in shared columns.
		super(FieldEditorPreferencePage.GRID);
	}

	@Override
	public void init(IWorkbench workbench)
	{
		// Binding to the shared store lets these editors read the initializer's defaults and write
		// to the keys the tool reads.
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();

		//update console settings
		BooleanFieldEditor console1 = new BooleanFieldEditor("vendor.burn.console.out.debug", Messages.FastbootPreferencePage_Is_Debug_On,parent);
		addField(console1);
		
		// Each colour key here has an RGB default set through PreferenceConverter in the
		// initializer.
		addField(new ColorFieldEditor("vendor.burn.console.out.rgb.default", Messages.FastbootPreferencePage_Debug_Message, parent));		
		addField(new ColorFieldEditor("vendor.burn.console.out.rgb.received", Messages.FastbootPreferencePage_Received_Message, parent));
		addField(new ColorFieldEditor("vendor.burn.console.out.rgb.warning", Messages.FastbootPreferencePage_Warning_Message, parent));		
		addField(new ColorFieldEditor("vendor.burn.console.out.rgb.info", Messages.FastbootPreferencePage_Info_Message, parent));

		//network check
		BooleanFieldEditor networkCheck = new BooleanFieldEditor("vendor.burn.check.network", Messages.FastbootPreferencePage_Is_SameNetWork_Off,
				parent);
		addField(networkCheck);
		
		//is update bootrags
		BooleanFieldEditor updateBootrags = new BooleanFieldEditor("vendor.burn.update.bootrags", Messages.FastbootPreferencePage_Is_UpdateBootargs_On,
				parent);
		addField(updateBootrags);
		
		//split file size
		IntegerFieldEditor yaffsSplitSize = new IntegerFieldEditor("vendor.burn.usb.split.fileSize", Messages.YAFFSPreferencePage_YAFFS_SPLIT_FILE_SIZE,
				parent);
		addField(yaffsSplitSize);
	}
}
