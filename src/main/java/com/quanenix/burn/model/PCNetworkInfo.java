package com.quanenix.burn.model;

/**
 * Address, subnet mask and gateway of one network interface of this PC.
 */
public class PCNetworkInfo {
	private final String ip;
	private final String subnetMask;
	private final String gateway;

	public PCNetworkInfo(String ip, String subnetMask, String gateway) {
		this.ip = ip;
		this.subnetMask = subnetMask;
		this.gateway = gateway;
	}

	public String getIp() {
		return ip;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public String getGateway() {
		return gateway;
	}
}
