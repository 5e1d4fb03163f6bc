/*
 * Builds the SWT form for a boot burner on a four-column grid: a read-only flash-type combo, a
 * file field filled through a browse dialog, a programmer-file row that is added only for the CA
 * platform or for devices that support lib bootrom burning, and a row of action buttons. Widget
 * events write straight into the IBootBurner from getBurner, so the burner's flash type, file,
 * flash id and programmer file follow the user's choices. createContents must build every widget
 * before initData fills the flash-type combo. disableUI, enableUI and enableButtons switch the
 * burn and browse buttons off and on around a burn.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IBootBurner;
import com.quanenix.burn.model.devices.IUIAdapter;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.ui.BurnComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class FastbootComposite extends BurnComposite {
	
	/**
	 * Created by fillButtons; it is disabled when clicked and turned back on through enableButtons
	 * or enableUI.
	 */
	protected Button burnButton;
	
	private Button browseButton;
	
	private Combo flashTypeCombo;
	
	/**
	 * Exists only when a subclass calls createFlashIdEditor; its selection index picks the
	 * burner's ChipID.
	 */
	protected Combo flashCombo;
	
	private Text fileText;
	
	protected Text programmerFileText;
	
	protected Button programmerFileBrowseButton;
	
	
	public FastbootComposite(Composite parent, int style, IBurner flashTool) {
		super(parent, style, flashTool);
	}

	public FastbootComposite(Composite parent, int style, IBurner flashTool, TabItem tabItem) {
		super(parent, style, flashTool, tabItem);
	}
	
	/**
	 * The button is centred and grabs spare width with a 100-pixel minimum, so each cell of an
	 * equal-column button row keeps a usable size.
	 */
	protected Button createButton(Composite buttonComp, String string) {
		Button button = new Button(buttonComp, SWT.NONE);
		button.setText(string);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		gd.minimumWidth = 100;
		button.setLayoutData(gd);
		return button;
	}

	/**
	 * Subclasses add buttons by overriding fillButtons; the size of the returned list sets the
	 * column count in createButtonsControl.
	 */
	protected List<Button> createButtons(Composite buttonComp) {
		List<Button> buttons = new ArrayList<Button>();
		fillButtons(buttonComp, buttons);
		return buttons;
	}
	
	
	protected void createButtonsControl(Composite parent) {
		Composite buttonComp = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_END
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		// Spans three of the four columns from createLayout; with VERTICAL_ALIGN_END and
		// GRAB_VERTICAL, the row sits at the bottom of the form.
		gd.horizontalSpan = 3;
		buttonComp.setLayoutData(gd);
		List<Button> buttons = createButtons(buttonComp);
		// The layout is set only after the buttons exist because its column count equals the
		// button count, with equal widths; one burn button gives a single centred column.
		buttonComp.setLayout(new GridLayout(buttons.size(), true));		
	}
	
	@Override
	protected void createContents(Composite parent) {
		// Rows are created in grid order, and each fills all four columns: either a label plus a
		// three-column combo, or a label, a two-column text and a button.
		createFlashTypeEditor(parent, null);
		createFileEditor(parent);
		// The device setting is cast to UnknownDevice for the lib bootrom check; when neither
		// condition holds, programmerFileText and its button stay null.
		if(getBurner().getBurnContext().getPlatformType() == PlatformType.CA ||
				((UnknownDevice)getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
			createProgrammerFileText(parent);
		}
        createButtonsControl(parent);
        // Runs last so that flashTypeCombo exists when its items are set.
        initData();
	}
	
	protected void initData() {
		IBootBurner burner = getBurner();
		// The names come from the device's flash setting for this burner; handleFlashTypeChanged
		// maps a chosen name back to a FlashType through findFlashType.
		String[] flashNames = burner.getBurnContext().getDeviceSetting().getFlashSetting().getFlashNames(burner);
		flashTypeCombo.setItems(flashNames);
	}


	protected void createFileEditor(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(LABEL_FILE);
		fileText = new Text(parent, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		fileText.setLayoutData(layoutData);
		// Fires both for user edits and for setText calls; whitespace-only text is cleared and
		// never sent to the burner, and any other text becomes the burner's file.
		fileText.addListener(SWT.Modify, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				String filePath = fileText.getText();
				if(filePath.trim().length() == 0) {
					fileText.setText("");
				} else {
					getBurner().setFile(filePath);
				}
			}
		});
		// The field is disabled, so the path changes only through the browse dialog or
		// updateFileEditor.
		fileText.setEnabled(false);
		browseButton = new Button(parent, SWT.NONE);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				String oldPath = fileText.getText();
				// Opens the dialog on the current path when one is already set.
				if(!oldPath.equals("")) {
					dialog.setFileName(oldPath);
				}
				String fileName = dialog.open();
				// A null result means the dialog was cancelled, so the text and the burner stay
				// unchanged.
				if(fileName != null) {
					fileText.setText(fileName);		
					getBurner().setFile(fileName);
				}
			}
		});		
	}
	
	
	protected void updateFileEditor(Composite parent, String file) {
		// Setting the text fires the modify listener, which passes the path on to the burner.
		fileText.setText(String.valueOf(file));
	}
	
	protected void createFlashTypeEditor(Composite parent, FlashType flashtype) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(LABEL_FALSH_TYPE);
		flashTypeCombo = new Combo(parent, SWT.READ_ONLY);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
		gd.horizontalSpan = 3;
		flashTypeCombo.setLayoutData(gd);
		// Only user selections fire this listener; code that calls select must then call
		// handleFlashTypeChanged itself, as updateFlashType does.
		flashTypeCombo.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				handleFlashTypeChanged();
			}
		});
	}
	
	protected void createFlashIdEditor(Composite parent) {
		Label falshLabel = new Label(parent, SWT.NONE);
		falshLabel.setText(LABEL_FALSH_ID);
		flashCombo = new Combo(parent, SWT.READ_ONLY);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
		gd.horizontalSpan = 3;
		flashCombo.setLayoutData(gd);
		// The entries are fixed, and the default selection and the burner's flash id are set
		// together, so they agree before the user picks anything.
		flashCombo.setItems(new String[]{"Tcon Flash", "Demura Flash"});
		flashCombo.select(0);
		getBurner().setFlashId(ChipID.chip0);
		
		flashCombo.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = flashCombo.getSelectionIndex();
				// Index 0 selects chip0, and any other index selects chip1.
				if(index == 0)
					getBurner().setFlashId(ChipID.chip0);
				else
					getBurner().setFlashId(ChipID.chip1);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
	}
	
	protected void handleFlashTypeChanged() {
		
		int index = flashTypeCombo.getSelectionIndex();
		// With no selection the first entry is used, so the burner still gets a flash type.
		if(index == -1) {
			index=0;
		}		
		String item = flashTypeCombo.getItem(index);
		IBootBurner boot = getBurner();
        FlashType type = boot.getBurnContext().getDeviceSetting().getFlashSetting().findFlashType(boot, item);
        boot.setFlashType(type);
	}
	
	protected void updateFlashType(Composite parent, FlashType flashtype) {
		// Combo labels are turned into enum names before a case-insensitive compare: "spi
		// nand/nand" becomes nand and "spi nor" becomes spi, so FlashType.spi selects the "SPI
		// NOR" entry; any other label must equal the enum name, and the last match wins.
		for(int i=0;i<flashTypeCombo.getItemCount();i++){
			String name = flashTypeCombo.getItem(i);
			if(name.equalsIgnoreCase("spi nand/nand")) {
				name = FlashType.nand.name();
			} else if(name.equalsIgnoreCase("spi nor")) {
				name = FlashType.spi.name();
			}
			if(!flashtype.name().equalsIgnoreCase(name)) {
				continue;
			}
			flashTypeCombo.select(i);
		}
		
		// Sends the selection to the burner even when nothing matched; the current selection, or
		// else the first item, is used then.
		handleFlashTypeChanged();
	}
	
	@Override
	protected Layout createLayout() {
		// The four columns match the rows built in createContents.
		return new GridLayout(4, false);
	}

	@Override
	protected void disableUI() {
		// The adapter calls run before the disposed check, so the reload button and serial
		// selection change even when this composite is disposed.
		IUIAdapter adapter = getUIAdapter();
		adapter.disableReloadButton();
		adapter.disableSerialSelection();
		if(isDisposed()) {
			return;
		}
		// The null checks cover calls made before createContents has built the buttons.
		if(burnButton != null && !burnButton.isDisposed()) {
			burnButton.setEnabled(false);
		}
		if(browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(false);
		}
	}
	
	@Override
	protected void enableButtons() {
		if(burnButton != null && !burnButton.isDisposed()) {
			burnButton.setEnabled(true);
		}
	}
	
	@Override
	protected void enableUI() {
		IUIAdapter adapter = getUIAdapter();
		adapter.enableReloadButton();
		adapter.enableSerialSelection();
		if(isDisposed()) {
			return;
		}
		// Goes through enableButtons so that subclasses which override it turn their own buttons
		// back on too.
		enableButtons();
		if(browseButton != null && !browseButton.isDisposed()) {
			browseButton.setEnabled(true);
		}
	}
	
	protected void fillButtons(Composite buttonComp, List<Button> buttons) {	
		burnButton = createButton(buttonComp, LABEL_BURN);
		burnButton.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// Disabled before burn() so a second click cannot start another burn.
				burnButton.setEnabled(false);
				burn();
			}
		});
		buttons.add(burnButton);
	}
	
	@Override
	public IBootBurner getBurner() {
		// The cast relies on the burner given to the constructor implementing IBootBurner.
		return (IBootBurner) super.getBurner();
	}
	
	protected void handleBrwoseFileCA() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String oldPath = programmerFileText.getText();
		if(!oldPath.equals("")) {
			dialog.setFileName(oldPath);
		}
		String fileName = dialog.open();
		// The chosen path is always shown, but the burner, cast to AbstractBurner, receives it
		// only when the file exists.
		if(fileName != null) {
			programmerFileText.setText(fileName);
			File file = new File(fileName);
			if(file.exists()) {
				((AbstractBurner)getBurner()).setProgrammerFile(fileName);
			}
		}
	}
	
	protected void createProgrammerFileText(Composite parent) {
		Label programmerFileLabel = new Label(parent, SWT.NONE);
		programmerFileLabel.setText(Messages.FastbootComposite_LABEL_PROGRAMER_FILE);
		programmerFileText = new Text(parent, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		// Read-only for the user; handleBrwoseFileCA fills it.
		programmerFileText.setEnabled(false);
		programmerFileText.setLayoutData(layoutData);
		programmerFileBrowseButton = new Button(parent, SWT.NONE);
		programmerFileBrowseButton.setLayoutData(new GridData());
		programmerFileBrowseButton.setText(LABEL_BROWSE);
		programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				handleBrwoseFileCA();
			}
		});	
	}

}
