/*
 * Opens a named port, and closes the port whose handle CallLibBootromWorker currently holds.
 */
package com.quanenix.burn.serial.workers;

public class SerialPort {

	public static final int DEFAULT_BAUD_RATE = 115200;
	
	public boolean openPort(String comName, int baudRate){
		return CallLibBootromWorker.openSerialComm(comName, baudRate);
	}
	
	public void closePort() {
		CallLibBootromWorker.destroyDevice(CallLibBootromWorker.getComFd());
	}
	
}
