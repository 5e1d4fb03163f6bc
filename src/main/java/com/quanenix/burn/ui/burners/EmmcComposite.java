/*
 * Builds the eMMC partition panel inside one six-column grid. The top row holds the partition-file
 * path with a use-XML-path checkbox, browse and save buttons. Next, depending on the device's
 * emmcType and platform, come an optional create-partition-table checkbox and a programmer-file
 * row. Below these sit a button row and a checkbox table of partitions whose input is the burner.
 * Each action button disables itself before it calls its action, and disableUI and enableButtons
 * switch the same set of controls. Every control is guarded for null, because some are created
 * only for certain devices.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.serial.workers.PartitionBurnerWorker;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.platform.api.statistics.ToolStatistics;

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

public class EmmcComposite extends PartitionComposite {
	/**
	 * eraseButton is created only for the no-MBR eMMC type, and createPartitionTable only in some
	 * device cases, so either may stay null.
	 */
	private Button uploadButton;
	private Button eraseButton;
	private Button createPartitionTable;
	private Button browseButton;
	private Button createImageButton;

	public EmmcComposite(Composite parent, int style, IBurner emmcBurn) {
		super(parent, style, emmcBurn);
	}

	@Override
	protected IContentProvider createContentProvider() {
		return new ViewerContentProvider();
	}

	@Override
	protected void createContents(Composite parent) {
		// A FillLayout on the parent makes com1 fill it. All the rows below share com1's
		// six-column grid.
		parent.setLayout(new FillLayout());
		Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayout(new GridLayout(6, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(gridData);

		useXMLPathAsParentButton = new Button(com1, SWT.CHECK);
		GridData layoutData = new GridData();
		useXMLPathAsParentButton.setLayoutData(layoutData);
		useXMLPathAsParentButton
				.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
		useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String text = tableFileText.getText().trim();
				File file = new File(text);
				// Toggling the checkbox reloads the partition file only when the typed path
				// exists; the new checkbox state is passed along.
				if (file.exists()) {
					boolean useXMLPath = useXMLPathAsParentButton
							.getSelection();
					loadPartitionFile(file, useXMLPath);
				}
			}
		});
		// SWT does not fire Selection events for a programmatic setSelection, so this default
		// causes no load while the panel is built.
		useXMLPathAsParentButton.setSelection(true);

		Label label = new Label(com1, SWT.NONE);
		label.setText(Messages.EmmcComposite_LABEL_PartitionFile);

		tableFileText = new Text(com1, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		tableFileText.setLayoutData(layoutData);
		// DefaultSelection fires when Enter is pressed in the single-line text.
		tableFileText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});

		browseButton = new Button(com1, SWT.NONE);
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

		saveButton = new Button(com1, SWT.NONE);
		// This reuses the browse button's GridData object, so the save button gets the same
		// OS-dependent width.
		saveButton.setLayoutData(layoutData);
		saveButton.setText(LABEL_SAVE);
		saveButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				savePartitionTable();
			}
		});

		UnknownDevice device = (UnknownDevice) burner.getBurnContext()
				.getDeviceSetting();
		int emmcType = device.getEmmcType();
		// With emmcType 1 the checkbox is shown and wired up: each toggle writes its state to the
		// burner, and its start state is read back from the burner just below.
		if (emmcType == 0x1) {
			createPartitionTable = new Button(com1, SWT.CHECK);
			createPartitionTable
					.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
			createPartitionTable.setLayoutData(new GridData(SWT.BEGINNING,
					SWT.BEGINNING, false, false));
			createPartitionTable.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					IEmmcBurner burner = getBurner();
					burner.setCreatePartitionTable(createPartitionTable
							.getSelection());
				}
			});
			createPartitionTable.setSelection(getBurner()
					.isCreatePartitionTable());
		} else {
			// On CA platforms, or on devices that support burning via libbootrom, the checkbox is
			// still created but hidden and left unwired. A hidden control still takes its
			// GridLayout cell, so the programmer-file row keeps the same column positions in both
			// branches.
			if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA
					|| ((UnknownDevice) getBurner().getBurnContext()
							.getDeviceSetting()).isSupportBurnByLibBootrom()) {
				createPartitionTable = new Button(com1, SWT.CHECK);
				createPartitionTable
						.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
				createPartitionTable.setVisible(false);
			}
		}

		// The same platform-or-libbootrom condition decides whether the programmer-file label,
		// text and browse button exist. If they do not, programmerFileText and
		// programmerFileBrowseButton are not assigned here.
		if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA
				|| ((UnknownDevice) getBurner().getBurnContext()
						.getDeviceSetting()).isSupportBurnByLibBootrom()) {
			Label programmerFileLabel = new Label(com1, SWT.NONE);
			programmerFileLabel
					.setText(Messages.EmmcComposite_LABEL_PROGRAMER_FILE);

			GridData programmerLblGD = new GridData(SWT.BEGINNING, SWT.BEGINNING,
					false, false);
			programmerFileLabel.setLayoutData(programmerLblGD);
			programmerFileText = new Text(com1, SWT.BORDER);
			GridData programmerFileTextLayout = new GridData(SWT.FILL,
					SWT.BEGINNING, true, false);
			programmerFileTextLayout.horizontalSpan = 2;
			programmerFileText.setLayoutData(programmerFileTextLayout);
			programmerFileText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Every edit pushes the trimmed path into both the burner and the partition
					// info, so the two always hold the same programmer file. Empty text becomes
					// new File("").
					String fileStr = programmerFileText.getText().trim();
					((AbstractBurner) getBurner()).setProgrammerFile(fileStr);
					getBurner().getPratitionInfo().setProgrammerFile(new File(fileStr));
				}
			});

			programmerFileBrowseButton = new Button(com1, SWT.NONE);
			GridData programmerBtnLayout = new GridData(SWT.BEGINNING,
					SWT.BEGINNING, false, false);
			ToolUtils.setWidthForOS(programmerBtnLayout, 125, 145);
			programmerBtnLayout.horizontalSpan = 2;
			programmerFileBrowseButton.setLayoutData(programmerBtnLayout);
			programmerFileBrowseButton.setText(LABEL_BROWSE);
			programmerFileBrowseButton.addListener(SWT.Selection,
					new Listener() {
						@Override
						public void handleEvent(Event event) {
							handleBrwoseProgrammerFile();
						}
					});
		}

		// The button row is added before the table, so it sits above it in the grid.
		createButtons(com1);
		Control tableControl = createItemTable(com1);
		// The viewer is taken from the control's data, so createItemTable must have stored the
		// CheckboxTableViewer there.
		itemViewer = (CheckboxTableViewer) tableControl.getData();
		// The burner itself is the table input. ViewerContentProvider turns it into rows only if
		// it is an EmmcBurner.
		itemViewer.setInput(getBurner());
		// The table spans all six columns and grabs the leftover space in both directions.
		GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, true, 6,
				1);
		tableControl.setLayoutData(layoutData2);
		initData();
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(5, false);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected String getCreateImageButtonCaption() {
		// The caption depends on whether FastbootView supports the UFS series; the wider button
		// width in createButtons follows the same check.
		if (FastbootView.isSupportUfsSeries()) {
			return Messages.EmmcComposite_LABEL_CREATE_EmmcOrUfs_IMAGE;
		}
		return Messages.EmmcComposite_LABEL_CREATE_IMAGE;
	}

	@Override
	protected void enableButtons() {
		if (burnButton != null && !burnButton.isDisposed()) {
			burnButton.setEnabled(true);
		}

		if (eraseButton != null && !eraseButton.isDisposed()) {
			eraseButton.setEnabled(true);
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

		if (programmerFileBrowseButton != null
				&& !programmerFileBrowseButton.isDisposed()) {
			programmerFileBrowseButton.setEnabled(true);
		}

		if (createUsbPackageButton != null
				&& !createUsbPackageButton.isDisposed()) {
			createUsbPackageButton.setEnabled(true);
		}
	}

	@Override
	protected void enableUI() {
		// The disposed check comes after super.enableUI, because this may run after the panel has
		// been closed; touching disposed widgets would throw.
		super.enableUI();

		if (isDisposed()) {
			return;
		}

		enableButtons();
	}

	@Override
	protected void createButtons(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		// Four equal columns fit burn, upload, create-image and USB-package. The layout is swapped
		// to five when the erase button is added.
		buttonComp.setLayout(new GridLayout(4, true));
		GridData gd = new GridData();
		gd.horizontalSpan = 6;
		buttonComp.setLayoutData(gd);

		burnButton = new Button(buttonComp, SWT.NONE);
		burnButton.setText(LABEL_BURN);
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		burnButton.setLayoutData(layoutData);
		burnButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				burnButton.setEnabled(false);
				burn();
			}
		});

		UnknownDevice device = (UnknownDevice) burner.getBurnContext()
				.getDeviceSetting();
		int emmcType = device.getEmmcType();
		if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_NO_MBR_TYPE
				.ordinal()) {
			buttonComp.setLayout(new GridLayout(5, true));

			eraseButton = new Button(buttonComp, SWT.NONE);
			eraseButton.setText(Messages.EmmcComposite_EmmcEraseAll);
			layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER
					| GridData.GRAB_HORIZONTAL);
			layoutData.widthHint = 120;
			eraseButton.setLayoutData(layoutData);
			eraseButton.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// When isErase() returns false, nothing happens and the button stays enabled.
					if (!isErase()) {
						return;
					}
					eraseButton.setEnabled(false);
					eraseAll();
				}
			});
		}

		uploadButton = new Button(buttonComp, SWT.NONE);
		uploadButton.setText(LABEL_UPLOAD);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.GRAB_HORIZONTAL);
		layoutData.widthHint = 120;
		uploadButton.setLayoutData(layoutData);
		uploadButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				uploadButton.setEnabled(false);
				upload();
			}
		});

		createImageButton = new Button(buttonComp, SWT.NONE);
		createImageButton.setText(getCreateImageButtonCaption());

		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.GRAB_HORIZONTAL);
		ToolUtils.setWidthForOS(layoutData, 130, 200);
		if (FastbootView.isSupportUfsSeries()) {
			layoutData.widthHint = 240;
		}
		createImageButton.setLayoutData(layoutData);
		createImageButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				createImageButton.setEnabled(false);
				// Creating an image first checks every partition and refreshes the viewer's
				// selection through updateSelection, so the image covers the whole table whatever
				// the user had ticked.
				List<PartitionItem> children = getBurner()
						.getPratitionInfo().getChildren();
				for (PartitionItem partitionItem : children) {
					partitionItem.setChecked(true);
				}
				updateSelection();
				createImage();
			}
		});

		createUsbPackageButton = new Button(buttonComp, SWT.NONE);
		createUsbPackageButton.setText(LABEL_CREATE_USB_PACKAGE);

		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.GRAB_HORIZONTAL);
		ToolUtils.setWidthForOS(layoutData, 120, 160);
		createUsbPackageButton.setLayoutData(layoutData);
		createUsbPackageButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The package check runs first. The loop then acts only at the last index: with 3
				// partitions, only i == 2 is examined, and only if that partition is checked.
				if (!checkStatus(((EmmcBurner) getBurner()).checkCreateProImage())) {
					return;
				}

				List<PartitionItem> children = getBurner()
						.getPratitionInfo().getChildren();
				int size = children.size();
				for (int i = 0; i < size; i++) {
					PartitionItem partition = children.get(i);
					// a checked last partition needs an extra validation
					if (i == (size - 1) && partition.isChecked()) {
						if (!((EmmcBurner) getBurner()).getBurnerWorker()
								.checkLastPartition(children)) {
							return;
						}
					}
				}

				// Usage is logged before the save dialog opens, so a cancelled dialog is still
				// counted.
				ToolStatistics.INSTANCE.logUsage("BurnTool",
						"Create Pro-usb Image By Emmc", "ChipName: "
								+ burner.getBurnContext().getDeviceSetting()
										.getName());
				ToolStatistics.INSTANCE.logToolInUse("BurnTool");
				try {

					FileDialog dialog = new FileDialog(Display.getDefault()
							.getActiveShell(), SWT.SAVE);
					// setOverwrite(true) makes the dialog ask for confirmation when the chosen
					// file already exists. The suggested name is Pro_usb.zip.
					dialog.setOverwrite(true);
					dialog.setFileName("Pro_usb.zip");
					String filePath = dialog.open();
					if (filePath != null) {
						// The UI is disabled only after a file is chosen, so cancelling leaves
						// everything enabled.
						disableUI();
						IFastbootProgressMonitor monitor = getProgressMonitor();
						monitor.getEvent().setBurner(getBurner());
						// The full path from open() is dropped: handleCreateProUsb gets the folder
						// from getFilterPath and the name from getFileName as separate arguments.
						filePath = dialog.getFilterPath();
						String fileName = dialog.getFileName();
						handleCreateProUsb(monitor, filePath, fileName);
					}

				} catch (FileNotFoundException e) {
					// A FileNotFoundException raised after disableUI would otherwise leave the
					// controls disabled, so the UI is re-enabled before the error dialog appears.
					enableUI();
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), "Error", e.getMessage());
				}
			}
		});

		// This replaces the six-column GridData set when the composite was created: the row now
		// spans five columns, fills horizontally and sits at the top of its cell.
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 5,
				1);
		buttonComp.setLayoutData(gridData);
	}

	@Override
	protected void disableUI() {
		// super.disableUI runs first. The disposed check then stops the loop of widget calls on a
		// closed panel.
		super.disableUI();

		if (isDisposed()) {
			return;
		}

		if (eraseButton != null && !eraseButton.isDisposed()) {
			eraseButton.setEnabled(false);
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

		if (programmerFileBrowseButton != null
				&& !programmerFileBrowseButton.isDisposed()) {
			programmerFileBrowseButton.setEnabled(false);
		}

		if (createUsbPackageButton != null
				&& !createUsbPackageButton.isDisposed()) {
			createUsbPackageButton.setEnabled(false);
		}
	}

	private static class ViewerContentProvider implements
			IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			// Any input that is not an EmmcBurner gives an empty table instead of an error.
			if (parent instanceof EmmcBurner) {
				return (((EmmcBurner) parent)).getChildren().toArray();
			}
			return new Object[] {};
		}
	}

	@Override
	public IEmmcBurner getBurner() {
		// The cast throws ClassCastException if the burner passed to the constructor does not
		// implement IEmmcBurner.
		return (IEmmcBurner) super.getBurner();
	}

}
