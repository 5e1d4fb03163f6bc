/*
 * Edits a MAC address as six hexadecimal Text fields, at most two characters each, separated by
 * ':' labels on one row of a white, bordered composite. A VerifyListener on each field cancels
 * every edit and writes its own result, so a field holds only hex characters and is never left
 * empty by editing. Each field's Modify is re-fired from the composite with the joined address as
 * event text, so editor listeners see every change, including each field written by setText or
 * paste. Ctrl+C and Ctrl+V copy and paste the whole address through the system clipboard.
 */
package com.quanenix.burn.ui;

import java.util.StringTokenizer;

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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class MacAddressEditor extends Composite {
	static final char CHAR_0 = '0';
	static final char CHAR_9 = '9';
	
	/**
	 * Written into a field that an edit would leave empty, so deleting both digits shows "00".
	 */
	static final String STR_00 = "00";
	static final String STR_0 = "0";
	
	/**
	 * Used by the labels, getDisplayText and the setText tokenizer; copyKeyPressed and
	 * pasteKeyPressed use their own ':' literals.
	 */
	static final String separator = ":";
	
	private Color defaultBackground;
	
	/**
	 * Fields 0 to 5 run left to right; the tab list set in the constructor and the '.' focus jump
	 * both rely on this order.
	 */
	private Text digitalText0;
	private Text digitalText1;
	private Text digitalText2;
	private Text digitalText3;
	private Text digitalText4;
	private Text digitalText5;
	
	public MacAddressEditor(Composite parent, int style) {
		super(parent, style | SWT.BORDER);
		
		// create GUI content
		createContent(this);
		
		setBackground(getColor(SWT.COLOR_WHITE));
		
		// layout
		GridLayout layout = new GridLayout();
		// Six fields and five separator labels make 11 cells, so a 13-column grid keeps them all
		// on one row.
		layout.numColumns = 13;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth= 0;
		_setLayout(layout);
		
		// tab only through the six text fields
		this.setTabList(new Control[] { digitalText0,digitalText1, digitalText2, digitalText3, digitalText4, digitalText5 });
	}
	
	private void _setLayout(GridLayout layout) {
		super.setLayout(layout);
	}
	
	/**
	 * Cancels the pending edit and applies its own result instead. It builds the text the edit
	 * would produce, keeps the first two characters and writes that back with selectAll plus
	 * insert. Example: field "1A", caret at 0, typing "f" gives "f1A", which is stored as "f1".
	 */
	private static class VerifyListener implements Listener {
		/**
		 * Set while the handler writes its own value, because widget.insert raises a nested Verify
		 * that must pass untouched instead of being cancelled and rewritten again.
		 */
		private boolean ignore = false;

		public void handleEvent(Event e) {
			if (ignore)
				return;

			// Cancelled up front so that every early return leaves the field as it was.
			e.doit = false;

			String insert = e.text;
			char[] newChars = insert.toCharArray();

			// Tests at most the first three inserted characters; after truncation to two
			// characters, only inserted characters at index 0 or 1 can remain. An empty insert,
			// which is a deletion, starts at -1 and skips the loop.
			for (int i = Math.min(2, newChars.length-1); i>=0; i--) {
				if (!isHexChar(newChars[i])) {
					return;
				}
			}

			Text widget = (Text) e.widget;
			StringBuilder newText = new StringBuilder(widget.getText());

			// Equal bounds mean a plain insertion at the caret; otherwise the selected range is
			// replaced, and an empty insert simply removes it.
			if (e.start == e.end) {
				newText.insert(e.start, newChars);
			} else {
				newText.replace(e.start, e.end, insert);
			}

			String value = newText.toString();
			// Longer results are cut to two characters; a deletion that empties the field yields
			// "00" instead.
			if (value.length() > 2) {
				value = value.substring(0, 2);
			} else if (value.isEmpty()) {
				value = STR_00;
			}

			ignore = true;

			// Selecting everything first makes insert replace the whole field rather than add at
			// the caret.
			widget.selectAll();
			widget.insert(value);

			ignore = false;
		}
	}
	
	/**
	 * get mac address display text 
	 * 
	 * @return
	 */
	public String getDisplayText() {
		// Joins the fields exactly as they are, without padding, so a one-digit field gives for
		// example "0:1A:2B:3C:4D:5E".
		StringBuilder sb = new StringBuilder();
		sb.append(digitalText0.getText()).append(separator);
		sb.append(digitalText1.getText()).append(separator);
		sb.append(digitalText2.getText()).append(separator);
		sb.append(digitalText3.getText()).append(separator);
		sb.append(digitalText4.getText()).append(separator);
		sb.append(digitalText5.getText());
		
		return sb.toString();
	}
	
	/**
	 * create GUI content
	 * 
	 * @param parent Composite
	 */
	private void createContent(Composite parent) {
		// field 0
		digitalText0 = createText(parent, 0);
		// Controls are created in the order the grid places them: field, ':', field, and so on,
		// ending with field 5.
		digitalText0.setLayoutData(createLayoutData());

		createDotLabel(parent);
		
		// field 1
		digitalText1 = createText(parent, 1);
		digitalText1.setLayoutData(createLayoutData());
		
		createDotLabel(parent);
		
		// field 2
		digitalText2 = createText(parent, 2);
		digitalText2.setLayoutData(createLayoutData());
		
		
		createDotLabel(parent);
		
		
		// field 3
		digitalText3 = createText(parent, 3);
		digitalText3.setLayoutData(createLayoutData());
		
		createDotLabel(parent);
		
		
		// field 4
		digitalText4 = createText(parent, 4);
		digitalText4.setLayoutData(createLayoutData());
		
		createDotLabel(parent);
		
		// field 5
		digitalText5 = createText(parent, 5);
		digitalText5.setLayoutData(createLayoutData());
	}
	
	/**
	 * create label as ':'
	 * 
	 * @param parent
	 */
	private Label createDotLabel(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		// The background is captured only from the first label, before that label is repainted
		// white.
		if (defaultBackground == null) {
			defaultBackground = label.getBackground();
		}
		label.setBackground(this.getColor(SWT.COLOR_WHITE));
		label.setText(separator);
		return label;
	}
	
	/**
	 * set grid content as flex width layout type 
	 * 
	 * @return
	 */
	private GridData createLayoutData() {
		// A new GridData is made for every control because SWT layout data must not be shared;
		// each field stretches to share the row width but keeps at least 25 pixels.
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.minimumWidth = 25;
		return layoutData;
	}
	
	/**
	 * create centered Text for Mac Address edition
	 * 
	 * @param parent
	 * @param index
	 * @return
	 */
	private Text createText(Composite parent, final int index) {
		// Each field gets its own VerifyListener instance, and therefore its own ignore flag; its
		// index is stored as widget data.
		final Text text = new Text (parent, SWT.CENTER);
		
		// record index
		text.setData(index);
		
		// limit text range
		text.setTextLimit(2);
		
		// input verify
		text.addListener(SWT.Verify, new VerifyListener());
		
		// selectAll Text when focus
		text.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event event) {
				text.selectAll();
			}
		});
		
		// forward modify event to the editor's listeners
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				// Runs for every field change, including the rewrite done by VerifyListener and
				// each setText call.
				dispatchEvent();
			}
		});
		
		// key pressed: '.' moves focus to the next field
		text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// Only fields 0 and 1 react to '.' or the keypad decimal key; for them, (index %
				// 6) + 1 is 1 or 2, the next entry in the tab list.
				if ((event.keyCode == '.' || event.keyCode == SWT.KEYPAD_DECIMAL) && index < 2) {
					Control[] list = MacAddressEditor.this.getTabList();
					list[ (index % 6) + 1 ].setFocus();
				}
			}
		});
		
		text.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				System.out.println("e.stateMask " + e.stateMask);
				System.out.println("e.keyCode " + e.keyCode);
				// Checked on key release, and the state mask must equal SWT.CTRL exactly, so
				// Ctrl+Shift+C or Ctrl+Alt+V do nothing here.
				if(e.stateMask == SWT.CTRL && (e.keyCode == 'c' || e.keyCode == 'C')){
					System.out.println("Ctrl+C");
					copyKeyPressed();
				}
				
				if(e.stateMask == SWT.CTRL && (e.keyCode == 'v' || e.keyCode == 'V')){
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
	
	
	public void pasteKeyPressed(){
		  // Get the text from the Clipboard
   	  Clipboard clipboard = new Clipboard(Display.getDefault());
	  TransferData[] transferDatas = clipboard.getAvailableTypes();
	  for (int i = 0, length = transferDatas.length; i < length; i++) {
	      if (RTFTransfer.getInstance().isSupportedType(transferDatas[i])) { // or use FileTransfer, etc.
	          System.out.println("Data is available in RTF format");
	          break;
	      }
	  }
   
   // Only the plain-text flavour is read, and the clipboard is disposed right after reading it; a
   // null result means there is no text, and no field changes.
   String plainText = (String)clipboard.getContents(TextTransfer.getInstance());
   clipboard.dispose();
   if(plainText == null){
   	return;
   }
   // Needs exactly six parts, or no field changes. String.split drops trailing empty parts, so
   // "00:11:22:33:44:" yields five and is refused. Each part then passes through VerifyListener,
   // so a non-hex part leaves its field unchanged and a longer part is cut to two characters.
   String[] split = plainText.split("\\:");
   
   int length = split.length;
   if(length != 6){
   	return;
   }
   
   digitalText0.setText(split[0]);
   digitalText1.setText(split[1]);
   digitalText2.setText(split[2]);
   digitalText3.setText(split[3]);
   digitalText4.setText(split[4]);
   digitalText5.setText(split[5]);
   // Focus moves to field 0, whose FocusIn handler then selects its text.
   digitalText0.setFocus();
	}
	
	public void copyKeyPressed(){
		StringBuilder sb = new StringBuilder();
		// Builds the same string as getDisplayText and offers it both as plain text and as a bold
		// RTF variant; the data and transfer arrays are matched by position.
		sb.append(digitalText0.getText()).append(":");
		sb.append(digitalText1.getText()).append(":");
		sb.append(digitalText2.getText()).append(":");
		sb.append(digitalText3.getText()).append(":");
		sb.append(digitalText4.getText()).append(":");
		sb.append(digitalText5.getText());
    Clipboard clipboard = new Clipboard(Display.getDefault());
    String plainText = sb.toString();
    String rtfText = "{\\rtf1\\b " + plainText + "}";
    TextTransfer textTransfer = TextTransfer.getInstance();
    RTFTransfer rftTransfer = RTFTransfer.getInstance();
    clipboard.setContents(new String[] {plainText, rtfText}, 
           new Transfer[] {textTransfer, rftTransfer});
    // SWT clipboards hold OS resources, so each one is disposed once it has been used.
    clipboard.dispose();
	}
	
	/**
	 * dispatch modify event with the full display text
	 */
	private void dispatchEvent() {
		// The event carries the editor as widget and the joined address as text, so a Modify
		// listener on the editor can read the whole value. A setText or paste fires six events,
		// and the earlier ones show a mix of old and new fields.
		Event event = new Event();
		event.widget = MacAddressEditor.this;
		event.text = MacAddressEditor.this.getDisplayText();
		
		// make sure listeners can recognize
		MacAddressEditor.this.notifyListeners(SWT.Modify, event);
	}
	
	/**
	 * Gets a system color by constant value.
	 * It is recommended to use SWT's default constants instead a hard value(SWT.COLOR_WHITE)
	 * {@link org.eclipse.swt.SWT}
	 */
	private Color getColor(int colorID) {
		Display display = Display.getDefault();
		if (display == null) {
			display = new Display();
		}
		// System colors belong to the Display and must not be disposed by this widget.
		return display.getSystemColor(colorID);
	}
	
	/**
	 * set mac address value, example: 00:00:40:C3:1A:02
	 * 
	 * @param newMacAddress
	 */
	public void setText(String newMacAddress) {
		
		// Null or empty input is ignored, and the fields keep their current values.
		if(null == newMacAddress || "".equals(newMacAddress)){
			return;
		}
		
		// StringTokenizer merges adjacent separators, so "00::11:22:33:44:55" yields six tokens
		// and is accepted, while a paste of the same text splits into seven parts and is refused.
		StringTokenizer strToken = new StringTokenizer(newMacAddress, separator);
		String[] strIPAddress = new String[strToken.countTokens()];
		
		// Exactly six tokens are required, otherwise every field stays unchanged; counting before
		// any nextToken call gives the full count, which matches the array size.
		if(strToken.countTokens() != 6){
			return;
		}
		
		int k=0;
		while (strToken.hasMoreTokens()) {
			strIPAddress[k] = strToken.nextToken();
			k++;
		}
		
		// Each token goes through VerifyListener, so a non-hex token leaves its field unchanged
		// and a longer one is cut to two characters.
		digitalText0.setText(strIPAddress[0]);
		digitalText1.setText(strIPAddress[1]);
		digitalText2.setText(strIPAddress[2]);
		digitalText3.setText(strIPAddress[3]);
		digitalText4.setText(strIPAddress[4]);
		digitalText5.setText(strIPAddress[5]);
	}
	
	public static boolean isHexChar(char c) {
		// Both letter cases are accepted, and VerifyListener stores characters as typed, without
		// changing their case.
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
	
	/**
	 * set enable for each org.eclipse.swt.widgets.Text
	 */
	@Override
	public void setEnabled(boolean enabled) {
		
		// Only the six fields change state; super.setEnabled is not called, so the composite's own
		// enabled flag and its labels stay as they were.
		digitalText0.setEnabled(enabled);
		digitalText1.setEnabled(enabled);
		digitalText2.setEnabled(enabled);
		digitalText3.setEnabled(enabled);
		digitalText4.setEnabled(enabled);
		digitalText5.setEnabled(enabled);
	}
}
