/*
 * Gathers the host's IPv4 addresses, subnet masks and gateways, and checks and generates IP and
 * MAC strings. Addresses come from three sources: the Java network interface list, parsed ipconfig
 * /all output, and, when ToolUtils.isLinux() is false, a recursive REG QUERY of the Tcpip
 * interfaces key whose output is parsed into PCNetworkInfo entries. The registry query and its
 * parsing share two static buffers, stringBuilder and pcNetworkInfoList. getAllIPs and
 * getPCNetworkInfo clear these before refilling, so each call replaces the entries of the previous
 * one.
 */
package com.quanenix.burn.utilitily;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.PCNetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class IPUtils {
	private static final String KEY_INTERFACES = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services\\Tcpip\\Parameters\\Interfaces";
	/**
	 * Marker that begins each key header in REG QUERY output; getNetworkInfo splits on it so each
	 * chunk holds one interface key.
	 */
	private static final String KEY_INTERFACES_SPILT = "HKEY_LOCAL_MACHINE";
	private static final String IP_ADDRESS = "IPAddress";
	private static final String SUB_NETMASK = "SubnetMask";
	private static final String DEFAULT_GATERY = "DefaultGateway";
	private static final String DHCP_IP_ADDRESS = "DhcpIPAddress";
	private static final String DHCP_SUB_NETMASK = "DhcpSubnetMask";
	private static final String DHCP_DEFAULT_GATERY = "DhcpDefaultGateway";
	private static final String DOT = ".";
	private static final String MAC_FF = "FF";
	/**
	 * Number of octets after the first one in a MAC string; the first octet is written separately.
	 */
	private static final int MAC_PART_LENGTH = 5;
	private static final String MAC_START = "00";
	private static final String MAC_SEPARATOR = ":";

	/**
	 * Shared result list refilled by getAllIPs and getPCNetworkInfo and handed out as is by
	 * getPcNetworkInfoList, so holders of it see later refills.
	 */
	private static List<PCNetworkInfo> pcNetworkInfoList = new ArrayList<PCNetworkInfo>();
	/**
	 * Buffer that both StreamGobbler threads append to; queryNetworkInfo empties it before each
	 * run.
	 */
	private static StringBuilder stringBuilder = new StringBuilder();

	/**
	 * Thread that drains one process stream into stringBuilder, so the child process does not
	 * stall on a full output pipe while queryNetworkInfo waits for it.
	 */
	static class StreamGobbler extends Thread {
		InputStream is;
		PrintStream os;

		StreamGobbler(InputStream is, PrintStream os, String name) {
			super.setName(name);
			this.is = is;
			this.os = os;
		}

		@Override
		public void run() {
			int print;
			try {
				// Each byte becomes one char with no charset decoding, so bytes above 127 map to
				// Latin-1 characters; a read failure just ends the loop.
				while ((print = is.read()) != -1) {
					stringBuilder.append((char) print);
				}
			} catch (IOException x) {
			}
		}
	}

	private static boolean queryNetworkInfo() {
		try {
			// Cleared first so output from an earlier query is not parsed again.
			stringBuilder.setLength(0);
			String CMD = "cmd /c REG QUERY " + KEY_INTERFACES + " /s";
			Process proc = Runtime.getRuntime().exec(CMD);
			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream(), System.err, "errorGobbler");
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), System.out, "outputGobbler");
			errorGobbler.start();
			outputGobbler.start();
			// Wait for exit, then join both readers so every byte has been appended before the
			// buffer is read.
			proc.waitFor();
			errorGobbler.join();
			outputGobbler.join();

			String temp = stringBuilder.toString();
			// Static values are added first; because addPCNetworkInfo skips IPs already listed, a
			// DHCP entry with the same IP is then ignored.
			getNetworkInfo(temp, true);
			getNetworkInfo(temp, false);

			return true;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		}

	}

	/**
	 * Keeps only the part of each value before the first line separator
	 * and adds the entry if the IP is valid and not yet known.
	 */
	private static void addPCNetworkInfo(String ip, String subnetMask,
			String gateway) {
		String lineSeparator = System.lineSeparator();
		String newIp = "";
		String newSubnetMask = "";
		String newGateway = "";
		// A value with no line separator leaves its new variable empty, so an IP without a
		// separator after it fails isValidIP and nothing is added.
		if (ip.contains(lineSeparator)) {
			newIp = ip.substring(0, ip.indexOf(lineSeparator));
		}
		if (subnetMask.contains(lineSeparator)) {
			newSubnetMask = subnetMask.substring(0, subnetMask
					.indexOf(lineSeparator));
		}
		if (gateway.contains(lineSeparator)) {
			newGateway = gateway
					.substring(0, gateway.indexOf(lineSeparator));
		}

		List<String> ipList = new ArrayList<String>();
		for (int i = 0; i < pcNetworkInfoList.size(); i++) {
			ipList.add(pcNetworkInfoList.get(i).getIp());
		}

		// isValidIP also rejects addresses starting with 0 or 127, through isBlank.
		boolean isAdd = (IPUtils.isValidIP(newIp) && !ipList.contains(newIp));
		if (isAdd) {
			PCNetworkInfo pCNetworkInfo = new PCNetworkInfo(newIp,
					newSubnetMask, newGateway);
			pcNetworkInfoList.add(pCNetworkInfo);
		}

	}

	/**
	 * Splits the registry dump into one chunk per key and passes the space-separated tokens of
	 * each chunk that mentions an IP value name to addInfo; isDhcp selects which value names
	 * addInfo reads.
	 */
	private static void getNetworkInfo(String networkInfo, boolean isDhcp) {

		String[] networkInfoList = networkInfo.split(KEY_INTERFACES_SPILT);
		for (int i = 0; i < networkInfoList.length; i++) {
			if (networkInfoList[i].indexOf(IP_ADDRESS) != -1
					|| networkInfoList[i].indexOf(DHCP_IP_ADDRESS) != -1) {
				// Splitting on single spaces keeps runs of spaces as empty tokens and leaves line
				// breaks inside tokens, so a value token can run on into the next line.
				String[] oneNetworkInfo = networkInfoList[i].split(" ");
				addInfo(oneNetworkInfo, isDhcp);
			}
		}
	}

	/**
	 * For each value name found among the tokens, takes the first token at or after it that
	 * contains a dot as the value. A name with no dotted token after it leaves the value empty,
	 * and a later repeat of a name overwrites an earlier match.
	 */
	private static void addInfo(String[] oneNetworkInfo, boolean isDhcp) {
		String ipFlag = IP_ADDRESS;
		String subnetMaskFlag = SUB_NETMASK;
		String gatewayFlag = DEFAULT_GATERY;
		if (isDhcp) {
			ipFlag = DHCP_IP_ADDRESS;
			subnetMaskFlag = DHCP_SUB_NETMASK;
			gatewayFlag = DHCP_DEFAULT_GATERY;
		}
		String ip = "";
		String subnetMask = "";
		String gateway = "";
		for (int index = 0; index < oneNetworkInfo.length; index++) {
			if (oneNetworkInfo[index].equalsIgnoreCase(ipFlag)) {
				for (int j = index; j < oneNetworkInfo.length; j++) {
					if (oneNetworkInfo[j].indexOf(DOT) != -1) {
						ip = oneNetworkInfo[j];
						break;
					}
				}
			}
			if (oneNetworkInfo[index].equalsIgnoreCase(subnetMaskFlag)) {
				for (int j = index; j < oneNetworkInfo.length; j++) {
					if (oneNetworkInfo[j].indexOf(DOT) != -1) {
						subnetMask = oneNetworkInfo[j];
						break;
					}
				}
			}
			if (oneNetworkInfo[index].equalsIgnoreCase(gatewayFlag)) {
				for (int j = index; j < oneNetworkInfo.length; j++) {
					if (oneNetworkInfo[j].indexOf(DOT) != -1) {
						gateway = oneNetworkInfo[j];
						break;
					}
				}
			}
		}
		// Values may still carry trailing lines; addPCNetworkInfo cuts them at the first line
		// separator.
		addPCNetworkInfo(ip, subnetMask, gateway);
	}

	/**
	 * Lists every address of every network interface, then on non-Linux hosts adds registry IPs
	 * that pass isValidIP and are not yet present; a SocketException just skips the interface
	 * list.
	 */
	private static List<String> getAllIPs() {
		pcNetworkInfoList.clear();
		List<String> result = new ArrayList<String>();

		try {
			Enumeration<NetworkInterface> network = NetworkInterface
					.getNetworkInterfaces();
			if (network == null) {
				return result;
			}
			while (network.hasMoreElements()) {
				NetworkInterface net = network.nextElement();

				Enumeration<InetAddress> inetAddresses = net.getInetAddresses();

				while (inetAddresses.hasMoreElements()) {
					InetAddress addr = inetAddresses.nextElement();
					// Includes IPv6 and loopback addresses; getServerIps filters them out.
					result.add(addr.getHostAddress());
				}
			}
		} catch (SocketException e) {

		}

		if (!ToolUtils.isLinux()) {
			queryNetworkInfo();
		}

		List<String> ipList = new ArrayList<String>();
		for (int i = 0; i < pcNetworkInfoList.size(); i++) {
			ipList.add(pcNetworkInfoList.get(i).getIp());
		}

		for (String ip : ipList) {
			if (!result.contains(ip) && isValidIP(ip)) {
				result.add(ip);
			}
		}
		return result;
	}

	/**
	 * Keeps the getAllIPs entries that contain no colon (IPv6) and do not contain 127.0.0,
	 * preserving their order.
	 */
	public static String[] getServerIps() {
		List<String> allIPs = getAllIPs();
		List<String> ipv4 = new ArrayList<String>();
		if (allIPs == null) {
			return null;
		}
		for (String ip : allIPs) {
			if (-1 != ip.indexOf(":") || ip.contains("127.0.0"))
				continue;
			ipv4.add(ip);
		}

		return ipv4.toArray(new String[ipv4.size()]);
	}

	public static boolean isOnTheSameNetIP(String ip1, String ip2,
			String subnetMask) {
		StringTokenizer tokenizer1 = new StringTokenizer(ip1, ".");
		int countTokens = tokenizer1.countTokens();
		if (countTokens != 4)
			return false;
		StringTokenizer tokenizer2 = new StringTokenizer(ip2, ".");
		countTokens = tokenizer2.countTokens();
		if (countTokens != 4)
			return false;
		StringTokenizer tokenizerSubnetMask = new StringTokenizer(subnetMask,
				".");
		countTokens = tokenizerSubnetMask.countTokens();
		if (countTokens != 4)
			return false;
		for (int index = 0; index < 4; index++) {
			if (!tokenizer1.hasMoreElements() || !tokenizer2.hasMoreElements()
					|| !tokenizerSubnetMask.hasMoreElements()) {
				return false;
			}
			long tokenizer1L = Long
					.parseLong((String) tokenizer1.nextElement());
			long tokenizer2L = Long
					.parseLong((String) tokenizer2.nextElement());
			long tokenizerGatewayL = Long.parseLong((String) tokenizerSubnetMask
					.nextElement());
			if ((tokenizer1L & tokenizerGatewayL) != (tokenizer2L & tokenizerGatewayL))
				return false;
		}
		return true;
	}

	/**
	 * Draws values 0 to 255 until one is a digit or a lowercase a to f, so 16 of 256 draws are
	 * accepted and each accepted char is equally likely to be any of the 16 hex digits.
	 */
	private static char generatorChar(Random random) {
		int ch = -1;
		while (ch == -1) {
			ch = random.nextInt(256);
			if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f') {
				break;
			}
			ch = -1;
		}
		return (char) ch;
	}

	/**
	 * Accepts exactly six colon-separated tokens of two hex digits each and requires the first
	 * octet's last hex digit to be even; it rejects the all-zero and all-FF addresses in any
	 * letter case. Example: 02:1a:2b:3c:4d:5e passes, while 01:1a:2b:3c:4d:5e fails because 1 is
	 * odd.
	 */
	public static boolean isValidMac(String mac) {
		if (mac == null || mac.length() == 0)
			return false;

		StringTokenizer tokenizer = new StringTokenizer(mac, ":");
		int countTokens = tokenizer.countTokens();
		if (countTokens != 6)
			return false;
		int i = 0;
		while(tokenizer.hasMoreElements()){
			String nextToken = tokenizer.nextToken();
			if (nextToken.length() != 2)
				return false;
			try {
				Integer.parseInt(nextToken,16);
			} catch (NumberFormatException e) {
				return false;
			}
			// An even last digit means the lowest bit of the first octet is clear, the bit that
			// marks a group (multicast) address.
			int secondNumber = Integer.parseInt(nextToken.substring(1),16);
			if(i==0 && secondNumber%2 != 0){
				return false;
			}
			i++;
		}
		
		// Builds 00:00:00:00:00:00 and FF:FF:FF:FF:FF:FF from the constants for the comparison
		// below.
		StringBuilder allIsZero = new StringBuilder();
		StringBuilder allIsFF = new StringBuilder();
		for (int j = 0; j < MAC_PART_LENGTH; j++) {
			allIsZero.append(MAC_START).append(MAC_SEPARATOR);
			allIsFF.append(MAC_FF).append(MAC_SEPARATOR);
		}
		allIsZero.append(MAC_START);
		allIsFF.append(MAC_FF);
		if (allIsZero.toString().equalsIgnoreCase(mac) || allIsFF.toString().equalsIgnoreCase(mac))
			return false;
		return true;
	}

	/**
	 * Returns 00 followed by five colon-separated pairs of random lowercase hex digits, e.g.
	 * 00:3f:a0:9c:11:e7; the fixed 00 first octet keeps the group bit clear.
	 */
	public static String generatorMAC() {
		Random random = new Random();
		StringBuilder sb = new StringBuilder(MAC_START);
		for (int i = 0; i < MAC_PART_LENGTH; i++) {
			sb.append(MAC_SEPARATOR);
			sb.append(generatorChar(random));
			sb.append(generatorChar(random));
		}
		return sb.toString();
	}

	public static boolean isValidIP(String ip) {
		boolean black = isBlank(ip);
		if (black) {
			return false;
		}
		StringTokenizer tokenizer1 = new StringTokenizer(ip, ".");
		int countTokens = tokenizer1.countTokens();
		if (countTokens != 4) {
			return false;
		}
		if (ip.charAt(ip.length() - 1) == '.') {
			return false;
		}
		for (int index = 0; index < countTokens; index++) {
			if (!tokenizer1.hasMoreElements())
				continue;
			Object nextElement = tokenizer1.nextElement();
			if (!(nextElement instanceof String))
				return false;
			try {
				int parseInt = Integer.parseInt((String) nextElement);
				if (parseInt >= 0 && parseInt <= 255)
					continue;
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts as blank: null, whitespace-only text, any text starting with 0 or 127, and the
	 * literal x.x.x.x.
	 */
	public static boolean isBlank(String ip) {
		return ip == null
				|| ip.trim().length() == 0
				|| (ip.startsWith("0") || ip.startsWith("127") || "x.x.x.x"
						.equals(ip));
	}

	/**
	 * Runs ipconfig /all three times to collect IPs, masks and gateways by their English or
	 * Chinese labels, and pairs them by position. Pairing happens only when the IP and mask counts
	 * match; otherwise nothing is added before the registry step. On any exception it shows an
	 * error dialog on the UI thread through syncExec and returns null; otherwise, on non-Linux
	 * hosts, it appends registry entries with new IPs and returns the shared list itself.
	 */
	public static List<PCNetworkInfo> getPCNetworkInfo() {
		try {
			pcNetworkInfoList.clear();
			List<String> ipList = getLocalMachineInfo("IP Address", "IPv4 地址");
			List<String> subnetMaskList = getLocalMachineInfo("Subnet Mask",
					"子网掩码");
			List<String> gatewayList = getLocalMachineInfo("Default Gateway",
					"默认网关");
			int ipSize = ipList.size();
			int subnetMaskSize = subnetMaskList.size();
			int gatewaySize = gatewayList.size();
			if (ipSize == subnetMaskSize) {
				String priorGateWay = "";
				for (int ipIndex = 0; ipIndex < ipList.size(); ipIndex++) {
					String ip = ipList.get(ipIndex);
					String subnetMask = subnetMaskList.get(ipIndex);
					String gateway = "";
					// When fewer gateways than IPs were found, the remaining IPs reuse the last
					// gateway assigned.
					if (ipIndex >= gatewaySize) {
						gateway = priorGateWay;
					} else {
						gateway = gatewayList.get(ipIndex);
						if (gateway.isEmpty()) {
							gateway = ip.substring(0, ip.lastIndexOf("."))
									+ ".1";
						} 
						priorGateWay = gateway;
					}
					PCNetworkInfo pcNetworkInfo = new PCNetworkInfo(ip,
							subnetMask, gateway);
					pcNetworkInfoList.add(pcNetworkInfo);

				}
			}
		} catch (Exception e) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell(), Messages.FASTBOOT_ERROR_Title,
							Messages.ERROR_INFO_Get_PC_IP_Failed);
				}
			});
			return null;
		}
		if (!ToolUtils.isLinux()) {
			queryNetworkInfo();
		}

		return pcNetworkInfoList;
	}

	public static List<String> getLocalMachineInfo(String strEn, String strCh) {
		Process ps = null;
		List<String> paramList = new ArrayList<String>();
		String line = "";
		InputStream input = null;
		InputStreamReader inputRead = null;
		BufferedReader br = null;
		try {
			String osName = System.getProperties().getProperty("os.name");
			if (osName.toLowerCase().startsWith("windows")) {
				ps = Runtime.getRuntime().exec("cmd /c ipconfig /all");

			} else if (osName.toLowerCase().startsWith("linux")) {
				ps = Runtime.getRuntime().exec("/bin/sh -c ipconfig /all");

			} else {
				ps = Runtime.getRuntime().exec("cmd /c ipconfig /all");
			}
			input = ps.getInputStream();
			// Decodes with the file.encoding property so localized labels, such as the Chinese
			// ones, can match.
			inputRead = new InputStreamReader(input, System
					.getProperty("file.encoding"));
			br = new BufferedReader(inputRead);
			while (null != (line = br.readLine())) {
				if (line.indexOf(strEn) != -1) {
					int n = line.indexOf(":");
					line = line.substring(n + 2);
					if (line.contains("(")) {
						line = line.substring(0, line.indexOf("("));
					}
					if (line.contains(":")) {
						line = br.readLine();
						if (null != line) {
							paramList.add(line.trim());
						}
					} else {
						paramList.add(line);
					}
				}
				// After the first branch, line may be the following line, or null at the end of
				// output, because that branch can read ahead.
				if (null != line && line.indexOf(strCh) != -1) {
					int n = line.indexOf(":");
					line = line.substring(n + 2);
					if (line.contains("(")) {
						line = line.substring(0, line.indexOf("("));
					}
					if (line.contains(":")) {
						line = br.readLine();
						if (null != line) {
							paramList.add(line.trim());
						}
					} else {
						paramList.add(line);
					}
				}
			}
			// Called only after the output has been read to the end, so the process cannot stall
			// on a full pipe.
			ps.waitFor();
		} catch (IOException e) {

		} catch (Exception e) {

		} finally {
			// Each stream is closed on its own and close errors are ignored.
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {

				}
			}
			if (null != inputRead) {
				try {
					inputRead.close();
				} catch (IOException e) {

				}
			}
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}
		return paramList;
	}

	public static List<PCNetworkInfo> getPcNetworkInfoList() {
		return pcNetworkInfoList;
	}

}
