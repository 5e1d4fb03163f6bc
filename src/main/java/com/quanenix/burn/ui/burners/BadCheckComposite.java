/*
 * Provides the panel that either checks a NAND chip for bad blocks or erases them, and then shows
 * the result. Each button disables itself and calls checkBadBlock with its action key.
 * checkBadBlock starts the progress monitor, runs the burner's pre-check, and then calls check or
 * eraseBad. When a finished event for a BadCheckBurner arrives, both buttons are enabled again.
 * For CHECK events with a non-empty message, updateDataModel puts the filtered output in the text
 * area, reads the chip and block sizes, stores the parsed bad addresses in the BadBlockModel,
 * queues a redraw and appends an address listing. chipSize is static, so every instance shares it.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.consoles.FastbootConsoleFactory;
import com.quanenix.burn.model.badcheck.BadBlockComposite;
import com.quanenix.burn.model.badcheck.BadBlockModel;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.BadCheckBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.ui.BurnComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/*
 *This class is produced for the UI/View of the function CHECK BAD OR ERASE BAD
 */
public class BadCheckComposite extends BurnComposite {

	private Text informationText;
	private Button checkButton;
	private Button nandScrubButton;
	private BadBlockComposite badBlockComposite;
	/**
	 * Taken from badBlockComposite in createContents, so createContents must run before
	 * updateDataModel writes addresses and sizes into it.
	 */
	BadBlockModel badBlockModel;
	/**
	 * Holds the chip size from the most recent parse by any instance; it keeps -1 when that parse
	 * fails.
	 */
	private static long chipSize;
	/**
	 * This and checkBad are action keys; they are compared with equals to choose between erasing
	 * and checking and to pick which button to disable or enable.
	 */
	private String nandScrub = "nandscrub";
	private String checkBad = "checkbad";

	/**
	 * CONSTRUCTOR
	 * 
	 * @param parent
	 * @param style
	 * @param burner
	 */

	public BadCheckComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	@Override
	protected void createContents(Composite parent) {

		// One-column wrapper that stacks the bad-block strip, the information text and the button
		// row from top to bottom.
		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(1, false));
		control.setLayoutData(new GridData(GridData.FILL_BOTH));

		badBlockComposite = new BadBlockComposite(control, SWT.BORDER);
		GridData badBlockCompositeGD = new GridData(GridData.FILL_HORIZONTAL);
		badBlockCompositeGD.heightHint = 30;
		badBlockComposite.setLayoutData(badBlockCompositeGD);
		// Kept as a field so updateDataModel can fill the model that badBlockComposite draws from.
		badBlockModel = badBlockComposite.getBadBlock();

