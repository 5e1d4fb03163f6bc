/*
 * Builds the partition-table page of a burner. The page has a row of file controls (partition XML
 * and an optional programmer file), a bar of action buttons, and a checkbox table whose rows are
 * the burner's PartitionItem list. Loading an XML file checks every partition against the device's
 * flash types and file systems, then refills the burner's list in place, asking first when the
 * rows differ. Cell edits write straight into the PartitionItem objects, re-chain start addresses
 * among partitions of the same flash type, and push the serialized table into BurnState through
 * promptToSave. The USB-package and NAND-image actions disable the buttons and then run as Eclipse
 * Jobs.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.IFileSystemSetting;
import com.quanenix.burn.model.devices.IFlashSetting;
import com.quanenix.burn.model.devices.IPartitionBurner;
import com.quanenix.burn.model.devices.ISaveable;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.burners.MergeBurner;
import com.quanenix.burn.model.devices.burners.PartitionBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.burn.model.exceptions.InvalidElementException;
import com.quanenix.burn.model.exceptions.InvalidFileSystemException;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.NandImageDialog;
import com.quanenix.burn.packagers.nand.ip.NandIPCommon;
import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.burn.ui.dialog.SelectNandImageDialog;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.utilitily.ZipUtils;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.quanenix.preferences.BurnState;

/**
 * Registers itself with the plug-in activator when constructed. As an ISaveable it copies the
 * edited table into BurnState whenever isDirty is set. As a fastboot listener it clears the table
 * selection when an operation finishes.
 */
public class PartitionComposite extends BurnComposite implements ISaveable,IFastbootEventListener{
	
	protected static final String DATA_EDITOR = "EDITOR";
	protected static final String DATA_EDITOR_JUM = "EDITOR_JUM";
	protected static final String DATA_DISPOSELISTNER_JUM = "DISPOSELISTNER_JUM";
	protected static final String DATA_DISPOSELISTNER = "DISPOSELISTNER";
	/**
	 * Last output folder chosen for a NAND image. It is static, so every PartitionComposite
	 * reopens the folder dialog there.
	 */
	private static String saveNandImgPath;
	
	/**
	 * Attribute read from each Part element when the USB package's partition.xml is rewritten to
	 * hold bare file names.
	 */
	private static final String SELECT_File = "SelectFile";
	/**
	 * Column indexes. When no jump column is created, the add column takes the COL_JUMP slot, so
	 * COL_ADD is only a real index while the jump column exists.
	 */
	protected static final int COL_SEL = 0;
	protected static final int COL_NAME = 1;
	protected static final int COL_SELECT_FILE = 2;
	protected static final int COL_FLASH_TYPE = 3;
	protected static final int COL_FILE_SYSTEM = 4;
	protected static final int COL_START = 5;
	protected static final int COL_LENGTH = 6;
	protected static final int COL_JUMP = 7;
	protected static final int COL_ADD = 8;

	/**
	 * Header texts, which are also set as the JFace column properties. The cell modifier compares
	 * its property argument with these entries to tell which column is being edited.
	 */
	private static final String[] COLUMNS =  {
		Messages.PartitionComposite_TABLE_COLOMN_SEL,
		Messages.PartitionComposite_TABLE_COLOMN_NAME,
		Messages.PartitionComposite_TABLE_COLOMN_FILE,
		Messages.PartitionComposite_TABLE_COLOMN_FLASHTYPE,
		Messages.PartitionComposite_TABLE_COLOMN_FILESYSTEM,
		Messages.PartitionComposite_TABLE_COLOMN_START,
		Messages.PartitionComposite_TABLE_COLOMN_LENGTH,
		Messages.PartitionComposite_TABLE_COLOMN_JUMP,
		Messages.PartitionComposite_TABLE_COLOMN_ADD,
	};
	
	/**
	 * Set by table edits, check clicks, added rows and deleted rows. Cleared by a successful save
	 * and at the end of each loadPartitionFile call.
	 */
	boolean isDirty = false;

	/**
	 * @wbp.parser.entryPoint
	 */
	public PartitionComposite(Composite parent, int style, IBurner burner) {
		super(parent, style,burner);
		Activator.getDefault().add(this);
	}

	public boolean isDirty() {
		return isDirty;
	}
	
	/**
	 * Compares the lists position by position with partitionItemEquals. The same partitions in
	 * another order therefore count as different, and lists of different size differ at once.
	 */
	protected boolean isSamePartitionItems(List<PartitionItem> list1, List<PartitionItem> list2) {
		if(list1.size() != list2.size()){
			return false;
		}
		for(int i=0; i<list2.size(); i++){
			if(!list1.get(i).partitionItemEquals(list2.get(i))){
				return false;
			}
		}
		return true;
	}

	/**
	 * Plain flag behind isvBarVisibility and setvBarVisibility. createItemTable re-applies it when
	 * the table is created and on every resize.
	 */
	protected boolean vBarVisibility = false;
	
