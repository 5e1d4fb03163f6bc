/*
 * Builds the merge-image form on a six-column grid: a checkbox for using the XML file's folder as
 * parent, a partition-file field with browse and save buttons, a centred merge button and a
 * checkbox table of partition items. The table viewer, text field, save button and checkbox
 * fields, as well as the load, browse and save handlers, come from the superclass. Clicking merge
 * disables the button, updates the selection, checks the IMergeBurner and then starts mergeImage
 * with the progress monitor. Any failed check turns the button back on through enableUI.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.burners.MergeBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class MergeComposite extends PartitionComposite {
	
	private Button browseButton;	

	private Button makeMergeButton;
	

	public MergeComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}
	
	
	@Override
	protected void createContents(Composite parent) {
		// FillLayout lets the single inner composite take the whole parent area.
		parent.setLayout(new FillLayout());

		Composite com1 = new Composite(parent, SWT.NONE);
		com1.setLayout(new GridLayout(6, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		com1.setLayoutData(gridData);

		useXMLPathAsParentButton = new Button(com1, SWT.CHECK);
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		useXMLPathAsParentButton.setLayoutData(gd);
		useXMLPathAsParentButton.setText((Messages.PartitionComposite_LABEL_Default_Use_XML_Path));
		// Toggling the checkbox reloads the partition file named in the text field with the new
		// checkbox state, but only when that path exists.
		useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String path = tableFileText.getText().trim();
				File file = new File(path);
				if (file.exists()) {
					loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
				}
			}
		});
		// In SWT, setSelection fires no Selection event, so this default does not trigger a load.
		useXMLPathAsParentButton.setSelection(true);

		Label label = new Label(com1, SWT.NONE);
		label.setText(Messages.MergeComposite_LABEL_PartitionFile);
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gd.horizontalIndent = 20;
		label.setLayoutData(gd);

		tableFileText = new Text(com1, SWT.BORDER);
		GridData tableFileTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		tableFileTextGD.horizontalIndent = 5;
		tableFileTextGD.horizontalSpan = 2;
		tableFileText.setLayoutData(tableFileTextGD);
		// DefaultSelection fires when Enter is pressed in the field.
		tableFileText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});

		browseButton = new Button(com1, SWT.NONE);
		GridData browseButtonGD = new GridData();
		ToolUtils.setWidthForOS(browseButtonGD, 60, 70);
		browseButton.setLayoutData(browseButtonGD);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleBrowseFile();
			}
		});		
		
		saveButton = new Button(com1, SWT.NONE);
		saveButton.setLayoutData(browseButtonGD);
		saveButton.setText(LABEL_SAVE);
		saveButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				savePartitionTable();
			}
		});
		// Same CA or lib bootrom condition as in FastbootComposite; here it only adds a hidden
		// checkbox, which still takes one grid cell.
		if(getBurner().getBurnContext().getPlatformType() == PlatformType.CA ||
				((UnknownDevice)getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
			Button alignButton = new Button(com1, SWT.CHECK);
			alignButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			alignButton.setText((Messages.PartitionComposite_LABEL_Default_Use_XML_Path));
			alignButton.setVisible(false);
		}
		// The button row spans all six columns, so it sits on its own line above the table.
		createButtons(com1);
		
		Control tableControl = createItemTable(com1);
		// createItemTable stores its CheckboxTableViewer in the control's data, and the burner
		// becomes the viewer's input.
		itemViewer = (CheckboxTableViewer) tableControl.getData();
		itemViewer.setInput(getBurner());
		// The table spans all six columns and takes all the remaining space.
		GridData tableControlGD = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		tableControl.setLayoutData(tableControlGD);

		initData();		
	}

	@Override
	protected void createButtons(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		buttonComp.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.horizontalSpan = 6;
		buttonComp.setLayoutData(gd);
	
		makeMergeButton = new Button(buttonComp, SWT.NONE);
		GridData makeMergeButtonGD = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		makeMergeButtonGD.widthHint = 120;
		makeMergeButton.setLayoutData(makeMergeButtonGD);
		makeMergeButton.setText(Messages.MergeComposite_MergeImage_Button);
		makeMergeButton.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// Disabled at once so repeated clicks cannot start a second merge; mergeImage
				// re-enables it when a check fails.
				makeMergeButton.setEnabled(false);
				updateSelection();
				mergeImage();				
			}
		});
		
		// Replaces the earlier layout with an equal-width single column, which keeps the merge
		// button centred.
		buttonComp.setLayout(new GridLayout(1, true));

	}	

	private void mergeImage() {
		IMergeBurner mergeBurn = (IMergeBurner)getBurner();
		// When checkStatus rejects the result of checkBeforeBurn, nothing is merged and the button
		// is turned back on.
		if(checkStatus(mergeBurn.checkBeforeBurn())) {
			IFastbootProgressMonitor monitor = getProgressMonitor();
			monitor.getEvent().setBurner(getBurner());
			List<PartitionItem> partitionItems = getBurner().getPratitionInfo().getChildren();
			int size = partitionItems.size();
			// Only the last item is tested: when it is checked, the worker's checkLastPartition
			// must accept the list, or the merge is abandoned. With five items, only index 4
			// matters.
			for(int i=0;i<size;i++){
				PartitionItem pitem = partitionItems.get(i);
				if(i==size-1 && pitem.isChecked()){
					if(!((MergeBurner)getBurner()).getBurnerWorker().checkLastPartition(partitionItems)){
						enableUI();						
						return;
					}
				}
			}
			// The monitor's event already carries the burner, so progress reports refer to this
			// merge.
			mergeBurn.mergeImage(monitor);
		} else {
			enableUI();
		}
			
	}
	

	@Override
	protected void disableUI() {
		// Replaces the inherited behaviour and only switches the merge button, with no reload or
		// serial-selection changes.
		if(makeMergeButton != null && !makeMergeButton.isDisposed()) {
			makeMergeButton.setEnabled(false);
		}
	}
	
	@Override
	protected void enableUI() {
		if(makeMergeButton != null && !makeMergeButton.isDisposed()) {
			makeMergeButton.setEnabled(true);
		}
	}

	
}
