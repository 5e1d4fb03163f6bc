package org.quanenix.tftp.common;

/*
* ,------------------------------------------------------------------.
* | Human readable form of the extended TFTP request packet |
* '------------------------------------------------------------------'
*
* ,--------------+-----------------+---+-----------------+---+
* | Op Code | Filename | 0 | Mode | 0 |
* '--------------+-----------------+---+-----------------+---+
* ---+-----------+---+------------+---+-----------+---+
* ... | Opt1 Name | 0 | Opt1 Value | 0 | ... OptN ... |
* ---+-----------+---+------------+---+-----------+---+
*
* The request packet must be a multiple of 8 bit.
*/
public class TFTPOption {

	/**
	 * Option names as they appear on the wire; OptionAck writes the same literals.
	 */
	public static final String TSIZE = "tsize";
	public static final String TIMEOUT = "timeout";
	public static final String BLKSIZE = "blksize";

	/**
	 * A value of 0 or less means the option is absent: OptionAck leaves it out of the OACK and
	 * uses 512 for a missing blksize.
	 */
	private int tSize;// Transfer size, measured in octets
	private int timeOut;// Timeout, measured in seconds
	private int blkSize;// Block size, measured in octets

	public int gettSize() {
		return tSize;
	}

	public void settSize(int tSize) {
		this.tSize = tSize;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getBlkSize() {
		return blkSize;
	}

	public void setBlkSize(int blkSize) {
		this.blkSize = blkSize;
	}

}
