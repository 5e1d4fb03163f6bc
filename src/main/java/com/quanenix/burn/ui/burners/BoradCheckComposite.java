/*
 * Provides a one-button panel that runs a board check and shows its output. Clicking the button
 * disables the UI and calls checkBoard. checkBoard begins the monitor, casts the burner to
 * ICheckerBoard, runs its pre-check, tags the event and starts the check, or finishes the monitor
 * if the pre-check fails. When a BoardCheckBurner starts, started hides the light view's TFTP
 * label and resets the text. finished enables the UI again and, for CHECK events with a non-empty
 * message, shows the trimmed message in red, scrolled to the end.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.BoardCheckBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.burn.views.LightView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class BoradCheckComposite extends BurnComposite {

	private Composite control;
	private Button btnCheckBorad;

	private Text textInfo;
	/**
	 * Foreground colour that updateTextInfo applies to the result text on each update.
	 */
	static RGB RGB_RECEIVED = new RGB(255, 0, 0);
	static RGB WHITE_RECEIVED = new RGB(255, 255, 255);

	public BoradCheckComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	@Override
	protected void createContents(Composite parent) {

		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(1, false));
		control.setLayoutData(new GridData(GridData.FILL_BOTH));

		btnCheckBorad = new Button(control, SWT.PUSH);
		// Icon loaded through Activator from a path inside the plugin.
		btnCheckBorad.setImage(Activator.getImage("icons/fix.png"));
		btnCheckBorad.setText(Messages.BoardCheckComposite_CheckBorad_Button);
		btnCheckBorad.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				disableUI();
				checkBoard();
			}
		});

		GridData btnCheckGD = new GridData(GridData.CENTER, SWT.BEGINNING, true, false);
		btnCheckGD.widthHint = 250;
		btnCheckBorad.setLayoutData(btnCheckGD);

		// show application result.
		textInfo = new Text(control, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
		textInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		textInfo.setText(Messages.BoardCheckComposite_CheckBorad_StartInfo + ":\r\n");
	}

	/**
	 * [Comments] : runs the board check with the current burner
	 */
	private void checkBoard() {

		// Begun before the pre-check so that a failed pre-check can close the monitor with finish
		// in the else branch.
		IFastbootProgressMonitor monitor = getProgressMonitor();
		monitor.begin();

		// The burner must implement ICheckerBoard or this cast throws ClassCastException.
		ICheckerBoard model = (ICheckerBoard) getBurner();
		if (checkStatus(model.checkBeforeCheck())) {
			// Tags the event so that finished can tell whether the report came from this panel's
			// own burner.
			monitor.getEvent().setBurner(model);

			model.check(monitor);

		} else {
			monitor.finish();
		}
	}

	/**
	 * [Comments] : to write output message to the textInfo
	 * 
	 * @param message
	 */

	private void updateTextInfo(String message) {
		if (textInfo.isDisposed())
			return;
		// Replaces the whole text instead of appending, so only the latest report is shown,
		// without its surrounding whitespace.
		textInfo.setText(message.trim());
		textInfo.setForeground(new Color(null, RGB_RECEIVED)); // color of the textInfo.
		// SWT clamps an oversized top index, so passing Integer.MAX_VALUE scrolls to the last line
		// of the report.
		textInfo.setTopIndex(Integer.MAX_VALUE);
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(1, false);
	}

	@Override
	protected void disableUI() {

		super.disableUI();
		// close btnCheckBorad, when UI has Disabled.
		if (this.btnCheckBorad != null && !this.btnCheckBorad.isDisposed()) {

			btnCheckBorad.setEnabled(false);
		}

	}

	@Override
	protected void enableUI() {
		super.enableUI();
		// enable the Buttons, when UI has ENABLED
		if (btnCheckBorad != null && !btnCheckBorad.isDisposed()) {

			btnCheckBorad.setEnabled(true);
		}

	}

	@Override
	public void started(FastbootEvent event) {
		if (event.getBurner() instanceof BoardCheckBurner) {

			// hide the TFTP label of the light view while the board check runs
			if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID) != null) {
				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID);
				if (view != null) {
					LightView lightView = (LightView) view;
					lightView.getTftplbl().setVisible(false);
				}
			}

			// The base class handles the start first; the button is then disabled only when the
			// event comes from this panel's burner.
			super.started(event);
			if (event.getBurner() == getBurner()) {
				btnCheckBorad.setEnabled(false);
			}

			if (textInfo.isDisposed())
				return;
			// Resets the text to the start header on every start, clearing the previous result.
			textInfo.setText(Messages.BoardCheckComposite_CheckBorad_StartInfo + ":\r\n");
		}
	}

	@Override
	public void finished(FastbootEvent event) {
		if (event.getBurner() instanceof BoardCheckBurner) {
			// The UI is enabled for a finish from any BoardCheckBurner; the button itself is
			// re-enabled only for this panel's own burner.
			enableUI();
			if (event.getBurner() == getBurner()) {
				btnCheckBorad.setEnabled(true);
			}
			// Only CHECK events with a non-empty message reach updateTextInfo; everything else
			// stops after the UI is enabled again.
			if (event.getType() != EventType.CHECK)
				return;
			String message = event.getMessage();
			if (message == null || message.trim().length() == 0) {
				return;
			}
			updateTextInfo(message);
		}
	}
}
