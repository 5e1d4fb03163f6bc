/*
 * A composite of radio buttons that tracks its value in selectedValue. Each button stores its
 * value as widget data, and both a user click and setSelectedButton copy that data into the field,
 * so getSelectedValue is null until one of them happens. getSeletedIndex reads the buttons'
 * current state instead.
 */
package com.quanenix.platform.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Radio buttons, each standing for a value, optionally inside a labelled group.
 */
public class RadioButtonsArea extends Composite {

	private Button[] buttons;

	private String selectedValue;

	/**
	 * @param labelsAndValues pairs of {label, value}
	 */
	public RadioButtonsArea(Composite parent, String groupLabel, int numColumns, String[][] labelsAndValues) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// With a group label, the buttons go into a group with numColumns columns and this
		// composite keeps one column. Without one, they sit directly in this composite, which then
		// takes numColumns columns.
		Composite area = this;
		if (groupLabel != null) {
			area = ControlFactory.createGroup(this, groupLabel, numColumns);
		} else {
			layout.numColumns = numColumns;
		}

		buttons = new Button[labelsAndValues.length];
		for (int i = 0; i < labelsAndValues.length; i++) {
			final Button button = new Button(area, SWT.RADIO | SWT.LEFT);
			button.setFont(parent.getFont());
			button.setText(labelsAndValues[i][0]);
			button.setData(labelsAndValues[i][1]);
			button.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// A radio button also fires this event when it is deselected; checking
					// getSelection keeps that event from overwriting the value.
					if (button.getSelection()) {
						selectedValue = (String) button.getData();
					}
				}
			});
			buttons[i] = button;
		}
	}

	/**
	 * Selects the button at {@code index} and its value.
	 */
	public void setSelectedButton(int index) {
		for (int i = 0; i < buttons.length; i++) {
			// Clears the others here, since setting a radio button's selection from code does not
			// deselect its siblings. An index out of range deselects every button and then throws
			// on the line below.
			buttons[i].setSelection(i == index);
		}
		selectedValue = (String) buttons[index].getData();
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	/**
	 * @return index of the selected button, -1 if none
	 */
	public int getSeletedIndex() {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}
}
