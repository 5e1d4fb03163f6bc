/*
 * Acts as a startup hook that checks the running workbench and records the result in the instance
 * area. earlyStartup queues check on the UI thread; check waits for the active window, then
 * collects a message per missing bundle, perspective, view, title, menu, tool bar item,
 * contribution or extension point into one list. It saves a screenshot and hands the same list to
 * runJobs and burnFrame, which each add a message for every job that fails. The list is written as
 * start-probe.txt ("OK" when empty) and the workbench is closed in every case; an exception before
 * that write leaves no result file.
 */
package com.quanenix.platform.ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.osgi.framework.Bundle;
import org.quanenix.preferences.ToolPreferences;
import org.quanenix.tftp.prefences.TFTPPreferences;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.internal.ToolEntryAction;
import com.quanenix.platform.ui.update.UpdateAgent;

/**
 * Runs inside the launched platform (test fragment com.quanenix.platform.ui.tests, see ApplicationIT): once the window
 * is up it writes "OK" or what is missing to start-probe.txt (and a screenshot) in the instance area, then closes the
 * workbench. After the screenshot it runs platform jobs from the window's own actions and pages (see
 * {@link #runJobs}).
 */
public class StartProbe implements IStartup {

	/**
	 * Bundles that must be at least resolved; a bundle that is only installed counts as missing.
	 */
	private static final String[] BUNDLES = { "com.quanenix.platform.api", "com.quanenix.platform.core",
			"com.quanenix.platform.ui", "com.quanenix.burn", "org.quanenix.tftp", "org.quanenix.preferences",
			"org.quanenix.connector.api", "org.quanenix.exceptions", "org.quanenix.console" };

	/**
	 * Each entry is an extension point id, one space, then the class attribute that a contribution
	 * to that point must carry.
	 */
	private static final String[] CONTRIBUTIONS = { "org.eclipse.ui.startup com.quanenix.platform.core.StartUP",
			"org.eclipse.ui.views com.quanenix.platform.ui.WelcomeView",
			"org.eclipse.ui.views com.quanenix.burn.views.FastbootView",
			"org.eclipse.ui.views com.quanenix.burn.views.LightView",
			"org.eclipse.ui.perspectives com.quanenix.burn.perspectives.FastbootPerspective",
			"org.eclipse.ui.preferencePages com.quanenix.platform.ui.ToolPreferencePage",
			"org.eclipse.ui.preferencePages com.quanenix.burn.preferences.FastbootPreferencePage",
			"org.eclipse.ui.preferencePages com.quanenix.burn.preferences.TFTPPreferencePage",
			"org.eclipse.ui.preferencePages com.quanenix.burn.preferences.JTAGPreferencePage",
			"org.eclipse.ui.preferencePages com.quanenix.burn.preferences.CommandSettingPreferencePage",
			"org.eclipse.ui.preferencePages com.quanenix.burn.preferences.ImageFillPerference",
			"org.eclipse.core.runtime.preferences com.quanenix.burn.preferences.FastbootPreferenceInitializer",
			"org.eclipse.core.runtime.preferences org.quanenix.tftp.prefences.PreferenceInitializer",
			"org.eclipse.core.runtime.preferences org.quanenix.preferences.PreferenceInitializer",
			"org.eclipse.ui.console.consoleFactories com.quanenix.burn.consoles.FastbootConsoleFactory" };

	@Override
	public void earlyStartup() {
		// earlyStartup is called off the UI thread, so the check is queued on the display's
		// thread, where widgets may be used.
		Display.getDefault().asyncExec(this::check);
	}

