/*
 * Builds a private copy of the built install area in a temporary home, then runs the platform
 * launcher three times under a virtual display and checks, after each run, what the probe fragment
 * wrote to tool-probe.txt or what is left in updates/. The copy helper and the symbolic links
 * prepare the home, toolPackage makes a small p2 repository zip in memory, and encrypt wraps it in
 * the header format used for encrypted packages. The three launches depend on each other and must
 * run in this order. The second expects the tool the first installed. The third runs with
 * broken.upd still in updates/ and with version 1.1.0 installed by the second.
 */
package com.quanenix.platform.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quanenix.platform.ui.internal.RC4;

/**
 * Installs a tool package in the running platform and applies a queued update at the next start (p2): three launches
 * of gui.sh (under xvfb-run) on a copy of the install area target/gui with the probe fragment ToolInstallProbe. The
 * first installs, through the tools menu's install wizard, a zip that is no p2 repository, an encrypted package with
 * a wrong header (both refused) and a tool package made here (a tiny p2 repository: a feature and its bundle); the
 * second start finds an encrypted update of that tool, and an update file that fails to decrypt, in updates/; the
 * third, an update whose repository lacks the bundle.
 */
class ToolInstallIT {

	/**
	 * Header prefix that encrypt writes; the test builds a wrong header by overwriting its byte at
	 * index 4, which here is the zero byte.
	 */
	private static final byte[] MAGIC = { 0x71, 0x54, 0x39, 0x66, 0x00 };

	@Test
	void toolIsInstalledThenUpdatedAtNextStart(@TempDir Path home) throws Exception {
		// Resolved against the working directory, so the install area must already be built when
		// the test starts.
		Path gui = Path.of("target/gui").toAbsolutePath();
		// These entries are copied, so whatever the launches change in them lands in the temporary
		// home rather than in the shared install area.
		for (String name : new String[] { "configuration", "p2", "Resources", "config", "ExternalTools",
				"Updater.ini", "gui-launcher.jar" }) {
			copy(gui.resolve(name), home.resolve(name));
		}
		Files.createDirectories(home.resolve("plugins"));
		// Plugin jars are linked rather than copied, so they point at the built jars; this needs a
		// file system that supports symbolic links.
		try (var jars = Files.list(gui.resolve("plugins"))) {
			for (Path jar : jars.toList()) {
				Files.createSymbolicLink(home.resolve("plugins").resolve(jar.getFileName()), jar);
			}
		}
		GuiLaunch.withProbe(home.resolve("configuration"), "com.quanenix.platform.ui.tooltests.jar");
		// Takes the first chip entry of the list: group 1 is its id, which goes into the package's
		// Chips property, and group 2 is its name, which is set as the current chip; for id="A"
		// name="B" these are A and B.
		Matcher chip = Pattern.compile("id=\"([^\"]+)\" name=\"([^\"]+)\"").matcher(
				Files.readString(gui.resolve("Resources/Common/ChipProperties/PlatformConfiguration")));
		assertTrue(chip.find(), "no chip in the install area's chip list");
		Path data = home.resolve("workspace");
		GuiLaunch.currentChip(data, chip.group(2));

		// The number prefixes give the three packages the order in which the expected wizard lines
		// list them.
		Path install = Files.createDirectories(data.resolve("install"));
		zip(install.resolve("1-not-p2.zip"), "readme.txt", "no repository".getBytes(StandardCharsets.UTF_8));
		// Plain, unencrypted package for version 1.0.0 with its bundle jar; only this one is
		// expected to install.
		byte[] tool = toolPackage("1.0.0", chip.group(1), true);
		byte[] wrongHeader = encrypt(tool);
		// Setting byte 4 to 0x01 no longer matches the zero in MAGIC, so the header check fails;
		// the same bytes are reused later as broken.upd.
		wrongHeader[4] = 0x01;
		Files.write(install.resolve("2-wrong-header.zip"), wrongHeader);
		Files.write(install.resolve("3-tool.zip"), tool);
		// The launch output is passed as the assertion message, so a mismatch shows what the
		// platform printed.
		String first = launch(home);
		// The second installed feature and its chip tool are not made here, so they come from the
		// copied install area and have to stay listed after each launch.
		assertEquals(List.of(
				"wizard 1-not-p2.zip error Failed to read the tool package. name  complete false",
				"wizard 2-wrong-header.zip error Failed to read the tool package. name  complete false",
				"wizard 3-tool.zip error null name Test Tool complete true",
				"license Licence of the test tool",
				"message Install Tool: The tool was installed. Restart the platform to apply the change.",
				"installed test.tool 1.0.0 details Test Tool|1.0.0|Tool maker|20240102",
				"installed com.quanenix.burn.feature 5.6.12 details BurnTool|5.6.12|Quanenix|20261201",
				"chip tool BurnTool BurnTool",
				"chip tool TestTool Test Tool"), Files.readAllLines(data.resolve("tool-probe.txt")), first);

		// Reverse order puts children before their parents, so each directory is already empty
		// when it is deleted.
		Files.walk(install).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		Path updates = Files.createDirectories(home.resolve("updates"));
		Files.write(updates.resolve("TestTool.upd"), encrypt(toolPackage("1.1.0", chip.group(1), true)));
		Files.write(updates.resolve("broken.upd"), wrongHeader);
		String second = launch(home);
		assertEquals(List.of(
				"installed test.tool 1.1.0 details Test Tool|1.1.0|Tool maker|20240102",
				"installed com.quanenix.burn.feature 5.6.12 details BurnTool|5.6.12|Quanenix|20261201",
				"chip tool BurnTool BurnTool",
				"chip tool TestTool Test Tool"), Files.readAllLines(data.resolve("tool-probe.txt")), second);
		// One entry is expected, so this listing needs no sorting.
		try (var left = Files.list(updates)) {
			assertEquals(List.of("broken.upd"), left.map(p -> p.getFileName().toString()).toList(),
					"the applied update is removed, the one that failed to decrypt is kept");
		}

		// an update without its bundle fails to install once the old tool is uninstalled: its package is kept
		Files.write(updates.resolve("TestTool.upd"), encrypt(toolPackage("1.2.0", chip.group(1), false)));
		// Only the contents of updates/ are checked for this launch; the probe output is not read.
		String third = launch(home);
		try (var left = Files.list(updates)) {
			// Sorted because Files.list gives no defined order; the update that failed is expected
			// to stay under a .zip name next to broken.upd.
			assertEquals(List.of("TestTool.upd.zip", "broken.upd"), left.map(p -> p.getFileName().toString()).sorted()
					.toList(), third);
		}
	}

