/*
 * Holds localized message strings that the Eclipse NLS mechanism fills from a properties bundle,
 * with one public static field per key. The static initializer runs once when the class is first
 * used, so every field is assigned before any caller reads it.
 */
package org.quanenix.connector.api;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle whose keys must match the field names below.
	 */
	private static final String BUNDLE_NAME = "org.soyatec.connector.api.i2c.messages"; //$NON-NLS-1$

	public static String Message_INFO; 
	public static String Message_FT_I2C;		
	public static String Message_FT_OK;		
	public static String Message_FT_INVALID_HANDLE;		
	public static String Message_FT_DEVICE_NOT_FOUND;		
	public static String Message_FT_DEVICE_NOT_OPENED;		
	public static String Message_FT_IO_ERROR;		
	public static String Message_FT_INSUFFICIENT_RESOURCES;		
	public static String Message_FT_INVALID_PARAMETER;		
	public static String Message_FT_INVALID_BAUD_RATE;		
	public static String Message_FT_DEVICE_NOT_OPENED_FOR_ERASE;		
	public static String Message_FT_DEVICE_NOT_OPENED_FOR_WRITE;		
	public static String Message_FT_FAILED_TO_WRITE_DEVICE;		
	public static String Message_FT_EEPROM_READ_FAILED;		
	public static String Message_FT_EEPROM_WRITE_FAILED;		
	public static String Message_FT_EEPROM_ERASE_FAILED;		
	public static String Message_FT_EEPROM_NOT_PRESENT;		
	public static String Message_FT_EEPROM_NOT_PROGRAMMED;		
	public static String Message_FT_INVALID_ARGS;		
	public static String Message_FT_NOT_SUPPORTED;		
	public static String Message_FT_OTHER_ERROR;		
	public static String Message_FT_DEVICE_LIST_NOT_READY;		
	
	/**
	 * These two texts are used by I2cSettingsPage for its warnings when the device address is
	 * empty or is not hexadecimal.
	 */
	public static String Message_DeviceAddress_isHex;
	public static String Message_DeviceAddress_isNotEmpty;
	
	
	static {
		// Assigns each public static String field the bundle value whose key equals the field's
		// name.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor prevents instances, since the class only holds static fields.
	 */
	private Messages() {
	}
}
