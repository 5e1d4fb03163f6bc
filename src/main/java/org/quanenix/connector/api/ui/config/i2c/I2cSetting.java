/*
 * Holds the baud rate and device address that the I2C form edits. A new instance starts from
 * I2cProperties defaults, and the summary joins both values with a colon.
 */
package org.quanenix.connector.api.ui.config.i2c;

import org.quanenix.connector.api.i2c.II2cSettings;

public class I2cSetting implements II2cSettings {
	protected String fBaudRate;
	protected String fDeviceAddress;

	private final I2cProperties fProperties;

	public I2cSetting() {
		fProperties = new I2cProperties();
		fBaudRate = fProperties.getDefaultBaudRate();
		fDeviceAddress = fProperties.getfDeviceAddress();
	}

	@Override
	public String getSummary() {
		// With the defaults this yields "100K:0x38".
		return getfBaudRate() + ":"
				+ getfDeviceAddress();
	}

	public I2cProperties getProperties() {
		return fProperties;
	}

	public String getfBaudRate() {
		return fBaudRate;
	}

	public void setfBaudRate(String fBaudRate) {
		this.fBaudRate = fBaudRate;
	}

	public String getfDeviceAddress() {
		return fDeviceAddress;
	}

	public void setfDeviceAddress(String fDeviceAddress) {
		this.fDeviceAddress = fDeviceAddress;
	}

	/**
	 * Java picks this overload at compile time when the argument's static type is I2cSetting,
	 * copying the two values as they are.
	 */
	public void update(I2cSetting i2cSetting) {
		this.fBaudRate = i2cSetting.getfBaudRate();
		this.fDeviceAddress = i2cSetting.getfDeviceAddress();
	}

	/**
	 * Appending an empty string turns a null value into the text "null" rather than storing null.
	 */
	public void update(II2cSettings i2cSetting) {
		this.fBaudRate = i2cSetting.getfBaudRate() + "";
		this.fDeviceAddress = i2cSetting.getfDeviceAddress() + "";

	}

	@Override
	public int getTimeout() {
		// No timeout is defined for I2C settings, so zero is always returned.
		return 0;
	}
}
