/*
 * Shared control-byte constants and a retry limit for a modem-style serial transfer protocol. The
 * interface declares no methods, so implementers only inherit these values.
 */
package com.quanenix.burn.serial.workers;

/**<p>Description: modem Modular function interface</p>
 *
 */
public interface Modem {

	/**
	 * Communication protocol
	 */
	public static final int MODEM_SOH = 0x01;
	public static final int MODEM_STX = 0x02;
	public static final int MODEM_EOT = 0x04;
	public static final int MODEM_ACK = 0x06;
	public static final int MODEM_NAK = 0x15;
	public static final int MODEM_CAN = 0x18;
	public static final int MODEM_C = 0x43;
	public static final int MODEM_NULL = 0x00;
	public static final int MODEM_CTRLZ = 0x1A;
	public static final int MODEM_MAXRETRIES = 40;

}
