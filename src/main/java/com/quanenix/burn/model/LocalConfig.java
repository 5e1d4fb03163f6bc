/*
 * Holds the serial port, server IP, loader path and TFTP options for a local burn. The constructor
 * fills the port and IP from stored preferences in the GUI. In command-line mode it reads them
 * from BurnConfig's saved local config, and only for the burn command. In both paths a saved port
 * or IP is kept only if it is still among the ports or addresses found now; otherwise the first
 * one found is used. An IP that fails validation falls back to the local host address.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.model.cmdline.CmdType;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.SerialHelper;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.CmdMain;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class LocalConfig implements IConfig {
	private String serverIp;
	/**
	 * COM1 remains when the saved port is null or no ports are found.
	 */
	private String comPort = "COM1";
	private String loaderPath = "";
	private boolean isDefaultAllinoneLoader;
	private boolean isRemoteTftpServer;
	private String remoteTftpServerDir;

	public LocalConfig() {
		super();
		if (ToolUtils.isCmdLine()) {
			localCmdlineConfig();
		} else {
			localComposite();
		}
	}

	private void localComposite() {
		String serial = FastbootPreferences.CONFIG.getSerial();
		if (serial != null) {
			// A saved port missing from the current list is replaced by the first listed one, so
			// saved COM3 with ports [COM5, COM7] gives COM5.
			List<String> listSerialPorts = SerialHelper.getSerialPorts();
			if (listSerialPorts.contains(serial)) {
				comPort = serial;
			} else if (!listSerialPorts.isEmpty()) {
				comPort = listSerialPorts.get(0);
			}
		}
		String serverIP = FastbootPreferences.CONFIG.getServerIP();
		// serverIp stays null if the saved IP is valid but no server IPs are found, or if the
		// local host lookup fails and none are found.
		String[] serverIps = IPUtils.getServerIps();
		if (IPUtils.isValidIP(serverIP)) {
			if (Arrays.asList(serverIps).contains(serverIP)) {
				serverIp = serverIP;
			} else if (serverIps.length > 0) {
				serverIp = serverIps[0];
			}
		} else {
			try {
				// This address comes from the host lookup and is not checked against serverIps.
				serverIp = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e1) {
				if (serverIps.length > 0) {
					serverIp = serverIps[0];
				}
			}
		}
	}

	private void localCmdlineConfig() {
		String serial = "";
		String serverIP = "";
		// When a saved config exists its values replace the empty defaults, and a null port there
		// skips the port check and keeps COM1.
		LocalConfig localConfig = BurnConfig.getLocalConfig();
		if (localConfig != null) {
			serial = localConfig.getComPort();
			serverIP = localConfig.getServerIp();
		}
		CmdType curCmdType = CmdMain.getCurCmdType();
		// For any command other than burn, or none at all, nothing is set: comPort stays COM1 and
		// serverIp stays null.
		if (curCmdType != null) {
			if (curCmdType == CmdType.burn) {
				if (serial != null) {
					List<String> listSerialPorts = SerialHelper.getSerialPorts();
					if (listSerialPorts.contains(serial)) {
						comPort = serial;
					} else if (!listSerialPorts.isEmpty()) {
						comPort = listSerialPorts.get(0);
					}
				}
				String[] serverIps = IPUtils.getServerIps();
				if (IPUtils.isValidIP(serverIP)) {
					if (Arrays.asList(serverIps).contains(serverIP)) {
						serverIp = serverIP;
					} else if (serverIps.length > 0) {
						serverIp = serverIps[0];
					}
				} else {
					try {
						serverIp = InetAddress.getLocalHost().getHostAddress();
					} catch (UnknownHostException e) {
						if (serverIps.length > 0) {
							serverIp = serverIps[0];
						}
					}
				}
			}
		}
	}

	public boolean isRemoteTftpServer() {
		return isRemoteTftpServer;
	}

	public void setRemoteTftpServer(boolean isRemoteTftpServer) {
		this.isRemoteTftpServer = isRemoteTftpServer;
	}

	public String getRemoteTftpServerDir() {
		return remoteTftpServerDir;
	}

	public void setRemoteTftpServerDir(String remoteTftpServerDir) {
		this.remoteTftpServerDir = remoteTftpServerDir;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getComPort() {
		return comPort;
	}

	public void setComPort(String comPort) {
		this.comPort = comPort;
	}

	public String getLoaderPath() {
		return loaderPath;
	}

	public void setLoaderPath(String loaderPath) {
		this.loaderPath = loaderPath;
	}

	public boolean isDefaultAllinoneLoader() {
		return isDefaultAllinoneLoader;
	}

	public void setDefaultAllinoneLoader(boolean isDefaultAllinoneLoader) {
		this.isDefaultAllinoneLoader = isDefaultAllinoneLoader;
	}
}
