/*
 * Declares the contract for a connection whose settings type is fixed by T. It covers naming,
 * reading and replacing settings, and sending a string or a single character, which may throw
 * IOException. It also covers registering output streams, an auto-receive flag, connection state,
 * the remote streams, and closing.
 */
package org.quanenix.connector.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * If you create a custom connector with other type, you must implement this interface.
 * 
 * 
 * 
 */
public interface IConnection<T extends ISettings> {

	
	String getName();
	
	T getSettings();
	
	
	void setSettings(T t);
	
	
	void setName(String name) ;

	/**
	 * Returns a boolean, unlike setSettings, so implementations can report whether the new
	 * settings were applied.
	 */
	boolean updateSettings(T t);

	void send(String data) throws IOException;

	void send(char snd) throws IOException;

	void addOutputStream(OutputStream outputStream);

	void removeOutputStream(OutputStream outputStream);

	void close();
	
	boolean isAutoReceive();
	
	void setAutoReceive(boolean autoReceive); 

	OutputStream getRemoteOutputStream(); 
	
	public boolean isConnected();
	
	public InputStream getRemoteInputStream();


	/**
	 * Gives the connection a manager that it can notify through notifyConnectionInterrupted when
	 * the link is lost.
	 */
	public void setConnectionManager(IConnectionManager connectionManager); 
}
