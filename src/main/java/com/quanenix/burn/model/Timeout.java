package com.quanenix.burn.model;

/**
 * Shared timing constants; those with comments are in milliseconds, so 10000 is 10 s.
 */
public class Timeout {

	public static final int TIMEOUT_SEND_FRAME = 10000;//10s, timeout of sending one frame
	public static final int TIMEOUT_SEND_FRAME_BOARD = 15000; //15s
	public static final int receiveTimeout = 5000;	//5000ms = 5s
	public static final int TIMEOUT_PING = 5000;
	public static final int TIME_FRAME_DATA = 500;
	public static final int LOOP = 1000;
	public static final int TIME_WAIT_FASTBOOT_INFO = 500;
}
