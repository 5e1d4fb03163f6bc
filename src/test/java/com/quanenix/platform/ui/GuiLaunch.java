package com.quanenix.platform.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The launch tests' start of the platform: gui.sh under xvfb-run with a probe fragment added to a copy of
 * target/gui's config.ini, in an instance area whose chip is chosen (the chip-selection dialog would wait for a user).
 */
public final class GuiLaunch {

	private GuiLaunch() {
	}

	/** Writes target/gui's config.ini into configuration with the probe fragment jar of target/gui-test started too. */
	public static void withProbe(Path configuration, String probeJar) throws IOException {
		// A file URI, as the reference: entry in config.ini expects.
		String probe = Path.of("target/gui-test", probeJar).toAbsolutePath().toUri().toString();
		List<String> ini = Files.readAllLines(Path.of("target/gui/configuration/config.ini"));
		// Only a line starting with osgi.bundles= gets the probe. Without such a line the probe is
		// not started and no result is written.
		ini.replaceAll(line -> line.startsWith("osgi.bundles=") ? line + ",reference:" + probe : line);
		Files.write(configuration.resolve("config.ini"), ini);
	}

	/** Makes chip the instance area's current chip, with the chip-selection popup off. */
	public static void currentChip(Path data, String chip) throws IOException {
		// Instance-scope preferences of a bundle live in .settings/<bundle id>.prefs under this
		// path of the instance area.
		Path settings = Files.createDirectories(data.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings"));
		Files.writeString(settings.resolve("com.quanenix.platform.core.prefs"),
				"device/device.popup=false\ndevice/current=" + chip + "\n");
	}

	/**
	 * Runs the builder's gui.sh, its output into log, until the probe has closed the workbench, and returns that output
	 * with the .log of the instance area data; fails unless the platform closed by itself with exit code 0.
	 */
	public static String run(ProcessBuilder builder, Path log, Path data) throws Exception {
		Process gui = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Returns false when 3 minutes pass without the process ending.
		boolean closed = gui.waitFor(3, TimeUnit.MINUTES);
		// Descendants first (xvfb-run starts Xvfb and the platform), then the script itself. Done
		// whether or not it closed, so nothing stays running.
		gui.descendants().forEach(ProcessHandle::destroyForcibly);
		gui.destroyForcibly();
		Path errors = data.resolve(".metadata/.log");
		// The instance area's .log exists only when something was logged.
		String why = Files.readString(log) + (Files.exists(errors) ? Files.readString(errors) : "");
		// closed is tested first. exitValue on a process that has not ended throws
		// IllegalThreadStateException.
		assertTrue(closed && gui.exitValue() == 0, () -> "the platform did not start and close:\n" + why);
		return why;
	}
}
