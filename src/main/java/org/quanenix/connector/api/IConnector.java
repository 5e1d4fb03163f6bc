/*
 * A named component that carries settings of type T, like IConnection.
 */
package org.quanenix.connector.api;

public interface IConnector<T extends ISettings> {
	String getName();
	
	T getSettings();
	
	
	void setSettings(T t); 
}