	/** Starts gui.sh on home and returns its output once the probe has closed the workbench. */
	private static String launch(Path home) throws Exception {
		Path log = Files.createTempFile(home, "gui", ".log");
		// The -a option makes xvfb-run pick a free display number, so the launch needs no real
		// screen.
		ProcessBuilder builder = new ProcessBuilder("xvfb-run", "-a", "./gui.sh");
		// GUI_HOME makes the launcher use the temporary home.
		builder.environment().put("GUI_HOME", home.toString());
		return GuiLaunch.run(builder, log, home.resolve("workspace"));
	}

	/** A p2 repository zip: feature group test.tool (a tool for the chip) and its bundle test.tool.bundle. */
	private static byte[] toolPackage(String version, String chipId, boolean withBundle) throws IOException {
		// The feature group requires the bundle in the range [version,version], so for 1.1.0 the
		// range is [1.1.0,1.1.0]. The bundle unit is always in the metadata; withBundle only
		// decides whether its jar is in the zip.
		String content = "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.2.0'?>\n"
				+ "<repository name='test tool' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
				+ "<units size='2'>\n"
				+ "<unit id='test.tool.feature.group' version='" + version + "'>\n"
				+ "<properties size='7'>\n"
				+ "<property name='org.eclipse.equinox.p2.name' value='Test Tool'/>\n"
				+ "<property name='org.eclipse.equinox.p2.provider' value='Tool maker'/>\n"
				+ "<property name='org.eclipse.equinox.p2.type.group' value='true'/>\n"
				+ "<property name='HiTool' value='true'/>\n"
				+ "<property name='tool.plugins' value='test.tool.bundle'/>\n"
				+ "<property name='build.id' value='TestTool'/>\n"
				+ "<property name='build.time' value='20240102'/>\n"
				+ "<property name='Chips' value='" + chipId + "#Test Tool'/>\n"
				+ "</properties>\n"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='test.tool.feature.group' version='" + version + "'/></provides>\n"
				+ "<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='test.tool.bundle' range='[" + version + "," + version + "]'/></requires>\n"
				+ "<touchpoint id='null' version='0.0.0'/>\n"
				+ "<licenses size='1'><license>Licence of the test tool</license></licenses>\n"
				+ "</unit>\n"
				+ "<unit id='test.tool.bundle' version='" + version + "'>\n"
				+ "<provides size='2'><provided namespace='org.eclipse.equinox.p2.iu' name='test.tool.bundle' version='" + version + "'/>"
				+ "<provided namespace='osgi.bundle' name='test.tool.bundle' version='" + version + "'/></provides>\n"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='test.tool.bundle' version='" + version + "'/></artifacts>\n"
				+ "<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/>\n"
				+ "</unit>\n</units>\n</repository>\n";
		// The mapping rule places the bundle artifact at plugins/<id>_<version>.jar, which matches
		// the entry name written further down.
		String artifacts = "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='test tool' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
				+ "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>\n"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='test.tool.bundle' version='" + version + "'/></artifacts>\n"
				+ "</repository>\n";
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "test.tool.bundle");
		main.putValue("Bundle-Version", version);
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		// The bundle is a jar that holds only its manifest; closing the stream at once writes it
		// out.
		new JarOutputStream(bundle, manifest).close();
		ByteArrayOutputStream repository = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(repository)) {
			put(zip, "content.xml", content.getBytes(StandardCharsets.UTF_8));
			put(zip, "artifacts.xml", artifacts.getBytes(StandardCharsets.UTF_8));
			// With withBundle false the metadata still points to a jar that the zip does not
			// contain; this builds the 1.2.0 update expected to fail.
			if (withBundle) {
				put(zip, "plugins/test.tool.bundle_" + version + ".jar", bundle.toByteArray());
			}
		}
		return repository.toByteArray();
	}

	/** The encrypted form EncryptZipUtil reads: magic, 8-byte key, RC4 body keyed with the key's decimal digits. */
	private static byte[] encrypt(byte[] zip) {
		// Layout is MAGIC, then the key as 8 bytes, then the body; with the 5-byte MAGIC the body
		// starts at offset 13.
		long key = 1234567890123L;
		byte[] out = new byte[MAGIC.length + 8 + zip.length];
		System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
		for (int i = 0; i < 8; i++) {
			// Big-endian: for i = 0 the shift is 56 and takes the top byte, and for i = 7 the
			// shift is 0 and takes the lowest.
			out[MAGIC.length + i] = (byte) (key >>> (56 - 8 * i));
		}
		// The cipher key is the ASCII text of the key's decimal digits, here the 13 characters
		// "1234567890123", not its 8 raw bytes.
		byte[] body = new RC4(String.valueOf(key).getBytes(StandardCharsets.US_ASCII)).rc4(zip);
		System.arraycopy(body, 0, out, MAGIC.length + 8, body.length);
		return out;
	}

	private static void zip(Path file, String entry, byte[] bytes) throws IOException {
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			put(zip, entry, bytes);
		}
	}

	private static void put(ZipOutputStream zip, String entry, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(bytes);
		zip.closeEntry();
	}

	private static void copy(Path from, Path to) throws IOException {
		// Files.walk yields a directory before its contents, so target directories exist before
		// files are copied into them; for a single file such as Updater.ini the relative path is
		// empty and the target is the file itself.
		try (var paths = Files.walk(from)) {
			for (Path p : paths.toList()) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					// Without copy options this fails if the target already exists, so the home
					// must start empty.
					Files.copy(p, target);
				}
			}
		}
	}
}
