/*
 * Holds one burn session's settings: the local and board configs, created together in the
 * constructor so BoardConfig's network derivation runs then, plus transfer way, flash and platform
 * type, timeout, serial framing, UI adapter and device setting. Serial baud rate is the exception:
 * it goes to BurnConfig's static setter rather than being stored here.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IUIAdapter;

import java.util.HashMap;
import java.util.Map;

public class BurnContext {
	/**
	 * Maps a baud-rate choice index to its rate, e.g. index 3 gives 460800; indexes 0 to 7 are
	 * defined, shared by every instance.
	 */
	private static final Map<Integer, Integer> baudRateMap;
	private final LocalConfig localConfig;
	private final BoardConfig boardConfig;
	private int jtagFrequency;
	private TransferWay transferWay = TransferWay.Net;
	private int dwTimeout = 0x0d;
	private boolean usbToEthernet = false;

	private String emmcBootType = "boot";
	private FlashType currFlashType = FlashType.emmc;
	private PlatformType platformType = PlatformType.NonCA;

	private IUIAdapter UIAdapter;

	private IDeviceSetting deviceSetting;

	static {
		baudRateMap = new HashMap<Integer, Integer>();
		baudRateMap.put(0, 115200);
		baudRateMap.put(1, 230400);
		baudRateMap.put(2, 380400);
		baudRateMap.put(3, 460800);
		baudRateMap.put(4, 921600);
		baudRateMap.put(5, 2000000);
		baudRateMap.put(6, 3000000);
		baudRateMap.put(7, 4000000);
	}

	public BurnContext() {
		localConfig = new LocalConfig();
		boardConfig = new BoardConfig();
	}

	public LocalConfig getLocalConfig() {
		return localConfig;
	}

	public IDeviceSetting getDeviceSetting() {
		return deviceSetting;
	}

	public void setDeviceSetting(IDeviceSetting deviceSetting) {
		this.deviceSetting = deviceSetting;
	}

	public BoardConfig getBoardConfig() {
		return boardConfig;
	}

	public IUIAdapter getUIAdapter() {
		return UIAdapter;
	}

	public void setUIAdapter(IUIAdapter UIAdapter) {
		this.UIAdapter = UIAdapter;
	}

	public int getJtagFrequency() {
		return jtagFrequency;
	}

	public void setJtagFrequency(int jtagFrequency) {
		this.jtagFrequency = jtagFrequency;
	}

	public TransferWay getTransferWay() {
		return transferWay;
	}

	public void setTransferWay(TransferWay transferWay) {
		this.transferWay = transferWay;
	}

	public int getDwTimeout() {
		return dwTimeout;
	}

	public void setDwTimeout(int dwTimeout) {
		this.dwTimeout = dwTimeout;
	}

	public PlatformType getPlatformType() {
		return platformType;
	}

	public void setPlatformType(PlatformType platformType) {
		this.platformType = platformType;
	}

	// tftpOccupied表示TFTP应用是否被其它程序申请
	private boolean tftpOccupied;

	public boolean isTftpOccupied() {
		return tftpOccupied;
	}

	public void setTftpOccupied(boolean pingOccupied) {
		this.tftpOccupied = pingOccupied;
	}

	public String getEmmcBootType() {
		return emmcBootType;
	}

	public void setEmmcBootType(String emmcBootType) {
		this.emmcBootType = emmcBootType;
	}

	public FlashType getCurrFlashType() {
		return currFlashType;
	}

	public void setCurrFlashType(FlashType currFlashType) {
		this.currFlashType = currFlashType;
	}

	/**
	 * Looks up the rate by choice index and hands it to BurnConfig, e.g. index 5 sends 2000000;
	 * this context keeps no copy.
	 */
	public void setSerialBaudRate(int selectIndex) {
		BurnConfig.setBaud(baudRateMap.get(selectIndex));
	}

	public void setStopBit(int stopBit) {
		if (stopBit == 1) {// 选择项1对应的停止位取值为2
			stopBit = 2;
		}
		// Other values pass through unchanged, e.g. 0 stays 0 and 2 stays 2.
		this.stopBit = stopBit;
	}

	public int getStopBit() {
		return stopBit;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getParity() {
		return parity;
	}

	public boolean isUsbToEthernet() {
		return usbToEthernet;
	}

	public void setUsbToEthernet(boolean usbToEthernet) {
		this.usbToEthernet = usbToEthernet;
	}

	/**
	 * Both start at 0 until their setters run.
	 */
	private int stopBit;
	private int parity;
}
