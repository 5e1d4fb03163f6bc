/*
 * A key listener on the editor's button: Backspace, Delete or keypad decimal clears the cell's
 * value to null and applies it at once.
 */
package com.quanenix.burn.ui.burners;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class PartitionFileCellEditorKeyListener extends KeyAdapter {
	final PartitionFileCellEditor cellEditor;

	PartitionFileCellEditorKeyListener(PartitionFileCellEditor cellEditor) {
		this.cellEditor = cellEditor;
	}

	public void keyPressed(KeyEvent e) {
		boolean isBs = e.keyCode == SWT.BS || e.keyCode == SWT.DEL
				|| e.keyCode == SWT.KEYPAD_DECIMAL;
		if (isBs) {
			cellEditor.setValue(null);
			cellEditor.fireApplyEditorValue();
		}
	}
}
