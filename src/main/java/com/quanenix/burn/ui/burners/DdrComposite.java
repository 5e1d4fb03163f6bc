/*
 * Shows a directory-path row (label, text field, browse button) above a row of action buttons and
 * starts a burn of the chosen directory. createContents builds the path row first and then the
 * button row, so the grid fills in that order. Clicking the start button checks that the path is
 * an existing directory, disables the button and calls burn(). burn() runs the burner's pre-burn
 * check and then hands the raw path text and a progress monitor to the burner. disableUI and
 * enableButtons switch the browse and start buttons together.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.ui.BurnComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class DdrComposite extends BurnComposite {

	/**
	 * Assigned only in fillButtons, so it stays null until the button row exists; the enable and
	 * disable methods guard for that and for disposal.
	 */
	protected Button startBurnButton;
	private Button browseButton;
	private Text fileText;

	public DdrComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	/**
	 * Every button gets the same centred, horizontally grabbing cell with a 100-pixel minimum
	 * width, so they spread evenly across the row.
	 */
	protected Button createButton(Composite buttonComp, String label) {
		Button button = new Button(buttonComp, SWT.NONE);
		button.setText(label);
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER
				| GridData.GRAB_HORIZONTAL);
		layoutData.minimumWidth = 100;
		button.setLayoutData(layoutData);
		return button;
	}

	/**
	 * Subclasses can override fillButtons to add more buttons; the size of the returned list
	 * decides how many columns the button row gets.
	 */
	protected List<Button> createButtons(Composite buttonComp) {
		List<Button> buttons = new ArrayList<Button>();
		fillButtons(buttonComp, buttons);
		return buttons;
	}

	protected void createButtonsControl(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_END | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		// Spans 3 of the 4 columns that createLayout defines for the parent grid.
		layoutData.horizontalSpan = 3;
		buttonComp.setLayoutData(layoutData);

		List<Button> buttons = createButtons(buttonComp);
		// The layout is set only after the buttons exist, because the column count comes from the
		// list: with just the start button this is a single column.
		buttonComp.setLayout(new GridLayout(buttons.size(), true));
	}

	@Override
	protected void createContents(Composite parent) {
		createDirectoryPathEditor(parent);
		createButtonsControl(parent);
	}

	protected void createDirectoryPathEditor(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.DdrComposite_DirectoryPath);

		fileText = new Text(parent, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		fileText.setLayoutData(layoutData);
		fileText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				String filePath = fileText.getText();
				// Whitespace-only input is reset to an empty string, so the browse handler's
				// isEmpty check treats it as no path.
				if (filePath.trim().length() == 0) {
					fileText.setText("");
				}
			}
		});

		browseButton = new Button(parent, SWT.NONE);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				DirectoryDialog dialog = new DirectoryDialog(getShell(),
						SWT.OPEN);
				String text = fileText.getText();
				// The text is used as the dialog's starting folder only when the field is
				// non-empty.
				if (!text.isEmpty()) {
					dialog.setFilterPath(text);
				}

				String filePath = dialog.open();
				// open() returns null when the user cancels, which leaves the field as it was.
				if (filePath != null) {
					fileText.setText(filePath);
				}
			}
		});
	}

	@Override
	protected void burn() {
		IBurner burner = getBurner();
		// If checkStatus rejects the pre-burn result, the method returns before any monitor is set
		// up or any burn starts.
		if (!checkStatus(burner.checkBeforeBurn())) {
			return;
		}

		IFastbootProgressMonitor monitor = getProgressMonitor();
		monitor.getEvent().setBurner(getBurner());
		// The text goes to the burner untrimmed, just as the directory check in fillButtons saw
		// it.
		burner.burn(monitor, fileText.getText());
	}

	@Override
	protected Layout createLayout() {
		// Four columns: the label, the path text spanning two, and the browse button.
		return new GridLayout(4, false);
	}

	@Override
	protected void disableUI() {
		if (browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(false);
		}

		if (startBurnButton != null && !startBurnButton.isDisposed()) {
			startBurnButton.setEnabled(false);
		}
	}

	@Override
	protected void enableButtons() {
		if (browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(true);
		}

		if (startBurnButton != null && !startBurnButton.isDisposed()) {
			startBurnButton.setEnabled(true);
		}
	}

	@Override
	protected void enableUI() {
		enableButtons();
	}

	protected void fillButtons(final Composite buttonComp, List<Button> buttons) {
		startBurnButton = createButton(buttonComp,
				Messages.DdrComposite_StartBurn);
		startBurnButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String file = fileText.getText();
				File f = new File(file);
				// Only an existing directory passes. A regular file or a path that does not exist
				// opens the warning dialog and leaves the button enabled.
				if (f.isDirectory()) {
					// The button is disabled before burning, so a second click cannot start
					// another burn while this one runs.
					startBurnButton.setEnabled(false);
					burn();
				} else {
					MessageDialog.openWarning(buttonComp.getShell(),
							Messages.FASTBOOT_MessageDialog_Title,
							Messages.DdrComposite_PleaseFile);
				}
			}
		});
		buttons.add(startBurnButton);
	}
}
