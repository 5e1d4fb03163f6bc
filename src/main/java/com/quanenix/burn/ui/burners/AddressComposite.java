/*
 * Extends the fastboot editor page with hexadecimal address and length fields, a programmer-file
 * picker and three operation buttons, all feeding an IAddressBurner. Each field passes its text to
 * the burner from its Modify listener. When a partition is selected, widgetSelected loads the
 * first item of the PartitionInfo into the fields, which then update the burner through those same
 * listeners. Each button disables itself before its operation starts; enableUI and disableUI
 * switch all three buttons and the board-change control through the UI adapter.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IAddressBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class AddressComposite extends FastbootComposite implements SelectionListener {
    
    private Text lengthText;
    private Button eraseButton;
    private Button uploadButton;
    private Text addressText;
    private String filePath; // save the file path
    /**
     * Static, so it is shared by every AddressComposite: getPartitionData stores the last loaded
     * flash type here, and createContents hands it to the flash editor of any composite built
     * afterwards.
     */
    private static FlashType flashType;
    /**
     * Start offset and length of the last loaded partition item.
     */
    private long start;
    private long length;
    protected static final String LABEL_HEX = "(HEX)";
    
    
    /**
     * hex verifier
     */
    private static class HexVerifier implements Listener {
        /**
         * Writes the incoming text over a copy of the current text, starting at e.start, in a
         * 10-character buffer padded with '\0'. The edit is cancelled if it would reach past 10
         * characters or if the trimmed buffer is not a valid base-16 long; trim() strips the '\0'
         * padding. Example: "1f" with "z" typed at 1 becomes "1z", which fails to parse and is
         * refused; a deletion keeps the current text and passes.
         */
        public void handleEvent(Event e) {
            Text text = (Text)e.widget;
            StringBuffer newText = new StringBuffer();
            newText.setLength(10);
            
            char[] textChars = text.getTextChars();
            for (int i=0; i<textChars.length; i++) {
                newText.setCharAt(i, textChars[i]);
            }
            
            char[] chars = e.text.toCharArray();
            // Starts one before e.start so that the increment at the top of the loop places the
            // first character at e.start.
            int index = e.start -1;
            for (int i=0; i<e.text.length(); i++) {
                index++;
                if (index >= newText.length()) {
                    e.doit = false;
                    return;
                }
                newText.setCharAt(index, chars[i]);
            }
            
            newText.trimToSize();
            
            String value = newText.toString().trim();
            
            try {
                // An empty value throws here, so an edit that leaves an empty field empty is
                // refused; a leading '-' parses and is allowed.
                Long.parseLong(value, 16);
            } catch (NumberFormatException ex) {
                e.doit = false;
            }
        }
    }

    public AddressComposite(Composite parent, int style, IBurner burner, TabItem tabItem2) {
        super(parent, style, burner, tabItem2);
    }
    
    /**
     * Fills four grid cells, like the programmer-file row: a label, the hex field, a "(HEX)" label
     * that takes extra width, and an empty filler label.
     */
    protected void createAddressEditor(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(Messages.AddressComposite_Address);
        
        addressText = createHexText(parent);
        addressText.addListener(SWT.Modify, new Listener() {

            @Override
            public void handleEvent(Event event) {
                String text = addressText.getText();
                // Blank or whitespace-only text clears the address in the burner; otherwise the
                // raw text, spaces included, is passed on.
                if (text.trim().length() == 0) {
                    getBurner().setAddress(null);
                } else {
                    getBurner().setAddress(text);
                }
            }
            
        });
        
        label = new Label(parent, SWT.NONE);
        label.setText(LABEL_HEX);
        GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL);
        label.setLayoutData(layoutData);
        
        new Label(parent, SWT.NONE);
    }
    
    protected void createContents(Composite parent) {        
        // Editors are created in row order, and initData runs last, once every widget it may fill
        // exists.
        createFlashTypeEditor(parent,flashType);
        createAddressEditor(parent);
        createLengthEditor(parent);
        createFileEditor(parent);
        createProgrammerFileText(parent);
        createButtonsControl(parent);
        super.initData();
    }
    
    protected void getPartitionData(PartitionInfo partitionInfo) {
        
        if (partitionInfo == null) {
            return;
        }
        
        // Only the first child is read, so the info must have at least one child or get(0) throws.
        PartitionItem data = (PartitionItem) partitionInfo.getChildren().get(0);
        File programmerFile = partitionInfo.getProgrammerFile();
        // A missing programmer file becomes "", and the burner is updated only when the
        // programmer-file field exists.
        String programmerFileStr = partitionInfo.getProgrammerFile()!=null?programmerFile.getPath():"";
        if (programmerFileText != null) {
            programmerFileText.setText(programmerFileStr);
            ((AbstractBurner) getBurner()).setProgrammerFile(programmerFileStr);
        }
        length = data.getLength();
        start = data.getStart();
        
        try {
            // Values are shown as hex without a prefix, for example length 4096 becomes "1000".
            // Each setText passes HexVerifier and then the Modify listeners, which push the value
            // into the burner. A value needing more than 10 hex digits, such as a negative one, is
            // refused, and the field keeps its old text.
            lengthText.setText(String.valueOf(Long.toHexString(length)));
            addressText.setText(String.valueOf(Long.toHexString(start)));
        } catch (java.lang.NumberFormatException e) {
            MessageDialog.openError(this.getShell(), "Error", "Please check Length!!!");
        }
        flashType = data.getFlashType();
        updateFlashType(this,flashType);
        if (flashCombo != null && !flashCombo.isDisposed()) {
            // Selecting by ordinal means item i of flashCombo must stand for the chip ID with
            // ordinal i.
            flashCombo.select(data.getChipID().ordinal());
            this.getBurner().setFlashId(data.getChipID());
        }
        filePath = null;
        // Any failure while resolving the canonical path leaves filePath null, which clears both
        // the file editor and the burner's file below.
        try {
            if (data.getFile()!=null)
                filePath = data.getFile().getCanonicalPath();
        } catch (Exception e) {
            
        }
        if (filePath != null)
            updateFileEditor(this,filePath);
        else {
            updateFileEditor(this, "");
            getBurner().setFile(null);
        }
    }
    
    protected Text createHexText(Composite parent) {
        Text hexText = new Text(parent, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        hexText.setLayoutData(layoutData);
        // Matches HexVerifier's 10-character buffer, so "FFFFFFFFFF" is the largest value a field
        // can hold.
        hexText.setTextLimit(10);
        hexText.addListener(SWT.Verify, new HexVerifier());
        return hexText;
    }
    
    protected void createLengthEditor(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(Messages.AddressComposite_Length);
        
        lengthText = createHexText(parent);
        lengthText.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event event) {
                String value = lengthText.getText();
                // Unlike the address field, the value is parsed again here, and only a parsable
                // value reaches the burner; a failure shows an error dialog instead.
                if (value.trim().length() == 0) {
                    getBurner().setLength(null);
                } else {
                    try {
                        Long.parseLong(value, 16);
                        getBurner().setLength(value);
                    } catch (java.lang.NumberFormatException e) {
                        MessageDialog.openError(getShell(), "Error", "Please check Length!!!");
                    }
                }
            }
        });
        
        label = new Label(parent, SWT.NONE);
        label.setText(LABEL_HEX);
        GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL);
        label.setLayoutData(layoutData);
        
        new Label(parent, SWT.NONE);
    }
    

    protected void fillButtons(Composite buttonComp, List<Button> buttons) {
        // Each handler disables only its own button; enableButtons re-enables all three when the
        // work is done.
        burnButton = createButton(buttonComp, LABEL_BURN);
        burnButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // disable while processing
                burnButton.setEnabled(false);
                
                burn();
            }
        });
        
        eraseButton = createButton(buttonComp, LABEL_ERASE);
        eraseButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // When isErase() is false the handler returns before disabling the button, so the
                // button stays usable.
                if (!isErase()) {
                    return;
                }
                // disable while processing 
                eraseButton.setEnabled(false);
                
                erase();
            }
        });
        
        uploadButton = createButton(buttonComp, LABEL_UPLOAD);
        uploadButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // disable while processing
                uploadButton.setEnabled(false);
                
                upload();
            }
        });
        
        // Added in the order burn, erase, upload.
        buttons.add(burnButton);
        buttons.add(eraseButton);
        buttons.add(uploadButton);
    }
    
    /**
     * This function  should be called when finishing burning or erasing.
     */
    protected void enableUI() {
        // The board-change control is re-enabled through the adapter even if this composite is
        // already disposed; only the buttons need live widgets.
        getUIAdapter().enableBoradChange();
        if (this.isDisposed()) {
            return;
        } else {
            enableButtons();
        }
    }
    
    /**
     * Enabling the buttons in button list.
     */
    protected void enableButtons(){
        super.enableButtons();
        
        if (burnButton != null && !burnButton.isDisposed()) {
            burnButton.setEnabled(true);
        }
        
        if (eraseButton != null && !eraseButton.isDisposed()) {
            eraseButton.setEnabled(true);
        }
        if (uploadButton != null && !uploadButton.isDisposed()){
            uploadButton.setEnabled(true);
        }
    }
    
    /**
     * Disabling the widgets before starting the burning or erasing operation.
     */
    protected void disableUI() {
        
        // Same order as enableUI: the adapter is called first, and the buttons are touched only
        // while the composite is not disposed.
        getUIAdapter().disableBoradChange();
        
        if (this.isDisposed()) {
            return;
        }
        
        if (burnButton != null && !burnButton.isDisposed()) {
            burnButton.setEnabled(false);
        }
        if (eraseButton != null && !eraseButton.isDisposed()) {
            eraseButton.setEnabled(false);
        }
        if (uploadButton != null && !uploadButton.isDisposed()){
            uploadButton.setEnabled(false);
        }
    }

    public IAddressBurner getBurner() {
        // The burner given to the constructor must implement IAddressBurner, or this cast throws
        // ClassCastException.
        return (IAddressBurner) super.getBurner();
    }
    
    @Override
    public void updateLength(long length) {
        // The burner is updated first, and the field then shows the burner's getLength(); the
        // field's Modify listener then sets the same length again. Example: 255 is stored and
        // shown as "ff".
        String hexString = Long.toHexString(length);
        this.getBurner().setLength(hexString);
       
        if (lengthText != null && !this.isDisposed()) {
            lengthText.setText(this.getBurner().getLength());
        } else {
            return;
        }
    }
    
    /**
     * Handles CA file browse
     */
    @Override
    protected void handleBrwoseFileCA() {
        // The dialog opens at the current path if one is shown, and cancelling returns null and
        // changes nothing. A chosen path always replaces the field text but reaches the burner
        // only if the file exists.
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        String text = programmerFileText.getText();
        if (!text.equals("")) {
            dialog.setFileName(text);
        }
        String filePath = dialog.open();
        if (filePath != null) {
            programmerFileText.setText(filePath);
            File bootFile = new File(filePath);
            if (bootFile.exists()) {
                ((AbstractBurner) getBurner()).setProgrammerFile(filePath);
            }
        }
    }
    
    /**
     * Create the programmer file text
     * @param parent
     */
    protected void createProgrammerFileText(final Composite parent) {
        Label programmerFileLabel = new Label(parent, SWT.NONE);
        programmerFileLabel.setText(Messages.FastbootComposite_LABEL_PROGRAMER_FILE);
        
        programmerFileText = new Text(parent, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        // Spans two columns, so the label, text and button fill four cells.
        layoutData.horizontalSpan = 2;
        // Disabled, so the path changes only through the browse button or a loaded partition.
        programmerFileText.setEnabled(false);
        
        programmerFileText.setLayoutData(layoutData);
        // browse button
        programmerFileBrowseButton = new Button(parent, SWT.NONE);
        programmerFileBrowseButton.setLayoutData(new GridData());
        programmerFileBrowseButton.setText(LABEL_BROWSE);
        
        // browse button handler
        programmerFileBrowseButton.addListener(SWT.Selection,new Listener() {
            public void handleEvent(Event event) {
                handleBrwoseFileCA();
            }
        });
        
    }
 


    @Override
    public void widgetSelected(SelectionEvent e) {
        // e.data must hold a PartitionInfo or be null; a null value leaves the fields unchanged.
        PartitionInfo partitionInfo = (PartitionInfo)e.data;
        getPartitionData(partitionInfo);
    }


    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // nothing to do
    }
    
}
