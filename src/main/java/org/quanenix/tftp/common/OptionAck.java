/*
 * Builds TFTP option-acknowledgement bytes from a TFTPOption: opcode 6, then each positive option
 * as a zero-terminated name and decimal value, in an array sized by getLength.
 * getAcknowledgementData builds a four-byte opcode-4 packet carrying the block count from
 * getBlockNr.
 */
package org.quanenix.tftp.common;

/**
 * Diese Klasse enth÷lt alle Informationen, um OACK TFTP-Pakete zu erzeugen.
 *
 */
public class OptionAck {

	public final static int OPCODE_INDEX = 0; //Opcode field in a packet is always the first two bytes
	public final static int OPCODE = 6;//OptionAck Opcode is 6

	public final static int TIMEOUT = 5;
	public final static int LENGTH = 2;
	private int blockNr;
	private TFTPOption option;

	/**
	 * Counts whole blocks plus one, e.g. tsize 1000 with blksize 512 gives 1 + 1 = 2, and tsize
	 * 1024 gives 3; the result is also kept in blockNr.
	 */
	public int getBlockNr() {
		int blkSize = option.getBlkSize() > 0 ? option.getBlkSize() : 512; // TFTP default block size
		// the last block is shorter than blkSize, empty when tsize is a multiple of it
		blockNr = (option.gettSize() / blkSize) + 1;
		return blockNr;
	}

	public OptionAck(TFTPOption options) {
		this.option = options;
	}

	/**
	 * Must match what getBytes writes: 2 opcode bytes, then per positive option its name, its
	 * decimal digits and two zero bytes, e.g. tsize 1000 adds 5 + 4 + 2 = 11, giving 13.
	 */
	private int getLength() {
		int length = 2;
		if (option == null) {
			return length;
		}
		int tsize = option.gettSize();
		if (tsize > 0) {
			length += "tsize".length() + String.valueOf(tsize).length() + 2;
		}

		int timeout = option.getTimeOut();
		if (timeout > 0) {
			length += "timeout".length() + String.valueOf(timeout).length()
					+ 2;
		}

		int blockSize = option.getBlkSize();
		if (blockSize > 0) {
			length += "blksize".length() + String.valueOf(blockSize).length()
					+ 2;
		}
		return length;
	}

	public byte[] getAcknowledgementData() {
		byte[] data = new byte[4];
		data[0] = 0;
		data[1] = 4;
		// The block number goes out big-endian in two bytes, e.g. 300 gives 1 and 44; only the low
		// 16 bits are kept.
		data[2] = (byte) ((getBlockNr() & 0xffff) >> 8);
		data[3] = (byte) (getBlockNr() & 0xff);
		return data;
	}

	public byte[] getBytes() {

		byte[] data = new byte[getLength()];

		data[0] = 0;
		data[1] = OPCODE;

		int index = 2;
		// Options are written as timeout, tsize, then blksize; the positive-value tests must stay
		// in step with getLength, or the writes overrun or underfill the array.
		int timeout = option.getTimeOut();
		if (timeout > 0) {// "timeout"
			int length = "timeout".length();
			System.arraycopy("timeout".getBytes(), 0, data, index, length);
			index += length;
			data[index++] = 0;
			length = String.valueOf(timeout).length();
			System.arraycopy(String.valueOf(timeout).getBytes(), 0, data, index, length);
			index += length;
			data[index++] = 0;
		}

		int tsize = option.gettSize();
		if (tsize > 0) {// "tsize"
			int length = "tsize".length();
			System.arraycopy("tsize".getBytes(), 0, data, index, length);
			index += length;
			
			data[index++] = 0;
			
			length = String.valueOf(tsize).length();
			System.arraycopy(String.valueOf(tsize).getBytes(), 0, data, index, length);
			index += length;
			
			data[index++] = 0;
		}

		int blksize = option.getBlkSize();
		if (blksize > 0){ // "blksize"
			int length = "blksize".length();
			System.arraycopy("blksize".getBytes(), 0, data, index, length);
			index += length;
			
			data[index++] = 0;
			
			length = String.valueOf(blksize).length();
			System.arraycopy(String.valueOf(blksize).getBytes(), 0, data, index, length);
			index += length;
			
			data[index++] = 0;
		}

		return data;
	}
}
