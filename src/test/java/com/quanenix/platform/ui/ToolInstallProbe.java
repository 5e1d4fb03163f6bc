package com.quanenix.platform.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Tool;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.tool.InstallToolAction;
import com.quanenix.platform.ui.tool.ToolDetialDialog;

/**
 * Runs inside the launched platform (test fragment com.quanenix.platform.ui.tooltests, see ToolInstallIT): once the
 * window is up it writes to tool-probe.txt in the instance area the installed tools (ToolManager and
 * ToolDetialDialog) and the current chip's tools; if the instance area holds install/*.zip it first installs each
 * through the tools menu's InstallToolAction, driving its wizard, and writes what the wizard and the dialogs said.
 * Then it closes the workbench.
 */
public class ToolInstallProbe implements IStartup {

	/**
	 * One entry per line of tool-probe.txt, in the order the steps ran.
	 */
	private final List<String> report = new ArrayList<>();

	@Override
	public void earlyStartup() {
		// earlyStartup is called off the UI thread, so all widget work is moved onto it.
		Display.getDefault().asyncExec(this::check);
	}

	private void check() {
		Display display = Display.getCurrent();
		// Cast to the internal WorkbenchWindow to reach its menu manager.
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			// Tries again every 500 ms until a workbench window is active.
			display.timerExec(500, this::check);
			return;
		}
		try {
			// The instance area, the same workspace folder the test reads the report from.
			Path dir = Path.of(Platform.getInstanceLocation().getURL().getPath());
			Path install = dir.resolve("install");
			if (Files.isDirectory(install)) {
				InstallToolAction action = null;
				// Finds the install action among the tools menu's contributions; the last match
				// wins.
				for (IContributionItem item : window.getMenuManager().findMenuUsingPath("tools").getItems()) {
					if (item instanceof ActionContributionItem
							&& ((ActionContributionItem) item).getAction() instanceof InstallToolAction) {
						action = (InstallToolAction) ((ActionContributionItem) item).getAction();
					}
				}
				try (var files = Files.list(install)) {
					// Sorted order makes the numeric prefixes set the install order. The driver is
					// queued before run so it fires while the wizard is open, and it retries until
					// a wizard shell is visible.
					for (Path zip : files.sorted().toList()) {
						display.timerExec(200, () -> driveWizard(zip.toString()));
						action.run();
					}
				}
			}
			IToolManager manager = PlatformCoreActivator.getDefault().getToolManager();
			for (ToolDescriptor tool : manager.collectFeatureTools(manager.getInstalledToolIUs())) {
				// Opened without blocking so its text fields can be read straight away, then
				// closed again.
				ToolDetialDialog details = new ToolDetialDialog(window.getShell(), tool);
				details.setBlockOnOpen(false);
				details.open();
				List<String> fields = new ArrayList<>();
				// Field values in widget-tree order, joined with '|', e.g. Test Tool|1.0.0|Tool
				// maker|20240102.
				for (Text t : texts(details.getShell())) {
					fields.add(t.getText());
				}
				report.add("installed " + tool.getId() + " " + tool.getVersion() + " details " + String.join("|", fields));
				details.close();
			}
			// Cast to the implementation for initChipsData.
			DeviceManager devices = (DeviceManager) DeviceManager.getInstance();
			for (Chip chip : devices.initChipsData().getChips()) {
				// Only the current chip's tools are reported.
				if (chip.getName().equals(devices.getCurrentDevice())) {
					for (Tool tool : chip.getToolList()) {
						report.add("chip tool " + tool.getId() + " " + tool.getName());
					}
				}
			}
			Files.write(dir.resolve("tool-probe.txt"), report);
		} catch (Exception e) {
			// On failure the report is not written, but the workbench is still closed so the
			// launch ends.
			e.printStackTrace();
		}
		// Closing the workbench ends gui.sh, which lets launch return.
		PlatformUI.getWorkbench().close();
	}

	/** Fills the wizard's package field with zip, reports the page's error, goes on to Finish when it has none. */
	private void driveWizard(String zip) {
		// Polls every 200 ms until the wizard's shell is visible.
		Shell shell = shell(WizardDialog.class);
		if (shell == null) {
			Display.getCurrent().timerExec(200, () -> driveWizard(zip));
			return;
		}
		WizardDialog dialog = (WizardDialog) shell.getData();
		WizardPage page = (WizardPage) dialog.getCurrentPage();
		// The first text field takes the package path; the second shows the name read from it.
		// setText raises Modify, and the page's error and completion are read straight after.
		List<Text> fields = texts((Composite) page.getControl());
		fields.get(0).setText(zip);
		report.add("wizard " + Path.of(zip).getFileName() + " error " + page.getErrorMessage() + " name "
				+ fields.get(1).getText() + " complete " + page.isPageComplete());
		// A refused package is cancelled, which closes the wizard and lets the next file in
		// check's loop start.
		if (page.getErrorMessage() != null) {
			press(shell, b -> IDialogConstants.CANCEL_LABEL.equals(b.getText()));
			return;
		}
		// Next leads to the license page, whose first text field holds the license.
		press(shell, b -> IDialogConstants.NEXT_LABEL.equals(b.getText()));
		report.add("license " + texts((Composite) dialog.getCurrentPage().getControl()).get(0).getText());
		// The first check box in the shell is the agreement. setSelection does not notify
		// listeners, so a Selection event is sent by hand to let the page become complete.
		Button agree = find(shell, b -> (b.getStyle() & SWT.CHECK) != 0);
		agree.setSelection(true);
		agree.notifyListeners(SWT.Selection, new Event());
		// The closing message appears only after Finish, so its closer is queued before the press.
		Display.getCurrent().timerExec(200, this::closeMessage);
		press(shell, b -> IDialogConstants.FINISH_LABEL.equals(b.getText()));
	}

	/** Reports and closes the message the install ends with. */
	private void closeMessage() {
		// Polls every 200 ms until a message dialog is visible.
		Shell shell = shell(MessageDialog.class);
		if (shell == null) {
			Display.getCurrent().timerExec(200, this::closeMessage);
			return;
		}
		// Shell title, then the text of all its labels run together.
		report.add("message " + shell.getText() + ": " + labels(shell));
		((MessageDialog) shell.getData()).close();
	}

	/**
	 * JFace sets each dialog shell's data to its window, so the dialog's class identifies the
	 * shell; returns the first visible match, or null.
	 */
	private Shell shell(Class<?> dialog) {
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.isVisible() && dialog.isInstance(shell.getData())) {
				return shell;
			}
		}
		return null;
	}

	/**
	 * Depth-first, so fields come in the order they sit in the widget tree.
	 */
	private List<Text> texts(Composite parent) {
		List<Text> texts = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Text) {
				texts.add((Text) c);
			} else if (c instanceof Composite) {
				texts.addAll(texts((Composite) c));
			}
		}
		return texts;
	}

	private String labels(Composite parent) {
		StringBuilder labels = new StringBuilder();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				labels.append(((Label) c).getText());
			} else if (c instanceof Composite) {
				labels.append(labels((Composite) c));
			}
		}
		return labels.toString();
	}

	/**
	 * Sends Selection straight to the button, as a click would.
	 */
	private void press(Shell shell, Predicate<Button> which) {
		find(shell, which).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth-first search returning the first matching button, or null.
	 */
	private Button find(Composite parent, Predicate<Button> which) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && which.test((Button) c)) {
				return (Button) c;
			}
			if (c instanceof Composite) {
				Button b = find((Composite) c, which);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
