/*
 * Builds a two-column form with a read-only baud-rate combo and a device-address text field, bound
 * to one I2cSetting. The createControl method creates the widgets and then calls loadSettings to
 * fill them, and saveSettings copies widget values back into the settings object. Edits in either
 * widget call the optional IModifiedListener with the settings object. Losing focus on the address
 * field shows a warning if the text is empty or not hexadecimal.
 */
package org.quanenix.connector.api.ui.config.i2c;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.quanenix.connector.api.IModifiedListener;
import org.quanenix.connector.api.Messages;

public class I2cSettingsPage {

    /**
     * This accepts one to eight hex digits after a lowercase "0x". For example, "0x38" matches,
     * but "0X38" does not.
     */
    protected static final Pattern hexDataPatternWithPerfix = Pattern.compile("0x[0-9a-fA-F]{1,8}");
    protected static final Pattern hexDataPattern = Pattern.compile("[0-9a-fA-F]{1,8}");


	/**
	 * The combo and text are null until createControl runs, so loadSettings and saveSettings need
	 * it called first.
	 */
	private Combo fBaudRateCombo;
	private Text fDeviceAddress;

	private final I2cSetting fTerminalSettings;

	private IModifiedListener modifiedListener;

	public I2cSettingsPage(I2cSetting settings) {
		fTerminalSettings = settings;
	}

	public void saveSettings() {
		// The combo is read-only, so a baud rate missing from the table is saved as an empty
		// string.
		fTerminalSettings.setfBaudRate(getComboValue(fBaudRateCombo));
		fTerminalSettings.setfDeviceAddress(fDeviceAddress.getText());
	}

	public void loadSettings() {
		I2cProperties properties = fTerminalSettings.getProperties();
		List<String> list = properties.getBaudRateTable();
		loadCombo(fBaudRateCombo, list);
		// A stored value such as "250K" that is not in the table leaves the read-only combo with
		// no selection.
		setCombo(fBaudRateCombo, fTerminalSettings.getfBaudRate());
		fDeviceAddress.setText(fTerminalSettings.getfDeviceAddress());
	}

	/**
	 * For editable combos, an unknown value is appended and selected, but read-only combos keep
	 * their current selection. A null value changes nothing.
	 */
	private void setCombo(Combo combo, String value) {
		if (value == null)
			return;
		int nIndex = combo.indexOf(value);
		if (nIndex == -1) {
			if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
				return;
			}
			combo.add(value);
			nIndex = combo.indexOf(value);
		}
		combo.select(nIndex);
	}

	/**
	 * With no selection, a read-only combo yields "", while an editable one yields its typed text.
	 * Otherwise the selected item is returned.
	 */
	private String getComboValue(Combo combo) {
		int nIndex = combo.getSelectionIndex();
		if (nIndex == -1) {
			if ((combo.getStyle() & SWT.READ_ONLY) != 0)
				return "";
			return combo.getText();
		}
		return combo.getItem(nIndex);
	}

	public boolean validateSettings() {
		try {
			// Surrounding spaces are ignored here, unlike in the focus check, which tests the raw
			// text.
			if (isValidHexString(fDeviceAddress.getText().trim())) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fBaudRateCombo = addLabeledCombo(composite, I2cMessages.BaudRate + ":");
		fBaudRateCombo.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				dispatchModifiedEvent();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				dispatchModifiedEvent();
			}
		});

		Label label = new Label(composite, SWT.RIGHT);
		label.setText(I2cMessages.DeviceAddress + ":");

		fDeviceAddress = new Text(composite, SWT.BORDER);
		fDeviceAddress.setText(fTerminalSettings.getfDeviceAddress());
		fDeviceAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Six characters allow at most four digits with the "0x" prefix or six digits without it.
		fDeviceAddress.setTextLimit(6);
		// The listener is added after the initial setText, so only later changes, including the
		// one made by loadSettings, notify the listener.
		fDeviceAddress.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				dispatchModifiedEvent();
			}
		});
		fDeviceAddress.addFocusListener(new FocusListener() {
			
			// The method only warns. The invalid text stays in the field and saveSettings would
			// still store it.
			public void focusLost(FocusEvent e) {
				String textStr = fDeviceAddress.getText();
				if (textStr == null) {
					return;
				}
				if(textStr.isEmpty()) {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Message_INFO, Messages.Message_DeviceAddress_isNotEmpty);
					return;
				}
				if(!isValidHexString(textStr)) {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Message_INFO, Messages.Message_DeviceAddress_isHex);
					return;
				}

			}
			
			public void focusGained(FocusEvent e) {
				
			}
		});
		// Loading last means the combo items exist before setCombo tries to select the stored baud
		// rate.
		loadSettings();
	}

	private Combo addLabeledCombo(Composite composite, String label) {
		return addLabeledCombo(composite, label, true);
	}

	/**
	 * Every combo made here gets the READ_ONLY flag, which is why setCombo and getComboValue take
	 * their read-only branches.
	 */
	private Combo addLabeledCombo(Composite composite, String label,
			boolean readonly) {
		Label labelWidget = new Label(composite, SWT.RIGHT);
		labelWidget.setText(label);
		int flags = SWT.DROP_DOWN;
		flags |= SWT.READ_ONLY;
		Combo combo = new Combo(composite, flags);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return combo;
	}

	/**
	 * Items already in the combo are skipped, so calling loadSettings again does not duplicate
	 * baud rates.
	 */
	private void loadCombo(Combo ctlCombo, List<?> table) {
		String label;
		Iterator<?> iter = table.iterator();
		while (iter.hasNext()) {
			label = (String) iter.next();
			String[] items = ctlCombo.getItems();
			if (Arrays.asList(items).contains(label))
				continue;
			ctlCombo.add(label);
		}

	}

	protected void dispatchModifiedEvent() {
		if (modifiedListener != null) {
			// The listener receives the settings object as is, so widget values reach it only
			// after saveSettings.
			modifiedListener.modified(fTerminalSettings);
		}

	}

	public IModifiedListener getModifiedListener() {
		return modifiedListener;
	}

	public void setModifiedListener(IModifiedListener modifiedListener) {
		this.modifiedListener = modifiedListener;
	}	
	public static boolean isValidHexString(String hexString, boolean withPrefix) {
		if (withPrefix) {
			return hexDataPatternWithPerfix.matcher(hexString).matches();
		} else {
			return hexDataPattern.matcher(hexString).matches();
		}
	}

	/**
	 * The unprefixed form is tried first, and then the "0x" form. For example, both "38" and
	 * "0x38" pass, while "0x" alone fails both patterns.
	 */
	public static boolean isValidHexString(String str) {
		return isValidHexString(str, false) || isValidHexString(str, true);
	}
}
