package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.PartitionBurner;
import com.quanenix.burn.perspectives.FastbootPerspective;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.burn.views.LightView;
import com.quanenix.platform.api.IDeviceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.osgi.framework.BundleContext;

/**
 * Runs inside the launched platform (test fragment com.quanenix.burn.tabtests, see BurnTabsIT): opens the burn
 * perspective and works the tabs as a user does on the files in tabs/ of the instance area, pressing their buttons;
 * writes what they showed (result fields, the DDR0/DDR1 panel, the LightView lights, the dialogs, closed as they come)
 * to tabs-probe.txt in the instance area, then closes the workbench. Chip DemoNand over serial: CheckSum, the
 * partition tab's Pro-USB package and burn, then DDR check; chip DemoEmmc: board check; chip DemoFlasher:
 * upload; chip DemoUsb: a DDR burn cancelled from its progress dialog.
 */
public class BurnTabsProbe implements IStartup {

	/**
	 * Matches labels such as "DQ10 Fail" and captures the DQ name.
	 */
	private static final Pattern FAILED_DQ = Pattern.compile("(DQ\\d+) Fail$");

	private final List<String> report = new ArrayList<>();
	private Display display;
	private Path dir;

	@Override
	public void earlyStartup() {
		display = PlatformUI.getWorkbench().getDisplay();
		// The probe works on a thread of its own and reaches widgets only through ui(). That
		// leaves the UI thread free to run the dialogs the probe waits for and closes.
		new Thread(this::run, "burn tabs probe").start();
	}

