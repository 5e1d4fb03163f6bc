/*
 * Preference page for the image-fill settings: a two-option radio group stores either "0x00" or
 * "0xFF" under the image-fill key, and a checkbox stores the NAND pin-save-mode flag. Both editors
 * write into the plugin store set in init, where FastbootPreferences.CONFIG.getImageFillConfig and
 * isNandPinSaveMpde read them back.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ImageFillPerference extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage, PreferenceConstants {

    private BooleanFieldEditor pinSaveModeEditor;

    /**
     * Label/value pairs for the radio group; each label equals its value, so the stored string is
     * exactly "0x00" or "0xFF".
     */
    private String[][] data = { { "0x00", "0x00" }, { "0xFF", "0xFF" } };// ImageFill

    public ImageFillPerference() {

    }

    @Override
    public void init(IWorkbench workbench) {
        // Binds the page to the plugin's store, so the field editors load and save through the
        // same store the FastbootPreferences getters read.
        setPreferenceStore(FastbootPreferences.getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();
        parent.setLayout(new GridLayout(1, false));
        {
            // ImageFillGroup
            Group imageFillGroup = new Group(parent, SWT.NONE);
            imageFillGroup.setLayout(new GridLayout(1, false));
            imageFillGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            imageFillGroup.setText(Messages.ImageFillPerferencePageg_Tips);
            // An empty label and two columns place the two choices side by side inside the group,
            // whose title carries the tip text.
            RadioGroupFieldEditor imageFill = new RadioGroupFieldEditor(Image_Fill_CONFIG, "", 2, data, imageFillGroup);
            addField(imageFill);
            // The group's layout is read back after the editor has built its controls, so the
            // spacing set here applies to the GridLayout the group holds at that point; layout()
            // then re-applies it.
            GridLayout imageFillGroupLayout = (GridLayout)imageFillGroup.getLayout();
            imageFillGroupLayout.verticalSpacing = 5;
            imageFillGroupLayout.marginHeight = 5;
            imageFillGroupLayout.marginWidth = 5;
            imageFillGroup.layout();

            // Nand610PinSaveModeGroup
            Group Nand610PinSaveModeGroup = new Group(parent, SWT.NONE);
            Nand610PinSaveModeGroup.setLayout(new GridLayout(1, false));
            Nand610PinSaveModeGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            Nand610PinSaveModeGroup.setText(Messages.ImageFillPerferencePageg_NandPinSaveModeSetting);
            pinSaveModeEditor = new BooleanFieldEditor(Image_Fill_NAND_PIN_SAVE_MODE,
                    Messages.ImageFillPerferencePageg_NandPinSaveMode, Nand610PinSaveModeGroup) {
                // Only forwards to the superclass, so the checkbox behaves as a plain
                // BooleanFieldEditor.
                @Override
                protected void fireStateChanged(String property, boolean oldValue, boolean newValue) {
                    super.fireStateChanged(property, oldValue, newValue);
                }
            };
            addField(pinSaveModeEditor);
            GridLayout Nand610PinSaveModeGroupLayout = (GridLayout)Nand610PinSaveModeGroup.getLayout();
            Nand610PinSaveModeGroupLayout.verticalSpacing = 15;
            Nand610PinSaveModeGroupLayout.marginHeight = 15;
            Nand610PinSaveModeGroupLayout.marginWidth = 15;
            Nand610PinSaveModeGroup.layout();
        }
    }

}
