package org.quanenix.connector.api;

/**
 * The settings interface.
 * @see IConnection A connection is based on a settings.
 * @see IConnector A connector has a settings property.
 * 
 * 
 */
public interface ISettings {
	
	public int getTimeout(); 
	
	
	/**
	 * I2cSetting builds this as baud rate, colon and device address, e.g. "100K:0x38".
	 */
	public String getSummary();

}
