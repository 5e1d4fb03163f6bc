package org.quanenix.connector.api.i2c;

import com.quanenix.platform.ui.ToolUtils;

public class I2cUtils {

	/**
	 * Returns the install folder of the application, ending with a separator.
	 */
	public static String getInstallPath() {
		return ToolUtils.getInstallPath();
	}
}
