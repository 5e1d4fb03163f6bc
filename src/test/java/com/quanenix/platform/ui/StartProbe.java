package com.quanenix.platform.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.osgi.framework.Bundle;

/**
 * Runs inside the launched platform (test fragment com.quanenix.platform.ui.tests, see ApplicationIT): once the window
 * is up it writes "OK" or what is missing to start-probe.txt (and a screenshot) in the instance area, then closes the
 * workbench.
 */
public class StartProbe implements IStartup {

	private static final String[] BUNDLES = { "com.quanenix.platform.api", "com.quanenix.platform.core",
			"com.quanenix.platform.ui", "com.quanenix.burn", "org.quanenix.tftp", "org.quanenix.preferences",
			"org.quanenix.connector.api", "org.quanenix.exceptions", "org.quanenix.console" };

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
		Display.getDefault().asyncExec(this::check);
	}

	private void check() {
		Display display = Display.getCurrent();
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			display.timerExec(500, this::check);
			return;
		}
		List<String> missing = new ArrayList<>();
		for (String id : BUNDLES) {
			Bundle bundle = Platform.getBundle(id);
			if (bundle == null || (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) == 0) {
				missing.add("bundle " + id);
			}
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null || page.getPerspective() == null || !Perspective.ID.equals(page.getPerspective().getId())) {
			missing.add("perspective " + Perspective.ID);
		}
		if (page == null || page.findView(WelcomeView.ID) == null) {
			missing.add("view " + WelcomeView.ID);
		}
		String device = PlatformUIActivator.getDefault().getDeviceManager().getCurrentDevice();
		if (!window.getShell().getText().endsWith("-" + device)) {
			missing.add("window title ending -" + device);
		}
		WorkbenchWindow ww = (WorkbenchWindow) window;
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
			Image shot = new Image(display, r.width, r.height);
			GC gc = new GC(display);
			gc.copyArea(shot, r.x, r.y);
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new org.eclipse.swt.graphics.ImageData[] { shot.getImageData() };
			loader.save(dir.resolve("start-probe.png").toString(), SWT.IMAGE_PNG);
			shot.dispose();
			Files.writeString(dir.resolve("start-probe.txt"), missing.isEmpty() ? "OK" : String.join("\n", missing));
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlatformUI.getWorkbench().close();
	}
}