	/**
	 * Lays out a six-column grid in this order: the XML-path option, the partition file field,
	 * Browse and Save, an optional programmer-file row, the button bar, and the table spanning all
	 * six columns. initData runs last because it fills the combo editors that createItemTable
	 * creates.
	 */
	@Override
	protected void createContents(final Composite parent) {
	
		parent.setLayout(new FillLayout());
		
		final Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayout(new GridLayout(6, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(gridData);
		useXMLPathAsParentButton = new Button(com1, SWT.CHECK);
		GridData layoutData = new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false);
		
		useXMLPathAsParentButton.setLayoutData(layoutData);
		useXMLPathAsParentButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
		// The button's state is passed to PartitionItem.load as xmlPathDefault. Toggling it
		// reloads the file named in the path field, and does nothing if that path does not exist.
		useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String text = tableFileText.getText().trim();
				File file = new File(text);
				if (file.exists()) {
					loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
				}
			}
		});
		
		// Checked by default, so the very first load already passes xmlPathDefault as true.
		useXMLPathAsParentButton.setSelection(true);
		Label label = new Label(com1, SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false);
		layoutData.horizontalIndent = 20;
		label.setLayoutData(layoutData);
		label.setText(Messages.PartitionComposite_LABEL_PARTITION_FILE);

		tableFileText = new Text(com1, SWT.BORDER);
		GridData tableFileTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		tableFileTextGD.horizontalIndent = 5;
		tableFileTextGD.horizontalSpan = 2;
		tableFileText.setLayoutData(tableFileTextGD);
		// Pressing Enter in the path field loads the file, or opens the browse dialog when the
		// typed path does not exist.
		tableFileText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});

		browseButton = new Button(com1, SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false);
		ToolUtils.setWidthForOS(layoutData, 60, 70);
		browseButton.setLayoutData(layoutData);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleBrowseFile();
			}
		});
		
		saveButton = new Button(com1, SWT.NONE);
		// Reuses the Browse button's GridData object, so both buttons get the same OS-dependent
		// width.
		saveButton.setLayoutData(layoutData);
		saveButton.setText(LABEL_SAVE);
		saveButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				savePartitionTable();
			}
		});
		
		// The programmer-file row is built only for the CA platform or when
		// isSupportBurnByLibBootrom is true. Otherwise programmerFileText and
		// programmerFileBrowseButton stay null, and later code checks for that. When the platform
		// is not CA, the device setting must be an UnknownDevice, or the cast throws
		// ClassCastException.
		if(getBurner().getBurnContext().getPlatformType() == PlatformType.CA || 
                ((UnknownDevice)getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
			Button alignButton = new Button(com1, SWT.CHECK);
			layoutData = new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false);
			alignButton.setLayoutData(layoutData);
			alignButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
			alignButton.setVisible(false);
			
			Label programmerFileLabel = new Label(com1, SWT.NONE);
			programmerFileLabel.setText(Messages.PartitionComposite_LABEL_PROGRAMER_FILE);
			GridData programmerLblGD = new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false);
			programmerLblGD.horizontalIndent = 15;
			programmerFileLabel.setLayoutData(programmerLblGD);

			programmerFileText = new Text(com1, SWT.BORDER);
			GridData programmerTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			programmerTextGD.horizontalIndent = 5;
			programmerTextGD.horizontalSpan = 2;
			programmerFileText.setLayoutData(programmerTextGD);
			// Runs on every text change, including setText calls from loadPartitionFile and the
			// browse handler. Each time it pushes the trimmed text to both the burner and the
			// partition info, even while the path is still incomplete.
			programmerFileText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					String fileStr = programmerFileText.getText().trim();
					((AbstractBurner) getBurner()).setProgrammerFile(fileStr);
					getBurner().getPratitionInfo().setProgrammerFile(new File(fileStr));
				}
			});

			programmerFileBrowseButton = new Button(com1, SWT.NONE);
			layoutData = new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false);
			layoutData.horizontalSpan = 2;
			ToolUtils.setWidthForOS(layoutData, 125, 145);
			programmerFileBrowseButton.setLayoutData(layoutData);
			programmerFileBrowseButton.setText(LABEL_BROWSE);
			programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					handleBrwoseProgrammerFile();
				}
			});
		}

		// The button bar is created before the table, so it sits above the table in the grid.
		createButtons(com1);

		Control tableControl = createItemTable(com1);
		// createItemTable stores its CheckboxTableViewer as the returned control's data. The
		// viewer is fetched back here and given the burner as input, which ViewerContentProvider
		// turns into the partition rows.
		itemViewer = (CheckboxTableViewer) tableControl.getData();
		itemViewer.setInput(getBurner());
		GridData layoutData2 = new GridData(SWT.FILL,SWT.FILL, true, true, 6, 1);
		tableControl.setLayoutData(layoutData2);

		initData();
		
	}
	
	
	/**
	 * Builds the five-button bar: burn, erase, erase all, make NAND image and create USB package.
	 * Burn and the two erase buttons disable themselves before starting, and enableButtons turns
	 * every button back on.
	 */
	protected void createButtons(Composite parent){
		Composite buttonComp = new Composite(parent, SWT.NONE);
		buttonComp.setLayout(new GridLayout(5, true));
		GridData gd = new GridData();
		gd.horizontalSpan = 6;
		buttonComp.setLayoutData(gd);

		burnButton = new Button(buttonComp, SWT.NONE);
		burnButton.setText(LABEL_BURN);
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		burnButton.setLayoutData(layoutData);
		burnButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Disabled before burn() starts, so a second click cannot start a second burn.
				burnButton.setEnabled(false);
				burn();
			}
		});
		
		eraseButton = new Button(buttonComp, SWT.NONE);
		eraseButton.setText(LABEL_ERASE);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL); 
		layoutData.widthHint = 120;
		eraseButton.setLayoutData(layoutData);
		eraseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// When the inherited isErase check returns false, the button stays enabled and
				// nothing is erased.
				if(!isErase()){
					return;
				}
				eraseButton.setEnabled(false);
				erase();
			}
		});
		
		eraseAllButton = new Button(buttonComp, SWT.NONE);
		eraseAllButton.setText(Messages.EmmcComposite_EmmcEraseAll);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		eraseAllButton.setLayoutData(layoutData);
		eraseAllButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!isErase()) {
					return;
				}
				eraseAllButton.setEnabled(false);
				eraseAll();
			}
		});
		
		makeNandImageButton = new Button(buttonComp, SWT.NONE);
		makeNandImageButton.setText(LABEL_MAKE_NAND_IMAGE);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		ToolUtils.setWidthForOS(layoutData, 150, 160);
		makeNandImageButton.setLayoutData(layoutData);
		makeNandImageButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// at least one checked partition must have a file
				List<PartitionItem> partitions = getBurner().getPratitionInfo().getChildren();
				boolean flag = false;
				for(PartitionItem item : partitions) {
					if(item.isChecked() && item.getFile() != null) {
						flag = true;
					}
				}
				// If checkStatus rejects the burner's checkCreateImage result, enableButtons
				// restores the bar. Otherwise handleCreateNandImage goes on to ask for the NAND
				// settings and an output folder.
				if(flag){
					IPartitionBurner burner = getBurner();
					if(checkStatus(burner.checkCreateImage())){
						handleCreateNandImage();
					}else {
						enableButtons();
					}
				} else {
					MessageDialog.openInformation(
						  getShell(), Messages.FastbootPreferencePage_Info_Message, Messages.PartitionComposite_msg_please_check_one_Partition);
				}
			}
		});
		
		createUsbPackageButton = new Button(buttonComp, SWT.NONE);
		createUsbPackageButton.setText(LABEL_CREATE_USB_PACKAGE);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		ToolUtils.setWidthForOS(layoutData, 120, 160);
		createUsbPackageButton.setLayoutData(layoutData);
		createUsbPackageButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				
				// Casts the burner to PartitionBurner, so this action requires one.
				// checkBeforeMakePro runs first, and a status rejected by checkStatus ends the
				// action.
				if(!checkStatus(((PartitionBurner)getBurner()).checkBeforeMakePro())){
                	return;
                }
                
                // Only the last row is examined. If that row is checked, checkLastPartition
                // validates the whole list and a false result cancels the package. For a three-row
                // list only i = 2 reaches the check.
                List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
                int size = children.size();
                for(int i=0; i<size;i++){
                    PartitionItem partition = children.get(i);
                    if(i == (size-1)){
                        if(partition.isChecked()){
                        	PartitionBurner partitionBurner = (PartitionBurner) getBurner();
                            if(!partitionBurner.checkLastPartition(children)){
                                return;
                            }
                        }
                    }
                }
                
                ToolStatistics.INSTANCE.logUsage("BurnTool", "Create Pro-usb Image By Partition", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
				ToolStatistics.INSTANCE.logToolInUse("BurnTool");
				
				try {
					// The save dialog only supplies a folder and a name. getFilterPath gives the
					// output directory and getFileName the zip name, which defaults to
					// Pro_usb.zip. Overwriting an existing file is confirmed by the dialog itself.
					FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
					dialog.setOverwrite(true);
					dialog.setFileName("Pro_usb.zip");	    		    			   	
					String filePath = dialog.open();
					if(filePath != null){
						disableUI();
						// The progress monitor comes from BurnComposite. Its event is tagged with
						// the burner here, and handleCreateProUsb then initializes it as
						// CREATE_USB_PACKAGE.
						final IFastbootProgressMonitor monitor = getProgressMonitor();
						monitor.getEvent().setBurner(getBurner());
						filePath = dialog.getFilterPath();
						String fileName = dialog.getFileName();
						handleCreateProUsb(monitor, filePath, fileName);
					}
					
				} catch (FileNotFoundException e) {
				}
			
			}
		});
		
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
	}
	
	/**
	 * Runs as a user Job. It prepares a ProTemp folder inside the output folder, writes a
	 * partition.xml with bare file names, copies every checked partition's file into the folder,
	 * zips the folder into filePath/fileName and clears the temporary content. Failures that
	 * report a result set the event's success flag to false, end the Eclipse monitor, call
	 * fastbootMonitor.finish and return CANCEL_STATUS.
	 */
	protected void handleCreateProUsb(final IFastbootProgressMonitor fastbootMonitor,final String filePath,final String fileName) throws FileNotFoundException{
		
		fastbootMonitor.getEvent().init(EventType.CREATE_USB_PACKAGE);
		
		Job job =new Job("Create USB package") {
			
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// beginTask declares 10 units. The job reports 1 after the XML and 3 after the
				// copies, and done() completes the bar.
				monitor.beginTask("Create USB package", 10);
			
				monitor.subTask("Create TempDirectory");	
			
				final String ProTemp = "ProTemp"; 
				// The temporary folder lives inside the chosen output folder. If it already
				// exists, its contents are cleared with ZipUtils.deleteAllFiles before anything is
				// written.
				final File tempDirectory = new File((filePath + "/" +ProTemp));
				if (!tempDirectory.exists()) {
					tempDirectory.mkdir();
				} 
				else {
					ZipUtils.deleteAllFiles(tempDirectory);
				}			
				String tempDirectoryPath = "";
				try {
					tempDirectoryPath = tempDirectory.getCanonicalPath();
				} catch (IOException e1) {					
					return Status.CANCEL_STATUS;
				}
							
				monitor.subTask("Create Pro partition table XML");			
				// The XML is written before any copy, so a failure here aborts without copying a
				// file.
				if(!createPartitionXmlForProUsb(tempDirectoryPath)){
					if(tempDirectory.exists()){
						ZipUtils.deleteAllFiles(tempDirectory);
					}
					fastbootMonitor.getEvent().setSuccess(false);
					monitor.done();
					fastbootMonitor.finish();
					return Status.CANCEL_STATUS;
				}
				
				monitor.worked(1);
				monitor.subTask("Copy partition file to tempDirectory");
				List<PartitionItem> parts = ((PartitionBurner)getBurner()).getChildren();
				int size = parts.size();
				for(int i=0; i<size; i++){
					PartitionItem partition = parts.get(i);
					
					// Cancellation is polled at the start of each row. A cancel removes the
					// temporary content and reports the canceled-package message.
					if(monitor.isCanceled()){
						if(tempDirectory.exists()){
							ZipUtils.deleteAllFiles(tempDirectory);
						}
						fastbootMonitor.getEvent().setSuccess(false);
						fastbootMonitor.getEvent().setMessage(Messages.BurnComposite_Usb_Pack_Canceled);
						monitor.done();
						fastbootMonitor.finish();
						return Status.CANCEL_STATUS;
					}
					
					if(partition.isChecked()){
						// A checked row without a file aborts the whole package. The message uses
						// i+1, so the first row is reported as row 1.
						if(partition.getFile() == null){
							if(tempDirectory.exists()){
								ZipUtils.deleteAllFiles(tempDirectory);
							}
							fastbootMonitor.getEvent().setSuccess(false);
							fastbootMonitor.getEvent().setMessage(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i+1));
							monitor.done();
							fastbootMonitor.finish();
							return Status.CANCEL_STATUS;
						}
						File file = partition.getFile();
						try {
							String filePathName = file.getCanonicalPath();
							// Each file is copied flat into the temp folder under its own name,
							// which matches the bare names createPartitionXmlForProUsb writes into
							// partition.xml.
							String fileNewPath = tempDirectory.getCanonicalPath() + "/" + file.getName();
							// Backslashes become forward slashes in both paths. java.io.File
							// accepts forward slashes on Windows as well.
							filePathName = filePathName.replace("\\", "/");
							fileNewPath = fileNewPath.replace("\\", "/");							
							File oldFile = new File(filePathName);
							File newFile = new File(fileNewPath);
							boolean copy = FileUtils.copy(monitor, oldFile, newFile);
							// A false result from FileUtils.copy is reported as low disk space for
							// the target file.
							if(!copy){
								fastbootMonitor.getEvent().setSuccess(false);
								fastbootMonitor.getEvent().setMessage(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, newFile));
								monitor.done();
								fastbootMonitor.finish();
								return Status.CANCEL_STATUS;
							}				
						} catch (IOException e) {
							return Status.CANCEL_STATUS;
						}
					}
				}
				
				monitor.worked(3);
				monitor.subTask("Is compressed image");
				if(filePath != null){
					// The zip is written next to ProTemp in the chosen folder, and the temp
					// content is deleted straight after zipping. A cancel noticed after that point
					// also deletes the finished zip.
					File outFile = new File(filePath + "/" + fileName);
					OutputStream out = null;	
					try {
						out = new FileOutputStream(outFile);
					} catch (FileNotFoundException e) {
						fastbootMonitor.getEvent().setSuccess(false);
						monitor.done();
						fastbootMonitor.finish();
						return Status.CANCEL_STATUS;
					}
					ZipUtils.zipFolderToStream(tempDirectoryPath,out);					
					ZipUtils.deleteAllFiles(tempDirectory);
					if(monitor.isCanceled()){
						if(outFile.exists()){
							FileUtils.deleteFile(outFile);
						}
						fastbootMonitor.getEvent().setSuccess(false);
						fastbootMonitor.getEvent().setMessage(Messages.BurnComposite_Usb_Pack_Canceled);
						monitor.done();
						fastbootMonitor.finish();
						return Status.CANCEL_STATUS;
					}
				}

				fastbootMonitor.getEvent().setSuccess(true);
				monitor.done();
				fastbootMonitor.finish();
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}
		
	/**
	 * Writes the package's partition.xml in two passes. getPartitionXml first serializes the
	 * burner's rows. dom4j then reads the file back, cuts every SelectFile attribute down to a
	 * bare name, and rewrites the file pretty-printed in GB2312. Errors are shown through
	 * Display.syncExec because this runs on the job's thread, and the method then returns false.
	 */
	private boolean createPartitionXmlForProUsb(String tempDirectoryPath){
		String partitionFilePath = tempDirectoryPath + "/partition.xml";
		try {
			// Kept in the partitionFile field so that the error runnables can read its path.
			partitionFile = new File(partitionFilePath);
			if (partitionFile.exists()){
				FileUtils.deleteFile(partitionFile);
			}
			// A false result from isCreateNewFile means the file could not be created, and the
			// error dialog names its path.
			boolean isCreate = FileUtils.isCreateNewFile(partitionFile);
			if(!isCreate){
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", NLS.bind(Messages.AddressBurnerWorker_PartFile_Create_Failed, partitionFile.getPath()));
					}
				});
				return false;
			}
			if(partitionFile == null || !partitionFile.exists()) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", Messages.UanbleParseXml);
					}
				});
				return false;
			}
			
			getPartitionXml(partitionFile, getBurner().getPratitionInfo().getChildren());
			
			SAXReader reader = new SAXReader();
			Document document = null;
			document = reader.read(partitionFile);

			// keep only the file name of every selected file
			Element root = document.getRootElement();
			// Each Part element must carry a SelectFile attribute, because its value is cut down
			// without a null check.
			Iterator<?> parent = root.elementIterator("Part");
			while (parent.hasNext()) {
				Element part = (Element)parent.next();
				Attribute attribute = part.attribute(SELECT_File);
				String strSelectFile = part.attributeValue(SELECT_File);
			
				// For "D:\out\kernel.bin" the last backslash is found and "kernel.bin" remains.
				// For "/out/kernel.bin" the search falls back to the last slash. With neither
				// separator the index is -1, and -1 + 1 = 0 keeps the whole string.
				int lastIndexOf = strSelectFile.lastIndexOf("\\");
				if(lastIndexOf == -1){
					lastIndexOf = strSelectFile.lastIndexOf("/");
				}
				String newSelctFile = strSelectFile.substring(lastIndexOf+1);
				attribute.setValue(newSelctFile);
			}
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = null;
			// The stream writer and the format's declared encoding both use GB2312, the same
			// charset getPartitionXml wrote.
			writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(partitionFilePath), "GB2312"),format);
			format.setEncoding("GB2312");
			writer.write(document);
			writer.close();
		
			return true;
		} catch (DocumentException e) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", Messages.UanbleParseXml);
				}
			});
			
			return false;
		} catch (IOException e) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", e.getMessage());
				}
			});
			return false;
		}
	
	}
	
	 /**
	  * Writes the rows as a GB2312 XML file: a header, a Partition_Info root, and each item's
	  * toString text in list order between the root tags. Open and write errors are swallowed and
	  * the stream is always closed in finally, so an error can leave a partial file behind.
	  */
	 public static void getPartitionXml(File tableFile,List<PartitionItem> children){
			 OutputStream out = null;
			 try {
				 out = new FileOutputStream(tableFile);	
				 out.write("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n".getBytes("GB2312"));
			     out.write("<Partition_Info>\n".getBytes("GB2312"));
			     for (PartitionItem item : children) {
					out.write(item.toString().getBytes("GB2312"));
				 }
			     out.write("</Partition_Info>\n".getBytes("GB2312"));
			 } catch (FileNotFoundException e) {
				 
			 } catch (IOException e) {
			     
			 } finally {
				 if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			 }
		}
	
	/**
	 * Widgets are created in createContents, createButtons and createItemTable. disableUI and
	 * enableButtons null-check each one because the programmer-file controls are not built for
	 * every burner.
	 */
	protected Button burnButton;
	protected Button createUsbPackageButton;
	protected CheckboxTableViewer itemViewer;
	private Button browseButton;
	protected Button useXMLPathAsParentButton;
	protected Button saveButton;
	private Button eraseButton;
	private Button eraseAllButton;
	protected Text tableFileText;
	/**
	 * Combo editors for the flash-type and file-system columns. The cell modifier converts between
	 * combo indexes and enum values through these editors' current item lists.
	 */
	private ComboBoxCellEditor flashTypeEditor;
	private ComboBoxCellEditor fileSystemEditor;
	
	protected Text programmerFileText;
	protected Button programmerFileBrowseButton;
	private Button makeNandImageButton;
	private File partitionFile;
	/**
	 * Holds the same viewer object as itemViewer once createContents has fetched it back from the
	 * table control's data.
	 */
	private CheckboxTableViewer viewer;

	protected String getCreateImageButtonCaption() {
		return Messages.PartitionComposite_ButtonCaption_CreateImage;
	}

	/**
	 * Checks the burner with checkCreateImage. On success it passes a progress monitor tagged with
	 * the burner to burner.createImage; otherwise it re-enables the buttons.
	 */
	protected void createImage() {
		IPartitionBurner burner = getBurner();
		if(checkStatus(burner.checkCreateImage())){
			IFastbootProgressMonitor monitor = getProgressMonitor();
			monitor.getEvent().setBurner(getBurner());
			burner.createImage(monitor);
		}else {
			enableButtons();
		}
	}

	/**
	 * Replaces both combo editors' items with the names the device settings report for this
	 * burner. It must run after createItemTable, which creates the editors, because the cell
	 * modifier's index lookups read these lists.
	 */
	protected void initData() {
		IPartitionBurner burner = getBurner();
		IDeviceSetting deviceSetting = burner.getBurnContext().getDeviceSetting();
		IFlashSetting flashSetting = deviceSetting.getFlashSetting();
		
		String[] flashNames = flashSetting.getFlashNames(burner);//设置的是 FalshType
		flashTypeEditor.setItems(flashNames);
		
		IFileSystemSetting fileSystemSetting = deviceSetting.getFileSystemSetting();
		String[] fileSystemNames = fileSystemSetting.getFileSystemNames(burner);
		fileSystemEditor.setItems(fileSystemNames);
	}

	/**
	 * Does nothing once the path field is disposed. Otherwise a missing file opens the browse
	 * dialog, and an existing file is loaded with the current XML-path option.
	 */
	protected void handleEnterOnTableFileText() {
		if(tableFileText == null || tableFileText.isDisposed()){
			return;
		}
		String text = tableFileText.getText().trim();
		File file = new File(text);
		if (!file.exists()) {
			handleBrowseFile();
		} else {
			loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
		}
	}

	// draws a red frame around the selected row instead of the default highlight
	protected void handlePaintTableItem(Event event) {
		event.detail &= ~SWT.HOT;
		if((event.detail & SWT.SELECTED) == 0) return;
		
		Table table = (Table) event.widget;
		int clientWidth = table.getClientArea().width;
		
		GC gc = event.gc;
		Color oldForeground = gc.getForeground();
		Color oldBackground = gc.getBackground();
		
		// The frame is drawn in red across the whole client width, not just one cell. The colour
		// is disposed straight after use and the GC's previous colours are restored for the rest
		// of the row painting.
		Color forecolor = new Color(null, new RGB(255, 0, 0));
		gc.setForeground(forecolor);
		gc.drawRectangle(0, event.y, clientWidth, event.height - 2);
		forecolor.dispose();
		
		gc.setForeground(oldForeground);
		gc.setBackground(oldBackground);
		
		event.detail &= ~SWT.SELECTED;
	}

	/**
	 * Opens an XML file dialog preset with the current path and loads the chosen file if it
	 * exists. promptToSave(false) is called afterwards even when the dialog was cancelled.
	 */
	protected void handleBrowseFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.xml" });
		String text = tableFileText.getText();
		if(!text.equals("")){
			dialog.setFileName(text);
		}
		String filePath = dialog.open();
		if (filePath != null) {
			tableFileText.setText(filePath);			
			File tableFile = new File(filePath);		
			if (tableFile.exists()) {
				loadPartitionFile(tableFile, useXMLPathAsParentButton.getSelection());		
			} 		
		}
		promptToSave(false);
	}

	/**
	 * Parses the XML into a fresh PartitionInfo and rejects it if it is empty or if any row fails
	 * validation. It then copies the file's programmer file into the UI and replaces the burner's
	 * rows in place. Each rejection is shown as a warning and leaves the current rows untouched.
	 */
	protected void loadPartitionFile(File tableFile,
			boolean xmlPathDefault) {
		try {
			PartitionInfo info = PartitionItem.load(tableFile, xmlPathDefault);
			
			List<PartitionItem> load = info.getChildren();
			// An empty partition list is treated like a parse error, so the same invalid-file
			// warning appears.
			if(load.isEmpty()){
				throw new DocumentException();
			}
			IPartitionBurner burner = getBurner();
			IDeviceSetting deviceSetting = burner.getBurnContext().getDeviceSetting();
			IFlashSetting flashSetting = deviceSetting.getFlashSetting();
			IFileSystemSetting fileSystemSetting = deviceSetting.getFileSystemSetting();
			List<FileSystem> fileSystems = Arrays.asList(fileSystemSetting.getFileSystems(burner));
			List<FlashType> flashes = Arrays.asList(flashSetting.getFlashTypes(burner));

			// eMMC burners and all other burners share the flash-type and file-system checks and
			// differ only in the length rule.
			if(burner instanceof IEmmcBurner) {
				for(int i=0; i<load.size(); i++) { 
					PartitionItem part = load.get(i);
					// For eMMC only a length of exactly -1 is rejected, and only on a row before
					// the last one.
					if (part.getLength() == -1 && (i != load.size()-1 && i != load.size()-1)) {
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_PartitionInvalidLength_For_PARTITION, new String[]{part.getName()}));
					}
					// The flash type and file system must appear in the arrays the device settings
					// report for this burner. A single row outside them rejects the whole file,
					// and the message names that row.
					if(!flashes.contains(part.getFlashType())){
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_FlashTypeUnsupported, new String[]{part.getName()}));
					}
					if(!fileSystems.contains(part.getFileSystem())){
						throw new InvalidFileSystemException(NLS.bind(Messages.PartitionComposite_FileSystemUnsupported, new String[]{part.getName()}));
					}
				}
			} else {
				for(int i=0; i<load.size(); i++){
					PartitionItem part = load.get(i);
					// Any negative length is allowed only on the last row. With three rows, a
					// length of -1 at index 1 throws, while at index 2 it passes.
					if (part.getLength() < 0 && i!= load.size()-1) {
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_PartitionInvalidLength_For_PARTITION,  new String[]{part.getName()}));
					}
					if(!flashes.contains(part.getFlashType())){
						throw new InvalidElementException(NLS.bind(Messages.PartitionComposite_FlashTypeUnsupported, new String[]{part.getName()}));
					}
					if(!fileSystems.contains(part.getFileSystem())){
						throw new InvalidFileSystemException(NLS.bind(Messages.PartitionComposite_FileSystemUnsupported, new String[]{part.getName()}));
					}				
				}
			}

			PartitionInfo partitionInfo = getBurner().getPratitionInfo();
			// This applies only when the programmer-file field exists. The XML's programmer file,
			// or an empty field and null when the XML has none, replaces the current one. This
			// runs before the overwrite question, so declining the overwrite still keeps the new
			// programmer file.
			File programmerFile = info.getProgrammerFile();
				if(programmerFileText != null){
					if(programmerFile != null){
						programmerFileText.setText(programmerFile.getPath());
						getBurner().getPratitionInfo().setProgrammerFile(programmerFile);
					}else {
						programmerFileText.setText("");
						getBurner().getPratitionInfo().setProgrammerFile(null);
					}
				}
		
			// With one row or none, the new file overwrites without asking. With more rows, the
			// user is asked only when isSamePartitionItems finds a difference.
			boolean overwrite = true;
			List<PartitionItem> children = partitionInfo.getChildren();
			//判断原有的分区信息是否与当前分区相同
			if(children.size() > 1){
				if(!isSamePartitionItems(load, children)) {
					overwrite = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.FASTBOOT_CONFIRM_Title, 
			    			Messages.PartitionComposite_msg_Make_sure_to_overwrite_partitions);
				}
		    }
			
			if(overwrite){
				// The burner's list is cleared and refilled rather than replaced, so the viewer
				// input and every other holder of that list see the new rows. updateSelection then
				// copies each item's checked flag to its table row.
				children.clear();
				children.addAll(load);
				getBurner().setTableFile(tableFile);
				itemViewer.refresh();
				updateSelection();
			}
		} catch (DocumentException e) {
			 MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
		    			 Messages.FASTBOOT_WARNING_Title, 
		    			 Messages.PartitionComposite_msg_invalid_partition_file_please_check_the_file);
		} catch (InvalidFileSystemException e) {
			 MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
		    			 Messages.FASTBOOT_WARNING_Title, 
		    			 e.getMessage());
		} catch (InvalidElementException e) {
			 MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
		    			 Messages.FASTBOOT_WARNING_Title, 
		    			 e.getMessage());
		}
		// Reached after a warning as well, so a rejected file also clears the dirty flag.
		isDirty = false;
	}
	
	
	
	/**
	 * The check marks of the CheckboxTableViewer are not bound to the model, so each TableItem's
	 * check state is set here from its PartitionItem's isChecked.
	 */
	protected void updateSelection() {
		TableItem[] items = itemViewer.getTable().getItems();
		for(TableItem tableItem : items){
			PartitionItem data = (PartitionItem) tableItem.getData();
			tableItem.setChecked(data.isChecked());
		}
	}

	protected IBaseLabelProvider createLabelProvider() {
		return new ViewerLabelProvider();
	}

	protected IContentProvider createContentProvider() {
		return new ViewerContentProvider();
	}
	
	int labelWidth = 0;
	
	public void deleteItem(CheckboxTableViewer itemViewer, TableItem itm){
		TableItem[] items = itemViewer.getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			if(items[i].equals(itm)) {
				items[i].dispose();
				items[i]=null;
				itemViewer.refresh();
			}
		}
	}

	protected FastbootEvent getEvent() {
		return null;
	}

	protected long getChipSize() {
		return 0;
	}

	/**
	 * Inserts a blank partition after the selected row, after the first row when nothing is
	 * selected, or at the top of an empty table. The new row takes the selected row's flash type,
	 * else the last row's, else the device's first flash type, and always the device's first file
	 * system. Example: selecting a row at 0x100000 with length 0x200000 gives the new row start
	 * 0x300000 at the next index.
	 */
	protected void handleAddNewPartition(){
		StructuredSelection selection = (StructuredSelection)itemViewer.getSelection();
      	int index = 0;
		FlashType flashType = null;
		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		if (!selection.isEmpty()) {
			PartitionItem firstElement = (PartitionItem) selection.getFirstElement();
			flashType = firstElement.getFlashType();
			index = children.indexOf(firstElement);
		} else {
			if (children.size() > 0) {
				PartitionItem partitionItem = children.get(children.size() - 1);
				flashType = partitionItem.getFlashType();
			}
		}
		IDeviceSetting deviceSetting = getBurner().getBurnContext().getDeviceSetting();
		IFlashSetting flashSetting = deviceSetting.getFlashSetting();
		if(flashType == null){
			flashType = flashSetting.getFlashTypes(getBurner())[0];
		}
		
		PartitionItem newItem = new PartitionItem();
				
		IFileSystemSetting fileSystemSetting = deviceSetting.getFileSystemSetting();
		FileSystem[] fileSystems = fileSystemSetting.getFileSystems(getBurner());
		newItem.setFileSystem(fileSystems[0]);
		
		newItem.setFlashType(flashType);
		if(children.size() == 0){
			newItem.setStart(0);
			children.add(0, newItem);
		}else {
			PartitionItem lastPartition = children.get(index);
			// A negative length, such as the last row's "-" length of -1, adds nothing, so the new
			// row then starts at the previous row's start.
			newItem.setStart(lastPartition.getStart() + (lastPartition.getLength() < 0 ? 0 : lastPartition.getLength()));
			index++;
			children.add(index, newItem);
		}
		// index now points at the new row. updateAddressesForAddNew moves each later row of the
		// same flash type to follow it.
		updateAddressesForAddNew(newItem,index);

		isDirty = true;
		promptToSave(false);
		itemViewer.refresh();
		itemViewer.setSelection(new StructuredSelection(newItem),true);
	}
	
	
	@Override
	protected Layout createLayout() {
		return new GridLayout(4, false);
	}

	/**
	 * Compares the viewer's checked count with the model size, so the result reflects the table's
	 * check marks, not the PartitionItem flags.
	 */
	protected boolean isAllChecked() {
		Object[] checkedElements = itemViewer.getCheckedElements();
		return checkedElements.length == getBurner().getPratitionInfo().getChildren().size();
	}
	/**
	 * Asks for a target XML path. While the chosen file exists, a question dialog runs: answer 1
	 * (No) reopens the file dialog, 2 returns without saving, and any other answer, such as 0 for
	 * Yes, goes on to write. After PartitionItem.save the path is shown in the text field and
	 * stored on the burner, and the dirty flag is cleared. An IOException shows an error and skips
	 * both.
	 */
	protected void savePartitionTable() {
		int open = 1;
		File out = getPartitionFilePath(getBurner().getPartitionFile());
		if(out == null){
			return;
		}
        try {
	        while(out != null && out.exists() && open == 1){
	        	MessageDialog dialog = new MessageDialog(getShell(), Messages.FASTBOOT_MessageDialog_Title, null, NLS.bind(Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it, out.getCanonicalPath()),
							MessageDialog.QUESTION_WITH_CANCEL,
							new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL },
							0);
	        	open = dialog.open();
	        	if(open == 1){
					out = getPartitionFilePath(getBurner().getPartitionFile());
				}
	        }
	        if(out == null || open == 2){
	        	return;
            }
			if(!out.exists()){
				out.createNewFile();
			}
	        PartitionItem.save(out, getBurner().getPratitionInfo());
	        tableFileText.setText(out.getCanonicalPath());
        } catch (IOException e) {
        	MessageDialog.openError(getShell(), "Error", e.getMessage());
        	return;
        }
        // put this back on the burner
        getBurner().setPartitionFile(out);
        isDirty = false;
    }
	
	
	/**
	 * Opens an XML save dialog. When a file is given, its canonical path is used as the filter
	 * path and its name as the default name; failing to resolve that path returns null. Cancelling
	 * the dialog also returns null.
	 */
	protected File getPartitionFilePath(File partitionFile) {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { "*.xml" });
        dialog.setFilterNames(new String[] { Messages.BurnComposite_Save_Filter_XML });
        File file = null;
        if(partitionFile != null){
	        try {
				dialog.setFilterPath(partitionFile.getCanonicalPath());
			} catch (IOException e) {
				return file;
			}
	        dialog.setFileName(partitionFile.getName());
        }
        
        String open = dialog.open();
       
        if (open == null){
        	return null;
        }
        file = new File(open);
		return file;
	}
	
	
	// Table has no public setter for the row height, so it is set reflectively
	protected void setTableItemHeight(Table table, int height) {
        // No reflective call is made when the height already matches.
        int itemHeight = table.getItemHeight();
        if (itemHeight == height) return;
        
        try {
            // getDeclaredMethod looks for a non-public setItemHeight on the platform's Table
            // class. If none exists or the call fails, the exception is ignored and the height
            // stays as it was.
            Method setHeightMethod = Table.class.getDeclaredMethod("setItemHeight", int.class);
            setHeightMethod.setAccessible(true);
            setHeightMethod.invoke(table, height);
        } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
        }
    }
	
	/**
	 * Returns the end address of the nearest earlier row with the same flash type as part. Walking
	 * the rows above part, it keeps start plus length of each same-type row, with a negative
	 * length adding nothing. It returns 0 when part is not in the list or is the first of its
	 * type. Example: nand rows at 0 (length 0x100000) and 0x100000 (length 0x200000) above part
	 * give 0x300000, and a spi row between them is skipped.
	 */
	protected long getLastAddress(PartitionItem part) {
		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		if(!children.contains(part)){
			return 0;
		}
		long address = 0;
		for (PartitionItem item : children) {
			if(item == part){
				return address;
			}
			if(part.getFlashType() != item.getFlashType()){
				continue;
			}
			address = item.getStart();
			if(item.getLength() > 0){
				address += item.getLength();
			}
		}
		return 0;
	}

	/**
	 * Called after part's flash type changed away from oldType. Part first moves to the end of the
	 * earlier rows of its new type, and updateAddresses re-chains the rows after it. Then the rows
	 * still of oldType are packed: the first keeps its start and each later one starts where the
	 * previous one ended. Example: oldType rows at 0 (length 0x100000) and 0x300000 become 0 and
	 * 0x100000.
	 */
	protected void updateFlashTypeAddress(PartitionItem part, FlashType oldType) {
		part.setStart(getLastAddress(part));
		updateAddresses(part);
		long address = 0;
		for (PartitionItem item : getBurner().getPratitionInfo().getChildren()) {
			if(item.getFlashType() != oldType ){
				continue;
			}
			if(address == 0){
				address = item.getStart();
			}else {
				item.setStart(address);
			}
			address += item.getLength();
		}
		itemViewer.refresh();
	}

	/**
	 * Re-chains the rows that follow part. Once part is passed, address holds its end (start plus
	 * length, a negative length counted as zero). Each later row of part's flash type moves there,
	 * and address grows by that row's positive length. Rows before part and rows of other types
	 * stay where they are. Example: part at 0x100000 with length 0x80000 moves the next same-type
	 * row to 0x180000. If part ends at 0, the address > 0 test leaves every later row in place.
	 */
	protected void updateAddresses(PartitionItem part) {
		long address = 0;
		for (PartitionItem item : getBurner().getPratitionInfo().getChildren()) {
			if(address >0 && item.getFlashType() == part.getFlashType()){
				item.setStart(address);
				if(item.getLength() > 0){
					address += item.getLength();
				}
			}
			if(item == part){
				address = part.getStart() + (part.getLength() < 0 ? 0 : part.getLength());
			}
		}
		itemViewer.refresh();
	}

	/**
	 * Works like updateAddresses but starts from a known index. The end of the row at index (its
	 * start plus any positive length) becomes the start of each following row of part's flash
	 * type. There is no address > 0 test, so an end of 0 is applied too.
	 */
	protected void updateAddressesForAddNew(PartitionItem part , int index) {
		List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
		PartitionItem item = children.get(index);
		long address = item.getStart();
		if(item.getLength() > 0){
			address += item.getLength();
		}
		for (int i=index+1 ; i<children.size();i++) {
			item = children.get(i);
			if(item.getFlashType() == part.getFlashType()){
				item.setStart(address);
				if(item.getLength() > 0){
					address += item.getLength();
				}
			}
		}
		itemViewer.refresh();
	}

	/**
	 * After a fastboot operation finishes, the selection is cleared. The selection listeners then
	 * dispose the per-row jump and delete buttons.
	 */
	@Override
	public void finished(FastbootEvent event) {
		super.finished(event);
		if(this.itemViewer != null) {
			this.itemViewer.setSelection(new StructuredSelection());
		}
	}

	/**
	 * Disables every action button that exists and is not disposed. The table, the path field and
	 * the XML-path checkbox stay usable.
	 */
	@Override
	protected void disableUI() {
		if(burnButton != null && !burnButton.isDisposed()) {
			burnButton.setEnabled(false);
		}
		if(eraseButton != null && !eraseButton.isDisposed()) {
			eraseButton.setEnabled(false);
		}
		if(eraseAllButton != null && !eraseAllButton.isDisposed()) {
			eraseAllButton.setEnabled(false);
		}
		if(browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(false);
		}
		if(saveButton != null && !saveButton.isDisposed()) {
			saveButton.setEnabled(false);
		}
		if(programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
			programmerFileBrowseButton.setEnabled(false);
		}
		if(createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
			createUsbPackageButton.setEnabled(false);
		}
		if(makeNandImageButton != null && !makeNandImageButton.isDisposed()) {
			makeNandImageButton.setEnabled(false);
		}
	}

	/**
	 * Enables the same eight buttons that disableUI turns off.
	 */
	@Override
	protected void enableButtons() {
		if(burnButton != null && !burnButton.isDisposed()) {
			burnButton.setEnabled(true);
		}
		if(eraseButton != null && !eraseButton.isDisposed()) {
			eraseButton.setEnabled(true);
		}
		if(eraseAllButton != null && !eraseAllButton.isDisposed()) {
			eraseAllButton.setEnabled(true);
		}
		if(browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(true);
		}
		if(saveButton != null && !saveButton.isDisposed()) {
			saveButton.setEnabled(true);
		}
		if(programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
			programmerFileBrowseButton.setEnabled(true);
		}
		if(createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
			createUsbPackageButton.setEnabled(true);
		}
		if(makeNandImageButton != null && !makeNandImageButton.isDisposed()) {
			makeNandImageButton.setEnabled(true);
		}
	}

	@Override
	protected void enableUI() {
		enableButtons();
	}
	
	/**
	 * Selects and reveals the given rows, then focuses the table's container. An empty list keeps
	 * the current selection, and nothing happens once the page is disposed.
	 */
	@Override
	public void hightLight(List<PartitionItem> parts) {
		if(parts.isEmpty()){
			return;
		}
		if(!isDisposed() && itemViewer != null){
			itemViewer.setSelection(new StructuredSelection(parts), true);
			itemViewer.getControl().getParent().setFocus();
		}
	}
	
	/**
	 * Never opens a dialog and always returns 0. When the page is live and dirty, it stores the
	 * burner's partition file path and the serialized rows in BurnState: the eMMC fields for an
	 * IEmmcBurner, the general fields otherwise. The dirty flag is not cleared here, so each later
	 * call stores the content again.
	 */
	@Override
	public int promptToSave(boolean canCancel) {
		int open = 0;
		if(isDisposed()){
			return open;
		}
		if(!isDirty()){
			return open;
		}
		BurnState state = BurnState.INSTANCE;
		IPartitionBurner burner = getBurner();
		String fileContent = PartitionItem.getFileContent(getBurner().getPratitionInfo().getChildren());
		File partitionFile = burner.getPartitionFile();
		if(burner instanceof IEmmcBurner){
			state.setEmmcParitionPath(partitionFile);
			state.setEmmcPartitionContent(fileContent);
		}else {
			state.setPartitionPath(partitionFile);
			state.setPartitionContent(fileContent);
		}
		return open;
	}

	@Override
	public IPartitionBurner getBurner() {
		// Narrows the inherited burner to IPartitionBurner. A page built with any other IBurner
		// throws ClassCastException here.
		return (IPartitionBurner) super.getBurner();
	}
	
	/**
	 * Setting the text already fires the modify listener, which stores the path on both the burner
	 * and the partition info. The existence check then resets the burner's programmer file to null
	 * when the file is missing, while the partition info keeps the File.
	 */
	protected void handleBrwoseProgrammerFile(){
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        String text = programmerFileText.getText();
        if (!text.equals("")) {
        	dialog.setFileName(text);
        }
		String filePath = dialog.open();
		if (filePath != null) {
			programmerFileText.setText(filePath);
			
			File bootFile = new File(filePath);
			if(bootFile.exists()){
				((AbstractBurner) getBurner()).setProgrammerFile(filePath);
			} else {
				((AbstractBurner) getBurner()).setProgrammerFile(null);
			}
		}
	}
	
		
	/**
	 * Checks the device's NAND IP versions and picks a NandIPCommon for Nand or SPINand.
	 * NandImageDialog then collects the flash option, block size and random option, a folder
	 * dialog asks for the output folder, and NandIPCommon.make runs in a user Job. When the job is
	 * done, a finish message is shown on the UI thread and the buttons are re-enabled.
	 */
	protected void handleCreateNandImage(){
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Create Nand Image By Partition", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		
		IDeviceSetting deviceSetting = getBurner().getBurnContext().getDeviceSetting();
		// A null device setting is reported as unsupported before the cast to UnknownDevice.
		if (deviceSetting == null) {
			MessageDialog.openInformation(
			          Display.getCurrent().getActiveShell(), 
			          "BurnTool", 
			          Messages.PartitionComposite_MakeNandImage_DoNotSupport);
			    return;
		}
			    
		UnknownDevice device = (UnknownDevice)deviceSetting;		
		// The device is rejected only when neither the NAND nor the SPI NAND IP version is 500,
		// 600, 610, 611 or 620. For example, NAND -1 with SPI NAND 610 passes.
		if(device.getNandIPVer() != 500 && 
				device.getNandIPVer() != 600 && device.getNandIPVer() != 610 && device.getNandIPVer() != 611 &&
				device.getNandIPVer() != 620 &&
				device.getSpinandIPVer() != 500 &&
				device.getSpinandIPVer() != 600 && device.getSpinandIPVer() != 610 && device.getSpinandIPVer() != 611 &&
				device.getSpinandIPVer() != 620) {
			MessageDialog.openInformation(
			          Display.getCurrent().getActiveShell(), 
			          "BurnTool", 
					  Messages.NandImage_DoNotSupport);
			return;
		} 
		
		NandIPCommon nandSet = null;
		// A version of -1 is treated as absent. With both versions present, the user chooses Nand
		// or SPINand in SelectNandImageDialog. With one present, that one is used without asking.
		// With neither, the Nand path is tried.
		if (device.getNandIPVer() != -1 && device.getSpinandIPVer() != -1) {
			SelectNandImageDialog selectNandImageDialog = new SelectNandImageDialog(Display.getCurrent().getActiveShell());
		    int open = selectNandImageDialog.open();
		    if (open != Window.OK) {
		    	return;
		    }
		    String selectedNandWay = selectNandImageDialog.getSelectNandImageWay();
		    
		    if (selectedNandWay.equals("Nand")) {
		    	nandSet = NandIPCommon.chooseNandVersion(device);
		    } else if (selectedNandWay.equals("SPINand")) {
		    	nandSet = NandIPCommon.chooseSPINandVersion(device);
		    }
		    
		    if (nandSet != null)
		    	nandSet.setCurSelectedNandWay(selectedNandWay);
		    
		} else if (device.getNandIPVer() != -1){
			nandSet = NandIPCommon.chooseNandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("Nand");
		} else if (device.getSpinandIPVer() != -1){
			nandSet = NandIPCommon.chooseSPINandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("SPINand");
		} else {
			nandSet = NandIPCommon.chooseNandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("Nand");		
		}
				
		// chooseNandVersion and chooseSPINandVersion may return null, and then the action ends
		// silently.
		if (nandSet == null) {
			return;
		}
		
		NandImageDialog dialog = new NandImageDialog(getShell(),  67680, nandSet, burner);		
		
		dialog.open();
		final FlashOption option = dialog.getSelectedFlashOption();
		final NandIPCommon nandSetting = nandSet;
		final int blockSize = dialog.getBlockSize();
		// A null flash option ends the action before the folder prompt, so no job is started.
		if(option == null) {
			return;
		}
		
		boolean isSelectRandom = dialog.isSelectRandom();
		DirectoryDialog   outputSelectDialog = new DirectoryDialog(getShell());		
		outputSelectDialog.setText(Messages.NandImageDialog_DstFolder);
		outputSelectDialog.setMessage(Messages.NandImageDialog_DstFolderSelect);
		// The folder dialog starts at the last folder chosen on any PartitionComposite, and the
		// new choice is remembered before the job starts.
		if(saveNandImgPath != null){
			outputSelectDialog.setFilterPath(saveNandImgPath);
        }
		final String path = outputSelectDialog.open();
		if(path == null){
			return;
		}
		saveNandImgPath = path;
		disableUI();
		final IFastbootProgressMonitor fastbootMonitor = getProgressMonitor();
		Job job = new Job("Create Nand Burner Image...") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The job returns OK_STATUS whatever make does. Progress and results reach the
				// user through fastbootMonitor and the finish dialog.
				nandSetting.make(path, 
						         option, 
						         getBurner().getPratitionInfo().getChildren(), 
						         blockSize, 
						         isSelectRandom, 
						         fastbootMonitor, 
						         monitor);
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new IJobChangeListener() {
			@Override
			public void sleeping(IJobChangeEvent event) {
			}
			
			@Override
			public void scheduled(IJobChangeEvent event) {
			}
			
			@Override
			public void running(IJobChangeEvent event) {
			}
			
			@Override
			public void done(IJobChangeEvent event) {
				// done runs on the job's thread, so the dialog and enableUI are sent to the UI
				// thread with syncExec.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(
						          null, 
						          "BurnTool", 
						          Messages.PartitionComposite_MakeNandImage_Finish);
						enableUI();
					}
				});
			}
			
			@Override
			public void awake(IJobChangeEvent event) {
			}
			
			@Override
			public void aboutToRun(IJobChangeEvent event) {
			}
		});
		job.setUser(true);
		job.schedule();	 
	}
	
	private boolean isCanModify(String property, PartitionItem value, String chipName) {	
		return true;
		
	}
	
	// shortens the path from the front until it fits into the given width
	String getRealString(String realFileName, int total) {
		// Measures text with the path field's font in a temporary Shell, Label and GC. While the
		// text is too wide, two characters are dropped from the front, and the first three
		// remaining characters are then replaced by "...". The GC and Shell are disposed in
		// finally, and disposing the Shell also disposes the label.
		Font font = this.tableFileText.getFont();
		
		// Without a font nothing can be measured, so the cell shows an empty string.
		if (font == null) {
			return "";
		}
		
		Shell shell = null;
		Label label = null;
		GC gc = null;		
		try {
			shell = new Shell();
			label = new Label(shell, SWT.NONE);
			label.setFont(font);
			gc = new GC(label);

			int width = getStringWidth(shell, gc, label, realFileName);
			if (total >= width) {
				return realFileName;
			} else {
				StringBuilder sb = new StringBuilder(realFileName);
				while (width > total) {					
					sb.delete(0, 2);
					width = getStringWidth(shell, gc, label, sb.toString());
				}
				
				sb.delete(0, 3).insert(0, "...");
				return sb.toString();
			}
		} finally {
			if (gc != null) {
				gc.dispose();
			}
			if (shell != null) {
				shell.dispose();
			}
		}
	}
	
	/**
	 * Adds up the GC's advance width for each character, so the result is a per-character estimate
	 * that ignores kerning.
	 */
	private static int getStringWidth(Shell shell, GC gc, Label label,
			String string) {
		int width = 0;
		for (int i = 0; i < string.length(); i++) {
			final char c = string.charAt(i);
			width += gc.getAdvanceWidth(c);
		}
		return width;
	}
	
	
	// for jump the tab
	private TabItem tabItem;
	/**
	 * Must be set before a jump button is clicked, because the click handler reads
	 * tabItem.getParent() to switch tabs.
	 */
	public void setTabItem(TabItem tabItem) {
		this.tabItem = tabItem;
	}
	
	/**
	 * Provides the labels for the viewer
	 */	
	private class ViewerLabelProvider extends LabelProvider implements ITableLabelProvider{
		
		public Image getColumnImage(Object element, int col) {
			return null;
		}

		public String getColumnText(Object element, int col) {
			if (element instanceof PartitionItem) {
				PartitionItem item = (PartitionItem) element;
				
				switch (col) {
				case COL_NAME:
					return item.getName();
				case COL_FLASH_TYPE:
					FlashType flashType = item.getFlashType();
					if(flashType == null){
						return "";
					}
					// nand and spi are shown with the same display names the flash-type combo
					// uses. getValue and modify map those names back to the enum names.
					if (flashType == FlashType.nand) {
						return "spi nand/nand";
					}
					if (flashType == FlashType.spi) {
						return "spi nor";
					}
					return flashType.name();
				case COL_LENGTH:
					// A length of -1 is shown as "-", the same marker the length cell accepts for
					// the last row.
					if (item.getLength() == -1) {
						return "-";
					}
					return WorkerUtility.ReceiveHelper.convertUnit(item.getLength());
				case COL_START:
					return WorkerUtility.ReceiveHelper.convertUnit(item.getStart());
				case COL_FILE_SYSTEM:
					FileSystem fileSystem = item.getFileSystem();
					return fileSystem == null ? "" : fileSystem.name();
				case COL_SELECT_FILE:
					File file = item.getFile();
					if(file == null){
						return "";
					}
					// The canonical path is clipped to labelWidth, which the resize handler sets
					// to the file column's width minus 10. An IOException falls through to the
					// empty string.
					try {
						String canonicalPath = file.getCanonicalPath();
						return getRealString(canonicalPath, labelWidth);
					} catch (IOException e) {
					}
				}
			}
			return "";
		}

	}

	/**
	 * Provides the content for the viewer
	 */
	private static class ViewerContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public Object[] getElements(Object inputElement) {

			if (inputElement instanceof PartitionBurner) {
				return ((PartitionBurner) inputElement).getChildren().toArray();
			}

			return new Object[0];
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

	}
	/**
	 * Builds the checkbox table inside a bordered composite with a TableColumnLayout. It wires the
	 * check, jump, add/delete, resize and cell-editing behaviour, then stores the viewer as the
	 * composite's data for createContents to fetch.
	 */
	protected Control createItemTable(final Composite parent) {
		final Composite control = new Composite(parent, SWT.BORDER);
		
		TableColumnLayout tcl = new TableColumnLayout();
		
		control.setLayout(tcl);	
		viewer = CheckboxTableViewer.newCheckList(control, 66064);
		viewer.setContentProvider(createContentProvider());
		viewer.setLabelProvider(createLabelProvider());
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
					
		table.addListener(SWT.PaintItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handlePaintTableItem(event);
			}
		});
		
		TableColumn column = new TableColumn(table, SWT.CENTER, COL_SEL);
		column.setImage(Activator.getImage("icons/check.bmp"));
		column.setResizable(false);
		column.setMoveable(true);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnPixelData(35,false));
		
		// Clicking the check column header sets every row to the same value. isAllChecked is
		// called for each item but reads the table's marks, which do not change until
		// updateSelection runs after the loop.
		column.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
				for (PartitionItem partitionItem : children) {
					partitionItem.setChecked(!isAllChecked());
				}
				updateSelection();
			}
		});
		
		// Each check click writes the state into the PartitionItem, marks the page dirty and
		// stores the table in BurnState through promptToSave.
		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				PartitionItem item = (PartitionItem) event.getElement();
				item.setChecked(event.getChecked());
				isDirty = true;
				promptToSave(false);
			}
		});

		// Every weighted column keeps at least 35 pixels. The file column gets the largest share,
		// weight 8 of the total of 14.
		int minWeidth=35;
		
		column = new TableColumn(table, SWT.CENTER, COL_NAME);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_NAME]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(2, minWeidth,false));
		
		column = new TableColumn(table, SWT.LEFT, COL_SELECT_FILE);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_SELECT_FILE]);
		// Right alignment, together with getRealString clipping from the front, keeps the end of
		// each path in view.
		column.setAlignment(SWT.RIGHT);
		tcl.setColumnData(column, new ColumnWeightData(8, minWeidth,false));
		
		column = new TableColumn(table, SWT.CENTER, COL_FLASH_TYPE);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_FLASH_TYPE]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth,false));
		
		column = new TableColumn(table, SWT.CENTER, COL_FILE_SYSTEM);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_FILE_SYSTEM]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth, false));
		
		column = new TableColumn(table, SWT.CENTER, COL_START);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_START]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth,false));
		
		column = new TableColumn(table, SWT.CENTER, COL_LENGTH);
		column.setResizable(true);
		column.setMoveable(true);
		column.setText(COLUMNS[COL_LENGTH]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(1, minWeidth,false));   	
	
		
		TableColumn jumpCol = null;
		
		//目前仅单独对PartitionComposite里添加jump小图标
		boolean needJumpFunction = (this.burner instanceof PartitionBurner ||
				                   this.burner instanceof CommonBurner) &&
				                   !(this.burner instanceof EmmcBurner) &&
                                   !(this.burner instanceof MergeBurner);
		// The jump column exists only for PartitionBurner or CommonBurner instances that are not
		// EmmcBurner or MergeBurner. Without it, the add column is created at index COL_JUMP.
		if (needJumpFunction) {
			jumpCol = new TableColumn(table, SWT.CENTER, COL_JUMP);
			jumpCol.setAlignment(SWT.CENTER);
			jumpCol.setMoveable(true);
			jumpCol.setResizable(false);
			jumpCol.setText(COLUMNS[COL_JUMP]);
			tcl.setColumnData(jumpCol, new ColumnPixelData(50,false));
			TableViewerColumn jumpColumn = new TableViewerColumn(viewer, jumpCol);
			// The label provider is empty because the cell's content is the button that jumpEditor
			// places over it.
			jumpColumn.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {					
				}
			});
	
			// set the table row height
			this.setTableItemHeight(table, 25);
			final TableEditor jumpEditor = new TableEditor(table);
			jumpEditor.horizontalAlignment = SWT.LEFT;
			jumpEditor.grabHorizontal = true;
			jumpEditor.minimumWidth = 50;
			
			// On every selection change the previous jump button is disposed and a new one is
			// placed in the first selected row's jump cell, so at most one jump button exists at a
			// time.
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					Control oldEditor = jumpEditor.getEditor();
					if (oldEditor != null) {
						oldEditor.dispose();
					}
					TableItem[] selection = viewer.getTable().getSelection();
					if (selection.length == 0) {
						return;
					}
					final TableItem item = selection[0];
					if (item == null) {
						return;
					}
					
					Button jumpBtn = new Button(table, SWT.NONE);
					jumpBtn.setImage(Activator.getImage("icons/bootargs_export.png"));
					jumpBtn.addSelectionListener(new SelectionListener() {
						
						@Override
						public void widgetSelected(SelectionEvent e) {
							
							// A click builds a PartitionInfo holding the selected PartitionItem
							// itself, not a copy, plus the programmer file when one is typed. The
							// info is stored on the first tab of tabItem's folder, the second tab
							// is selected, and a Selection event carrying the same data is sent to
							// the folder. The folder must therefore have at least two tabs.
							PartitionInfo data = new PartitionInfo();
							
							IStructuredSelection selection = (IStructuredSelection) itemViewer.getSelection();
							if(selection.isEmpty()){
								return;
							}
							PartitionItem item = (PartitionItem) selection.getFirstElement();
	
							if(programmerFileText!= null && programmerFileText.getText() != null && !programmerFileText.getText().isEmpty()){
								data.setProgrammerFile(new File(programmerFileText.getText().trim()));
							}
							data.getChildren().add(item);
							
							TabItem[] items = tabItem.getParent().getItems();
							items[0].setData(data);
							items[0].getParent().setSelection(items[1]);
							
							Event event = new Event();
							event.data = data;
							tabItem.getParent().notifyListeners(SWT.Selection, event);
							
							itemViewer.refresh(true);
							
						}
						
						@Override
						public void widgetDefaultSelected(SelectionEvent e) {
						}
					});
					jumpEditor.setEditor(jumpBtn, item, COL_JUMP);
				}
			});
		}
		
		TableColumn addCol = null;
		// Without a jump column, the add column takes its index, so the columns stay contiguous.
		if (jumpCol == null) {
			addCol = new TableColumn(table, SWT.CENTER, COL_JUMP);
		} else {
			addCol = new TableColumn(table, SWT.CENTER, COL_ADD);
		}
		addCol.setAlignment(SWT.CENTER);
		addCol.setMoveable(true);
		addCol.setResizable(false);
		addCol.setImage(Activator.getImage("icons/add.jpg"));
		tcl.setColumnData(addCol, new ColumnPixelData(50,false));
		addCol.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
	            handleAddNewPartition();
	            promptToSave(false);
	            control.layout();
			}
		});
		
		TableViewerColumn addColumn = new TableViewerColumn(viewer, addCol);
		addColumn.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {					
			}
		});

		// set the table row height
		this.setTableItemHeight(table, 25);
		final TableEditor addEditor = new TableEditor(table);
		addEditor.horizontalAlignment = SWT.LEFT;
		addEditor.grabHorizontal = true;
		addEditor.minimumWidth = 50;
		
		// Like the jump button, a delete button replaces the previous one in the first selected
		// row on every selection change.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Control oldEditor = addEditor.getEditor();
				if (oldEditor != null) {
					oldEditor.dispose();
				}
				TableItem[] selection = viewer.getTable().getSelection();
				if (selection.length == 0) {
					return;
				}
				final TableItem item = selection[0];
				if (item == null) {
					return;
				}
				
				Button newEditor = new Button(table, SWT.NONE);
				newEditor.setImage(Activator.getImage("icons/delrow.ico"));
				newEditor.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						
						// The row under the button is read first but then replaced by the viewer's
						// first selected element, which is the one removed.
						PartitionItem data = (PartitionItem) item.getData();
						IStructuredSelection selection = (IStructuredSelection) itemViewer.getSelection();
						if(selection.isEmpty()){
							return;
						}
						data = (PartitionItem) selection.getFirstElement();
						// The burner removes the partition from its model. refresh(true) rebuilds
						// the rows and the page becomes dirty, but BurnState is only updated at
						// the next promptToSave.
						getBurner().remove(data);
						itemViewer.refresh(true);
						isDirty = true;
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				// The delete button goes into the COL_ADD cell unless the burner is an EmmcBurner
				// or MergeBurner, in which case it goes into COL_JUMP.
				boolean isTrue = (!(burner instanceof EmmcBurner)) &&
                (!(burner instanceof MergeBurner));
				if (isTrue) {
					addEditor.setEditor(newEditor, item, COL_ADD);
				} else {
					addEditor.setEditor(newEditor, item, COL_JUMP);
				}
				
				
			}
		});
		
				
		// The file column's width is read in asyncExec, after the current resize event is handled.
		// That width minus 10 becomes labelWidth, and the refresh re-clips every path. Exceptions
		// inside the runnable are ignored.
		table.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				ScrollBar verticalBar = table.getVerticalBar();
				
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							labelWidth = table.getColumn(COL_SELECT_FILE).getWidth() - 10;

							viewer.refresh();
						} catch (Exception e) {
						}
					}
				});
	
				
				if (verticalBar != null) {
					setvBarVisibility(vBarVisibility);
				}
				
				control.layout();
			}
		});
		
		ScrollBar verticalBar = table.getVerticalBar();
		if (verticalBar != null) {
			setvBarVisibility(vBarVisibility);
		}
		
		// The column properties are the header texts, so every ICellModifier call receives the
		// edited column's header string as its property.
		viewer.setColumnProperties(COLUMNS);
		viewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				PartitionItem value = null;
				if (element instanceof PartitionItem) {
					value = (PartitionItem) element;
				} else if(element instanceof TableItem){
					value = (PartitionItem) ((TableItem) element).getData();
				}
				String chipName = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getName();				
				boolean flag = isCanModify(property, value, chipName);
				return flag;
			}
			// Returns what each cell editor expects: strings for the name, file, start and length
			// cells, and a combo index for flash type and file system. The row object itself is
			// returned for other properties.
			@Override
			public Object getValue(Object element, String property) {
				PartitionItem value = null;
				if (element instanceof PartitionItem) {
					value = (PartitionItem)element;
				} else if(element instanceof TableItem) {
					value = (PartitionItem)((TableItem) element).getData();
				}
				
				if(value != null){
					if (property.equals(COLUMNS[COL_NAME])) {
						String name = value.getName();
						return name == null ? "" : name;
					} else {
						if (property.equals(COLUMNS[COL_SELECT_FILE])) {
							File file = value.getFile();
							try {
								return file != null ? file.getCanonicalPath() : "";
							} catch (IOException e) {
								return "";
							}
						} else if (property.equals(COLUMNS[COL_FLASH_TYPE])) {
							FlashType flashType = value.getFlashType();
						
							String[] items = flashTypeEditor.getItems();
						
							// the combo shows display names for nand and spi
							for (int i = 0; i < items.length; i++) {
								String name = items[i];
								if (name.equals("spi nand/nand")) {
									name = FlashType.nand.name();
								} else if (name.equals("spi nor")) {
									name = FlashType.spi.name();
								}
								// When no combo entry matches, index 0 is used, which selects the
								// combo's first flash type.
								if (name.equals(flashType.name())) {
									return i;
								}
							}
							return 0;
						} else if (property.equals(COLUMNS[COL_FILE_SYSTEM])) {
							String[] items = fileSystemEditor.getItems();
							for (int i = 0; i < items.length; i++) {
								if(items[i].equals(value.getFileSystem().name())){
									return i;
								}
							}
							return 0;
						} else if (property.equals(COLUMNS[COL_START])) {
							// Start is converted with convertUnit, the same text the label shows,
							// so the editor opens with the displayed value.
							return WorkerUtility.ReceiveHelper.convertUnit(value.getStart());
						} else if (property.equals(COLUMNS[COL_LENGTH])) {
							long length = value.getLength();
							if (length == -1) {
								return "-";
							}
							return WorkerUtility.ReceiveHelper.convertUnit(length);
						}
					}
				}
				return value;
			}
			// Writes an edited cell back into its PartitionItem and re-chains addresses after a
			// flash-type, start or length change. It then refreshes the viewer and stores the
			// table through promptToSave. The name, flash type, file system, start and length
			// branches set isDirty only when their value changes.
			@Override
			public void modify(Object element, String property, Object value) {
				PartitionItem item = null;
				if (element instanceof PartitionItem) {
					item = (PartitionItem) element;
				} else if(element instanceof TableItem) {
					item = (PartitionItem) ((TableItem) element).getData();
				}
				if(item != null){
					if (property.equals(COLUMNS[COL_NAME])) {
						if(item.getName() == null ||! item.getName().equals(value)){
							item.setName((String) value);
							isDirty = true;
						}
						
					} else {
						if (property.equals(COLUMNS[COL_SELECT_FILE])) {
							String valueStr = (String) value;
							// An empty file cell clears the file. A path whose text differs from
							// the current canonical path, ignoring case, replaces the file. In
							// both non-empty cases updateFileSystem may pick a file system from
							// the extension.
							if(valueStr == null || valueStr.isEmpty()){
								if(item.getFile() != null){
									isDirty = true;
									item.setFile(null);
								}
							} else {
								try {
									if(item.getFile() == null || ((item.getFile() != null) && !item.getFile().getCanonicalPath().equalsIgnoreCase(valueStr))){
										File file = new File(valueStr);
										item.setFile(file);
										updateFileSystem(item, file);
										
										isDirty = true;
									} else {
										File file = item.getFile();
										updateFileSystem(item, file);
									}
								} catch (IOException e) {
									return;
								}
							}
						} else if (property.equals(COLUMNS[COL_FLASH_TYPE])) {
							Integer index = (Integer) value;
							// -1 means the combo has no selection, and it is read as index 0.
							if(index.intValue() == -1){
								index = 0;
							}
							
							String string = flashTypeEditor.getItems()[index];
							// map the display names back to the enum names
							if (string.equals("spi nand/nand")) {
								string = FlashType.nand.name();
							} else if (string.equals("spi nor")) {
								string = FlashType.spi.name();
							}
							
							FlashType oldValue = item.getFlashType();
							
							// A flash-type change moves the row to the end of its new type's chain
							// and repacks the old type's rows through updateFlashTypeAddress.
							if (oldValue != FlashType.valueOf(string)) {
								item.setFlashType(FlashType.valueOf(string));
								updateFlashTypeAddress(item, oldValue);
								isDirty = true;
							}
						} else if (property.equals(COLUMNS[COL_FILE_SYSTEM])) {
							Integer index = (Integer) value;
							if(index.intValue() == -1){
								index = 0;
							}
							String string = fileSystemEditor.getItems()[index];
							FileSystem oldValue = item.getFileSystem();
							FileSystem valueOf = FileSystem.valueOf(string);
							if(oldValue != valueOf){
								item.setFileSystem(valueOf);
								isDirty = true;
							}
						} else if (property.equals(COLUMNS[COL_START])) {
							String valueStr = (String) value;
							long string;
							// An empty start means 0. Any other input is converted by
							// convertToNumber and must be a multiple of 512: 1024 passes, while
							// 1000 shows a warning. After a warning, updateAddresses re-chains the
							// later rows from the row's unchanged start.
							if (valueStr.equals("")) {
								string = 0;
							} else {
								string = WorkerUtility.ReceiveHelper.convertToNumber(valueStr);
								if (string % 512 != 0) {
									MessageDialog.openWarning(getShell(),
											Messages.FASTBOOT_WARNING_Title, 
											Messages.PartitionComposite_InvalidUnit);
									updateAddresses(item);
									return;
								}
							}
							if(string != item.getStart()){
								item.setStart(string);
								updateAddresses(item);
								
								isDirty = true;
							}
						} else if (property.equals(COLUMNS[COL_LENGTH])) {
							String valueStr = (String) value;
							long string;
							if (valueStr.equals("")) {
								string = 0;
							} else {
								// "-" is accepted only for the last row of an EmmcBurner or
								// PartitionBurner, and sets the length to -1. In any other case
								// "-" goes to convertToNumber.
								List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
								// only the last partition may take "-" as length
								if (valueStr.equals("-")
										&& ((getBurner() instanceof EmmcBurner) || (getBurner() instanceof PartitionBurner)) 
										&& children.size() > 0
										&& children.get(children.size() - 1) == item) {
									if (item.getLength() != -1) {
										item.setLength(-1);
										isDirty = true;
										itemViewer.refresh(item);
										updateAddresses(item);
									}
								} else {
									string = WorkerUtility.ReceiveHelper.convertToNumber(valueStr);
									// A length must also be a multiple of 512. A rejected value
									// leaves the row and its neighbours unchanged.
									if (string % 512 != 0) {
										 MessageDialog.openWarning(getShell(), 
								    			 Messages.FASTBOOT_WARNING_Title,  
								    			 Messages.PartitionComposite_msg_partition_length_should_be_with_unit_KorM_or_1024_times);
									} else if (item.getLength() != string) {
										item.setLength(string);
										isDirty = true;
										updateAddresses(item);
									}
								}
							}
						}
					}
				}
				// Runs after every property branch except the early returns for an invalid start
				// and for an IOException on the file path.
				viewer.refresh();
				
				promptToSave(false);
			}

			// Sets the file system from the file extension, but only when the device's combo
			// offers the matching entry. .ext3 and .ext4 need "ext3/4" and set ext3; .yaffs and
			// .yaffs2 need "yaffs"; .ubi needs "ubifs"; .squashfs needs "squashfs". Any match sets
			// isDirty even when the file system already had that value. Example: "rootfs.UBI"
			// matches because the name is lowercased first.
			private void updateFileSystem(PartitionItem item, File file) {
				String fileName = file.getName();
				if(fileName.toLowerCase().endsWith(".ext3") || fileName.toLowerCase().endsWith(".ext4")){
					String[] systemItems = fileSystemEditor.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if(systemItem.equalsIgnoreCase("ext3/4")){
							item.setFileSystem(FileSystem.ext3);
							
							isDirty = true;
							
							break;
						}
					}
				}
				if(fileName.toLowerCase().endsWith(".yaffs") || fileName.toLowerCase().endsWith(".yaffs2")){
					String[] systemItems = fileSystemEditor.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if(systemItem.equalsIgnoreCase("yaffs")){
							item.setFileSystem(FileSystem.yaffs);
							isDirty = true;
							
							break;
						}
					}
				}
				if(fileName.toLowerCase().endsWith(".ubi")){
					String[] systemItems = fileSystemEditor.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if(systemItem.equalsIgnoreCase("ubifs")){
							item.setFileSystem(FileSystem.ubiFs);
							isDirty = true;
							
							break;
						}
					}
				}
				if(fileName.toLowerCase().endsWith(".squashfs")){
					String[] systemItems = fileSystemEditor.getItems();
					for (int systemIndex = 0; systemIndex < systemItems.length; systemIndex++) {
						String systemItem = systemItems[systemIndex];
						if(systemItem.equalsIgnoreCase("squashfs")){
							item.setFileSystem(FileSystem.squashFs);
							isDirty = true;
							
							break;
						}
					}
				}
				
			}

		});
	
		TextCellEditor nameEditor = new TextCellEditor(table);
			
		// Both combos start with FlashType.getItems and FileSystem.getItems for this burner, and
		// initData later replaces those lists with the device's names.
		flashTypeEditor = new ComboBoxCellEditor(table,FlashType.getItems(getBurner()), SWT.READ_ONLY);
		fileSystemEditor = new ComboBoxCellEditor(table, FileSystem.getItems(getBurner()), SWT.READ_ONLY);	
		TextCellEditor startEditor = new TextCellEditor(table);
		TextCellEditor lengthEditor = new TextCellEditor(table);
		DialogCellEditor fileEditor = new PartitionFileCellEditor(this, table);
		// Editors are indexed like the columns. The check column and the COL_JUMP column have
		// none, and the array has only eight entries, so COL_ADD has no editor either.
		viewer.setCellEditors(new CellEditor[] {
			null,
			nameEditor,
			fileEditor,
			flashTypeEditor,
			fileSystemEditor,
			startEditor,
			lengthEditor,
			null
		});
		
		control.setData(viewer);
		return control;
	}

	public boolean isvBarVisibility() {
		return vBarVisibility;
	}

	public void setvBarVisibility(boolean vBarVisibility) {
		this.vBarVisibility = vBarVisibility;
	}
}
