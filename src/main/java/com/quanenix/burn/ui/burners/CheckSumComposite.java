/*
 * Provides the panel that computes a checksum of a file through the burner. It extends
 * PartitionComposite and uses the inherited tableFileText field, LABEL_BROWSE,
 * handleEnterOnTableFileText and promptToSave. createContents builds four composites in order:
 * algorithm choice, file picker, result field and the run button. CheckSum turns the combo text
 * into an AlgorithmType and requires an existing file whose length is a multiple of 4. It then
 * passes the monitor, the file, the result Text widget and the algorithm to
 * ICheckSumBurner.checkSum.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.AlgorithmType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.ICheckSumBurner;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CheckSumComposite extends PartitionComposite {

	private Button browseButton;
	private Button CheckSumButton;
	private Combo algorithmTypeCombo;
	private Text checkSumResultText;
	/**
	 * Order matters: CheckSum maps only the text of item 0 to CRC_16 and treats anything else as
	 * the cumulative sum.
	 */
	private static String[] algorithmTypeItems = { "CRC-16", "Cumulative Sum" };

	public CheckSumComposite(Composite parent, int style, IBurner emmcBurn) {
		super(parent, style, emmcBurn);
	}

	@Override
	protected void createContents(Composite parent) {
		// FillLayout replaces the parent's layout and, by default, places the four composites side
		// by side with equal sizes.
		parent.setLayout(new FillLayout());
		// The call order sets the child order, so the algorithm row comes first and the button
		// comes last.
		creareAlgorithmTypeComposite(parent);
		createCheckSumFileComposite(parent);
		createResultComposite(parent);
		createCheckSumComposite(parent);
	}

	private void createResultComposite(Composite parent) {
        Composite resultComposite = new Composite(parent, SWT.NONE);
        resultComposite.setLayout(new GridLayout(2, true));
        GridData gridData = new GridData(GridData.FILL_BOTH);
        resultComposite.setLayoutData(gridData);
        gridData.horizontalSpan = 5;
        
	  	Label label = new Label(resultComposite, SWT.NONE);
	  	label.setText(Messages.CheckSumComposite_CheckSumResult);
	  	gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
	  	gridData.horizontalIndent = 20 ;
	  	label.setLayoutData(gridData);
	  	
	  	// Read-only, so the user cannot type a result.
	  	checkSumResultText = new Text(resultComposite, SWT.BORDER | SWT.READ_ONLY);
	  	GridData tableFileTextGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
	  	tableFileTextGD.horizontalSpan = 1;
	  	tableFileTextGD.horizontalIndent = 20 ;
	  	tableFileTextGD.widthHint = 80;
	  	checkSumResultText.setLayoutData(tableFileTextGD);
	  	// Enter in the result field runs the same inherited handler as Enter in the file field.
	  	checkSumResultText.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});
	}

	private void createCheckSumFileComposite(Composite parent) {
        Composite checkSumFileComposite = new Composite(parent, SWT.NONE);
  	  	checkSumFileComposite.setLayout(new GridLayout(4, false));
        GridData gridData = new GridData(GridData.FILL_BOTH);
  	  	checkSumFileComposite.setLayoutData(gridData);
  	  	gridData.horizontalSpan = 3;
  	  	
  	  	Label CheckSumFileLabel = new Label(checkSumFileComposite, SWT.NONE);
  	  	CheckSumFileLabel.setText(Messages.CheckSumComposite_CheckSumFile);
  	  	gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
  	  	gridData.horizontalIndent = 20 ;
  	  	CheckSumFileLabel.setLayoutData(gridData);
  	  	
  	  	// Assigns the inherited tableFileText field, which CheckSum later reads as the path of the
  	  	// file to checksum.
  	  	tableFileText = new Text(checkSumFileComposite, SWT.BORDER);
  	  	GridData tableFileTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
  	  	tableFileTextGD.horizontalSpan = 2;
  	  	tableFileTextGD.horizontalIndent = 20 ;
  	  	tableFileText.setLayoutData(tableFileTextGD);
  	  	tableFileText.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});
  	  	
  	    // browse button 
  	  	browseButton = new Button(checkSumFileComposite, SWT.NONE);
  	    gridData = new GridData();
  	    // ToolUtils picks the button width for the running OS from the two widths given.
  	    ToolUtils.setWidthForOS(gridData, 60, 70);
  	    browseButton.setLayoutData(gridData);
  	    browseButton.setText(LABEL_BROWSE);
  	    browseButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				FileDialog dialog = new FileDialog(
						getShell(), SWT.OPEN);
				// Offers .bin files first, with all files as the fallback filter.
				dialog.setFilterExtensions(new String[] { "*.bin",
						"*.*" });
				String text = tableFileText.getText();
				// Pre-fills the dialog with the current path, so reopening it starts from the last
				// chosen file.
				if (!text.equals("")) {
					dialog.setFileName(text);
				}
				String filePath = dialog.open();
				// A cancelled dialog returns null, and the typed path is kept.
				if (filePath != null) {
					tableFileText.setText(filePath);
				}
				// Called whether or not a file was chosen.
				promptToSave(false);
			}
		});
  	}

	private void createCheckSumComposite(Composite parent) {
		Composite CheckSumComposite = new Composite(parent, SWT.NONE);
		CheckSumComposite.setLayout(new GridLayout(1, false));
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        CheckSumComposite.setLayoutData(gridData);
        gridData.horizontalSpan = 6;
        
        CheckSumButton = new Button(CheckSumComposite, SWT.NONE);
        // Centres the button in its one-column row and lets it take extra horizontal space.
        GridData buttonLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		buttonLayoutData.widthHint = 120;
		CheckSumButton.setLayoutData(buttonLayoutData);
		CheckSumButton.setText(Messages.FastbootView_TabCheckSum);
		CheckSumButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				CheckSum();
			}
  	  	});
	}

	private void creareAlgorithmTypeComposite(Composite parent) {
        Composite typeComposite = new Composite(parent, SWT.NONE);
        typeComposite.setLayout(new GridLayout(2, true));
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
        gridData.horizontalSpan = 5;
        typeComposite.setLayoutData(gridData);
        
        Label algorithmTypeLabel = new Label(typeComposite, SWT.NONE);
        GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        layoutData.horizontalIndent = 20;
        algorithmTypeLabel.setLayoutData(layoutData);
        algorithmTypeLabel.setText(Messages.CheckSumComposite_AlgorithmType);
        // The combo is read-only, so its text is always one of algorithmTypeItems.
        algorithmTypeCombo = new Combo(typeComposite, SWT.READ_ONLY);
        algorithmTypeCombo.setItems(algorithmTypeItems );
        algorithmTypeCombo.setLayoutData(layoutData);
        // CRC-16 is selected by default.
        algorithmTypeCombo.select(0);
	}

	

	private void CheckSum() {
		ICheckSumBurner burner = (ICheckSumBurner) getBurner() ;
		IFastbootProgressMonitor monitor = getProgressMonitor();
		// Starts from the cumulative sum and switches to CRC_16 only on an exact match with item
		// 0.
		AlgorithmType algorithmType = AlgorithmType.CUMULATIVE_SUM ;
		if(algorithmTypeCombo.getText().equals(algorithmTypeItems[0]))
			algorithmType = AlgorithmType.CRC_16 ;
		
    	String path = tableFileText.getText();
		File file = new File(path);
		// A path that does not exist returns silently, with no dialog and no change to the result
		// field.
		if (file.exists()) {
			long length = file.length();
			// The length must be a multiple of 4: a 1026-byte file gives 1026 % 4 = 2, so an error
			// dialog is shown and the result is cleared, while a 1024-byte file passes.
			if (length % 4 > 0) {
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.CheckSumComposite_CheckSumResult, Messages.CheckSumComposite_CheckSumFile_Length_ERROR);
				checkSumResultText.setText("");
				return;
			}
			// The result Text widget is handed to the burner together with the file and algorithm;
			// this method itself writes nothing to it here.
			burner.checkSum(monitor, file, checkSumResultText, algorithmType);
		}
	}

}
