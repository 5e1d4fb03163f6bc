/*
 * Builds the upload panel, which collects a save path, a start address in hex and a byte length,
 * then hands them to the Uploader returned by getBurner. The panel stacks four rows in one grid
 * column: path plus browse button, address, length, and the upload button. Clicking upload runs
 * handleUploadEvent, which checks the fields in order, sets path, address and length on the
 * burner, greys out the button and calls upload(). The browse dialog only fills the path field,
 * and it asks first when the chosen file already exists. enableButtons turns the upload button
 * back on after handleUploadEvent switched it off.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.burners.Uploader;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 *  upload
 */
public class UploadCompsite extends BurnComposite implements IFastbootEventListener {
    /**
     * Target path for the upload; filled by typing or by handleBrowseFile, and read when the
     * upload button is pressed.
     */
    private Text saveFileText;

    /**
     * Length text; parsed by convertToNumber, and the result must be above zero.
     */
    private Text uploadLen;
    private Button uploadButton;
    /**
     * Start address text; it must begin with 0x or 0X before it is parsed.
     */
    private Text uploadAddress;
    private Composite contentComposite;
    private Button browseButton;
    private TabItem tabItem;

    public UploadCompsite(Composite parent, int style, IBurner burner) {
        super(parent, style, burner);
    }
    @Override
    public Uploader getBurner() {
    	// Narrows the shared burner to Uploader and returns null for any other type, so the
    	// setters in handleUploadEvent expect an Uploader here.
    	IBurner burner = super.getBurner();
        if(burner instanceof Uploader) {
            return (Uploader)burner;
        }
        return null;
    }
    @Override
    protected void createContents(Composite parent) {
        // the parent lays out only one child, so all content goes into one composite
        parent.setLayout(new FillLayout());
        // create a composite which has one cell.
        // and this composite can contain other sub controls.
        // set the content UI positional.
        contentComposite = new Composite(parent, SWT.NONE);
        // The four row composites below stack top to bottom in this single column as the path,
        // address, length and button rows.
        contentComposite.setLayout(new GridLayout(1, true));
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        contentComposite.setLayoutData(gridData);
        Composite oneCom = new Composite(contentComposite, SWT.NONE);
        Composite twoCom = new Composite(contentComposite, SWT.NONE);
        Composite threeCom = new Composite(contentComposite, SWT.NONE);
        Composite fourCom = new Composite(contentComposite, SWT.NONE);

        // Path row: label, a text field spanning two columns, then the browse button, in a
        // six-column grid.
        GridLayout layout = new GridLayout(6, false);
        oneCom.setLayout(layout);
        // The same ten-column, equal-width layout object is shared by the address, length and
        // button rows, so changing it changes all three.
        layout = new GridLayout(10, false);
        layout.makeColumnsEqualWidth = true;
        twoCom.setLayout(layout);
        threeCom.setLayout(layout);
        fourCom.setLayout(layout);

        oneCom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        twoCom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 2));
        threeCom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 3));
        fourCom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 4));

        Label label = new Label(oneCom, SWT.NONE);
        GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        layoutData.horizontalIndent = 20;
        layoutData.widthHint = 100;
        label.setLayoutData(layoutData);
        label.setText(Messages.saveFile);

        saveFileText = new Text(oneCom, SWT.BORDER);
        GridData tableFileTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        tableFileTextGD.horizontalIndent = 5;
        tableFileTextGD.horizontalSpan = 2;
        saveFileText.setLayoutData(tableFileTextGD);

        browseButton = new Button(oneCom, SWT.NONE);
        browseButton.setImage(Activator.getImage("icons/selfile.ico"));
        layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        browseButton.setLayoutData(layoutData);
        // different OS use different width of button.
        ToolUtils.setWidthForOS(layoutData, 60, 70);

        // The dialog it opens may replace the path text.
        browseButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                handleBrowseFile();
            }
        });
        
        createText(twoCom, threeCom);
        createButtons(fourCom);
    }
    /**
     * Fills the address row with a label and a two-column text field, and the length row with a
     * label, a two-column text field and a unit label. Pressing Enter in the address field runs
     * handleLengthText.
     */
    private void createText(Composite twoCom, Composite threeCom) {
        Label label;
        GridData layoutData;
        label = new Label(twoCom, SWT.NONE);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        layoutData.horizontalIndent = 20;
        layoutData.widthHint = 100;
        label.setLayoutData(layoutData);
        label.setText(Messages.flashReadAddress);

        uploadAddress = new Text(twoCom, SWT.BORDER);
        GridData tableFileTextGD = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 2);
        tableFileTextGD.horizontalIndent = 5;
        tableFileTextGD.horizontalSpan = 2;
        uploadAddress.setLayoutData(tableFileTextGD);
        
        // DefaultSelection on a single-line Text fires on Enter, so the prefix check runs then and
        // not on every keystroke.
        uploadAddress.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
            	handleLengthText();
            }
        });
        
        label = new Label(threeCom, SWT.NONE);
        layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1);
        layoutData.horizontalIndent = 20;
        layoutData.widthHint = 100;
        label.setLayoutData(layoutData);
        label.setText(Messages.readLength);

        uploadLen = new Text(threeCom, SWT.BORDER);
        tableFileTextGD = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 2);
        tableFileTextGD.horizontalIndent = 5;
        tableFileTextGD.horizontalSpan = 2;
        uploadLen.setLayoutData(tableFileTextGD);
        
        label = new Label(threeCom, SWT.NONE);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 3);
        layoutData.horizontalIndent = 20;
        label.setLayoutData(layoutData);
        label.setText(Messages.unitByte);
    }
    
    /**
     * Checks the address field: text without a 0x or 0X prefix is cleared and an error is shown.
     * For example, "1000" or empty text is rejected, while "0x1000" is left unchanged. The guard
     * skips the check once the widget is disposed.
     */
    private void handleLengthText() {
    	if(null != uploadAddress && !uploadAddress.isDisposed()) {
    		String text = uploadAddress.getText().trim();
    		if(!text.startsWith("0x") && !text.startsWith("0X")) {
    			uploadAddress.setText("");
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                        Messages.pleaseInput16BurnAddress);
            }
    	}
    }
    
    /**
     * Button row: a blank spacer with the same indent and width hint as the row labels fills
     * column one, so the upload button sits in column two, where the text fields start in the rows
     * above.
     */
    private void createButtons(Composite parent) {
        Label label;
        GridData layoutData;
        label = new Label(parent, SWT.NONE);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
        layoutData.horizontalIndent = 20;
        layoutData.widthHint = 100;
        label.setText("      ");
        label.setLayoutData(layoutData);

        uploadButton = new Button(parent, SWT.NONE);
        uploadButton.setText(Messages.uploadImage);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 2);
        layoutData.horizontalIndent = 5;
        layoutData.widthHint = 50;
        uploadButton.setLayoutData(layoutData);

        uploadButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                handleUploadEvent();
            }
        });
    }
    /**
     * Validates in a fixed order and stops at the first failure with an error dialog: empty path,
     * address lacking 0x/0X, address parsed as -1, length parsed as -1, then a length of zero or
     * below. Each value is set on the burner as soon as it passes, so a later failure leaves the
     * earlier values stored.
     */
    private void handleUploadEvent() {
        String path = saveFileText.getText().trim();
        if (path.isEmpty()) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    Messages.errSavePathNoBeEmpty);
            return;
        }
        getBurner().setPath(path);

        String addressStr = uploadAddress.getText().trim();
        // Only the prefix is checked here; the digits are left to convertToNumber.
        if(!addressStr.startsWith("0x") && !addressStr.startsWith("0X")) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    Messages.pleaseInput16BurnAddress);
            return;
        }
        long address = WorkerUtility.ReceiveHelper.convertToNumber(addressStr);
        // A result of -1 is treated as input that could not be parsed.
        if (address == -1) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    Messages.flashReadAddressOnlyNumber);
            return;
        }
        getBurner().setAddress(address);

        String lengthStr = uploadLen.getText().trim();
        // Unlike the address, the length needs no 0x prefix before parsing.
        long len = WorkerUtility.ReceiveHelper.convertToNumber(lengthStr);
        if (len == -1) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    Messages.readLengthOnlyNumber);
            return;
        } else if (len <= 0) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    Messages.readLengthGreaterZero);
            return;
        }

        getBurner().setLength(len);
        // Greyed out before upload() so that a second click cannot start another run;
        // enableButtons or enableUI turns it back on.
        uploadButton.setEnabled(false);

        upload();
    }

    /**
     * if a file is chosen (and overwriting is confirmed), sets the file path to saveFileText
     */
    private void handleBrowseFile() {
        // OPEN-style dialog with a match-all filter; any current path is preset as the file name.
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setFilterExtensions(new String[] { "*" });
        String text = saveFileText.getText();
        if(!text.equals(""))
        {
            dialog.setFileName(text);
        }
        String filePath = dialog.open();
        if (filePath != null) {
            File file = new File(filePath);
            // Stays 0 when the file does not exist, so a new name is accepted without asking; for
            // an existing file, any answer other than Yes leaves the field as it was.
            int overwrite = 0;
            if (file.exists()) {
                MessageDialog dlg = new MessageDialog(
                        getShell(),
                        Messages.FASTBOOT_MessageDialog_Title,
                        null,
                        NLS.bind(Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it, filePath),
                        MessageDialog.QUESTION_WITH_CANCEL, new String[]{IDialogConstants.YES_LABEL,IDialogConstants.NO_LABEL}, 0);
                // return 0 means Yes, 1 means No
                overwrite = dlg.open();
            }
            if (overwrite == 0) {
                saveFileText.setText(filePath);
            }
        }

    }

    @Override
    protected Layout createLayout() {
        return new GridLayout(4, false);
    }

    /**
     * Stores the tab item passed in by UploadTab.createControl.
     */
    public void setTabItem(TabItem tabItem) {
        this.tabItem = tabItem;
    }


    @Override
    public void finished(FastbootEvent event) {
        // Only forwards to BurnComposite; this panel adds nothing of its own when a run finishes.
        super.finished(event);
    }

    @Override
    protected void enableUI() {
        enableButtons();
    }

    @Override
    protected void enableButtons() {
        // The null and disposed checks let these methods run before createContents has built the
        // buttons, or after the panel is disposed.
        if (uploadButton != null && !uploadButton.isDisposed()) {
            uploadButton.setEnabled(true);
        }
        if (browseButton != null && !browseButton.isDisposed()) {
            browseButton.setEnabled(true);
        }
    }

    @Override
    protected void disableUI() {
        if (uploadButton != null && !uploadButton.isDisposed()) {
            uploadButton.setEnabled(false);
        }
        if (browseButton != null && !browseButton.isDisposed()){
            browseButton.setEnabled(false);
        }
    }
}
