package com.quanenix.burn.serial.workers;

import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.receive.ReceiveContants;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the burner workers: receive buffers, command frames and the parsing of the board's replies.
 */
public abstract class WorkerUtility {

	protected static final FlashType DDR = FlashType.ddr;

	/** CRC-16/CCITT table (polynomial 0x1021), used by {@link FastbootBurnerWorker#crc_16(byte[])}. */
	static int[] crc16_table = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc16_table[i] = crc & 0xFFFF;
		}
	}

	private static final int FRAME_HEAD = 0xFE;
	private static final int FRAME_DATA = 0xDA;

	protected static void deleteContent(StringBuilder content) {
		content.setLength(0);
	}

	/**
	 * Command head frame (serial/socket), announcing a command frame:
	 * 0xFE 0x00 0xFF 0x01, payload length (command bytes + NUL, 4 bytes big-endian), CRC-16 of the bytes before it
	 * (2 bytes big-endian). The board answers ACK 0xAA or NAK 0x55.
	 */
	protected int[] getCommandHeadFrame(String command) {
		int len = getCommandBytes(command).length;
		int[] head = { FRAME_HEAD, 0x00, 0xFF, 0x01, (len >>> 24) & 0xFF, (len >>> 16) & 0xFF, (len >>> 8) & 0xFF,
				len & 0xFF };
		return withCrc(head);
	}

	/**
	 * Command frame (serial/socket): 0xDA, sequence 0x01, its complement 0xFE, the command bytes, NUL, CRC-16 of the
	 * bytes before it (2 bytes big-endian). The board answers ACK 0xAA or NAK 0x55.
	 */
	protected int[] getCommandFrame(String command) {
		byte[] bytes = getCommandBytes(command);
		int[] frame = new int[bytes.length + 3];
		frame[0] = FRAME_DATA;
		frame[1] = 0x01;
		frame[2] = 0xFE;
		for (int i = 0; i < bytes.length; i++) {
			frame[i + 3] = bytes[i] & 0xFF;
		}
		return withCrc(frame);
	}

	/**
	 * Command frame over USB (the transfer itself is checked, so no CRC): 0xFE, the command bytes, NUL. Data frames
	 * start with 0xDA instead ({@link AbstractBurnerWorker#sendUSBDataFrame(int, byte[], com.quanenix.burn.model.TransferWay)}).
	 */
	protected int[] getUSBCommandFrame(String command) {
		byte[] bytes = getCommandBytes(command);
		int[] frame = new int[bytes.length + 1];
		frame[0] = FRAME_HEAD;
		for (int i = 0; i < bytes.length; i++) {
			frame[i + 1] = bytes[i] & 0xFF;
		}
		return frame;
	}

	private static byte[] getCommandBytes(String command) {
		byte[] text = command.getBytes(Charset.defaultCharset());
		byte[] bytes = new byte[text.length + 1];
		System.arraycopy(text, 0, bytes, 0, text.length);
		return bytes;
	}

	private static int[] withCrc(int[] frame) {
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			bytes[i] = (byte) frame[i];
		}
		int crc = FastbootBurnerWorker.crc_16(bytes);
		int[] result = new int[frame.length + 2];
		System.arraycopy(frame, 0, result, 0, frame.length);
		result[frame.length] = (crc >>> 8) & 0xFF;
		result[frame.length + 1] = crc & 0xFF;
		return result;
	}

	/**
	 * Parses the board's replies and the sizes the user or the partition table gives. Reply forms parsed (a reply ends with [EOT](OK) or [EOT](ERROR)):
	 * <ul>
	 * <li>getinfo nand|spi: {@code Block:128KB Chip:256MB Page:2KB OOB:64B} (any order and lines; number decimal or 0x-hex; unit K|M|G with optional B|iB, or B or none = bytes)</li>
	 * <li>nand bad (after the boot log): {@code Block:<size>} and {@code Chip:<size>} as above, the first ones after the first "nand" (any case)</li>
	 * <li>getinfo version: {@code version: 1.0.3} (rest of the line after "version" in any case, optional ':' or '='; lines with nothing after it, like the echoed command, are skipped)</li>
	 * <li>sizes typed or in a partition table: {@code 1024}, {@code 0x400}, {@code 64K}, {@code 32M}, {@code 2G}, {@code 100b} (-1 if not a number)</li>
	 * </ul>
	 */
	public static class ReceiveHelper implements ReceiveContants {

		private static final long UNIT_K = 1024L;
		private static final long UNIT_M = 1024L * 1024L;
		private static final long UNIT_G = 1024L * 1024L * 1024L;

		private static final String NUMBER = "(0[xX][0-9a-fA-F]+|\\d+)\\s*(?:([KMGkmg])(?:i?[Bb])?|[Bb])?";
		private static final Pattern VERSION = Pattern.compile("(?i)" + Pattern.quote(REFIX_VERSION) + "[ \\t]*[:=]?([^\\r\\n]*)");

		/**
		 * @return the size in bytes: "0x" hexadecimal or decimal, optionally followed by K, M, G (1024-based) or b;
		 *         -1 if the text is not a number
		 */
		public static long convertToNumber(String text) {
			if (text == null) {
				return -1;
			}
			Matcher matcher = Pattern.compile(NUMBER).matcher(text.trim());
			if (!matcher.matches()) {
				return -1;
			}
			return toBytes(matcher);
		}

		/**
		 * @return the size with the largest unit it is a whole multiple of: "&lt;n&gt;G", "&lt;n&gt;M", "&lt;n&gt;K"
		 *         or "&lt;n&gt;b"
		 */
		public static String convertUnit(long bits) {
			String result = null;
			if (bits % UNIT_G == 0) {
				result = (bits / UNIT_G) + "G";
			} else if (bits % UNIT_M == 0) {
				result = (bits / UNIT_M) + "M";
			} else if (bits % UNIT_K == 0) {
				result = (bits / UNIT_K) + "K";
			} else {
				result = bits + "b";
			}
			return result;
		}

		/** @return the block size of a {@code getinfo nand|spi} reply in bytes, 0 if it has none */
		public static long getBlockSize(String received) {
			return Math.max(0, getSize(received, REFIX_BLOCK));
		}

		/** @return the page size of a {@code getinfo nand} reply in bytes, 0 if it has none */
		public static long getPageSize(String received) {
			return Math.max(0, getSize(received, REFIX_PAGE));
		}

		/** @return the OOB size of a {@code getinfo nand} reply in bytes, 0 if it has none */
		public static long getOobSize(String received) {
			return Math.max(0, getSize(received, REFIX_OOB));
		}

		/** @return the chip size of a {@code getinfo nand|spi} reply in bytes, 0 if it has none */
		public static long getChipSize(String received) {
			return Math.max(0, getSize(received, REFIX_CHIP));
		}

		/** @return the chip size of a series-7 board's {@code getinfo spi} reply (same form), 0 if it has none */
		public static long getChipBranchSeries7ChipSize(String received) {
			return getChipSize(received);
		}

		/** @return the NAND chip size found in the bad-block check text, -1 if it has none */
		public static long getNandChipSize(String received) {
			return getSize(fromNand(received), REFIX_CHIP);
		}

		/** @return the NAND block size found in the bad-block check text, -1 if it has none */
		public static long getNandBlockSize(String received) {
			return getSize(fromNand(received), REFIX_BLOCK);
		}

		/** @return the version of a {@code getinfo version} reply, null if it has none */
		public static String getVersion(String received) {
			if (received == null) {
				return null;
			}
			Matcher matcher = VERSION.matcher(received);
			while (matcher.find()) {
				String version = matcher.group(1);
				int eot = version.indexOf("[EOT]");
				version = (eot == -1 ? version : version.substring(0, eot)).trim();
				if (!version.isEmpty()) {
					return version;
				}
			}
			return null;
		}

		private static String fromNand(String received) {
			if (received == null) {
				return null;
			}
			int index = received.toLowerCase(Locale.ENGLISH).indexOf("nand");
			return index == -1 ? null : received.substring(index);
		}

		private static long getSize(String received, String prefix) {
			if (received == null) {
				return -1;
			}
			Matcher matcher = Pattern.compile(Pattern.quote(prefix) + "\\s*" + NUMBER).matcher(received);
			return matcher.find() ? toBytes(matcher) : -1;
		}

		private static long toBytes(Matcher matcher) {
			String number = matcher.group(1);
			long value;
			try {
				if (number.length() > 2 && (number.charAt(1) == 'x' || number.charAt(1) == 'X')) {
					value = Long.parseLong(number.substring(2), 16);
				} else {
					value = Long.parseLong(number);
				}
			} catch (NumberFormatException e) {
				return -1;
			}
			String unit = matcher.group(2);
			if (unit == null) {
				return value;
			}
			switch (Character.toUpperCase(unit.charAt(0))) {
			case 'K':
				return value * UNIT_K;
			case 'M':
				return value * UNIT_M;
			default:
				return value * UNIT_G;
			}
		}
	}
}
