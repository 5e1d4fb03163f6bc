/*
 * Extends ISettings with an I2C baud rate and a device address, both as strings.
 */
package org.quanenix.connector.api.i2c;

import org.quanenix.connector.api.ISettings;

public interface II2cSettings extends ISettings {
	String getfBaudRate();
	String getfDeviceAddress();
}
