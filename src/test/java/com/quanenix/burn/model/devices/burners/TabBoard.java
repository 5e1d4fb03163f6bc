package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Activator;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.preferences.FastbootPreferenceInitializer;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.CmdMain;
import com.quanenix.burn.views.FastbootView;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWTError;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.quanenix.tftp.tool.TFTPService;

/**
 * The board stand-in and the burn context as FastbootView sets them up for a tab: the tests run in the packaged
 * BurnToolCLI folder (the working directory, with the chip files and the stand-ins), in command-line mode so that
 * the engine loads the stand-ins from there; BOARD_DIR names the stand-in's folder for the whole JVM.
 */
final class TabBoard {

	/** libc, to change the stand-in's per-call settings (BOARD_FLASH) of this process. */
	private interface LibC extends Library {
		/**
		 * java.lang.System can only read the environment, so the board's settings are set through
		 * libc's setenv on this process's own environment; an overwrite of 1 replaces an earlier
		 * value.
		 */
		int setenv(String name, String value, int overwrite);
	}

	private static final LibC LIBC = Native.load("c", LibC.class);

	/**
	 * Read once when the class loads; without BOARD_DIR, Paths.get gets null and throws, so the
	 * class fails to initialise.
	 */
	static final Path DIR = Paths.get(System.getenv("BOARD_DIR"));

	/** The GUI's preference store as the engine sees it. */
	static IPreferenceStore prefs;
	/**
	 * The mode found before setUp switches to command-line mode, put back by tearDown.
	 */
	private static boolean cmdLine;
	private static Framework framework;

	private TabBoard() {
	}

	/**
	 * Command-line mode, and a preference store with the GUI's defaults for the engine's unguarded reads of the GUI's
	 * preferences.
	 */
	static void setUp(String chip) throws Exception {
		// The framework is static and started only once per JVM; later setUps reuse it.
		if (framework == null) {
			startPlatform();
		}
		// Saved before setCmdLine(true) below, so that tearDown restores the mode the JVM had, not
		// the one setUp forced.
		cmdLine = ToolUtils.isCmdLine();
		CmdMain.setChipName(chip);
		ToolUtils.setCmdLine(true);
		IPreferenceStore store = new PreferenceStore();
		prefs = store;
		// Each setUp gets a fresh store, so preference values set by one test do not reach the
		// next.
		Activator.setPlugin(new Activator() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
		// When the initializer fails partway, the defaults it would have set after the failing one
		// are set by hand in the catch.
		try {
			new FastbootPreferenceInitializer().initializeDefaultPreferences();
		} catch (SWTError | NoClassDefFoundError e) {
			// the colour defaults need a display; the defaults after them:
			store.setDefault("vendor.burn.config.imageFill.nand.pinSaveMode", true);
			store.setDefault("vendor.burn.tftp.crc.check", true);
			store.setDefault("vendor.burn.tftp.windowSize.open", true);
			store.setDefault("vendor.burn.config.imageFill", "0x00");
			store.setDefault("vendor.burn.config.ethact", "Auto");
		}
	}

	/**
	 * An Equinox framework (system bundle only) with the runtime on it, installed in the working directory, for the
	 * engine's calls to Platform (usage statistics, install location).
	 */
	private static void startPlatform() throws Exception {
		Map<String, String> props = new HashMap<>();
		// Fresh, empty storage on each start, so no bundle state carries over from an earlier run.
		props.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("tabs-osgi").toString());
		props.put("osgi.instance.area", "@none");
		// The install area is the working directory, the packaged folder with the chip files.
		props.put("osgi.install.area", Paths.get("").toAbsolutePath().toUri().toString());
		// Takes the first FrameworkFactory on the class path; with none, next() throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
		framework.start();
		// Starts the runtime on the system bundle's context, so the engine's Platform calls have a
		// running platform.
		InternalPlatform.getDefault().start(framework.getBundleContext());
	}

	static void tearDown() {
		Activator.setPlugin(null);
		ToolUtils.setCmdLine(cmdLine);
		// BOARD_FLASH is process-wide, so the media goes back to nand rather than leaving the last
		// test's choice to the next.
		flash("nand");
	}