		informationText = new Text(control, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
		informationText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Header shown until the first report; updateDataModel replaces the whole text with
		// setText, so the header is lost then.
		informationText.setText(Messages.BadCheckComposite_BadInfo + ":\r\n");
		Composite checkComposite = new Composite(control, SWT.NONE);
		checkComposite.setLayout(new GridLayout(2, false));
		checkComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		checkButton = new Button(checkComposite, SWT.PUSH);
		GridData checkButtonGD = new GridData(SWT.CENTER, SWT.BEGINNING, true, false, 1, 1);
		checkButtonGD.widthHint = 100;
		checkButtonGD.heightHint = 30;
		checkButton.setLayoutData(checkButtonGD);
		checkButton.setText(Messages.BadCheckComposite_CheckButton_Text);
		checkButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Only the pressed button is disabled here; finished enables both buttons again
				// when any BadCheckBurner finishes.
				disableUI(checkBad);
				checkBadBlock(checkBad);
			}
		});

		nandScrubButton = new Button(checkComposite, SWT.PUSH);
		GridData nandScrubButtonGD = new GridData(SWT.CENTER, SWT.BEGINNING, true, false, 1, 1);
		nandScrubButtonGD.widthHint = 100;
		nandScrubButtonGD.heightHint = 30;
		nandScrubButton.setLayoutData(nandScrubButtonGD);
		nandScrubButton.setText(Messages.BadCheckComposite_EraseButton_Text);
		nandScrubButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				disableUI(nandScrub);
				checkBadBlock(nandScrub);
			}

		});
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(2, false);
	}

	/**
	 * [Comments] : Checks or erases bad blocks of the chip, depending on the pressed button
	 * 
	 */
	protected void checkBadBlock(String event) {

		// The monitor is begun before the pre-check so that the else branch can close it with
		// finish when the pre-check fails.
		IFastbootProgressMonitor monitor = getProgressMonitor();
		monitor.begin();
		// The burner must implement IChecker; any other burner makes this cast throw
		// ClassCastException.
		IChecker model = (IChecker) getBurner();
		if (checkStatus(model.checkBeforeCheck())) {
			// Tagging the event with the burner lets started and finished compare
			// event.getBurner() against this panel's own burner.
			monitor.getEvent().setBurner(model);
			// Only the two action keys start work; the key decides between a read-only check and
			// erasing bad blocks.
			if (event.equals(checkBad)) {
				model.check(monitor);
			} else if (event.equals(nandScrub)) {
				model.eraseBad(monitor);
			}
		} else {
			monitor.finish();
		}

	}

	/**
	 * Disables the shared UI through the base class, then disables only the button that matches
	 * the key; a disposed or missing button is skipped.
	 */
	protected void disableUI(String event) {
		super.disableUI();
		if (event.equals(checkBad)) {
			if (this.checkButton != null && !this.checkButton.isDisposed()) {
				this.checkButton.setEnabled(false);
			}
		} else if (event.equals(nandScrub)) {
			if (this.nandScrubButton != null && !this.nandScrubButton.isDisposed()) {
				this.nandScrubButton.setEnabled(false);
			}
		}

	}

	/**
	 * Mirror of disableUI(String): enables the shared UI, then the button matching the key, with
	 * the same disposal guard.
	 */
	protected void enableUI(String event) {
		super.enableUI();
		if (event.equals(checkBad)) {
			if (this.checkButton != null && !this.checkButton.isDisposed()) {
				this.checkButton.setEnabled(true);
			}
		} else if (event.equals(nandScrub)) {
			if (this.nandScrubButton != null && !this.nandScrubButton.isDisposed()) {
				this.nandScrubButton.setEnabled(true);
			}
		}

	}

	@Override
	public void started(FastbootEvent event) {

		// Events from other burner types are ignored; the check button is disabled only when the
		// event comes from this panel's own burner.
		if (event.getBurner() instanceof BadCheckBurner) {
			super.started(event);
			if (event.getBurner() == getBurner()) {
				checkButton.setEnabled(false);
			}
		}
	}

	/**
	 * Builds the text-area content. Non-empty lines before "bad blocks:" are kept unless they
	 * contain "in:" or "out:", and then everything from the marker up to "[EOT]" is appended. For
	 * example, "in: x\nready\nbad blocks:\r\n00040000\r\n[EOT]" gives "ready\nbad
	 * blocks:\r\n00040000\r\n".
	 */
	private String getNandContent(String recieved) {

		StringBuilder sb = new StringBuilder();
		if (recieved == null || recieved.trim().length() == 0) {
			return Messages.BadCheckComposite_Nothing_to_display;
		}
		// Without the marker, all other output is discarded and only the no-bad-blocks message is
		// returned.
		int index = recieved.indexOf("bad blocks:");
		if (index == -1) {
			return Messages.BadCheckComposite_No_Bad_Blocks_Found;
		}

		String temp = recieved.substring(0, index);
		String[] strs = temp.split("\n");
		for (String str : strs) {
			if (str.trim().length() != 0) {
				// The match is case-insensitive and anywhere in the line, so "Login: ok" is
				// dropped because it contains "in:".
				if (!(str.toLowerCase().contains("in:") || str.toLowerCase().contains("out:"))) {
					sb.append(str).append("\n");
				}
			}
		}

		int index_send = recieved.indexOf("[EOT]");
		/*
		 * for bad blocks have a bad ending, if there does not have "[EOT]"
		 */
		if (index_send == -1) {
			index_send = recieved.length();
		}
		sb.append(recieved.substring(index, index_send));
		return sb.toString();
	}

	@Override
	public void finished(FastbootEvent event) {
		// Both buttons are enabled for a finish from any BadCheckBurner, not only this panel's own
		// burner.
		if (event.getBurner() instanceof BadCheckBurner) {
			enableUI(checkBad);
			enableUI(nandScrub);
			if (event.getBurner() == getBurner()) {
				checkButton.setEnabled(true);
				nandScrubButton.setEnabled(true);

			}
			// Only CHECK events carry a report to parse; any other type ends here after the
			// buttons are enabled again.
			if (event.getType() != EventType.CHECK)
				return;
			String message = event.getMessage();
			if (message == null || message.trim().length() == 0) {
				return;
			}
			updateDataModel(message);
		}

	}

	/**
	 * use to write Bad address to modle of Bad block composite
	 * 
	 * @param message
	 */
	private void updateDataModel(String message) {
		// Returns early once the text area is disposed, so none of the model or size updates
		// happen after the panel is gone.
		if (informationText.isDisposed()) {
			return;
		}
		informationText.setText(getNandContent(message));
		// A value of -1 means the size could not be read; a warning goes to the console, and the
		// model and the listing are left untouched.
		chipSize = WorkerUtility.ReceiveHelper.getNandChipSize(message);
		if (chipSize == -1) {
			try {
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().write("Failed to get Chip size\n"); //$NON-NLS-1$
			} catch (IOException e) {
			}

			return;
		}
		long blockSize = WorkerUtility.ReceiveHelper.getNandBlockSize(message);
		if (blockSize == -1) {
			try {
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().write("Failed to get Block size\n"); //$NON-NLS-1$
			} catch (IOException e) {
			}
			return;
		}
		long[] badblocks = getBadBlocks(message);
		// The model is filled before the redraw is queued, so the redraw paints the new addresses.
		badBlockModel.setBadAddress(badblocks);
		badBlockModel.setChip(chipSize);
		badBlockModel.setBlock((int) blockSize);
		// asyncExec runs the redraw later on the UI thread, and disposal is checked again there
		// because the widget may be disposed by then.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (badBlockComposite.isDisposed())
					return;
				badBlockComposite.redraw();
			}
		});
		String transfered = getTransfered(badblocks, blockSize);
		informationText.append(transfered);
	}

	/*
	 * Get Chip Size
	 */
	public long getChipSize() {
		// Returns the shared static value; it is 0 before any report has been parsed and -1 after
		// a failed parse.
		return chipSize;
	}

	/**
	 * Lists each address as eight hex digits with a one-based block index. For example, bad
	 * 0x40000 with blockSize 0x20000 gives "00040000:\tindex=3\r\n", because 0x40000 / 0x20000 + 1
	 * = 3.
	 */
	private static String getTransfered(long[] badblocks, long blockSize) {

		StringBuilder sb = new StringBuilder("\r\nTransfered:\r\n");
		for (long bad : badblocks) {
			String temp = Integer.toHexString((int) bad);
			// Left-pads the hex text with zeros to eight digits; text that is already eight digits
			// or longer gets no padding.
			for (int i = 0; i < 8 - temp.length(); i++) {
				sb.append("0");
			}
			if (blockSize != 0)
				sb.append(temp + ":\t" + "index=" + (bad / (int) blockSize + 1) + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$    //$NON-NLS-3$
		}
		return sb.toString();

	}

	/**
	 * [Comments] : Parses the hexadecimal bad block addresses from the Nand output
	 * 
	 * @param message
	 * @return
	 */
	private long[] getBadBlocks(String message) {
		// Reads hex values between "bad blocks:" and "[EOT]", or the end of the message. For
		// example, "bad blocks:\r\n00040000\r\nxyz\r\n[EOT]" yields [0x40000]. Values must be
		// separated by CRLF: two values joined by a bare LF fail to parse together and are
		// dropped.
		int a_index = message.indexOf("bad blocks:");
		if (a_index == -1) {
			return new long[0];
		}
		int b_index = message.indexOf("[EOT]");

		if (b_index == -1) {
			b_index = message.length();
		}

		String number = message.substring("bad blocks:".length() + a_index, b_index);

		List<Long> result = new ArrayList<>();

		String[] values = number.split("\r\n");
		for (String value : values) {
			if (value.trim().length() != 0) {
				try {
					long temp = Long.parseLong(value.trim(), 16);
					result.add(Long.valueOf(temp));
				} catch (NumberFormatException e) {
					// do nothing.
				}
			}
		}
		// Copies the boxed list into a primitive array in parse order, which is the form
		// BadBlockModel.setBadAddress takes.
		long[] retValue = new long[result.size()];
		for (int i = 0; i < retValue.length; i++) {
			retValue[i] = result.get(i).longValue();
		}
		return retValue;
	}

}
