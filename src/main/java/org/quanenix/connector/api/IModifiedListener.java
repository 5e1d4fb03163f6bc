package org.quanenix.connector.api;

/**
 * The interface is used to receive the modified event of the connector settings.
 * 
 * 
 */
public interface IModifiedListener {
	
	/**
	 * Rise when the connector connection setting modification is finished.
	 * @param settings
	 */
	public void modified(ISettings settings);

}
