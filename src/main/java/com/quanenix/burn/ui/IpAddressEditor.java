/*
 * An SWT composite for editing a four-part dotted address in four numeric text fields separated by
 * dot labels. Each field's verify listener cancels the raw edit and rewrites the field with a
 * value clamped to 0..255 without leading zeros; its modify listener stores the number in the
 * address array and, when it changes, fires a Modify event from the composite carrying the dotted
 * address. setAddress fills the array and pushes it into the fields through buildEditor. Typing a
 * dot jumps to the next field, and Ctrl+C and Ctrl+V copy or paste the whole address through the
 * clipboard.
 */
package com.quanenix.burn.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class IpAddressEditor extends Composite {
	static final char CHAR_0 = '0';
	static final char CHAR_9 = '9';
	static final String STR_0 = "0";
	static final String STR_255 = "255";
	static final String DOT = ".";

	/**
	 * Accepts only digits and clamps the field value to the range 0..255.
	 */
	private static class VerifyListener implements Listener {

		/**
		 * Set while this listener inserts its own rewritten value, so the Verify event raised by
		 * that insert passes straight through instead of being rewritten again.
		 */
		private boolean ignore = false;

		@Override
		public void handleEvent(Event e) {
			if (ignore) {
				return;
			}
			// The raw edit is always cancelled; the field is rewritten below, or left untouched
			// when a checked character is not a digit.
			e.doit = false;

			String insert = e.text;
			char[] newChars = insert.toCharArray();
			// Checks up to the first three inserted characters. Empty text, as in a deletion,
			// starts the loop at -1, so deletions always pass.
			for (int i = Math.min(2, newChars.length - 1); i >= 0; i--) {
				if (CHAR_0 > newChars[i] || newChars[i] > CHAR_9) {
					return;
				}
			}

			Text widget = (Text) e.widget;
			StringBuilder newText = new StringBuilder(widget.getText());

			// Builds the text the field would hold after the edit: an insertion at the caret, or a
			// replacement of the selected range.
			if (e.start == e.end) {
				newText.insert(e.start, newChars);
			} else {
				newText.replace(e.start, e.end, insert);
			}

			String value = newText.toString();
			// A longer result keeps its first three digits; an empty field becomes "0".
			if (value.length() > 3) {
				value = value.substring(0, 3);
			} else if (value.isEmpty()) {
				value = STR_0;
			}

			int intVal = Integer.parseInt(value);

			ignore = true;
			// Values above 255 become "255"; the rest are re-rendered from the parsed int, which
			// drops leading zeros. E.g. "25" with "9" typed at the end gives "259", shown as
			// "255"; "0" with "7" typed after it gives "07", shown as "7".
			if (intVal > 255) {
				value = STR_255;
			} else {

				value = Integer.toString(intVal);
			}

			// The whole field is replaced by the final value.
			widget.selectAll();
			widget.insert(value);
			ignore = false;
		}
	}

	private Text part1Text, part2Text, part3Text, part4Text;

	/**
	 * Numeric value of each field, indexed by the index stored as the field's data; the modify
	 * listeners keep it in step with the fields.
	 */
	private int[] address = new int[4];

	/**
	 * Captured from the first dot label before it is painted white, and restored by
	 * setEnabled(false).
	 */
	private Color defaultBackground;

	public IpAddressEditor(Composite parent, int style) {
		super(parent, style | SWT.BORDER);
		createContents(this);
		setBackground(getWhiteColor());

		GridLayout layout = new GridLayout();
		// Seven columns hold the four fields and three dots in one row.
		layout.numColumns = 7;
		_setLayout(layout);

		// Tab traversal covers only the four fields; the dot-key handler indexes into this list.
		this.setTabList(new Control[] { part1Text, part2Text, part3Text, part4Text });
	}

	private void _setLayout(Layout layout) {
		super.setLayout(layout);
	}

	/**
	 * Pushes the address array into the fields, skipping any not yet created or already disposed.
	 */
	private void buildEditor() {

		if (part1Text != null && !part1Text.isDisposed()) {
			part1Text.setText(Integer.toString(address[0]));
		}
		if (part2Text != null && !part2Text.isDisposed()) {
			part2Text.setText(Integer.toString(address[1]));
		}
		if (part3Text != null && !part3Text.isDisposed()) {
			part3Text.setText(Integer.toString(address[2]));
		}
		if (part4Text != null && !part4Text.isDisposed()) {
			part4Text.setText(Integer.toString(address[3]));
		}
	}

	private void createContents(Composite parent) {

		parent.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.stateMask == SWT.CTRL && (e.keyCode == 118 || e.keyCode == 'V')) {
					Object source = e.getSource();
					System.out.println(source);

					if (source instanceof String){
						String str = (String) source;
						System.out.println(str);
					}
				}
			}
		});

		part1Text = createText(parent, 0);
		part1Text.setLayoutData(createLayoutData());
		createDotLabel(parent);
		part2Text = createText(parent, 1);
		part2Text.setLayoutData(createLayoutData());
		createDotLabel(parent);
		part3Text = createText(parent, 2);
		part3Text.setLayoutData(createLayoutData());
		createDotLabel(parent);
		part4Text = createText(parent, 3);
		part4Text.setLayoutData(createLayoutData());
		buildEditor();
	}

	private Label createDotLabel(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		if (defaultBackground == null) {
			defaultBackground = label.getBackground();
		}
		label.setBackground(getWhiteColor());
		label.setText(DOT);
		return label;
	}

	private GridData createLayoutData() {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.minimumWidth = 25;
		return layoutData;
	}

	/**
	 * Each field carries its index into address as data and is limited to three characters.
	 */
	private Text createText(Composite parent, int index) {

		final Text text;

		text = new Text(parent, SWT.CENTER);

		text.setData(index);

		text.setTextLimit(3);
		text.addListener(SWT.Verify, new VerifyListener());
		text.addListener(SWT.FocusIn, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Selecting all on focus lets the next typed digit replace the whole field.
				text.selectAll();
			}
		});
		text.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Text widget = (Text) event.widget;
				String text = widget.getText();
				// Empty text counts as 0, and the composite's Modify event fires only when the
				// parsed number differs from the stored one.
				if (text.equals("")) {
					text = STR_0;
				}
				int newValue = Integer.parseInt(text);
				if (newValue != address[index]) {
					address[index] = newValue;
					dispatchEvent();
				}

			}
		});

		// a typed dot moves the focus to the next field
		text.addListener(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if ((event.keyCode == 46 || event.keyCode == SWT.KEYPAD_DECIMAL) && index < 3) {
					// The index is 0..2 here, so this focuses the next field in the tab list.
					getTabList()[(index % 4) + 1].setFocus();
				}

			}
		});

		text.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				System.out.println("e.stateMask " + e.stateMask);
				System.out.println("e.keyCode " + e.keyCode);
				// Copy and paste fire on key release and only when Ctrl is the sole modifier.
				if (e.stateMask == SWT.CTRL && (e.keyCode == 99 || e.keyCode == 'C')) {
					System.out.println("Ctrl+C");
					copyKeyPressed();
				}
				if (e.stateMask == SWT.CTRL && (e.keyCode == 118 || e.keyCode == 'V')) {
					System.out.println("Ctrl+V");
					pasteKeyPressed();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {

			}
		});

		return text;

	}

	public void pasteKeyPressed() {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		TransferData[] transferDatas = clipboard.getAvailableTypes();
		for (int i = 0; i < transferDatas.length; i++) {
			if (RTFTransfer.getInstance().isSupportedType(transferDatas[i])) {
				System.out.println("Data is available in RTF format");
				break;
			}
		}

		String plainText = (String) clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		if (plainText == null) {
			return;
		}
		String[] split = plainText.split("\\.");
		int length = split.length;
		if (length != 4) {
			return;
		}
		part1Text.setText(split[0]);
		part2Text.setText(split[1]);
		part3Text.setText(split[2]);
		part4Text.setText(split[3]);
		part1Text.setFocus();
	}

	/**
	 * Joins the four field texts with dots and offers the same string as plain text and as bold
	 * RTF; the clipboard is disposed after setting.
	 */
	public void copyKeyPressed() {
		StringBuilder sb = new StringBuilder();

		sb.append(part1Text.getText()).append(DOT);
		sb.append(part2Text.getText()).append(DOT);
		sb.append(part3Text.getText()).append(DOT);
		sb.append(part4Text.getText());

		Clipboard clipboard = new Clipboard(Display.getDefault());
		String plainText = sb.toString();
		String rtfText = "{\\rtf1\\b " + plainText + "}";
		TextTransfer textTransfer = TextTransfer.getInstance();
		RTFTransfer rftTransfer = RTFTransfer.getInstance();
		clipboard.setContents(new String[] { plainText, rtfText }, new Transfer[] { textTransfer, rftTransfer });
		clipboard.dispose();
	}

	private void dispatchEvent() {
		Event event = new Event();
		event.widget = this;
		event.text = getDisplayAddress();
		notifyListeners(SWT.Modify, event);
	}

	public String getDisplayAddress() {
		return address[0] + DOT + address[1] + DOT + address[2] + DOT + address[3];
	}

	private Color getWhiteColor() {
		return getDisplay().getSystemColor(SWT.COLOR_WHITE);
	}

	/**
	 * Parts beyond the fourth are ignored, a part that fails to parse keeps the old value, and
	 * with fewer than four parts the remaining entries keep theirs; e.g. "10.x.3" sets the first
	 * and third and keeps the second and fourth. Null resets all four to 0. The array is then
	 * pushed into the fields.
	 */
	public void setAddress(String addressStr) {
		if (addressStr != null) {
			String[] splits = addressStr.split("\\.", 0);

			for (int i = 0; i < splits.length; i++) {
				if (i > 3) {
					break;
				}
				try {
					address[i] = Integer.parseInt(splits[i].trim());
				} catch (NumberFormatException e) {

				}
			}
		} else {
			for (int i = 0; i < address.length; i++) {
				address[i] = 0;
			}
		}

		buildEditor();
	}

	/**
	 * Children are switched too; the dot labels and the composite turn white when enabled and take
	 * the captured default background when disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Control[] children = getChildren();

		for (Control control : children) {
			control.setEnabled(enabled);
			if (control instanceof Label) {
				if (enabled) {
					control.setBackground(getWhiteColor());
				} else {
					control.setBackground(defaultBackground);
				}
			}
		}

		if (enabled) {
			setBackground(getWhiteColor());
		} else {
			setBackground(defaultBackground);
		}
	}

	/**
	 * Layouts set from outside are ignored, so the seven-column grid from the constructor stays.
	 */
	@Override
	public void setLayout(Layout layout) {
	}
}
