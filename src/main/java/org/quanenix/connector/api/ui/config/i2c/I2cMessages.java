/*
 * Loads the I2C form's label texts from a bundle named after this class.
 */
package org.quanenix.connector.api.ui.config.i2c;

import org.eclipse.osgi.util.NLS;

public class I2cMessages extends NLS {

	public static String BaudRate;
	public static String DeviceAddress;

	static {
		// The bundle base name is this class's fully qualified name, so the properties file sits
		// beside it in the same package.
		NLS.initializeMessages(I2cMessages.class.getName(), I2cMessages.class);
	}

}
