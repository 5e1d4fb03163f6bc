package com.quanenix.burn.utilitily;

import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.FT_STATUS;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;

import java.util.Locale;

/**
 * Helpers of the I2C transfer way (FTDI I2C bridge).
 */
public class I2cUtils {

	/**
	 * Converts a baud rate setting such as "900K" (K = 1024) or "115200" to its value.
	 */
	public static int getbaudRateValue(String baudRate) {
		String value = baudRate.trim().toUpperCase(Locale.ENGLISH);
		if (value.endsWith("K")) {
			return Integer.parseInt(value.substring(0, value.length() - 1).trim()) * 1024;
		}
		return Integer.parseInt(value);
	}

	/**
	 * Returns true if the library call succeeded (FT_OK); otherwise logs the status message.
	 */
	public static boolean checkI2cReturn(int status) {
		if (status == FT_STATUS.FT_OK.ordinal()) {
			return true;
		}
		Log.errorln(getStatusMessage(status));
		return false;
	}

	/**
	 * Returns true if the library call succeeded (FT_OK); otherwise puts the status message on the monitor's event.
	 */
	public static boolean checkI2cReturn(int status, IFastbootProgressMonitor fastbootMonitor) {
		if (status == FT_STATUS.FT_OK.ordinal()) {
			return true;
		}
		fastbootMonitor.getEvent().setMessage(getStatusMessage(status));
		return false;
	}

	private static String getStatusMessage(int status) {
		FT_STATUS[] values = FT_STATUS.values();
		return (status >= 0 && status < values.length ? values[status] : FT_STATUS.FT_OTHER_ERROR).getMessage();
	}
}
