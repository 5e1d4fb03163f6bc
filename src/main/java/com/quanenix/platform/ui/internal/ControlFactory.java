/*
 * Static builders that each create a control on a parent, give it the parent's font and GridData
 * where set, and return it for the caller to fill. Some are meant to be called in row order on a
 * parent whose GridLayout has a matching column count: createFileField adds three cells and
 * createLabeledText two. A parent built by createComposite or createGroup with 3 or 2 columns then
 * gets one field per row. The composite and group builders set the layout that later calls depend
 * on.
 */
package com.quanenix.platform.ui.internal;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Builders of the SWT controls of the platform's dialogs, laid out with {@link GridLayout}.
 */
public class ControlFactory {

	public static Composite createComposite(Composite parent, int numColumns) {
		// Defaults: fills horizontally and spans one column of its parent.
		return createCompositeEx(parent, numColumns, GridData.FILL_HORIZONTAL, 1);
	}

	public static Composite createCompositeEx(Composite parent, int numColumns, int gridDataStyle, int hSpan) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		GridLayout layout = new GridLayout(numColumns, false);
		// Zero margins let a nested composite line up with the parent's other controls instead of
		// being inset.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		GridData data = new GridData(gridDataStyle);
		// hSpan counts columns of the parent's grid, not of this composite's.
		data.horizontalSpan = hSpan;
		composite.setLayoutData(data);
		return composite;
	}

	public static Group createGroup(Composite parent, String label, int numColumns) {
		return createGroup(parent, label, numColumns, GridData.FILL_HORIZONTAL);
	}

	public static Group createGroup(Composite parent, String label, int numColumns, int gridDataStyle) {
		Group group = new Group(parent, SWT.NONE);
		group.setFont(parent.getFont());
		// A null label leaves the group without a title.
		if (label != null) {
			group.setText(label);
		}
		// Unlike createCompositeEx, the group keeps GridLayout's default margins.
		group.setLayout(new GridLayout(numColumns, false));
		group.setLayoutData(new GridData(gridDataStyle));
		return group;
	}

	/**
	 * A label, a text and a browse button; the button writes the chosen file into
	 * the text, then notifies {@code afterBrowse} (may be null).
	 */
	public static Text createFileField(Composite parent, String label, String browseButtonText,
			final SelectionListener afterBrowse) {
		createLabel(parent, label, 1);
		final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(parent, SWT.PUSH);
		browse.setText(browseButtonText);
		browse.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens with the current text as the suggested file name, so a typed
				// path is the starting point.
				FileDialog dialog = new FileDialog(text.getShell(), SWT.OPEN);
				dialog.setFileName(text.getText());
				String file = dialog.open();
				// Cancel gives null: the text stays as it was and afterBrowse is not called.
				if (file == null) {
					return;
				}
				text.setText(file);
				if (afterBrowse != null) {
					// afterBrowse gets the button's own event after the text already holds the new
					// path, so it can read text.getText().
					afterBrowse.widgetSelected(e);
				}
			}
		});
		return text;
	}

	/**
	 * A label and a text filling one row pair of the parent's grid.
	 */
	public static Text createLabeledText(Composite parent, String label, int textStyle, ModifyListener listener) {
		createLabel(parent, label, 1);
		Text text = new Text(parent, textStyle);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null listener is allowed and simply adds none.
		if (listener != null) {
			text.addModifyListener(listener);
		}
		return text;
	}

	public static void setEditable(boolean editable, Text... texts) {
		for (Text text : texts) {
			text.setEditable(editable);
		}
	}

	public static Label createLabel(Composite parent, String text, int hSpan) {
		Label label = new Label(parent, SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText(text);
		// No fill: the label keeps its preferred width, and the next cell in the row takes the
		// extra space.
		GridData data = new GridData();
		data.horizontalSpan = hSpan;
		label.setLayoutData(data);
		return label;
	}

	/**
	 * A wrapping multi-line text that fills the space left.
	 */
	public static Text createLongTextField(Composite parent, int hSpan, int style) {
		// The caller's style bits are combined with multi-line, wrap and vertical scroll.
		Text text = new Text(parent, style | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = hSpan;
		text.setLayoutData(data);
		return text;
	}

	public static Button createCheckBox(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK);
		button.setFont(parent.getFont());
		button.setText(label);
		button.setLayoutData(new GridData());
		return button;
	}

	public static void setColor(Color foreground, Control... controls) {
		for (Control control : controls) {
			control.setForeground(foreground);
		}
	}

	/**
	 * A table with a header; the columns share the width in the given weights.
	 * A width or height of -1 leaves the size to the layout.
	 */
	public static TableViewer createTableViewer(Composite parent, int width, int height, int style,
			String[] columns, int[] colWeights) {
		TableViewer viewer = new TableViewer(parent, style);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableLayout layout = new TableLayout();
		// colWeights needs at least columns.length entries. Each column's width is its share of
		// the total weight, e.g. weights {1, 2, 1} split a 400-pixel table into about 100, 200 and
		// 100 pixels.
		for (int i = 0; i < columns.length; i++) {
			new TableColumn(table, SWT.LEFT).setText(columns[i]);
			layout.addColumnData(new ColumnWeightData(colWeights[i]));
		}
		table.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		// -1 equals SWT.DEFAULT, so a -1 hint lets the layout use the table's preferred size.
		data.widthHint = width;
		data.heightHint = height;
		table.setLayoutData(data);
		return viewer;
	}
}
