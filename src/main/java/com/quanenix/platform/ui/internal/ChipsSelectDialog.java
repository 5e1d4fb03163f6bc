/*
 * Dialog that lets the user pick the current chip from a read-only combo filled with the names
 * from the given Chips. It preselects the device that DeviceManager reports as current. Pressing
 * the dialog's only button, OK, writes the choice back to the DeviceManager singleton and records
 * whether it changed. Callers read that flag through isDeviceChanged after the dialog closes.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ChipsSelectDialog extends TitleAreaDialog {

	private Chips chips;
	private CCombo combo;
	private DeviceManager instance;
	private boolean deviceChanged = false;

	public ChipsSelectDialog(Shell parent, Chips chips, boolean firstLoad) {
		super(parent);
		this.chips = chips;
		this.instance = (DeviceManager) DeviceManager.getInstance();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.SelectDialog_0);
	}

	/**
	 * Adds SWT.TITLE to whatever style the base dialog requests.
	 */
	@Override
	protected void setShellStyle(int newShellStyle) {
		super.setShellStyle(newShellStyle | SWT.TITLE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(Messages.SelectDialog_3);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		container.setLayout(new GridLayout(2, false));
		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.SelectDialog_1);
		this.combo = new CCombo(container, SWT.READ_ONLY);
		boolean findOld = false;
		// Preselects the first chip whose name equals the current device. The combo stays empty
		// when chips is null or has no entries.
		if (chips != null && chips.getChips().size() > 0) {
			ArrayList<Chip> list = chips.getChips();
			String currentDevice = instance.getCurrentDevice();
			for (int i = 0; i < list.size(); i++) {
				Chip chip = list.get(i);

				combo.add(chip.getName());
				if (!findOld && currentDevice.equals(chip.getName())) {
					combo.setText(currentDevice);
					findOld = true;
				}
			}
		}

		GridData gd = new GridData();
		gd.widthHint = 170;
		combo.setLayoutData(gd);
		// Falls back to the first entry when the current device is not among the chip names.
		if (!findOld && combo.getItemCount() > 0) {
			combo.select(0);
		}
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		try {
			if (combo.getText() != null && combo.getText().length() > 0) {
				String device = combo.getText();
				if (!instance.getCurrentDevice().equals(device)) {
					instance.setCurrentDevice(device);
					deviceChanged = true;
				}

				if (!instance.isSetPopupDevice()) {
					instance.updateDevicePopup(false);
				}
			}

			super.buttonPressed(buttonId);
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	/**
	 * True once OK has switched to a device that differs from the current one.
	 */
	public boolean isDeviceChanged() {
		return deviceChanged;
	}
}
