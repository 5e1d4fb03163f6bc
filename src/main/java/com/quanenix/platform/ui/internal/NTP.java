package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.net.InetAddress;
import java.time.Duration;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Current time for the trial checks: the clock of this machine, corrected by the
 * offset of the NTP server named by the system property {@value #SERVER_PROPERTY}
 * once {@link #init()} has reached it.
 */
public class NTP {

	public static final String SERVER_PROPERTY = "ntp.server"; //$NON-NLS-1$

	private static volatile long offset = 0;

	/**
	 * Starts fetching the offset from the NTP server, if one is named.
	 */
	public static void init() {
		final String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.trim().length() == 0) {
			return;
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				NTPUDPClient client = new NTPUDPClient();
				try {
					client.setDefaultTimeout(Duration.ofSeconds(10));
					TimeInfo info = client.getTime(InetAddress.getByName(server.trim()));
					info.computeDetails();
					if (info.getOffset() != null) {
						offset = info.getOffset();
					}
				} catch (Exception e) {
					PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
				} finally {
					client.close();
				}
			}
		}, "NTP"); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return epoch milliseconds
	 */
	public static long getCurrentInternetTime() {
		return System.currentTimeMillis() + offset;
	}
}
