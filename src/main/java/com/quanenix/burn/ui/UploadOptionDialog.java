/*
 * Shows a JFace dialog with a label and a combo of UploadOption descriptions, and records the
 * option that matches the picked description. A caller may preset an option with setUploadOption
 * before the dialog area is built so that it appears selected. It then reads getUploadOption after
 * the dialog closes; the value stays null if nothing was chosen and nothing was preset.
 */
package com.quanenix.burn.ui;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.UploadOption;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog shall popup for user to select upload data type.
 * 
 */
public class UploadOptionDialog extends Dialog {
    /**
     * The upload option selected by user.
     */
    private UploadOption uploadOption = null;
    
    /**
     * Initializes an instance
     * @param parentShell
     */
    public UploadOptionDialog(Shell parentShell) {
        super(parentShell);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.UploadOptionDialog_MessageToSelectTheDataType);
        final Combo combo = new Combo(composite, SWT.NONE);
        String[] descriptions = UploadOption.descriptions();
        combo.setItems(descriptions);
        combo.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                String desc = combo.getText();
                // The mapping goes back through the description text, so findUpdateOption must
                // recognise each string that descriptions() returns. Typing into the editable
                // combo raises no Selection event and leaves the option unchanged.
                setUploadOption(UploadOption.findUpdateOption(desc));
            }
        });
        
        if (uploadOption != null) {
            String description = UploadOption.description(uploadOption);
            // The loop does not stop at a match, so if two descriptions were equal the last one
            // would be selected.
            for (int index = 0; index < descriptions.length; index++) {
                if (descriptions[index].equals(description)) {
                    combo.select(index);
                }
            }
        }
        
        return composite;
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.UploadOptionDialog_Title);
        newShell.layout();
    }
    
    public UploadOption getUploadOption() {
        return uploadOption;
    }
    
    public void setUploadOption(UploadOption uploadOption) {
        this.uploadOption = uploadOption;
    }
}
