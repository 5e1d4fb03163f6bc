/*
 * Derives a board's network identity (IP, subnet mask, gateway, MAC) from a server IP picked on
 * the host. In GUI mode values come from FastbootPreferences and derived ones are written back
 * there; on the command line they come from BurnConfig's board config and are not saved. Blank
 * values are filled from pcNetworkInfoList, the host interface table shared by every instance. The
 * static load, save and convert methods store a list of boards as "mac,ip,mask,gateway" entries
 * joined by semicolons.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.ToolUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoardConfig implements IConfig {
	public static final String DIVIDEE_SYMBOLS1 = ",";
	public static final String DIVIDEE_SYMBOLS2 = ";";
	/**
	 * Read once when the class loads, so interface changes made later are not seen.
	 */
	public static final List<PCNetworkInfo> pcNetworkInfoList = IPUtils.getPCNetworkInfo();


	private String mac;
	private String ip;
	private String subnetMask="";
	private String gateway;
	private int frequency=13;
	private int smallboradmodel = 0;
	private int udpPort = 5554;
	private boolean isSocket = false;
	private String serialServerIp;
	private int serialServerPort = 10029;
	private boolean isGeneratorMAC=false;
	private String userName="";
	private String passWord="";

	public boolean isGeneratorMAC() {
		return isGeneratorMAC;
	}

	public void setGeneratorMAC(boolean isGeneratorMAC) {
		this.isGeneratorMAC = isGeneratorMAC;
	}

	/**
	 * With no server IP the constructor returns early and each field keeps its initial value, so
	 * mac, ip and gateway stay null. Both branches settle the IP first, then gateway, mask and
	 * MAC.
	 */
	public BoardConfig() {
		BoardConfig boardConfig;
		String serverIP = getServerIPForBoradIP();
		if (!ToolUtils.isCmdLine()) {

			if (serverIP == null) {
				return;
			}

			String IProperty = FastbootPreferences.CONFIG.getClientIP();
			if (!IPUtils.isBlank(IProperty)) {
				ip = IProperty;
			} else {
				if (serverIP.lastIndexOf(".") > 0) {
					String temp = serverIP.substring(0,
							serverIP.lastIndexOf("."))
							+ ".0";
					ip = temp;
					FastbootPreferences.CONFIG.setClientIP(temp);
				}
			}
			String clientgateway = FastbootPreferences.CONFIG.getClientGateway();
			if(!IPUtils.isBlank(clientgateway)){
				gateway = clientgateway;
			}else{
				// Scans every host interface; one whose IP equals the server IP and whose gateway
				// has a dot after its first character supplies the gateway, and a later match
				// overrides an earlier one.
				if (pcNetworkInfoList != null) {
					if (pcNetworkInfoList.size() > 0) {
						for (int i = 0; i < pcNetworkInfoList.size(); i++) {
							PCNetworkInfo pcNetworkInfo = pcNetworkInfoList
									.get(i);
							String ngateway = pcNetworkInfo.getGateway();
							String pip = pcNetworkInfo.getIp();
							if (serverIP.equalsIgnoreCase(pip)) {
								if (ngateway.lastIndexOf(".") > 0) {
									gateway = ngateway;
									FastbootPreferences.CONFIG.setClientGateway(ngateway);
								}

							}
						}
					} else {
						FastbootPreferences.CONFIG
								.setClientNetmask(subnetMask);
					}

				} else {
					FastbootPreferences.CONFIG.setClientGateway(gateway);
				}
			}

			String clientNetmask = FastbootPreferences.CONFIG.getClientNetmask();
			if(!IPUtils.isBlank(clientNetmask)){
				subnetMask = clientNetmask;
			}else{
				setNetEnvironment(serverIP);

			}

			// A stored MAC is kept only if IPUtils accepts it; otherwise a new one is generated
			// and is not saved to preferences here.
			String mac = FastbootPreferences.CONFIG.getClientMac();
			if (IPUtils.isValidMac(mac)) {
				this.mac = mac;
			} else {
				this.mac = IPUtils.generatorMAC();
			}
		}
		else {
			// Each board config value is used as given unless blank, in which case it is derived
			// as in GUI mode, without touching preferences.
			boardConfig = BurnConfig.getBoardConfig();
			if (serverIP == null )   return;
			if(boardConfig==null) return;
			String tip = boardConfig.getIp();
			String tgateway = boardConfig.getGateway();
			String tnetmask = boardConfig.getSubnetMask();
			String tmac = boardConfig.getMac();
			initIP(serverIP,tip);
			initGateway(serverIP,tgateway);
			initSubnetMask(serverIP,tnetmask);
			initMac(tmac);
		}
	}

	/**
	 * Takes the mask of the last host interface whose IP matches the server IP and saves it; with
	 * no match neither the field nor the preference changes. With no interfaces at all, the
	 * current mask, still its initial value, is saved instead.
	 */
	private void setNetEnvironment(String serverIP) {
		if (pcNetworkInfoList != null) {
			if (pcNetworkInfoList.size() > 0) {
				for (int i = 0; i < pcNetworkInfoList.size(); i++) {
					PCNetworkInfo pcNetworkInfo = pcNetworkInfoList
							.get(i);
					String nsubnetMask = pcNetworkInfo.getSubnetMask();
					String pip = pcNetworkInfo.getIp();
					if (serverIP.equalsIgnoreCase(pip)) {
						if (nsubnetMask.lastIndexOf(".") > 0) {
							subnetMask = nsubnetMask;
							FastbootPreferences.CONFIG
									.setClientNetmask(nsubnetMask);
						}
					}
				}
			} else {
				FastbootPreferences.CONFIG
						.setClientNetmask(subnetMask);
			}
		} else {
			FastbootPreferences.CONFIG.setClientNetmask(subnetMask);

		}
	}

	private void initMac(String begMac) {
		if (IPUtils.isValidMac(begMac)) {
			mac = begMac;
		} else {
			this.mac = IPUtils.generatorMAC();
		}

	}

	/**
	 * A non-blank given mask wins; otherwise the last matching interface's mask is used, and with
	 * no match the field keeps its initial value.
	 */
	private void initSubnetMask(String serverIP, String subnetm) {
		if (!IPUtils.isBlank(subnetm)) {
			subnetMask = subnetm;
		} else {
			if (pcNetworkInfoList != null) {
				if (pcNetworkInfoList.size() > 0) {
					for (int i = 0; i < pcNetworkInfoList.size(); i++) {
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList
								.get(i);
						String nsubnetMask = pcNetworkInfo.getSubnetMask();
						String pip = pcNetworkInfo.getIp();
						if (serverIP.equalsIgnoreCase(pip)) {
							if (nsubnetMask.lastIndexOf(".") > 0) {
								subnetMask = nsubnetMask;
							}
						}
					}
				}
			}
		}
	}

	private void initGateway(String serverIP, String tgateway) {
		if (!IPUtils.isBlank(tgateway)) {
			gateway = tgateway;
		} else {
			if (pcNetworkInfoList != null) {
				if (pcNetworkInfoList.size() > 0) {
					for (int i = 0; i < pcNetworkInfoList.size(); i++) {
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList
								.get(i);
						String ngateway = pcNetworkInfo.getGateway();
						String pip = pcNetworkInfo.getIp();
						if (serverIP.equalsIgnoreCase(pip)) {
							if (ngateway.lastIndexOf(".") > 0) {
								gateway = ngateway;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A blank given IP falls back to the server subnet with a 0 last octet; a server IP with no
	 * dot past index 0 leaves ip null.
	 */
	private void initIP(String serverIP, String tip) {
		if (!IPUtils.isBlank(tip)) {
			ip = tip;
		} else {
			if (serverIP.lastIndexOf(".") > 0) {
				String ttemp = serverIP.substring(0, serverIP.lastIndexOf("."))
						+ ".0";
				ip = ttemp;
			}

		}
	}

	/**
	 * Picks the host address used to derive board settings. A valid configured IP is used only if
	 * it is among IPUtils.getServerIps(), otherwise the first of those; an invalid or missing one
	 * falls back to the local host address, and on UnknownHostException to the first server IP.
	 * Returns null when nothing applies, e.g. when there are no server IPs.
	 */
	private String getServerIPForBoradIP() {
		String serverIP = null;
		String paramIP = null;
		if (!ToolUtils.isCmdLine()) {
			paramIP = FastbootPreferences.CONFIG.getServerIP();
		} else {
			if (BurnConfig.getLocalConfig()!=null)
				paramIP = BurnConfig.getLocalConfig().getServerIp();
		}

		String[] ips = IPUtils.getServerIps();

		if (IPUtils.isValidIP(paramIP)) {
			if (Arrays.asList(ips).contains(paramIP)) {
				serverIP = paramIP;
			} else {
				if (ips.length > 0) {
					serverIP = ips[0];
				}
			}
		} else {
			try {
				InetAddress ia = InetAddress.getLocalHost();
				serverIP = ia.getHostAddress();
			} catch (UnknownHostException e1) {
				if (ips.length > 0) {
					serverIP = ips[0];
				}
			}
		}
		return serverIP;
	}

	public String getGateway() {
		return gateway;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	/**
	 * Each semicolon-separated entry goes through convert, and rejected entries are dropped
	 * silently, so the list can be shorter than what was saved.
	 */
	public static List<BoardConfig> load() {
		List<BoardConfig> configs = new ArrayList<BoardConfig>();
		String setting = FastbootPreferences.CONFIG.getClientWholeConfig();
		String[] value = setting.split(DIVIDEE_SYMBOLS2);
		BoardConfig config = null;
		for (String val : value) {
			config = convert(val);
			if (config != null) {
				configs.add(config);
			}

		}
		return configs;
	}

	/**
	 * Joins each config's toString with semicolons and no trailing separator; an empty list gives
	 * an empty string. Null fields are written as the text null and read back as that text.
	 */
	public static String save(List<BoardConfig> configs) {
		StringBuilder sb = new StringBuilder();
		for (BoardConfig config : configs) {
			if (sb.length() > 0) {
				sb.append(DIVIDEE_SYMBOLS2);
			}
			sb.append(config.toString());
		}
		return sb.toString();
	}

	/**
	 * Needs exactly four comma fields; String.split drops trailing empty ones, so "m,i,s," gives
	 * three and is rejected. The new instance still runs the constructor's derivation, which in
	 * GUI mode may write preferences, before the parsed values replace its fields.
	 */
	public static BoardConfig convert(String setting) {
		String[] value = setting.split(DIVIDEE_SYMBOLS1);
		if (value.length != 4) {
			return null;
		}
		BoardConfig config = new BoardConfig();
		config.setMac(value[0]);
		config.setIp(value[1]);
		config.setSubnetMask(value[2]);
		config.setGateway(value[3]);
		return config;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getSmallboradmodel() {
		return smallboradmodel;
	}

	public void setSmallboradmodel(int smallboradmodel) {
		this.smallboradmodel = smallboradmodel;
	}

	public boolean isSocket() {
		return isSocket;
	}

	public void setSocket(boolean isSocket) {
		this.isSocket = isSocket;
	}

	public String getSerialServerIp() {
		return serialServerIp;
	}

	public void setSerialServerIp(String setSerialServerIp) {
		this.serialServerIp = setSerialServerIp;
	}

	public int getSerialServerPort() {
		return serialServerPort;
	}

	public void setSerialServerPort(int serialServerPort) {
		this.serialServerPort = serialServerPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	@Override
	public String toString() {
		// Field order must match the indexes convert reads.
		return mac + DIVIDEE_SYMBOLS1 + ip + DIVIDEE_SYMBOLS1 + subnetMask
				+ DIVIDEE_SYMBOLS1 + gateway;
	}
}
