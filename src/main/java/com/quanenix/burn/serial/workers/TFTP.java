/*
 * Declares one shared string constant, KEY, and no methods.
 */
package com.quanenix.burn.serial.workers;

public interface TFTP {

	public final static String KEY = "BurnTool";
}
