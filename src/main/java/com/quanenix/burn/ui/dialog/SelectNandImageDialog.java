/*
 * Asks the user to choose between two NAND image types with a pair of radio buttons and keeps the
 * choice as a string. When a radio button becomes selected, its listener writes its label text
 * into selectNandImageWay. getSelectNandImageWay reads that field, which still holds the value
 * after the dialog's widgets are disposed.
 */
package com.quanenix.burn.ui.dialog;

import com.quanenix.burn.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectNandImageDialog extends Dialog {

    /**
     * Starts as "Nand" to match the preselected radio button, so closing without touching either
     * button still gives a valid choice.
     */
    private String selectNandImageWay = "Nand";

    /**
     * Create the dialog.
     *
     * @param parentShell
     */
    public SelectNandImageDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createContents(Composite parent) {
        parent.getShell().setText(Messages.PartitionComposite_Message);
        parent.setSize(320, 200);
        // A one-column grid stacks the radio group composite on top and the base class's content
        // below it.
        parent.setLayout(new GridLayout(1, false));

        Composite com1 = new Composite(parent, SWT.NONE);
        com1.setLayout(new GridLayout(2, false));
        GridData gridData = new GridData(GridData.FILL_BOTH);
        com1.setLayoutData(gridData);

        Label label = new Label(com1, SWT.NONE);
        label.setText(Messages.PartitionComposite_Select_NandImage_Type);
        GridData labelGridData = new GridData();
        labelGridData.horizontalAlignment = GridData.FILL;
        // Spanning both grid columns puts the prompt on its own row above the two radio buttons.
        labelGridData.horizontalSpan = 2;
        label.setLayoutData(labelGridData);

        Button serialBtn = new Button(com1, SWT.RADIO);
        serialBtn.setText("Nand");
        serialBtn.setSelection(true);
        serialBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
        serialBtn.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // SWT sends a selection event to the radio button losing the selection as well as
                // to the one gaining it, so only the button that is now selected writes the value.
                boolean selection = serialBtn.getSelection();
                if (selection) {
                    selectNandImageWay = "Nand";
                }
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {

            }
        });

        Button usbBtn = new Button(com1, SWT.RADIO);
        usbBtn.setText("SPINand");
        usbBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
        usbBtn.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                boolean selection = usbBtn.getSelection();
                if (selection) {
                    selectNandImageWay = "SPINand";
                }
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {

            }
        });

        // The base class adds its own dialog area and standard button bar in the same parent,
        // below the custom composite.
        return super.createContents(parent);
    }

    public String getSelectNandImageWay() {
        return selectNandImageWay;
    }
}
