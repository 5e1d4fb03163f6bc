/*
 * Base SWT composite for one burner's page. Subclasses supply the layout and controls through
 * createLayout and createContents, which the constructor calls before registering the composite as
 * a listener on the progress monitor. The burn, erase, eraseAll and upload actions check the
 * burner's preconditions, ask for JTAG confirmation where needed, tag the monitor's event with the
 * burner and hand the monitor to the burner; when an action stops early, enableButtons lets the
 * subclass restore its controls. The started and finished callbacks reveal the console, disable
 * and re-enable the parent, and on completion show a result dialog built from the event type and
 * outcome.
 */
package com.quanenix.burn.ui;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IErasable;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.define.IUploadable;
import com.quanenix.burn.model.devices.IUIAdapter;
import com.quanenix.burn.model.devices.IUIAdapterable;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.burners.PartitionBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public abstract class BurnComposite extends Composite implements IFastbootEventListener, IUIAdapterable {

	/**
	 * Localized labels shared by subclasses for their buttons and fields.
	 */
	protected final static String LABEL_BURN = Messages.BurnComposite_Burn_Text;
	protected final static String LABEL_DDRCHECK = Messages.BurnComposite_DdrCheck_Text;
	protected final static String LABEL_UPLOAD = Messages.BurnComposite_Upload_Text;
	protected final static String LABEL_ERASE = Messages.BurnComposite_Erase_Text;
	protected final static String LABEL_FALSH_TYPE = Messages.BurnComposite_LABEL_FALSHTYPE;
	protected final static String LABEL_FALSH_ID = Messages.BurnComposite_LABEL_FALSHID;
	protected final static String LABEL_BROWSE = Messages.BurnComposite_Browse_Text;
	protected final static String LABEL_SAVE = Messages.BurnComposite_Save_Text;
	protected final static String LABEL_FILE = Messages.BurnComposite_LABEL_FILE;
	protected final static String LABEL_CREATE_USB_PACKAGE = Messages.BurnComposite_Create_Usb_Package_Text;
	protected final static String LABEL_MAKE_NAND_IMAGE = Messages.PartitionComposite_Button_MakeNandImage;
	private IUIAdapter adapter;

	/**
	 * The burner this page drives; the actions and setUIAdapter dereference it and its burn
	 * context without a null check.
	 */
	protected IBurner burner;

	public BurnComposite(Composite parent, int style, IBurner burner) {
		super(parent, style);
		this.burner = burner;
		// createLayout and createContents run from this constructor, so in a subclass they run
		// before that subclass's field initializers and constructor body. The layout goes through
		// _setLayout because the public setLayout is a final no-op.
		_setLayout(createLayout());
		createContents(this);
		// The monitor is a constant from IFastbootProgressMonitor, so every composite registers on
		// the same one and hears events from every burner, not only its own.
		IFastbootProgressMonitor monitor = getProgressMonitor();
		monitor.addListener(this);
	}

	/**
	 * Builds the composite exactly as the three-argument constructor does.
	 */
	public BurnComposite(Composite parent, int style, IBurner burner, TabItem tabItem) {
		super(parent, style);
		this.burner = burner;
		_setLayout(createLayout());
		createContents(this);
		IFastbootProgressMonitor monitor = getProgressMonitor();
		monitor.addListener(this);
	}

	private void _setLayout(Layout layout) {
		super.setLayout(layout);
	}

	/**
	 * Shows an information dialog and returns false when the burner transfers over Usb2I2c; every
	 * other transfer way returns true with no dialog.
	 */
	protected boolean isErase() {
		IBurner burner = getBurner();
		TransferWay transferWay = burner.getBurnContext().getTransferWay();

		if (transferWay.equals(TransferWay.Usb2I2c)) {
			MessageDialog.openInformation(this.getShell(), "BurnTool", Messages.I2C_UPGRADE_NOT_SUPPORT_ERASE);

			return false;
		} else {
			return true;
		}
	}

	/**
	 * A confirmation is asked only on chip branch series 0 with a JTAG transfer mode; otherwise
	 * the result is true without a dialog, and false means the user cancelled.
	 */
	protected boolean startInfo() {
		boolean isStart = true;

		if (FastbootView.isChipBranchSeries0() && ToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
			isStart = MessageDialog.openConfirm(getShell(), Messages.FASTBOOT_MessageDialog_Title, Messages.ERROR_INFO_Start_JTAG);
		}

		return isStart;
	}

	/**
	 * Order: pre-burn check, then JTAG confirmation, then the burn. Either refusal calls
	 * enableButtons so the controls the caller disabled come back.
	 */
	protected void burn() {
		IBurner burner = getBurner();

		if (checkStatus(burner.checkBeforeBurn())) {
			if (!startInfo()) {
				enableButtons();

				return;
			}

			IFastbootProgressMonitor monitor = getProgressMonitor();
			// Tagging the shared event with this burner lets finished tell whether a result
			// belongs to this page.
			monitor.getEvent().setBurner(getBurner());
			burner.burn(monitor);
		} else {
			enableButtons();
		}
	}

	/**
	 * Hook for subclasses to re-enable their action buttons when an action stops before starting;
	 * does nothing here.
	 */
	protected void enableButtons() {
	}

	/**
	 * The CANCEL_STATUS singleton (compared by identity) gives false with no dialog; null or an OK
	 * status gives true; any other status shows its message in a warning and gives false.
	 */
	protected boolean checkStatus(IStatus status) {
		if (status == Status.CANCEL_STATUS) {
			return false;
		}

		boolean valid = (status == null || status.isOK());

		if (!valid) {
			MessageDialog.openWarning(getShell(), Messages.FASTBOOT_MessageDialog_Title, status.getMessage());
		}

		return valid;
	}

	protected abstract void createContents(Composite parent);

	protected abstract Layout createLayout();

	protected boolean isAlertWhenDone() {
		return FastbootPreferences.isDialogOn();
	}

	/**
	 * Burners that are not IErasable are ignored. An EmmcBurner starts erasing right after the
	 * confirmation; every other erasable burner must also pass checkBeforeErase.
	 */
	protected void erase() {
		IBurner burner = getBurner();

		if (burner instanceof IErasable) {
			IErasable eraseable = (IErasable) burner;

			if (!startInfo()) {
				enableButtons();

				return;
			}

			// eMMC burners erase without the pre-erase check
			if (getBurner() instanceof EmmcBurner) {
				IFastbootProgressMonitor monitor = getProgressMonitor();
				monitor.getEvent().setBurner(getBurner());
				eraseable.erase(monitor);
			} else {
				boolean valid = checkStatus(eraseable.checkBeforeErase());

				if (valid) {
					IFastbootProgressMonitor monitor = getProgressMonitor();
					monitor.getEvent().setBurner(getBurner());
					eraseable.erase(monitor);
				} else {
					enableButtons();
				}
			}
		}
	}

	protected void eraseAll() {
		IBurner burner = getBurner();

		if (burner instanceof IErasable) {
			IErasable eraseable = (IErasable) burner;
			if (!startInfo()) {
				enableButtons();

				return;
			}

			TransferWay transferWay = burner.getBurnContext().getTransferWay();

			// Erase-all is refused for GPT transfers, with a warning and the buttons restored.
			if (transferWay == TransferWay.GPT) {
				MessageDialog.openWarning(getShell(), Messages.FASTBOOT_MessageDialog_Title, Messages.AddressComposite_Gpt_NotSupport_EraseAll);
				enableButtons();

				return;
			}

			IFastbootProgressMonitor monitor = getProgressMonitor();

			// eMMC burners use a plain erase instead of erase-all
			if (getBurner() instanceof CommonBurner) {
				monitor.getEvent().setBurner(getBurner());
				eraseable.eraseAll(monitor);
			} else if (getBurner() instanceof EmmcBurner) {
				monitor.getEvent().setBurner(getBurner());
				eraseable.erase(monitor);
			} else {
				monitor.getEvent().setBurner(getBurner());
				eraseable.eraseAll(monitor);
			}
		}
	}

	public IBurner getBurner() {
		return burner;
	}

	/**
	 * Lazily picks the command-line monitor when ToolUtils reports command-line mode, otherwise
	 * the composite monitor; the choice is cached in progressMonitor.
	 */
	public IFastbootProgressMonitor getProgressMonitor() {
		if (progressMonitor == null) {
			if (ToolUtils.isCmdLine()) {
				progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
			} else {
				progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
			}
		}
		return progressMonitor;
	}

	/**
	 * Stays null until the first getProgressMonitor call, so read it through that method.
	 */
	protected IFastbootProgressMonitor progressMonitor;

	@Override
	public void updateLength(long length) {
	}

	@Override
	public final void setLayout(Layout layout) {
	}

	/**
	 * Like burn, but for IUploadable burners. Any status with CANCEL severity, not only the
	 * CANCEL_STATUS singleton, ends the upload quietly with the buttons restored, before
	 * checkStatus could warn about it.
	 */
	protected void upload() {
		IBurner burner = getBurner();
		if (burner instanceof IUploadable) {
			IUploadable uploadable = (IUploadable) burner;
			if (!startInfo()) {
				enableButtons();

				return;
			}

			IStatus checkBeforeUpload = uploadable.checkBeforeUpload();

			if (checkBeforeUpload != null && (checkBeforeUpload.getSeverity() == IStatus.CANCEL)) {
				enableButtons();
				return;
			}

			boolean valid = checkStatus(checkBeforeUpload);

			if (valid) {
				IFastbootProgressMonitor monitor = getProgressMonitor();
				monitor.getEvent().setBurner(getBurner());
				uploadable.upload(monitor);
			} else {
				enableButtons();
			}
		}
	}

	/**
	 * Every registered composite runs this, whatever burner the event carries. The console view is
	 * restored, or opened if absent (a failure to open is ignored), and then the parent is
	 * disabled so no other action can start meanwhile.
	 */
	@Override
	public void started(FastbootEvent event) {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		final IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();

		final IViewPart findView = activePage.findView("org.eclipse.ui.console.ConsoleView");
		if (findView != null) {
			activePage.setPartState(activePage.getReference(findView), IWorkbenchPage.STATE_RESTORED);
		} else {
			try {
				activePage.showView("org.eclipse.ui.console.ConsoleView");
			} catch (PartInitException e) {
			}
		}

		disableUI();
	}

	protected void disableUI() {
		// Disabling the parent rather than this composite blocks the sibling controls too; skipped
		// once disposed.
		if (!isDisposed() && getParent() != null) {
			getParent().setEnabled(false);
		}
	}

	@Override
	public void finished(FastbootEvent event) {
		// The UI is re-enabled before the ownership check, so every page recovers whichever burner
		// finished; only the page whose burner matches the event shows a dialog, and only with the
		// done-alert preference on.
		enableUI();

		if (event.getBurner() != getBurner()) {
			return;
		}

		if (isAlertWhenDone()) {
			String message = null;

			EventType type = event.getType();
			if (type == null) {
				return;
			}

			// A cancellation shows its dialog at once, with a fixed text when the event carries no
			// message.
			if (event.isUserCanceled()) {
				message = event.getMessage();
				if (message == null) {
					message = "User Cancelled!";
				}

				IDEHelper.preOpenDialog();
				MessageDialog.openInformation(this.getShell(), Messages.FASTBOOT_MessageDialog_Title, message);

				return;
			}

			// A null result (an event type not mapped below, or a failed image creation with no
			// message) shows no dialog.
			message = getMessageForAllEvent(event, message, type);
			if (message != null) {
				IDEHelper.preOpenDialog();

				final String tipsMessage = message;
				if (event.isSuccess()) {
					// Result dialogs are posted with asyncExec so they open after this listener
					// returns: information on success, error on failure.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openInformation(BurnComposite.this.getShell(), Messages.FASTBOOT_MessageDialog_Title, tipsMessage);
						}
					});
				} else {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(BurnComposite.this.getShell(), Messages.FASTBOOT_MessageDialog_Title, tipsMessage);
						}
					});
				}
			}
		}
	}

	/**
	 * Picks the builder for the event type; any other type returns the incoming message unchanged,
	 * which the caller passes as null.
	 */
	private String getMessageForAllEvent(FastbootEvent event, String message, EventType type) {
		if (type == EventType.BURN) {
			message = getMessaageForBurn(event);
		} else if (type == EventType.ERASE) {
			message = getMessageForErase(event);
		} else if (type == EventType.UPLOAD) {
			message = getMessageForUpload(event);
		} else if (type == EventType.CREATE_IMAGE) {
			message = getMessageForCreateImage(event);
		} else if (type == EventType.CREATE_USB_PACKAGE) {
			message = getMessageForCreateUSB(event);
		}
		return message;
	}

	/**
	 * Success always uses the fixed success text; a failure keeps the event's own message and
	 * falls back to the fixed failure text only when that is null. The upload, erase and burn
	 * builders follow the same rule.
	 */
	private String getMessageForCreateUSB(FastbootEvent event) {
		String message = event.getMessage();

		if (event.isSuccess()) {
			message = Messages.BurnComposite_Create_Usb_Package_Success;
		} else if (message == null) {
			message = Messages.BurnComposite_Create_Usb_Package_Failed;
		}
		return message;
	}

	private String getMessageForCreateImage(FastbootEvent event) {
		String message = event.getMessage();

		// Unlike the other builders, a failure here has no fallback text, so a null event message
		// stays null.
		if (event.isSuccess()) {
			message = Messages.BurnComposite_Create_Image_Success;
		}
		return message;
	}

	private String getMessageForUpload(FastbootEvent event) {
		String message = event.getMessage();

		if (event.isSuccess()) {
			message = Messages.BurnComposite_Upload_Message_Success;
		} else if (message == null) {
			message = Messages.BurnComposite_Upload_Message_Failed;
		}

		return message;
	}

	private String getMessageForErase(FastbootEvent event) {
		String message = event.getMessage();

		if (event.isSuccess()) {
			message = Messages.BurnComposite_Erase_Message_Success;
		} else if (message == null) {
			message = Messages.BurnComposite_Erase_Message_Failed;
		}

		return message;
	}

	private String getMessaageForBurn(FastbootEvent event) {
		String message = event.getMessage();

		if (event.isSuccess()) {
			String totalBurnTime = event.getTotalBurnTime();
			// only partition and eMMC burners report the burning time
			boolean isPartition = event.getBurner() instanceof PartitionBurner || event.getBurner() instanceof EmmcBurner;
			if (isPartition) {
				// A time string counts only when non-empty; e.g. "12.5s" yields the
				// success-and-time text, then "12.5s", then a period.
				boolean totalBurnTimeVaild = totalBurnTime != null && !totalBurnTime.equalsIgnoreCase("");
				if (totalBurnTimeVaild) {// show the time cost
					message = Messages.BurnComposite_Burn_Message_Success_And_Time + totalBurnTime + ".";
				} else {
					message = Messages.BurnComposite_Burn_Message_Success;
				}
			} else {
				message = Messages.BurnComposite_Burn_Message_Success;
			}
		} else if (message == null) {
			message = Messages.BurnComposite_Burn_Message_Failed;
		}

		return message;
	}

	/**
	 * Counterpart of disableUI; re-enables the parent while this composite is still alive.
	 */
	protected void enableUI() {
		if (!isDisposed() && getParent() != null) {
			getParent().setEnabled(true);
		}
	}

	@Override
	public void hightLight(List<PartitionItem> parts) {
	}

	@Override
	public IUIAdapter getUIAdapter() {
		return adapter;
	}

	@Override
	public void setUIAdapter(IUIAdapter adapter) {
		// The adapter is also handed to the burner's context, so burner-side code sees the same
		// adapter.
		this.adapter = adapter;
		burner.getBurnContext().setUIAdapter(adapter);
	}
}
