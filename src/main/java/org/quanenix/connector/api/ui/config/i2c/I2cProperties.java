/*
 * Supplies the fixed choices and defaults for I2C settings: a table of five baud-rate strings, a
 * default baud rate, and a default device address. The constructor fills all three fields, so the
 * getters never return null.
 */
package org.quanenix.connector.api.ui.config.i2c;

import java.util.List;
import java.util.Vector;

public class I2cProperties {

	protected List<String> fBaudRateTable;
	protected String fDefaultBaudRate;
	protected String fDeviceAddress;

	public I2cProperties() {
		setupProperties();
	}
	
	public List<String> getBaudRateTable() {
		return fBaudRateTable;
	}

	public String getDefaultBaudRate() {
		return fDefaultBaudRate;
	}


	public String getfDeviceAddress() {
		return fDeviceAddress;
	}

	/**
	 * The default is taken from the first entry of the table, so reordering the table changes the
	 * default. At present it is "100K".
	 */
	private void setupProperties() {
		fBaudRateTable = new Vector<String>();
		fDefaultBaudRate = "";
		fBaudRateTable.add("100K");
		fBaudRateTable.add("115200");
		fBaudRateTable.add("200K");
		fBaudRateTable.add("300K");
		fBaudRateTable.add("400K");

		fDefaultBaudRate = fBaudRateTable.get(0);

		fDeviceAddress = "0x38";
	}

}
