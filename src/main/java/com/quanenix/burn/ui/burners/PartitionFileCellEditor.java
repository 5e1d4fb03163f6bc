/*
 * A dialog cell editor for a partition file: its button opens a file dialog pre-filled with the
 * current value, and its label shows the chosen path right-aligned with a matching tooltip.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

class PartitionFileCellEditor extends DialogCellEditor {
	final PartitionComposite partitionComposite;

	PartitionFileCellEditor(PartitionComposite partitionComposite,
			Composite aComp) {
		super(aComp);
		this.partitionComposite = partitionComposite;
	}

	protected Button createButton(Composite aParent) {
		Button result = new Button(aParent, SWT.DOWN);
		result.setImage(Activator.getImage("icons/selfile.ico"));
		result.addKeyListener(new PartitionFileCellEditorKeyListener(this));
		return result;
	}

	/**
	 * FileDialog.open returns null when the dialog is cancelled.
	 */
	protected Object openDialogBox(Control aCellEditorWindow) {
		FileDialog dialog = new FileDialog(aCellEditorWindow.getShell());
		Object value = getValue();
		if (value != null) {
			dialog.setFileName(value.toString());
		}
		String open = dialog.open();
		return open;
	}

	protected Control createContents(Composite aCell) {
		Control createContents = super.createContents(aCell);
		getDefaultLabel().setAlignment(SWT.RIGHT);
		return createContents;
	}

	/**
	 * Overriding in this package lets PartitionFileCellEditorKeyListener, a non-subclass, call
	 * this otherwise inaccessible protected method.
	 */
	protected void fireApplyEditorValue() {
		super.fireApplyEditorValue();
	}

	protected void doSetValue(Object aValue) {
		super.doSetValue(aValue);
	}

	protected void updateContents(Object aValue) {
		// A null value leaves the label's text and tooltip as they were.
		if (aValue != null) {
			String text = aValue.toString();
			getDefaultLabel().setToolTipText(text);
			getDefaultLabel().setText(text);
		}
	}
}
