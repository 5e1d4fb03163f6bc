package org.quanenix.tftp.utilitily;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;

/**
 * 解析ip相关的工具类
 */
public class IPUtils {

	/**
	 * Separator
	 */
	final static String DOT = ".";

	/**
	 * Generated MACs always start with this octet, followed by five random ones.
	 */
	static String MAC_START = "00";

	/**
	 * Separator for MAC
	 */
	static String MAC_SEPARATOR = ":";

	/**
	 * Get the IPv4 addresses of all network interfaces.
	 * 
	 * @return List<String> The list of IPv4 addresses
	 */
	private static List<String> loadFromWin32Registry() {
		// Enumerates the network interfaces and keeps only IPv4 entries. A SocketException or a
		// null enumeration yields an empty list, never null.
		List<String> list = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> enum1 = NetworkInterface.getNetworkInterfaces();
			if (enum1 != null) {
				while (enum1.hasMoreElements()) {
					NetworkInterface networkInterface = enum1.nextElement();
					Enumeration<InetAddress> address = networkInterface.getInetAddresses();
					while (address.hasMoreElements()) {
						InetAddress inetAddress = address.nextElement();
						if (inetAddress != null && (inetAddress instanceof Inet4Address)) {
							list.add(inetAddress.getHostAddress());
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();// 异常处理。
		}

		return list;
	}

	/**
	 * Get IP addresses from local machine.
	 * <p>
	 * Use the network interface to get the list of IP Address for the local
	 * mechine. On 32-bit windows, valid IPv4 addresses not yet collected are
	 * added as well.
	 * </p>
	 * <p>
	 * This method no take care if it's ip address valid or not , just a
	 * collection.
	 * </p>
	 * 
	 * @return List<String> Local IP Address list, or null if no network
	 *         interfaces were found
	 */
	private static List<String> getAllIPs() {
		List<String> result = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> enum1 = NetworkInterface.getNetworkInterfaces();
			if (enum1 == null) {
				// Callers must handle null here, unlike an empty list; getServerIps passes it on.
				return null;
			}
			while (enum1.hasMoreElements()) {
				NetworkInterface networkInterface = enum1.nextElement();
				Enumeration<InetAddress> address = networkInterface.getInetAddresses();
				while (address.hasMoreElements()) {
					InetAddress inetAddress = address.nextElement();
					result.add(inetAddress.getHostAddress());
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		// Only on 32-bit Windows. Extra entries are added just when absent and when they pass
		// isValidIP.
		if ("win32".equals(Platform.getOS()) && "x86".equalsIgnoreCase(Platform.getOSArch())) {
			List<String> loadFrom32Registry = loadFromWin32Registry();
			for (String string : loadFrom32Registry) {
				if (!result.contains(string) && isValidIP(string)) {
					result.add(string);
				}
			}
		}

		return result;
	}

	/**
	 * 本地IPV4
	 */
	public static String[] getServerIps() {
		List<String> allIPs = getAllIPs();
		List<String> ipv4 = new ArrayList<String>();
		if (allIPs == null) {
			return null;
		}

		for (String string : allIPs) {
			// Entries with a colon (IPv6) or containing "127.0.0" are dropped.
			if (string.indexOf(":") == -1 && !string.contains("127.0.0"))
				ipv4.add(string);// Just IPV4
		}

		return ipv4.toArray(new String[ipv4.size()]);
	}

	/**
	 * Determine if the two ip are on the same network segment
	 * <p>
	 * Similar to the subnet, like 192.168.1.3 and 192.168.1.25 on the same
	 * subnet,192.168.1.3 and 192.168.2.25 is not in the same subnet
	 * 
	 * <p>
	 * 
	 * 
	 * @param ip
	 *            same or different network segments of the IP
	 * @param ip2
	 *            same or different network segments of the IP and ip
	 * @param subNet
	 *            subnet mask for the ip and ip2 network segment .
	 * @return true If the ip and ip2 on the same Subnet, else return false.
	 */
	public static boolean isOnTheSameNetIP(String ip, String ip2, String subNet) {
		// All three strings need exactly four dot-separated tokens, or the result is false. A
		// non-numeric token makes Long.parseLong throw NumberFormatException.
		StringTokenizer st = new StringTokenizer(ip, IPUtils.DOT);
		int countTokens = st.countTokens();
		if (countTokens != 4) {
			return false;
		}
		StringTokenizer st2 = new StringTokenizer(ip2, IPUtils.DOT);
		countTokens = st2.countTokens();
		if (countTokens != 4) {
			return false;
		}
		StringTokenizer st3 = new StringTokenizer(subNet, IPUtils.DOT);
		countTokens = st3.countTokens();
		if (countTokens != 4) {
			return false;
		}

		for (int i = 0; i < 4; i++) {
			if (st.hasMoreElements() && st2.hasMoreElements() && st3.hasMoreElements()) {
				String nextElement = (String) st.nextElement();
				String nextElement2 = (String) st2.nextElement();
				String nextElement3 = (String) st3.nextElement();
				long ip1 = Long.parseLong(nextElement);
				long ip21 = Long.parseLong(nextElement2);
				long subnet = Long.parseLong(nextElement3);
				long v = ip1 & subnet;
				long v2 = ip21 & subnet;
				if (v != v2) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Randomly generated lowercase hex digit character
	 */
	private static char generatorChar(Random random) {
		int r = -1;
		while (r == -1) {
			// Draws 0-255 until the value is '0'-'9' (48-57) or 'a'-'f' (97-102). Only 16 of 256
			// values pass, so about 16 draws are expected.
			r = random.nextInt(256);
			if ((r >= 48 && r <= 57) || (r >= 97 && r <= 102)) {
				break;
			} else {
				r = -1;
			}
		}

		return (char) r;
	}

	public static boolean isValidMac(String mac) {
		if (mac == null || mac.length() == 0) {
			return false;
		}

		// StringTokenizer skips empty tokens, so "aa::bb" yields fewer tokens and fails the count
		// of six.
		StringTokenizer st = new StringTokenizer(mac, ":");
		int countTokens = st.countTokens();
		if (countTokens != 6) {
			return false;
		}

		while (st.hasMoreElements()) {
			String nextToken = st.nextToken();
			if (nextToken.length() != 2) {
				return false;
			}

			try {
				Integer.parseInt(nextToken, 16);
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * generator mac
	 */
	public static String generatorMAC() {
		Random random = new Random();
		// Produces 17 characters, such as "00:3f:a0:1c:9e:b2".
		StringBuilder sb = new StringBuilder(MAC_START);
		for (int i = 0; i < 5; i++) {
			sb.append(MAC_SEPARATOR);
			sb.append(generatorChar(random));
			sb.append(generatorChar(random));
		}

		return sb.toString();
	}

	/**
	 * Verify that the valid IP address
	 * <p>
	 * Analyze effective IP consists of three steps：<br/>
	 * 1、Analyze the incoming IP string if it is null or zero length <br/>
	 * 2、Analyze segmentation IP string, there should be four after segmentation
	 * <br/>
	 * 3、Each is between 0 ～ 255 <br/>
	 * As long as satisfy 1，2，3 then the IP is effective IP
	 */
	public static boolean isValidIP(String ip) {
		if (isBlank(ip)) {
			return false;
		}

		StringTokenizer st = new StringTokenizer(ip, IPUtils.DOT);
		int countTokens = st.countTokens();
		if (countTokens != 4) {
			return false;
		}

		// StringTokenizer ignores a trailing delimiter, so "1.2.3.4." would still count four
		// tokens.
		boolean endsWith = ip.endsWith(".");// Eg: XXX. Invalid IP.
		if (endsWith) {
			return false;
		}

		for (int i = 0; i < countTokens; i++) {
			if (st.hasMoreElements()) {
				Object nextElement = st.nextElement();
				if (!(nextElement instanceof String)) {
					return false;
				}

				try {
					int parseInt = Integer.parseInt((String) nextElement);
					if ((parseInt >= 0 && parseInt <= 255) == false) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Check valid IP
	 * <p>
	 * Check if it is null, blank or is "0.0.0.0" to determine whether IP
	 * is an invalid IP
	 * </p>
	 * 
	 * @return true if str is null, blank or str = "0.0.0.0"
	 */
	public static boolean isBlank(String ip) {
		boolean blank = ip == null || ip.trim().length() == 0 || "0.0.0.0".equals(ip);
		return blank;
	}

}
