/*
 * Tests two steps of FastbootBurnerWorker that need no board, on workers built with null
 * arguments. The first starts the global TFTP service on loopback in one folder and checks that
 * switching to a boot file moves the server's folder to that file's parent. The second checks
 * that, in command-line mode, an sbl row whose file does not exist does not ask for an SBL
 * download. The TFTP service, the current chip type and the command-line flag are all global, so
 * restore resets them after each test.
 */
package com.quanenix.burn.serial.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Steps of the boot burn (FastbootBurnerWorker) that come before the board answers: the TFTP server's home for the
 * boot file, and whether an SBL is downloaded first.
 */
class FastbootBurnerWorkerTest {

	@TempDir
	Path dir;

	/**
	 * Read when the test instance is built, before any test changes the flag.
	 */
	private final boolean cmdLine = ToolUtils.isCmdLine();

	@AfterEach
	void restore() {
		// Stopped after every test; stopping is also done after the test that never starts the
		// service.
		TFTPService.TFTPSERVICE.stop();
		FastbootView.setCurrentChipNameType(null);
		ToolUtils.setCmdLine(cmdLine);
	}

	@Test
	void tftpHomeFollowsTheBootFileWhileTheServerRuns() throws Exception {
		Path first = Files.createDirectories(dir.resolve("first"));
		Path next = Files.createDirectories(dir.resolve("next"));
		Path boot = Files.write(next.resolve("fastboot.bin"), new byte[16]);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port;
		// Binding port 0 finds a free UDP port; the probe is closed right away so the TFTP server
		// can bind that port.
		try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
			port = probe.getLocalPort();
		}
		assertTrue(TFTPService.TFTPSERVICE.start(first.toFile(), loopback, ToolUtils.getPortCmd(), port));

		// Null arguments are enough here, since switching the home only uses the given file.
		new FastbootBurnerWorker(null, null).switchTFTPDownloadHome(boot.toFile());
		assertEquals(next.toFile(), TFTPService.TFTPSERVICE.getServerDirectory());
	}

	@Test
	void sblRowWithoutItsFileIsNotDownloadedOnTheCommandLine() {
		ToolUtils.setCmdLine(true);
		// Sets the current chip type that the SBL decision checks; restore clears it.
		FastbootView.setCurrentChipNameType("24");
		PartitionItem sbl = new PartitionItem();
		sbl.setName("sbl");
		sbl.setFile(dir.resolve("gone.bin").toFile());
		assertFalse(new FastbootBurnerWorker(null, null).getNeedDownLoadSBL(List.of(sbl)));
	}
}