	/** Empties the stand-in's folder (flash files, env, log). */
	static void clear() throws IOException {
		// Creates the folder on the first run, so listing it does not fail.
		Files.createDirectories(DIR);
		try (Stream<Path> files = Files.list(DIR)) {
			// The listing is not recursive, and Files.delete fails on a non-empty subfolder; the
			// folder is expected to hold plain files only.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.delete(p);
			}
		}
	}

	/** The stand-in's boot media. */
	static void flash(String media) {
		LIBC.setenv("BOARD_FLASH", media, 1);
	}

	/** A setting of the stand-in read at each call (BOARD_<KEY>). */
	static void setting(String key, String value) {
		LIBC.setenv("BOARD_" + key.toUpperCase(), value, 1);
	}

	/** The device of the chip, made current as FastbootView.deviceChanged does, with the serial port set. */
	static UnknownDevice device(String chip, TransferWay way) {
		CmdMain.setChipName(chip);
		UnknownDevice device = new UnknownDevice(chip);
		assertTrue(device.isValid(), chip);
		BurnContext context = device.getBurnContext();
		FastbootView.setBurnContext(context);
		context.getLocalConfig().setComPort("/dev/ttyS0");
		context.setTransferWay(way);
		return device;
	}

	/**
	 * The net way on the loopback: the project's TFTP server on port 6969 of 127.0.0.1 (the board's default TFTP port
	 * set to match), the board 127.0.0.2; the view's check of the server IP, which refuses 127.0.0.x, is left out.
	 */
	static void net(UnknownDevice device, TransferWay way) {
		BurnContext context = device.getBurnContext();
		context.setTransferWay(way);
		context.getLocalConfig().setServerIp("127.0.0.1");
		context.getBoardConfig().setIp("127.0.0.2");
		context.getBoardConfig().setSubnetMask("255.0.0.0");
		context.getBoardConfig().setGateway("127.0.0.254");
		context.getBoardConfig().setMac("02:00:00:00:00:02");
		prefs.setValue("vendor.burn.tftp.port", 6969);
		// The board program's TFTP port must match the preference above, or the two ends would use
		// different ports.
		LIBC.setenv("BOARD_TFTP_PORT", "6969", 1);
	}

	/** The device's burner of the given class, one of the tabs' burners. */
	static <T extends IBurner> T burner(UnknownDevice device, Class<T> type) {
		for (IBurner burner : device.getBurnerContext().getBurners()) {
			// Exact class match: a subclass of type is not returned.
			if (burner.getClass() == type) {
				return type.cast(burner);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " for " + device.getName());
	}

	/** The monitor the tabs hand over, its event bound to the burner as BurnComposite does. */
	static IFastbootProgressMonitor monitor(IBurner burner) {
		// The monitor is one shared constant, so each call rebinds its event; only the last bound
		// burner counts.
		IFastbootProgressMonitor monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
		monitor.getEvent().setBurner(burner);
		return monitor;
	}

	/** Waits for the jobs the engine scheduled, then stops the TFTP server as the jobs' done listeners do. */
	static void waitForJobs() throws InterruptedException {
		// Hard limit of 60 s for all the jobs together.
		long end = System.currentTimeMillis() + 60_000;
		// A short wait before the first idle check.
		Thread.sleep(100);
		while (!Job.getJobManager().isIdle()) {
			assertTrue(System.currentTimeMillis() < end, "the job did not end");
			Thread.sleep(50);
		}
		// Stopped only after the jobs end, since they transfer through this server.
		TFTPService.TFTPSERVICE.stop();
	}

	/** The event of the job that just ended was a success. */
	static void assertSuccess(IFastbootProgressMonitor monitor) throws IOException {
		assertTrue(monitor.getEvent().isSuccess(), monitor.getEvent().getMessage() + "\n" + log());
	}

	static String log() throws IOException {
		Path log = DIR.resolve("board.log");
		// Empty when the board has written no log yet.
		return Files.exists(log) ? Files.readString(log) : "";
	}

	/** boot.bin (pattern 1, 3000 bytes) at 0 and kernel.bin (pattern 2, 70000 bytes) at 512K of the flash: table.xml in dir. */
	static Path table(Path dir, String flash) throws IOException {
		// 3000 bytes fit in the 512K fastboot partition, and 70000 bytes fit in the 1M kernel
		// partition that starts at 512K.
		Files.write(dir.resolve("boot.bin"), pattern(3000, 1));
		Files.write(dir.resolve("kernel.bin"), pattern(70000, 2));
		String part = "\t<Part Sel=\"1\" PartitionName=\"%s\" FlashType=\"" + flash
				+ "\" FileSystem=\"none\" Start=\"%s\" Length=\"%s\" SelectFile=\"%s\"/>\n";
		return Files.writeString(dir.resolve("table.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Partition_Info>\n"
				+ String.format(part, "fastboot", "0", "512K", "boot.bin")
				+ String.format(part, "kernel", "512K", "1M", "kernel.bin") + "</Partition_Info>\n");
	}

	/** What PartitionComposite.loadPartitionFile does with the burner's table. */
	static void load(PartitionBurner burner, Path xml) throws Exception {
		List<PartitionItem> children = burner.getPratitionInfo().getChildren();
		children.clear();
		// The list is refilled in place rather than replaced, because the burner keeps this list
		// object.
		children.addAll(PartitionItem.load(xml.toFile(), true).getChildren());
		burner.setTableFile(xml.toFile());
	}

	static byte[] pattern(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// For example, seed 1 gives 1, 8, 15, ...; at i = 37, 260 wraps to 4.
			b[i] = (byte) (i * 7 + seed);
		}
		return b;
	}
}