	private void run() {
		try {
			// The instance area is the -data folder, where the IT puts tabs/ and reads
			// tabs-probe.txt from.
			dir = Path.of(Platform.getInstanceLocation().getURL().getPath());
			// Early startup can run before a workbench window exists.
			while (ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()) == null) {
				Thread.sleep(500);
			}
			ui(() -> PlatformUI.getWorkbench().showPerspective(FastbootPerspective.FASTBOOT_PERSPECTIVE_ID,
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
			transferWay(Messages.FastbootView_TransferWay_Serial);
			checkSum();
			proUsb();
			ddrCheck();
			device("DemoEmmc");
			boardCheck();
			device("DemoFlasher");
			upload();
			device("DemoUsb");
			ddrBurnCancel();
		} catch (Throwable e) {
			report.add("error " + e);
			e.printStackTrace();
		} finally {
			try {
				Files.write(dir.resolve("tabs-probe.txt"), report);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This thread is not the UI thread, so the close is posted to the display.
			display.asyncExec(() -> PlatformUI.getWorkbench().close());
		}
	}

	/** CheckSum tab: a file of odd length, then each algorithm on tabs/sum.bin. */
	private void checkSum() throws Exception {
		CheckSumComposite tab = tab(CheckSumComposite.class);
		Combo algorithm = ui(() -> find(tab, Combo.class, c -> true).get(0));
		// The editable Text holds the file path; the read-only one shows the result.
		Text file = ui(() -> find(tab, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0).get(0));
		Text result = ui(() -> find(tab, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) != 0).get(0));
		Button check = button(tab, Messages.FastbootView_TabCheckSum);
		// Toggling from index 0 gives indices 1, 0, 1, so odd.bin and the last sum.bin use one
		// algorithm and the first sum.bin uses the other.
		for (String name : new String[] { "odd.bin", "sum.bin", "sum.bin" }) {
			ui(() -> {
				file.setText(dir.resolve("tabs").resolve(name).toString());
				algorithm.select(1 - algorithm.getSelectionIndex());
				return null;
			});
			press(check);
			waitJobs();
			report.add("checksum " + name + " " + ui(algorithm::getText) + " '" + ui(result::getText) + "'");
		}
	}

	/** DDR check tab on tabs/boot.bin: the DDR0/DDR1 panel it draws. */
	private void ddrCheck() throws Exception {
		DdrCheckComposite tab = tab(DdrCheckComposite.class);
		ui(() -> {
			find(tab, Text.class, t -> true).get(0).setText(dir.resolve("tabs/boot.bin").toString());
			return null;
		});
		press(button(tab, Messages.BurnComposite_DdrCheck_Text));
		waitJobs();
		ui(() -> {
			// One hyperlink per DDR panel; its sibling labels hold that panel's lines. "DQn Fail"
			// labels are collected as failures, and labels ending " Pass" are left out. "DQ :Pass"
			// has no space before Pass, so it is kept.
			for (ImageHyperlink link : find(tab, ImageHyperlink.class, l -> l.getText().startsWith("DDR"))) {
				List<String> labels = new ArrayList<>();
				List<String> failed = new ArrayList<>();
				for (Label label : find(link.getParent(), Label.class, l -> true)) {
					Matcher dq = FAILED_DQ.matcher(label.getText());
					if (dq.find()) {
						failed.add(dq.group(1));
					} else if (!label.getText().endsWith(" Pass")) {
						labels.add(label.getText());
					}
				}
				// The link icon's colour is the panel's overall state.
				report.add("ddr " + link.getText() + " " + colour(link.getImage()) + " " + String.join("|", labels)
						+ " failed " + failed);
			}
			return null;
		});
	}

	/**
	 * Partition tab: loads tabs/table.xml, runs what "Create Pro-USB package" runs once its file dialog chose tabs/out,
	 * then burns the table.
	 */
	private void proUsb() throws Exception {
		PartitionComposite tab = tab(PartitionComposite.class);
		ui(() -> {
			// Loads the table as pressing Enter in the field does.
			tab.tableFileText.setText(dir.resolve("tabs/table.xml").toString());
			tab.handleEnterOnTableFileText();
			PartitionBurner burner = (PartitionBurner) tab.getBurner();
			report.add("pro-usb table " + burner.getChildren().size() + " check " + burner.checkBeforeMakePro()
					+ " last " + burner.checkLastPartition(burner.getChildren()));
			// Sets up the UI and monitor, then calls handleCreateProUsb directly, skipping the
			// file dialog with tabs/out as its answer.
			tab.disableUI();
			IFastbootProgressMonitor monitor = tab.getProgressMonitor();
			monitor.getEvent().setBurner(tab.getBurner());
			tab.handleCreateProUsb(monitor, Files.createDirectories(dir.resolve("tabs/out")).toString(),
					"Pro_usb.zip");
			return null;
		});
		waitJobs();
		press(button(tab, Messages.BurnComposite_Burn_Text));
		waitJobs();
	}

	/** The view's transfer way of that text, as a click on its radio button. */
	private void transferWay(String text) throws Exception {
		ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			Composite view = ((FastbootView) page.findView(FastbootView.ID)).getTabFolder().getParent();
			// setSelection sends no event, so only the radio button that ends up selected gets a
			// Selection, as a click would send.
			for (Button way : find(view, Button.class, b -> (b.getStyle() & SWT.RADIO) != 0)) {
				way.setSelection(text.equals(way.getText()));
				if (way.getSelection()) {
					way.notifyListeners(SWT.Selection, new Event());
				}
			}
			return null;
		});
	}

	/** Board check tab (chip DemoEmmc): its text and the LightView lights. */
	private void boardCheck() throws Exception {
		BoradCheckComposite tab = tab(BoradCheckComposite.class);
		press(button(tab, Messages.BoardCheckComposite_CheckBorad_Button));
		waitJobs();
		ui(() -> {
			// The multi-line text is folded with " | " to fit one report line; the IT looks for
			// "SDK Version: 1.0.0 | Reg Name: DDR".
			report.add("board " + find(tab, Text.class, t -> true).get(0).getText().replaceAll("\\s*\r?\n\\s*", " | "));
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			LightView view = (LightView) page.findView(LightView.ID);
			for (ImageHyperlink light : find(view.getComposite(), ImageHyperlink.class, l -> true)) {
				report.add("light " + light.getText() + " " + colour(light.getImage()));
			}
			return null;
		});
	}

	/** Upload tab (chip DemoFlasher): the first 4K of the flash into tabs/up.bin. */
	private void upload() throws Exception {
		UploadCompsite tab = tab(UploadCompsite.class);
		ui(() -> {
			List<Text> fields = find(tab, Text.class, t -> true);
			// Fields in order: target file, flash start, length (0x1000 = 4K).
			fields.get(0).setText(dir.resolve("tabs/up.bin").toString());
			fields.get(1).setText("0x0");
			fields.get(2).setText("0x1000");
			return null;
		});
		press(button(tab, Messages.uploadImage));
		waitJobs();
	}

	/**
	 * DDR tab (chip DemoUsb over USB non-nude): a burn on tabs/ polls the board until it is cancelled, here by the
	 * Cancel of its progress dialog.
	 */
	private void ddrBurnCancel() throws Exception {
		DdrComposite tab = tab(DdrComposite.class);
		// DemoUsb's burn runs over USB non-nude.
		transferWay(Messages.FastbootView_TransferWay_UsbNonNude);
		ui(() -> {
			find(tab, Text.class, t -> true).get(0).setText(dir.resolve("tabs").toString());
			return null;
		});
		press(button(tab, Messages.DdrComposite_StartBurn));
		Button cancel = null;
		// Polls for up to 100 × 200 ms = 20 s for a visible shell with a Cancel button.
		for (int i = 0; i < 100 && cancel == null; i++) {
			Thread.sleep(200);
			cancel = ui(() -> {
				for (Shell shell : display.getShells()) {
					List<Button> found = find(shell, Button.class, b -> IDialogConstants.CANCEL_LABEL.equals(b.getText()));
					if (shell.isVisible() && !found.isEmpty()) {
						return found.get(0);
					}
				}
				return null;
			});
		}
		report.add("ddr burn progress dialog " + (cancel != null));
		if (cancel != null) {
			press(cancel);
		}
		waitJobs();
		boolean running = false;
		// After the cancel and waitJobs, any user job still present means the burn did not stop.
		for (Job job : Job.getJobManager().find(null)) {
			running |= job.isUser();
		}
		report.add("ddr burn running " + running);
	}

	private void device(String chip) throws Exception {
		ui(() -> {
			BundleContext context = Activator.getDefault().getBundle().getBundleContext();
			context.getService(context.getServiceReference(IDeviceManager.class)).setCurrentDevice(chip);
			return null;
		});
		// Switching chips can rebuild the tabs or open dialogs, so the probe waits for them to
		// settle.
		waitJobs();
	}

	/** Selects the tab of the given composite in FastbootView (once the view shows it), as a click on it does. */
	private <T extends Control> T tab(Class<T> type) throws Exception {
		// Right after a chip switch the tab may not be there yet: retries for 100 × 200 ms = 20 s,
		// then fails. The class must match exactly; subclasses do not count.
		for (int i = 0; i < 100; i++) {
			T tab = ui(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				TabFolder folder = ((FastbootView) page.findView(FastbootView.ID)).getTabFolder();
				for (TabItem item : folder.getItems()) {
					if (item.getControl().getClass() == type) {
						folder.setSelection(item);
						Event e = new Event();
						e.item = item;
						// setSelection sends no event, so the Selection a click would send is sent
						// by hand.
						folder.notifyListeners(SWT.Selection, e);
						return type.cast(item.getControl());
					}
				}
				return null;
			});
			if (tab != null) {
				return tab;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("no tab " + type.getSimpleName());
	}

	private Button button(Composite parent, String text) throws Exception {
		// The first button with exactly this text; get(0) throws if there is none.
		return ui(() -> find(parent, Button.class, b -> text.equals(b.getText())).get(0));
	}

	/** Presses the button later, so that the dialogs it opens do not hold the probe. */
	private void press(Button button) {
		// A synchronous press would block the probe until any modal dialog it opens is closed, and
		// only waitJobs closes them.
		display.asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	/** Waits until no user job runs and no dialog comes any more, reporting and closing the message dialogs. */
	private void waitJobs() throws Exception {
		// Gives up after 60 s. Otherwise it needs 8 polls in a row (about 800 ms) with no dialog
		// and no user job.
		long end = System.currentTimeMillis() + 60_000;
		int quiet = 0;
		while (quiet < 8 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			boolean dialog = ui(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						List<String> labels = new ArrayList<>();
						// Only labels with text, so the dialog's message is reported without its
						// icon label.
						for (Label label : find(shell, Label.class, l -> !l.getText().isEmpty())) {
							labels.add(label.getText());
						}
						report.add("dialog " + shell.getText() + ": " + String.join(" ", labels));
						((MessageDialog) shell.getData()).close();
						// One dialog per poll; returning true resets the quiet count, so any
						// dialog it opens in turn is caught too.
						return true;
					}
				}
				return false;
			});
			boolean busy = false;
			for (Job job : Job.getJobManager().find(null)) {
				busy |= job.isUser();
			}
			quiet = dialog || busy ? 0 : quiet + 1;
		}
	}

	/**
	 * Runs the task on the UI thread and hands back its result or rethrows its exception on the
	 * probe thread; the array carries both out of the lambda.
	 */
	private <T> T ui(Callable<T> task) throws Exception {
		Object[] result = new Object[2];
		display.syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Depth-first through all nested composites; the parent itself is never included.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type, Predicate<T> which) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && which.test(type.cast(c))) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type, which));
			}
		}
		return found;
	}

	/** The colour of a light icon (its centre pixel). */
	private static String colour(Image image) {
		if (image == null) {
			return "none";
		}
		ImageData data = image.getImageData();
		RGB rgb = data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2));
		if (rgb.red > 200 && rgb.green > 200 && rgb.blue > 200) {
			return "white";
		}
		if (rgb.green > rgb.red) {
			return "green";
		}
		return rgb.green > 150 ? "yellow" : "red";
	}
}
