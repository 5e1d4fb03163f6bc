/*
 * Shows an SWT dialog where the user picks one of the NAND flash options that the given
 * NandIPCommon offers for a burner, enters an OOB size, and may turn on randomization and choose a
 * block size. The constructor builds all widgets. open() fills the type list, centres the shell
 * and runs the event loop until the shell is disposed. Make checks the inputs, stores
 * selectedFlashOption and blockSize, and closes; the caller reads them through the getters after
 * open() returns. Block-size rules differ when nandIp is a NandIP620.
 */
package com.quanenix.burn.packagers.nand;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.cmdline.adapter.NandImg;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.packagers.nand.ip.NandIP600;
import com.quanenix.burn.packagers.nand.ip.NandIP620;
import com.quanenix.burn.packagers.nand.ip.NandIPCommon;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NandImageDialog extends Dialog {

	protected Shell shell;
	private Text textOobSize;
	private Combo comboBlockSize;
	private Button buttonRandom;
	private Combo comboNandType;

	/**
	 * Filled in the constructor; open() adds the entries in array order, so combo index i always
	 * means options[i], which the listeners and Make rely on.
	 */
	private FlashOption[] options;
	private FlashOption selectedFlashOption;
	/**
	 * Holds a value from the NandImg size arrays, or -1 when a non-620 IP has no block size
	 * selected; stays 0 until Make succeeds.
	 */
	private int blockSize;
	/**
	 * Follows the randomization checkbox and is cleared whenever a NAND type with a page under
	 * 8192 bytes is chosen.
	 */
	private boolean isSelectRandom;
	private NandIPCommon nandIp;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public NandImageDialog(Shell parent, int style, NandIPCommon nandIp,
			IBurner burner) {
		super(parent, style);
		// options must be set before open() runs, because the type combo is filled from it there.
		options = nandIp.getAvailableOptions(burner);
		this.nandIp = nandIp;

		setText(Messages.NandImageDialog_Title);

		createContents();
	}

	public FlashOption getSelectedFlashOption() {
		return selectedFlashOption;
	}
	
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return null
	 */
	public Object open() {

		for (int i = 0; i < options.length; i++) {
			comboNandType.add(options[i].toString());
		}

		Monitor primary = Display.getCurrent().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		// Centres the shell on the primary monitor; for example, a 1920x1080 monitor at (0,0) and
		// a 400x300 shell give x=760, y=390.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until Make or Cancel calls shell.close(), which disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Results are returned through getSelectedFlashOption, getBlockSize and isSelectRandom,
		// not as the return value.
		return null;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent());
		shell.setSize(320, 240);
		shell.setText(getText());
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 8;
		gl_shell.horizontalSpacing = 8;
		gl_shell.marginHeight = 8;
		gl_shell.marginWidth = 8;
		shell.setLayout(gl_shell);

		Label lblNandType = new Label(shell, SWT.NONE);
		lblNandType.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false,
				false, 1, 1));
		lblNandType.setText(Messages.NandImageDialog_NandType);

		comboNandType = new Combo(shell, SWT.READ_ONLY);
		comboNandType
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
						1, 1));

		comboNandType.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FlashOption option = options[comboNandType.getSelectionIndex()];
				// -1 means the option has no preset OOB size, so the field is emptied for the user
				// to fill in.
				if (option.getOOBSize() != -1) {
					textOobSize.setText(String.valueOf(option.getOOBSize()));
				} else {
					textOobSize.setText("");
				}
				// For NandIP620 the block-size combo is always enabled, and randomization is
				// offered only for pages of 8192 bytes or more; a 4096-byte page disables and
				// unchecks it.
				if(nandIp instanceof NandIP620)
				{
					comboBlockSize.setEnabled(true);
					if (option.getPageType().getPageSize() >= 8192) {
						buttonRandom.setEnabled(true);
					} else {
						buttonRandom.setEnabled(false);
						buttonRandom.setSelection(false);
						isSelectRandom = false;
					}
				}
				else
				{
					// Other IPs use the same page-size rule but leave the block-size combo alone,
					// because for them it follows the checkbox.
					if (option.getPageType().getPageSize() >= 8192) {
						buttonRandom.setEnabled(true);
					} else {
						buttonRandom.setEnabled(false);
						buttonRandom.setSelection(false);
						isSelectRandom = false;
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label lblOobSize = new Label(shell, SWT.NONE);
		lblOobSize.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false,
				false, 1, 1));
		lblOobSize.setText(Messages.NandImageDialog_OOBSize);

		textOobSize = new Text(shell, SWT.BORDER);
		textOobSize
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
						1, 1));

		Label lblRandomization = new Label(shell, SWT.NONE);
		lblRandomization.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER,
				false, false, 1, 1));
		lblRandomization.setText(Messages.NandImageDialog_Randomization);

		final Button btnCheckButton = new Button(shell, SWT.CHECK);
		// Stays disabled until a NAND type with a large enough page is chosen.
		btnCheckButton.setEnabled(false);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For IPs other than NandIP620, the block-size combo is usable only while
				// randomization is checked.
				if(!(nandIp instanceof NandIP620))
				{
					comboBlockSize.setEnabled(btnCheckButton.getSelection());
				}
				isSelectRandom = btnCheckButton.getSelection();
			}
		});
		btnCheckButton.setText("");
		buttonRandom = btnCheckButton;

		Label lblBlockSize = new Label(shell, SWT.NONE);
		lblBlockSize.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false,
				false, 1, 1));
		lblBlockSize.setText(Messages.NandImageDialog_BlockSize);

		comboBlockSize = new Combo(shell, SWT.READ_ONLY);
		// Sets the starting state only; for IPs other than NandIP620 the checkbox listener changes
		// it later.
		if (nandIp instanceof NandIP600 || nandIp instanceof NandIP620) 
		{
			comboBlockSize.setEnabled(true);
		}
		else
		{
			comboBlockSize.setEnabled(false);
		}
		
		if(nandIp instanceof NandIP620)
		{	
			// The 620 string list must line up by index with getBlockSizeSizes620, which Make
			// reads.
			for (int i = 0; i < NandImg.getBlockSizeStrs620().length; i++) {
				comboBlockSize.add(NandImg.getBlockSizeStrs620()[i]);
			}
		}
		else
		{
			// These strings must line up by index with getBlockSizeNums, which Make reads.
			for (int i = 0; i < NandImg.getBlockSizeStrs().length; i++) {
				comboBlockSize.add(NandImg.getBlockSizeStrs()[i]);
			}
		}

		comboBlockSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		Label lblTips = new Label(shell, SWT.WRAP);
		lblTips.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				2, 1));
		lblTips.setText(Messages.NandImageDialog_Tips);
		lblTips.setForeground(new Color(Display.getCurrent(), 255, 0, 0));

		Composite compositeButtons = new Composite(shell, SWT.NONE);
		GridLayout gl_compositeButtons = new GridLayout(2, false);
		gl_compositeButtons.marginWidth = 0;
		gl_compositeButtons.marginHeight = 0;
		compositeButtons.setLayout(gl_compositeButtons);
		compositeButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1));

		Button btnMake = new Button(compositeButtons, SWT.NONE);
		btnMake.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checks run in order, and the first failure shows a warning and returns, so the
				// dialog stays open with nothing stored.
				if (comboNandType.getSelectionIndex() == -1) {
					MessageDialog.openWarning(shell, "BurnTool",
							Messages.NandImageDialog_NandTypeError);
					return;
				} else if (textOobSize.getText() == null
						|| textOobSize.getText().length() == 0
						|| !textOobSize.getText().matches("^[0-9]*$")) {
					MessageDialog.openWarning(shell, "BurnTool",
							Messages.NandImageDialog_OOBSizeError);
					return;
				} else if (Integer.parseInt(textOobSize.getText()) == 0) {
					MessageDialog.openWarning(shell, "BurnTool",
							Messages.NandImageDialog_OOBSizeError);
					return;
				}
				else if(buttonRandom.getEnabled() && buttonRandom.getSelection() && comboBlockSize.getSelectionIndex() == -1)
				{
					MessageDialog.openWarning(shell, "BurnTool",
							Messages.NandImageDialog_BlockSizeError);
					return;
				}
				else if ((nandIp instanceof NandIP620) && (comboBlockSize.getSelectionIndex() == -1))
				{
					MessageDialog.openWarning(shell, "BurnTool",
							Messages.NandImageDialog_BlockSize_NotSelected_Error);
					return;
				}

				// Keeps the chosen option's ECC and page type but uses the OOB size typed by the
				// user.
				selectedFlashOption = new FlashOption(
						options[comboNandType.getSelectionIndex()].getEccType(),
						options[comboNandType.getSelectionIndex()]
								.getPageType(), Integer
								.parseInt(textOobSize.getText()));
				
				if (nandIp instanceof NandIP620)
				{
					blockSize = NandImg.getBlockSizeSizes620()[comboBlockSize.getSelectionIndex()];
				}
				else
				{
					// -1 tells the caller that no block size was chosen.
					if (comboBlockSize.getSelectionIndex() < 0)
					{
						blockSize = -1;
					}
					else	//!empty
					{
						blockSize = NandImg.getBlockSizeNums()[comboBlockSize.getSelectionIndex()];
					}
				}
				
				
				shell.close();
			}
		});
		GridData gd_btnMake = new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1,
				1);
		gd_btnMake.widthHint = 80;
		btnMake.setLayoutData(gd_btnMake);
		btnMake.setText(Messages.NandImageDialog_Make);

		Button btnCancel = new Button(compositeButtons, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.BOTTOM, false, true,
				1, 1);
		gd_btnCancel.widthHint = 80;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText(Messages.NandImageDialog_Close);

		// pack() resizes the shell to its preferred size, replacing the earlier 320x240, before
		// open() centres it.
		shell.pack();
	}

	public Combo getComboBlockSize() {
		return comboBlockSize;
	}

	/**
	 * Replaces the combo that the listeners and Make read from, since they use the field rather
	 * than a local copy.
	 */
	public void setComboBlockSize(Combo comboBlockSize) {
		this.comboBlockSize = comboBlockSize;
	}

	public boolean isSelectRandom() {
		return isSelectRandom;
	}

	public void setSelectRandom(boolean isSelectRandom) {
		this.isSelectRandom = isSelectRandom;
	}

}
