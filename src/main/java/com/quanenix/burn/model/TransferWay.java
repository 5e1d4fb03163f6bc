/*
 * Lists the ways a burn can be carried to a board and maps setting text onto them. convernt
 * compares the text case-insensitively against fixed lowercase names and falls back to Net for
 * anything unmatched, including "gpt", which has no branch of its own. converntUSBToEtherNet reads
 * a flag the same way.
 */
package com.quanenix.burn.model;

public enum TransferWay {

	Serial, 			// SERIAL
	Net, 				// NET
	NetNonNude, 		// NET NONNUDE
	UsbTransNet,		// USBTRANSNET
	UDP,
	Uart2Compress,		// UART to Compress
	Usb2I2c,			// usb to I2C
	I2CBootrom,			// I2C for bootrom
	USBBootrom,			// USB for bootrom
	USBNonNude,			// USB NONNUDE
	JTAGAndNet,
	JTAG,
	JTAGAndSerial,		//UART JTAG
	UsbAndSerial,		//USB UART

	GPT;

	/**
	 * Tests run in order and the first match wins, so "USBNONNUDE" gives USBNonNude. A null
	 * argument throws NullPointerException because each test calls equalsIgnoreCase on it.
	 */
	public static TransferWay convernt(String transferWayStr) {
		if (transferWayStr.equalsIgnoreCase("serial"))
			return Serial;

		if (transferWayStr.equalsIgnoreCase("net"))
			return Net;

		if (transferWayStr.equalsIgnoreCase("netnonnude"))
			return NetNonNude;

		if (transferWayStr.equalsIgnoreCase("udp"))
			return UDP;

		if (transferWayStr.equalsIgnoreCase("usbtransnet"))
			return UsbTransNet;

		if (transferWayStr.equalsIgnoreCase("uart2compress"))
			return Uart2Compress;

		if (transferWayStr.equalsIgnoreCase("usb2i2c"))
			return Usb2I2c;

		if (transferWayStr.equalsIgnoreCase("i2cbootrom"))
			return I2CBootrom;

		if (transferWayStr.equalsIgnoreCase("usbbootrom"))
			return USBBootrom;

		if (transferWayStr.equalsIgnoreCase("usbnonnude"))
			return USBNonNude;
		
		if (transferWayStr.equalsIgnoreCase("jtagandnet"))
			return JTAGAndNet;
		
		if (transferWayStr.equalsIgnoreCase("jtag"))
			return JTAG;
		
		if (transferWayStr.equalsIgnoreCase("jtagandserial"))
			return JTAGAndSerial;
		
		if (transferWayStr.equalsIgnoreCase("usbandserial"))
			return UsbAndSerial;
		
		// Unknown or empty text, for example "gpt" or "", gives Net.
		return Net;
	}
	
	public static boolean converntUSBToEtherNet(String transferUSBToEtherNetStr) {
		// Only "true" in any letter case gives true; "yes" or "1" gives false.
		if (transferUSBToEtherNetStr.equalsIgnoreCase("true"))
			return true;
		
		return false;
	}
}
