/*
 * Lists serial port names by having the native library fill a shared byte buffer with one string
 * and splitting it on semicolons.
 */
package com.quanenix.burn.serial.workers;

import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.List;

public class SerialHelper {

	private static final String SEPARATOR = ";";
	protected static final int SERIAL_PORTS_LENGTH = 300;
	/**
	 * One static buffer is shared by every call and reused without clearing.
	 */
	protected static final byte[] SERIAL_PORTS_RECEIVED = new byte[SERIAL_PORTS_LENGTH];
	
	
	public static List<String> getSerialPorts() {
		String[] length = arraySerialPortsByStr();
		List<String> serialPorts = new ArrayList<>();
		for (int i = 0; i < length.length; i ++) {
			String comPort = length[i];
			serialPorts.add(comPort);
		}
		
		return serialPorts;
	}
	
	public static String[] arraySerialPortsByStr() {
		int result = CallLibBootromWorker.getSerialPortList(SERIAL_PORTS_RECEIVED, 300);
		if (result == 0) {
			String str = Native.toString(SERIAL_PORTS_RECEIVED);
			return str.split(SEPARATOR);
		}
		// A failed native call yields a single empty name, so getSerialPorts returns a one-element
		// list holding "".
		return new String[] { "" };
	}
	
}
