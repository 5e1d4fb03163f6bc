/*
 * Carries the values gathered for one command-line run: flag spellings as static constants, the
 * target chip and mode, serial, network and TFTP settings, file paths, the partition list and
 * serial-server login. Fields are plain strings or objects behind getters and setters with no
 * validation, so callers convert and check values themselves. Three fields start with defaults
 * (TFTP port 69, baud 115200, socket off) and keep them unless a setter runs. The log directory is
 * static, so it is shared by every instance and readable without one.
 */
package com.quanenix.burn.model.cmdline;

import com.quanenix.burn.model.PartitionItem;

import java.util.List;

public class CmdLineParam {

	/**
	 * 参数名称
	 */
	public static final String CHIPNAME = "-n";
	public static final String MODE = "-m";
	public static final String XML = "-x";
	public static final String PROGRAMMER = "-p";
	public static final String BURNCONFIG = "-c";
	public static final String BURN_FILE_PATH = "-b";
	public static final String CHIP_TYPE = "-t";
	public static final String LOG_FILE_PARENT_PATH = "-lp";
    public static final String BEFORE_BURNING_DELAY_TIME="-dt";
	public static final String SOCKET = "-s";
	public static final String USERNAME = "-u";

	/**
	 * Static, so one value is shared by all instances and is reached through static accessors
	 * without an object.
	 */
	private static String logFileParentPath;

	/**
	 * Kept as text; any conversion to a number happens in the caller, so a non-numeric value is
	 * stored exactly as given.
	 */
	private String beforeBurningDelayTime;
	private String chipName;
	private String mode;
	private String serialPort;
	private String serverIp;
	private String boardIp;
	private String netMask;
	private String gatewayIp;
	/**
	 * Defaults to "69", the standard TFTP port, until setTftpPort replaces it.
	 */
	private String tftpPort = "69";
	private String burnFilePath;
	private String xmlPath;
	private String programmerPath;
	private String burnConfigPath;
	/**
	 * Held by reference: setPartitionList keeps the caller's list and getPartitionList returns
	 * that same list, so later edits by either side are shared.
	 */
	private List<PartitionItem> partitionList;
	/**
	 * The serial speed defaults to "115200" as a string; setBaud overwrites it with whatever text
	 * is passed.
	 */
	private String baud = "115200";
	private String chipType;
	/**
	 * False by default; its accessors are named isSocket and setSocket, following the boolean
	 * naming pattern.
	 */
	private boolean isSocket = false;
	/**
	 * Address and port of a serial server, both strings and separate from serverIp, boardIp and
	 * the TFTP settings.
	 */
	private String serialServerIp;
	private String serialServerPort;
	private String userName;
	private String passWord;
	
	public String getChipName() {
		return chipName;
	}

	public void setChipName(String chipName) {
		this.chipName = chipName;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getSerialPort() {
		return serialPort;
	}

	public void setSerialPort(String serialPort) {
		this.serialPort = serialPort;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getBoardIp() {
		return boardIp;
	}

	public void setBoardIp(String boardIp) {
		this.boardIp = boardIp;
	}

	public String getNetMask() {
		return netMask;
	}

	public void setNetMask(String netMask) {
		this.netMask = netMask;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	public String getTftpPort() {
		return tftpPort;
	}

	public void setTftpPort(String tftpPort) {
		this.tftpPort = tftpPort;
	}

	public String getXmlPath() {
		return xmlPath;
	}

	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	public List<PartitionItem> getPartitionList() {
		return partitionList;
	}

	public void setPartitionList(List<PartitionItem> partitionList) {
		this.partitionList = partitionList;
	}

	public String getProgrammerPath() {
		return programmerPath;
	}

	public void setProgrammerPath(String programmerPath) {
		this.programmerPath = programmerPath;
	}

	public String getBurnConfigPath() {
		return burnConfigPath;
	}

	public void setBurnConfigPath(String burnConfigPath) {
		this.burnConfigPath = burnConfigPath;
	}

	public String getBurnFilePath() {
		return burnFilePath;
	}

	public void setBurnFilePath(String burnFilePath) {
		this.burnFilePath = burnFilePath;
	}

	public String getBaud() {
		return baud;
	}

	public void setBaud(String baud) {
		this.baud = baud;
	}

	public String getChipType() {
		return chipType;
	}

	public void setChipType(String chipType) {
		this.chipType = chipType;
	}

	public static String getLogFileParentPath() {
		return logFileParentPath;
	}

	/**
	 * Writes the shared static field, so the last call wins for every CmdLineParam in the process.
	 */
	public static void setLogFileParentPath(String logFileParentPath) {
		CmdLineParam.logFileParentPath = logFileParentPath;
	}

	public String getBeforeBurningDelayTime() {
		return beforeBurningDelayTime;
	}

	public void setBeforeBurningDelayTime(String beforeBurningDelayTime) {
		this.beforeBurningDelayTime = beforeBurningDelayTime;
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

	public void setSerialServerIp(String serialServerIp) {
		this.serialServerIp = serialServerIp;
	}

	public String getSerialServerPort() {
		return serialServerPort;
	}

	public void setSerialServerPort(String serialServerPort) {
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
	
	
}