	private void check() {
		Display display = Display.getCurrent();
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			// Retried every 500 ms until the workbench has an active window.
			display.timerExec(500, this::check);
			return;
		}
		List<String> missing = new ArrayList<>();
		for (String id : BUNDLES) {
			Bundle bundle = Platform.getBundle(id);
			// Bitwise test of the state: any one of the three states counts as present.
			if (bundle == null || (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) == 0) {
				missing.add("bundle " + id);
			}
		}
		IWorkbenchPage page = window.getActivePage();
		// A null page counts as missing for both the perspective and the welcome view.
		if (page == null || page.getPerspective() == null || !Perspective.ID.equals(page.getPerspective().getId())) {
			missing.add("perspective " + Perspective.ID);
		}
		if (page == null || page.findView(WelcomeView.ID) == null) {
			missing.add("view " + WelcomeView.ID);
		}
		String device = PlatformUIActivator.getDefault().getDeviceManager().getCurrentDevice();
		// The current chip is expected at the end of the window title after a hyphen, for example
		// a title ending "-Hi3516".
		if (!window.getShell().getText().endsWith("-" + device)) {
			missing.add("window title ending -" + device);
		}
		WorkbenchWindow ww = (WorkbenchWindow) window;
		// The first path is the switch item for the current chip, so it also checks that the
		// device menu lists that chip.
		for (String path : new String[] { "device/switchDevice/com.quanenix.device." + device,
				"device/com.quanenix.updateDeviceList", "device/com.quanenix.currentDevice", "tools/allTools",
				"language/com.quanenix.switchEnglishLanguage" }) {
			if (ww.getMenuManager().findUsingPath(path) == null) {
				missing.add("menu " + path);
			}
		}
		if (ww.getCoolBarManager2().find("tool_entry") == null) {
			missing.add("tool bar tool_entry");
		}
		Set<String> contributed = new HashSet<>();
		for (String c : CONTRIBUTIONS) {
			// The point is the text before the first space; classes of every contribution to each
			// point go into one set, and the entry is then looked up there as "point class".
			String point = c.substring(0, c.indexOf(' '));
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
				contributed.add(point + " " + e.getAttribute("class"));
			}
			if (!contributed.contains(c)) {
				missing.add("extension " + c);
			}
		}
		if (Platform.getExtensionRegistry().getExtensionPoint("com.quanenix.platform.api.storage") == null) {
			missing.add("extension point com.quanenix.platform.api.storage");
		}
		try {
			Path dir = Path.of(Platform.getInstanceLocation().getURL().getPath());
			Rectangle r = window.getShell().getBounds();
			// The screenshot copies the screen area under the shell's bounds, so anything shown
			// over the window is captured as well.
			Image shot = new Image(display, r.width, r.height);
			GC gc = new GC(display);
			gc.copyArea(shot, r.x, r.y);
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new org.eclipse.swt.graphics.ImageData[] { shot.getImageData() };
			loader.save(dir.resolve("start-probe.png").toString(), SWT.IMAGE_PNG);
			shot.dispose();
			// The jobs run after the screenshot since they switch perspectives and chips; both
			// append their failures to missing.
			runJobs(window, dir, missing);
			burnFrame(window, missing);
			Files.writeString(dir.resolve("start-probe.txt"), missing.isEmpty() ? "OK" : String.join("\n", missing));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs in every case so the launched process ends and its exit can be checked.
		PlatformUI.getWorkbench().close();
	}

	/**
	 * The tool bar opens the burn tool and its usage is recorded, so does Tools > All Tools > BurnTool (the tool the
	 * shipped p2 profile lists as installed); the device menu switches the chip and the title
	 * follows; the platform preference page stores its values where their readers read them; the burn tool's
	 * configuration is exported through its storage contribution; the updater stand-in gets UpdateAgent's arguments.
	 */
	private void runJobs(IWorkbenchWindow window, Path dir, List<String> missing) {
		try {
			WorkbenchWindow ww = (WorkbenchWindow) window;
			// Usage record of the burn tool in the install area; its length before the click shows
			// whether the tool bar action added to it.
			File stat = new File(Platform.getInstallLocation().getURL().getPath(), "logs/BurnTool.std");
			long statLength = stat.length();
			ToolEntryAction open = null;
			// Keeps the action of the last item in tool_entry; each item is cast, so an item of
			// another kind ends the jobs with an exception entry.
			for (IContributionItem item : ((ToolBarContributionItem) ww.getCoolBarManager2().find("tool_entry"))
					.getToolBarManager().getItems()) {
				open = (ToolEntryAction) ((ActionContributionItem) item).getAction();
			}
			open.run();
			if (!"com.quanenix.burn.perspectives.FastbootPerspective".equals(window.getActivePage().getPerspective().getId())) {
				missing.add("tool bar " + open.getText() + " opens the burn perspective");
			}
			// The record must have grown and its text must end with USE_START.
			if (stat.length() <= statLength || !Files.readString(stat.toPath()).trim().endsWith("USE_START")) {
				missing.add("USE_START in " + stat);
			}

			// Back to the platform perspective, so the menu route starts from the same place as
			// the tool bar route did.
			PlatformUI.getWorkbench().showPerspective(Perspective.ID, window);
			MenuManager tools = (MenuManager) ww.getMenuManager().findMenuUsingPath("tools");
			// Fires the Show event as opening the menu would, so items the menu fills in when
			// shown exist before allTools is searched.
			tools.getMenu().notifyListeners(SWT.Show, new Event());
			IAction burnTool = null;
			for (IContributionItem item : ((MenuManager) tools.find("allTools")).getItems()) {
				// Runs every action labelled BurnTool; burnTool keeps the last one, and stays null
				// when none exists.
				if (item instanceof ActionContributionItem && "BurnTool".equals(((ActionContributionItem) item).getAction().getText())) {
					burnTool = ((ActionContributionItem) item).getAction();
					burnTool.run();
				}
			}
			if (burnTool == null || !"com.quanenix.burn.perspectives.FastbootPerspective".equals(window.getActivePage().getPerspective().getId())) {
				missing.add("Tools > All Tools > BurnTool opens the burn perspective");
			}

			String current = PlatformUIActivator.getDefault().getDeviceManager().getCurrentDevice();
			// Runs, once, the first action item whose id does not end with the current chip, that
			// is, a switch to another chip.
			for (IContributionItem item : ((MenuManager) ww.getMenuManager().findUsingPath("device/switchDevice")).getItems()) {
				if (item instanceof ActionContributionItem && !item.getId().endsWith("." + current)) {
					((ActionContributionItem) item).getAction().run();
					break;
				}
			}
			String chip = PlatformUIActivator.getDefault().getDeviceManager().getCurrentDevice();
			// The chip must have changed and the title must end with the new chip.
			if (chip.equals(current) || !window.getShell().getText().endsWith("-" + chip)) {
				missing.add("device menu switches from " + current + ", title " + window.getShell().getText());
			}

			Shell shell = new Shell(window.getShell());
			ToolPreferencePage page = new ToolPreferencePage();
			page.init(PlatformUI.getWorkbench());
			page.createControl(shell);
			// Controls in creation order: index 1 is a button that gets selected, 2 and 3 are
			// texts; performOk then stores the three values.
			List<Control> controls = controls(shell);
			((Button) controls.get(1)).setSelection(true);
			((Text) controls.get(2)).setText("9");
			((Text) controls.get(3)).setText("insmod probe.ko");
			page.performOk();
			shell.dispose();
			// Each value is read back through its own reader: the chip popup flag, the TFTP
			// timeout as 9, and the KO command with a newline appended.
			if (!((DeviceManager) DeviceManager.getInstance()).needPopupDevice() || TFTPPreferences.getTimeout() != 9
					|| !"insmod probe.ko\n".equals(ToolPreferences.getKOCommand())) {
				missing.add("preference page values: chip dialog, TFTP timeout, KO command");
			}

			// Set in the instance scope node of the burn plugin, so the check shows that export
			// reads that node.
			InstanceScope.INSTANCE.getNode("com.quanenix.burn").put("vendor.burn.tftp.speed", "2048");
			File configuration = dir.resolve("burn-configuration.xml").toFile();
			if (!PlatformCoreActivator.getDefault().getPreferenceStorageManager()
					.exportPreferences(new String[] { "com.quanenix.burn" }, configuration)
					|| !Files.readString(configuration.toPath()).contains("<Entry key=\"vendor.burn.tftp.speed\">2048<")) {
				missing.add("burn tool configuration export");
			}

			File updaterLog = new File(Platform.getInstallLocation().getURL().getPath(), "Updater.log");
			// Deleted first so the polled length only counts a log written by this update.
			updaterLog.delete();
			boolean started = UpdateAgent.INSTANCE.runUpdate(false);
			// Polls up to 50 times 100 ms, 5 s in all, for a non-empty log.
			for (int i = 0; i < 50 && updaterLog.length() == 0; i++) {
				Thread.sleep(100);
			}
			// The log must hold one line of arguments: en or cn, "Tool", one token, anything, then
			// a Resources: token, as in "en Tool a b Resources:c".
			if (!started || !updaterLog.exists() || !Files.readString(updaterLog.toPath()).matches("(en|cn) Tool \\S+ .*Resources:\\S+\\s*")) {
				missing.add("Updater.exe arguments " + (updaterLog.exists() ? Files.readString(updaterLog.toPath()) : ""));
			}
			// Removed so a later run starts without it.
			updaterLog.delete();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception ends the jobs and becomes a single entry.
			missing.add("platform jobs: " + e);
		}
	}

	/**
	 * The burn perspective shows FastbootView, the Console view with the burn consoles and, for a chip whose file says
	 * LIGHTDEBUG=1, LightView; the view follows the chip into and out of the "Flasher" layout (ChipType 0x200-0x300,
	 * the chip's name shown); closing the window while a burn runs asks first, and Cancel keeps the window.
	 */
	private void burnFrame(IWorkbenchWindow window, List<String> missing) {
		try {
			Display display = window.getShell().getDisplay();
			IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(
					"com.quanenix.burn.perspectives.FastbootPerspective", window);
			IDeviceManager devices = PlatformUIActivator.getDefault().getDeviceManager();
			Path chipFiles = Path.of(Platform.getInstallLocation().getURL().getPath(), "Resources/Common/ChipProperties");
			// Starts at the current chip, then visits chips in and out of the Flasher range; the
			// final DemoNand checks that the view leaves the Flasher layout again.
			String[] chips = { devices.getCurrentDevice(), "DemoNand", "DemoEmmc", "DemoFlasher", "DemoNand" };
			for (int i = 0; i < chips.length; i++) {
				String chip = chips[i];
				if (i > 0) {
					// The first round keeps the chip the window started with.
					devices.setCurrentDevice(chip);
				}
				String file = Files.readString(chipFiles.resolve(chip + ".txt"));
				// Expected text from the chip's file: "ChipType=0x250\n" or "ChipType=0x300 "
				// gives Flasher layout true, "ChipType=0x100\n" gives false; LightView is expected
				// when the file contains LIGHTDEBUG=1.
				String expected = "FastbootView true, Flasher layout " + file.matches("(?s).*ChipType=0x(2..|300)\\s.*")
						+ ", console org.quanenix.console.Console, LightView " + file.contains("LIGHTDEBUG=1");
				String shown = null;
				// Up to ten one-second rounds of event dispatch until the views match; the loop
				// runs at least once, so shown is set afterwards.
				for (int second = 0; second < 10 && !expected.equals(shown); second++) {
					dispatch(display);
					shown = burnViews(page, chip);
				}
				if (!shown.equals(expected)) {
					missing.add("burn perspective for chip " + chip + ": " + shown + " instead of " + expected);
				}
			}
			// With a burn marked as running, the close below must raise a confirmation dialog.
			setBurnEvent("BURN");
			boolean[] asked = { false };
			// Fires while close() waits in the dialog's loop; closing the dialog's shell dismisses
			// it without confirming.
			display.timerExec(500, () -> {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog) {
						asked[0] = true;
						shell.close();
					}
				}
			});
			// close() must return false, keeping the window, and the dialog must have been shown.
			if (PlatformUI.getWorkbench().close() || !asked[0]) {
				missing.add("closing the window while a burn runs asks first, Cancel keeps it");
			}
			// Cleared so the final close in check is not asked about.
			setBurnEvent(null);
		} catch (Exception e) {
			e.printStackTrace();
			missing.add("burn tool frame: " + e);
		}
	}

	/** What the burn perspective shows for the chip: the views that are open and the layout of FastbootView. */
	private static String burnViews(IWorkbenchPage page, String chip) throws ReflectiveOperationException {
		IViewPart view = page.findView("com.quanenix.burn.views.FastbootView");
		IViewPart console = page.findView("org.eclipse.ui.console.ConsoleView");
		// Called reflectively because the view's class lives in the burn bundle; tabs is null when
		// FastbootView is not open.
		Control tabs = view == null ? null : (Control) view.getClass().getMethod("getTabFolder").invoke(view);
		// Built in the same format as the expected text; the console part is the class name of the
		// console view's current console, or null without a console view, and Flasher layout means
		// the chip's name is on a label under the tab folder's parent.
		return "FastbootView " + (tabs != null && !tabs.isDisposed()) + ", Flasher layout "
				+ (tabs != null && shows(tabs.getParent(), chip)) + ", console "
				+ (console == null ? null : console.getClass().getMethod("getConsole").invoke(console).getClass()
						.getName())
				+ ", LightView " + (page.findView("com.quanenix.burn.views.LightView") != null);
	}

	/** Runs the event loop for a second (the views follow the chip in asynchronous runnables). */
	private static void dispatch(Display display) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
			// When no event is pending it sleeps 10 ms, so the loop does not spin for the whole
			// second.
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/** Whether the composite shows a label with the text. */
	private static boolean shows(Composite parent, String text) {
		// Depth-first search of every label in the tree under parent.
		for (Control c : parent.getChildren()) {
			if (c instanceof Label && text.equals(((Label) c).getText())
					|| c instanceof Composite && shows((Composite) c, text)) {
				return true;
			}
		}
		return false;
	}

	/** The burn tool's running operation, as its progress monitor sets it (null: none). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setBurnEvent(String type) throws Exception {
		Bundle burn = Platform.getBundle("com.quanenix.burn");
		// Classes are loaded through the burn bundle, not through this fragment's class loader.
		Class<?> eventClass = burn.loadClass("com.quanenix.burn.model.event.FastbootEvent");
		Object event = null;
		if (type != null) {
			// The raw type lets Enum.valueOf take an enum class that is known only at run time.
			Class eventType = burn.loadClass("com.quanenix.burn.model.event.EventType");
			event = eventClass.getConstructor().newInstance();
			eventClass.getMethod("setType", eventType).invoke(event, Enum.valueOf(eventType, type));
		}
		Object activator = burn.loadClass("com.quanenix.burn.Activator").getMethod("getDefault").invoke(null);
		// A null event clears the running operation.
		activator.getClass().getMethod("setEvent", eventClass).invoke(activator, event);
	}

	/** Buttons and texts of the composite, in the order they were made. */
	private static List<Control> controls(Composite parent) {
		List<Control> controls = new ArrayList<>();
		// Depth-first, so the order follows creation order along each branch; controls of other
		// kinds are skipped and composites searched.
		for (Control c : parent.getChildren()) {
			if (c instanceof Button || c instanceof Text) {
				controls.add(c);
			} else if (c instanceof Composite) {
				controls.addAll(controls((Composite) c));
			}
		}
		return controls;
	}
}
