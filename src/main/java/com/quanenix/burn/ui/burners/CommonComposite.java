/*
 * Builds the SWT panel for burning with a CommonBurner: a partition-file row, an optional eMMC
 * partition-table checkbox, an optional programmer-file row, a row of command buttons and a
 * checkbox table of the burner's partition items. createContents lays these out on a six-column
 * grid, then hands the burner to the table viewer, whose content provider lists the burner's
 * children as rows. Each command handler disables its button or the whole UI before starting work,
 * and enableButtons and disableUI switch the same group of buttons on and off. Controls that are
 * built only for some devices stay null otherwise, so every toggle checks for null and disposal
 * first.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CommonComposite extends PartitionComposite {

    private Button                 uploadButton;

    private Button                 eraseButton;

    private Button                 eraseAllButton;

    /**
     * Null unless createContents took one of its two device branches; it is hidden in the branch
     * for CA or lib-bootrom devices.
     */
    private Button                 createPartitionTable;

    private Button                 browseButton;

    private Button                 createImageButton;

    public CommonComposite(Composite parent, int style, IBurner b) {
        super(parent, style, b);
    }

    @Override
    protected IContentProvider createContentProvider() {
        return new ViewerContentProvider();
    }

    /**
     * Supplies table rows: the children of a CommonBurner input, or no rows for any other input.
     */
    private static class ViewerContentProvider implements IStructuredContentProvider {

        /**
         * There are no listeners or resources to release, so dispose and inputChanged do nothing.
         */
        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Any input that is not a CommonBurner, null included, yields an empty array and so an
            // empty table.
            if (inputElement instanceof CommonBurner) {
                return ((CommonBurner) inputElement).getChildren().toArray();
            }
            return new Object[0];
        }

    }

    /**
     * create content of CommonComposite.
     */
    @Override
    protected void createContents(Composite parent) {
        parent.setLayout(new FillLayout());

        // Table column and command buttons
        Composite composite = new Composite(parent, SWT.NONE);
        // Six columns: checkbox, label, text spanning two, Browse and Save fill the first row
        // exactly, and the item table later spans all six.
        composite.setLayout(new GridLayout(6, false));
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);

        useXMLPathAsParentButton = new Button(composite, SWT.CHECK);
        GridData layoutData = new GridData();
        useXMLPathAsParentButton.setLayoutData(layoutData);
        useXMLPathAsParentButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
        // Toggling the checkbox reloads the partition file so that paths are resolved with the new
        // setting; nothing happens when the text does not name an existing file.
        useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                String strPath = tableFileText.getText().trim();
                File file = new File(strPath);
                if (file.exists()) {
                    loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
                }
            }
        });
        // A programmatic setSelection does not fire SWT.Selection, so this turns the option on
        // without loading a file.
        useXMLPathAsParentButton.setSelection(true);

        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.CommonComposite_LABEL_PartitionFile);

        tableFileText = new Text(composite, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        tableFileText.setLayoutData(layoutData);
        // DefaultSelection fires when Enter is pressed in the single-line text field.
        tableFileText.addListener(SWT.DefaultSelection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                handleEnterOnTableFileText();
            }
        });

        browseButton = new Button(composite, SWT.NONE);
        layoutData = new GridData();
        ToolUtils.setWidthForOS(layoutData, 60, 70);
        browseButton.setLayoutData(layoutData);
        browseButton.setText(LABEL_BROWSE);
        browseButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                handleBrowseFile();
            }
        });

        saveButton = new Button(composite, SWT.NONE);
        // Reuses the Browse button's GridData, so Save gets the same width hint.
        saveButton.setLayoutData(layoutData);
        saveButton.setText(LABEL_SAVE);
        saveButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                savePartitionTable();
            }
        });

        // Requires the device setting to be an UnknownDevice; any other type throws
        // ClassCastException here.
        int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
        if (emmcType == 1) {
            createPartitionTable = new Button(composite, SWT.CHECK);
            createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
            createPartitionTable.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            createPartitionTable.addListener(SWT.Selection, new Listener() {

                // Writes the checkbox state straight into the burner. Assigning getBurner() to
                // IEmmcBurner compiles only because ICommonBurner is an IEmmcBurner.
                public void handleEvent(Event event) {
                    IEmmcBurner burner = getBurner();
                    burner.setCreatePartitionTable(createPartitionTable.getSelection());
                }
            });
            // The checkbox starts from the burner's current flag, so the UI and the model agree
            // before the user clicks.
            createPartitionTable.setSelection(getBurner().isCreatePartitionTable());
        } else if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA
                || ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {

            // This checkbox has no GridData with exclude set, so even while hidden it still takes
            // a grid cell. The programmer-file label therefore lands in the second column, as it
            // does in the eMMC branch.
            createPartitionTable = new Button(composite, SWT.CHECK);
            createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
            createPartitionTable.setVisible(false); // hide
        }

        // Same condition as the else-if branch above, so the programmer row appears only for CA
        // platforms or devices that support burning through lib-bootrom.
        if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA
                || ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            Label programmerFileLabel = new Label(composite, SWT.NONE);
            programmerFileLabel.setText(Messages.EmmcComposite_LABEL_PROGRAMER_FILE);
            GridData programmerLblGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            programmerFileLabel.setLayoutData(programmerLblGD);

            programmerFileText = new Text(composite, SWT.BORDER);
            GridData programmerFileTextLayout = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            programmerFileTextLayout.horizontalSpan = 2;
            programmerFileText.setLayoutData(programmerFileTextLayout);

            // Every edit updates both the burner's programmer path and the partition info's
            // programmer File, so the two always hold the same trimmed text.
            programmerFileText.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(ModifyEvent e) {
                    ((AbstractBurner) getBurner()).setProgrammerFile(programmerFileText.getText().trim());
                    getBurner().getPratitionInfo().setProgrammerFile(new File(programmerFileText.getText().trim()));
                }
            });

            programmerFileBrowseButton = new Button(composite, SWT.NONE);
            GridData programmerBtnLayout = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            ToolUtils.setWidthForOS(programmerBtnLayout, 125, 145);
            // Spanning two cells completes the six-column row: checkbox, label, two-cell text,
            // two-cell button.
            programmerBtnLayout.horizontalSpan = 2;
            programmerFileBrowseButton.setLayoutData(programmerBtnLayout);
            programmerFileBrowseButton.setText(LABEL_BROWSE);
            programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {

                @Override
                public void handleEvent(Event event) {
                    handleBrwoseProgrammerFile();
                }

            });
        }
        // Create the command buttons
        createButtons(composite);

        // Create the partition item table
        Control tableControl = createItemTable(composite);
        // Relies on createItemTable storing its CheckboxTableViewer as the table control's data.
        itemViewer = (CheckboxTableViewer) tableControl.getData();
        // The burner is the viewer input, so ViewerContentProvider shows its children as rows only
        // when it is a CommonBurner.
        itemViewer.setInput(getBurner());

        GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);

        tableControl.setLayoutData(tableLayoutData);

        // initialize data
        initData();
    }

    @Override
    protected Layout createLayout() {
        // Only supplies a layout on request; createContents sets its own FillLayout and six-column
        // grid.
        return new GridLayout(5, false);
    }

    @Override
    protected String getCreateImageButtonCaption() {
        return Messages.CommonComposite_LABEL_Create_BurningImg;
    }

    @Override
    protected void enableButtons() {
        // Each control is checked for null and disposal because some exist only for certain
        // devices, and calling setEnabled on a disposed widget throws an SWTException.
        if (burnButton != null && !burnButton.isDisposed()) {
            burnButton.setEnabled(true);
        }

        if (eraseButton != null && !eraseButton.isDisposed()) {
            eraseButton.setEnabled(true);
        }

        if (eraseAllButton != null && !eraseAllButton.isDisposed()) {
            eraseAllButton.setEnabled(true);
        }

        if (uploadButton != null && !uploadButton.isDisposed()) {
            uploadButton.setEnabled(true);
        }

        if (createImageButton != null && !createImageButton.isDisposed()) {
            createImageButton.setEnabled(true);
        }

        if (browseButton != null && !browseButton.isDisposed()) {
            browseButton.setEnabled(true);
        }

        if (saveButton != null && !saveButton.isDisposed()) {
            saveButton.setEnabled(true);
        }

        if (createPartitionTable != null && !createPartitionTable.isDisposed()) {
            createPartitionTable.setEnabled(true);
        }

        if (programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
            programmerFileBrowseButton.setEnabled(true);
        }

        if (createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
            createUsbPackageButton.setEnabled(true);
        }
    }

    @Override
    protected void enableUI() {
        // The superclass runs first; the disposed check then stops button updates on a composite
        // that has already been torn down.
        super.enableUI();
        if (isDisposed()) {
            return;
        }
        enableButtons();
    }

    @Override
    protected void createButtons(Composite parent) {

        Composite buttonComp = new Composite(parent, SWT.NONE);
        // Six equal-width columns put the six command buttons in a single row.
        buttonComp.setLayout(new GridLayout(6, true));
        GridData gd = new GridData();
        gd.horizontalSpan = 6;
        // Replaced by the GridData set at the end of this method, so the button row actually spans
        // five columns.
        buttonComp.setLayoutData(gd);

        burnButton = new Button(buttonComp, SWT.NONE);
        burnButton.setText(LABEL_BURN);
        GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        layoutData.widthHint = 120;
        burnButton.setLayoutData(layoutData);
        burnButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Disabling first blocks a second click while the burn starts; enableButtons turns
                // it back on.
                burnButton.setEnabled(false);
                burn();
            }
        });

        eraseButton = new Button(buttonComp, SWT.NONE);
        eraseButton.setText(LABEL_ERASE);
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        layoutData.widthHint = 120;
        eraseButton.setLayoutData(layoutData);
        eraseButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                eraseButton.setEnabled(false);
                erase();
            }
        });

        eraseAllButton = new Button(buttonComp, SWT.NONE);
        eraseAllButton.setText(Messages.EmmcComposite_EmmcEraseAll);
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        layoutData.widthHint = 120;
        eraseAllButton.setLayoutData(layoutData);
        eraseAllButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // When isErase() returns false the handler returns before disabling, so the button
                // stays usable.
                if (!isErase()) {
                    return;
                }
                eraseAllButton.setEnabled(false);
                eraseAll();
            }
        });

        uploadButton = new Button(buttonComp, SWT.NONE);
        uploadButton.setText(LABEL_UPLOAD);
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        layoutData.widthHint = 120;
        uploadButton.setLayoutData(layoutData);
        uploadButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                uploadButton.setEnabled(false);
                upload();
            }
        });

        // Add create burning image button.
        createImageButton = new Button(buttonComp, SWT.NONE);
        createImageButton.setText(getCreateImageButtonCaption());
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        ToolUtils.setWidthForOS(layoutData, 140, 160);
        createImageButton.setLayoutData(layoutData);
        createImageButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // The UI stays disabled while the partition check marks are rewritten and the
                // image is created, and is re-enabled afterwards.
                disableUI();
                List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
                boolean onlySelectEmmc = FlashType.isOnlySelectCurFlashType(children, FlashType.emmc);
                // When the flash-type check passes, every partition is checked. Otherwise, if
                // isEmmc reports eMMC partitions, exactly those whose flash type equals emmc are
                // checked and the rest are unchecked. If neither holds, the check marks are left
                // as they are.
                if (onlySelectEmmc) {
                    for (PartitionItem partitionItem : children) {
                        partitionItem.setChecked(true);
                    }
                    // Pushes the changed model check marks back into the table viewer before the
                    // image is built.
                    updateSelection();
                } else {
                    if (FlashType.isEmmc(children, FlashType.emmc)) {
                        for (PartitionItem partitionItem : children) {
                            partitionItem.setChecked(partitionItem.getFlashType().equals(FlashType.emmc));
                        }
                        updateSelection();
                    }
                }
                createImage();
                enableUI();
            }
        });
        createUsbPackageButton = new Button(buttonComp, SWT.NONE);
        createUsbPackageButton.setText(LABEL_CREATE_USB_PACKAGE);
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        ToolUtils.setWidthForOS(layoutData, 135, 160);
        createUsbPackageButton.setLayoutData(layoutData);
        createUsbPackageButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Stops before any dialog opens if the burner's pre-check for the package fails.
                if (!checkStatus(((CommonBurner) getBurner()).checkCreateProImage())) {
                    return;
                }
                List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
                int size = children.size();
                // Only the last index can end the loop early. For three partitions, i = 2 returns
                // when that partition is checked and checkLastPartition rejects the list. An empty
                // list skips the loop.
                for (int i = 0; i < size; i++) {
                    PartitionItem partition = children.get(i);
                    if (i == size - 1 && partition.isChecked() && !((CommonBurner) getBurner()).getBurnerWorker()
                            .checkLastPartition(children)) {
                        return;
                    }
                }
                try {
                    FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
                    // SWT.SAVE with overwrite confirmation asks the user before replacing an
                    // existing pro_usb.zip or other chosen file.
                    dialog.setOverwrite(true);
                    dialog.setFileName("pro_usb.zip"); //$NON-NLS-1$
                    String filePath = dialog.open();
                    // open() returns null on cancel, and then nothing is disabled or created.
                    if (filePath != null) {
                        disableUI();
                        IFastbootProgressMonitor monitor = getProgressMonitor();
                        // The burner is attached to the monitor's event before the package work
                        // starts, for whatever reads that event during the run.
                        monitor.getEvent().setBurner(getBurner());
                        // The full path from open() is replaced by the chosen directory, and the
                        // file name is passed separately to handleCreateProUsb.
                        filePath = dialog.getFilterPath();
                        String fileName = dialog.getFileName();
                        handleCreateProUsb(monitor, filePath, fileName);
                    }
                } catch (FileNotFoundException e) {
                    // The UI was disabled only if the dialog returned a path, so re-enabling here
                    // restores the buttons before the error dialog appears.
                    enableUI();
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", e.getMessage()); //$NON-NLS-1$
                }
            }
        });

        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.horizontalSpan = 5;
        buttonComp.setLayoutData(gridData);
    }

    @Override
    protected void disableUI() {
        // In this class burnButton is disabled by its own click handler, not here. Every other
        // command control is switched off after the superclass and a dispose check.
        super.disableUI();
        if (isDisposed()) {
            return;
        }
        if (eraseButton != null && !eraseButton.isDisposed()) {
            eraseButton.setEnabled(false);
        }

        if (eraseAllButton != null && !eraseAllButton.isDisposed()) {
            eraseAllButton.setEnabled(false);
        }

        if (uploadButton != null && !uploadButton.isDisposed()) {
            uploadButton.setEnabled(false);
        }

        if (createImageButton != null && !createImageButton.isDisposed()) {
            createImageButton.setEnabled(false);
        }

        if (browseButton != null && !browseButton.isDisposed()) {
            browseButton.setEnabled(false);
        }

        if (saveButton != null && !saveButton.isDisposed()) {
            saveButton.setEnabled(false);
        }

        if (createPartitionTable != null && !createPartitionTable.isDisposed()) {
            createPartitionTable.setEnabled(false);
        }

        if (programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
            programmerFileBrowseButton.setEnabled(false);
        }

        if (createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
            createUsbPackageButton.setEnabled(false);
        }

    }

    @Override
    public ICommonBurner getBurner() {
        // Narrows the inherited burner; it throws ClassCastException if the burner given to the
        // constructor is not an ICommonBurner.
        return (ICommonBurner) super.getBurner();
    }
}
