package org.quanenix.connector.api;

/**
 * The global connction manager interface.
 * 
 * 
 */
public interface IConnectionManager {
	
	/**
	 * The method is used to notify a connected interruption.
	 * For example, when someone disconnects a Serial/USB device 
	 * or shutdown the wireless connection, it should call this method 
	 * to notify the global manager.
	 *  
	 * @param connection
	 */
    public void notifyConnectionInterrupted(IConnection<?> connection);

}
