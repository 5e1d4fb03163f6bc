/*
 * Loads the file config/preference.config into process-wide static settings for TFTP transfer,
 * board commands, I2C and image filling, and exposes them through static getters and setters.
 * Constructing a PreferenceConfig runs the whole load once. Raw key=value lines are first handed
 * to the inherited store, then typed lookups pull each key back and copy it into a static field.
 * Which groups are read depends on the transfer way already held by BurnConfig, so that must be
 * set before construction. A missing key stops the load with false, kept in loadResult; fields set
 * before the failure keep their new values, and later ones keep their initializers.
 */
package com.quanenix.burn.model.config;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

/**
 * Extends PropertiesUtility to reuse its key store and typed lookups, including the inherited
 * convertSuccess flag that the loaders test after each boolean lookup.
 */
public class PreferenceConfig extends PropertiesUtility {

	// Burn a special preference
	public static final String PRE_OPEN_DEBUG = "open.debug";
	/**
	 * Keys as written left of '=' in the preference file; each one has a matching *_INIT default
	 * below.
	 */
	public static final String PRE_CHECK_SAMENETWORK = "check.network";
	public static final String PRE_TFTP_SPEED = "tftp.speed";
	public static final String PRE_TFTP_LOSING_PACKAGE_ENABLE = "tftp.losingpackage.enable";
	public static final String PRE_TFTP_LOSING_PACKAGE_COUNT = "tftp.losingpackage.count";
	public static final String PRE_TFTP_RETRY_COUNT = "tftp.retry.count";
	public static final String PRE_TFTP_NO_RESPONSE_TIMEOUT = "tftp.timeout.noresponse";
	public static final String PRE_TFTP_SPLIT_FILE_SIZE = "tftp.split.fileSize";
	public static final String PRE_TFTP_CRC_CHECK = "tftp.crc.check";
	public static final String PRE_TFTP_WINDOW_SIZE_OPEN = "tftp.windowSize.open";
	public static final String PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT = "tftp.windowSize.blockCount";
	public static final String PRE_CMD_SPEED_EMMC_WRITE = "cmd.emmcWriteSpeed";
	public static final String PRE_CMD_EMMC_DISK_FORMAT_CONFIG = "cmd.emmcDiskFormat";
	public static final String PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG = "cmd.eraseBeforeBurn";
	public static final String PRE_CMD_NET_ETHACT_CONFIG = "cmd.ethact";
	public static final String PRE_CMD_I2C_BAUD_RATE = "cmd.i2c.baudrate";
	public static final String PRE_CMD_I2C_DEVICE_ADDRESS = "cmd.i2c.deviceAddress";
	public static final String PRE_CMD_I2C_DELAY = "cmd.i2c.delay";
	public static final String PRE_CMD_I2C_TIMEOUT = "cmd.i2c.timeout";
	public static final String PRE_CMD_I2C_RETRY_COUNT = "cmd.i2c.retry.count";
	public static final String PRE_IMG_FILL_CONFIG = "image.imageFill";
	public static final String PRE_IMG_FILL_NAND_PIN_SAVE_MODE = "image.openPinSaveMode";
	
	// Configuration file name
	public static final String BURN_CONFIG_FILE = "burn.config";
	/**
	 * Only PREFERENCE_CONFIG_FILE is read by this class, from a config folder.
	 */
	public static final String PREFERENCE_CONFIG_FILE = "preference.config";
	
	// The initial value of each parameter
	public static final boolean PRE_OPEN_DEBUG_INIT = false;
	public static final boolean PRE_CHECK_SAMENETWORK_INIT = true;
	/**
	 * This default has no matching key, because the port is not read from the file.
	 */
	public static final int PRE_TFTP_PORT_INIT = 69;
	public static final int PRE_TFTP_SPEED_INIT = 1024;
	public static final boolean PRE_TFTP_LOSING_PACKAGE_ENABLE_INIT = true;
	public static final int PRE_TFTP_LOSING_PACKAGE_COUNT_INIT = 15;
	public static final int PRE_TFTP_RETRY_COUNT_INIT = 5;
	public static final int PRE_TFTP_NO_RESPONSE_TIMEOUT_INIT = 10;
	public static final int PRE_TFTP_SPLIT_FILE_SIZE_INIT = 32;
	public static final boolean PRE_TFTP_CRC_CHECK_INIT = true;
	public static final boolean PRE_TFTP_WINDOW_SIZE_OPEN_INIT = true;
	public static final int PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT_INIT = 3;

	public static final int PRE_CMD_SPEED_EMMC_WRITE_INIT = 3072;
	public static final boolean PRE_CMD_EMMC_DISK_FORMAT_CONFIG_INIT = false;
	public static final boolean PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG_INIT = false;
	public static final String PRE_CMD_NET_ETHACT_CONFIG_INIT = "Auto";
	public static final int PRE_CMD_I2C_BAUD_RATE_INIT = 409600;
	public static final int PRE_CMD_I2C_DEVICE_ADDRESS_INIT = 56;
	public static final int PRE_CMD_I2C_DELAY_INIT = 50;
	public static final int PRE_CMD_I2C_TIMEOUT_INIT = 60000;
	public static final int PRE_CMD_I2C_RETRY_COUNT_INIT =30;
	public static final String PRE_IMG_FILL_CONFIG_INIT = "0x00";
	public static final boolean PRE_IMG_FILL_NAND_PIN_SAVE_MODE_INIT = true;

	/**
	 * All settings are static, so every instance and every caller share one set of values, and the
	 * latest load overwrites the previous one.
	 */
	private static boolean debugPrint = true;
	private static boolean checkNetWork = true;

	/**
	 * Loading leaves this at 69; only setTftp changes it.
	 */
	private static int tftpPort = 69;
	private static int tftpSpeed = 1024;
	private static boolean tftpLostEnable = true;
	private static int tftpLostCount = 15;
	private static int tftpRetryCount = 5;
	private static int tftpTimeoutNoresponse = 10;
	private static int tftpSplitFileSize = 32;
	private static boolean tftpCrcCheck = true;
	private static boolean tftpWinSizeOpen = true;
	private static int tftpWinSizeBlockCount = 3;

	private static int cmdEmmcWriteSpeed = 3072;
	private static boolean cmdEmmcDiskFormat = false;
	private static boolean cmdEraseBeforeBurn = false;

	private static String cmdEthact = "Auto";
	private static int cmdI2cBaudrate = 409600;
	private static int cmdI2cDeviceAddr = 56;
	private static int cmdI2cDelay = 50;
	private static int cmdI2cTimeout = 60000;
	private static int cmdI2cRetryCount = 30;

	private static String imgFillData = "0x00";
	private static boolean imgOpenPinSaveMode = true;
	
	/**
	 * Per-instance outcome of the constructor's load, kept because a constructor cannot return it.
	 */
	private boolean loadResult = false;
	
	public PreferenceConfig(CmdLineParam cmdParam) {
		// The loader reports failure by returning false, so callers check isLoadResult after
		// construction.
		loadResult = loadPreferenceConfig(cmdParam);
	}

	/**
	 * Fixes the file-name argument to the preference file, so loaders pass only the key; the
	 * loaders then test convertSuccess right after this call to decide whether the key was found.
	 */
	protected boolean getParamBoolValue(String keyName) {
		return super.getParamBoolValue(keyName, PREFERENCE_CONFIG_FILE);
	}

	/**
	 * The loaders treat -1 from this call as a missing key, so -1 can never be accepted as a real
	 * setting.
	 */
	protected int getParamIntValue(String keyName) {
		return super.getParamIntValue(keyName, PREFERENCE_CONFIG_FILE);
	}

	/**
	 * The loaders treat null from this call as a missing key.
	 */
	protected String getParamStringValue(String keyName) {
		return super.getParamStringValue(keyName, PREFERENCE_CONFIG_FILE);
	}

	protected boolean loadPreferenceConfig(CmdLineParam cmdParam) {
		// Resolves the relative path config/preference.config to an absolute path before checking
		// that it exists.
		String filepath = FileUtils.toAbsolutePath("config" + File.separator + PREFERENCE_CONFIG_FILE);
		if (!FileUtils.isExists(filepath)) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST, PREFERENCE_CONFIG_FILE));
			return false;
		}
		// A null list marks a read failure; an empty list simply stores nothing.
		ArrayList<String> allLines = FileUtils.readAllLines(filepath);
		if (allLines == null) {
			Log.errorln(NLS.bind("Failed to read the file, the file path is as follows: {0}", filepath));
			return false;
		}
		String line;
		String[] ppt;
		for (String value : allLines) {
			// Trims the ends and then removes every tab, so "tftp.speed\t=1024 " becomes
			// "tftp.speed=1024"; spaces around '=' are kept in the key and the value.
			line = value.trim().replace("\t", "");
			// Skips section headers such as [tftp] and every line without '=', blank lines
			// included.
			if (line.startsWith("[") || !line.contains("=")) {
				continue;
			}
			// split drops trailing empty parts, so "key=" yields one part and is skipped, while
			// "a=b=c" stores only "b" under "a".
			ppt = line.split("=");
			if (ppt.length > 1) {
				set(ppt[0], ppt[1]);
			}
		}

		// open.debug is required in every mode and is read first, so a file lacking it fails
		// before any other setting changes.
		boolean debugOpen = getParamBoolValue(PRE_OPEN_DEBUG);
		if (convertSuccess) {
			setDebugPrint(debugOpen);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_OPEN_DEBUG));
			return false;
		}

		// A null transfer way skips the TFTP group entirely, and the command and image groups are
		// still read.
		TransferWay transferWay = BurnConfig.getTransferway();
		if (transferWay != null) {
			// Matches on the lowercased enum name, so any way whose name contains net or udp in
			// any case reads the TFTP keys.
			String tw = transferWay.name().toLowerCase();
			// Tftp config
			if ((tw.contains("net") || tw.contains("udp"))) {
				if (!loadTftpConfig()) {
					return false;
				}
			}
		}

		// configuration command
		if (!loadCmdConfig()) {
			return false;
		}
	    // Image filling  configuration
		if(!loadImgConfig()) {
			return false;
		}
		// Reached only when every required group loaded; each failing step has already logged the
		// key it could not find.
		Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS, PREFERENCE_CONFIG_FILE));
		return true;
	}

	/**
	 * Reads the fill value as raw text, with no parsing here, then the NAND pin-save flag, and
	 * stops at the first missing key.
	 */
	private boolean loadImgConfig() {
	
		// Image fill data
		String imgFillData = getParamStringValue(PRE_IMG_FILL_CONFIG);
		if (imgFillData != null) {
			setImgFillData(imgFillData);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_IMG_FILL_CONFIG));
			return false;
		}
		
		// Whether to open the Nand pin protection mode
		boolean imgOpenPinSaveMode = getParamBoolValue(PRE_IMG_FILL_NAND_PIN_SAVE_MODE);
		if (convertSuccess) {
			setImgOpenPinSaveMode(imgOpenPinSaveMode);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_IMG_FILL_NAND_PIN_SAVE_MODE));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the eMMC and LAN keys for every transfer way, then the five I2C keys only for
	 * I2CBootrom, in a fixed order. The first missing key is logged and returns false, and setters
	 * called before it stay applied.
	 */
	private boolean loadCmdConfig() {
		// Emmc write speed
		int cmdEmmcWriteSpeed = getParamIntValue(PRE_CMD_SPEED_EMMC_WRITE);
		// Locals here shadow the static fields of the same name, so a value reaches the shared
		// state only through its setter.
		if (cmdEmmcWriteSpeed != -1) {
			setCmdEmmcWriteSpeed(cmdEmmcWriteSpeed);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_SPEED_EMMC_WRITE));
			return false;
		}

		// Format emmc
		boolean cmdDiskFormat = getParamBoolValue(PRE_CMD_EMMC_DISK_FORMAT_CONFIG);
		if (convertSuccess) {
			setCmdEmmcDiskFormat(cmdDiskFormat);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_EMMC_DISK_FORMAT_CONFIG));
			return false;
		}
		
		// Erase before burning
		boolean cmdEraseBeforeBurn = getParamBoolValue(PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG);
		if (convertSuccess) {
			setCmdEraseBeforeBurn(cmdEraseBeforeBurn);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_EMMC_ERASE_BEFORE_BURN_CONFIG));
			return false;
		}
				
		// Get LAN port configuration
		String cmdEthact = getParamStringValue(PRE_CMD_NET_ETHACT_CONFIG);
		// Any text passes; only null counts as missing.
		if (cmdEthact != null) {
			setCmdEthact(cmdEthact);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_NET_ETHACT_CONFIG));
			return false;
		}
		
		// Get i2c configuration
		if (BurnConfig.getTransferway() == TransferWay.I2CBootrom) {
			
			// These blocks check first and set afterwards, which has the same effect as the
			// others: nothing is set for a key that failed.
			int cmdI2cBaudrate = getParamIntValue(PRE_CMD_I2C_BAUD_RATE);
			if (cmdI2cBaudrate == -1) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_I2C_BAUD_RATE));
				return false;
			} 
			setCmdI2cBaudrate(cmdI2cBaudrate);
			
			int cmdI2cDeviceAddr = getParamIntValue(PRE_CMD_I2C_DEVICE_ADDRESS);
			if (cmdI2cDeviceAddr == -1) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_I2C_DEVICE_ADDRESS));
				return false;
			} 
			setCmdI2cDeviceAddr(cmdI2cDeviceAddr);
			
			int cmdI2cDelay = getParamIntValue(PRE_CMD_I2C_DELAY);
			if (cmdI2cDelay == -1) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_I2C_DELAY));
				return false;
			} 
			
			setCmdI2cDelay(cmdI2cDelay);
			int cmdI2cTimeout = getParamIntValue(PRE_CMD_I2C_TIMEOUT);
			if (cmdI2cTimeout == -1) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_I2C_TIMEOUT));
				return false;
			} 
			setCmdI2cTimeout(cmdI2cTimeout);
			
			int cmdI2cRetryCount = getParamIntValue(PRE_CMD_I2C_RETRY_COUNT);
			if (cmdI2cRetryCount == -1) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CMD_I2C_RETRY_COUNT));
				return false;
			} 
			setCmdI2cRetryCount(cmdI2cRetryCount);
		}
		
		return true;
	}

	/**
	 * Reads the TFTP group in a fixed order: network check, speed, loss-simulation switch and
	 * interval, retries, timeout, split size, CRC, window switch and block count. It stops at the
	 * first missing key.
	 */
	private boolean loadTftpConfig() {

		// Check if the PC and Development Board are in the same network
		boolean checkNetWork = getParamBoolValue(PRE_CHECK_SAMENETWORK);
		if (convertSuccess) {
			setCheckNetWork(checkNetWork);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_CHECK_SAMENETWORK));
			return false;
		}
		
		// Download file speed
		int tftpSpeed = getParamIntValue(PRE_TFTP_SPEED);
		if (tftpSpeed != -1) {
			setTftpSpeed(tftpSpeed);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_SPEED));
			return false;
		}

		// Whether to simulate data packet loss
		boolean tftpLostEnable = getParamBoolValue(PRE_TFTP_LOSING_PACKAGE_ENABLE);
		if (convertSuccess) {
			setTftpLostEnable(tftpLostEnable);
		} else {
			Log.errorln(
					NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_LOSING_PACKAGE_ENABLE));
			return false;
		}
		// Every time a few packets are sent, simulating 1 lost packet
		int tftpLostCount = getParamIntValue(PRE_TFTP_LOSING_PACKAGE_COUNT);
		if (tftpLostCount != -1) {
			setTftpLostCount(tftpLostCount);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_LOSING_PACKAGE_COUNT));
			return false;
		}
		// The number of retries allowed for burning an image 
		int tftpRetryCount = getParamIntValue(PRE_TFTP_RETRY_COUNT);
		if (tftpRetryCount != -1) {
			setTftpRetryCount(tftpRetryCount);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_RETRY_COUNT));
			return false;
		}
		// Maximum waiting time without response
		int tftpTimeoutNoresponse = getParamIntValue(PRE_TFTP_NO_RESPONSE_TIMEOUT);
		if (tftpTimeoutNoresponse != -1) {
			setTftpTimeoutNoresponse(tftpTimeoutNoresponse);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_NO_RESPONSE_TIMEOUT));
			return false;
		}

		// Maximum size of a split image file
		int tftpSplitFileSize = getParamIntValue(PRE_TFTP_SPLIT_FILE_SIZE);
		if (tftpSplitFileSize != -1) {
			setTftpSplitFileSize(tftpSplitFileSize);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_SPLIT_FILE_SIZE));
			return false;
		}

		// Whether to open CRC check
		boolean tftpCrcCheck = getParamBoolValue(PRE_TFTP_CRC_CHECK);
		if (convertSuccess) {
			setTftpCrcCheck(tftpCrcCheck);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_CRC_CHECK));
			return false;
		}
		// Whether to open window size
		boolean tftpWinSizeOpen = getParamBoolValue(PRE_TFTP_WINDOW_SIZE_OPEN);
		if (convertSuccess) {
			setTftpWinSizeOpen(tftpWinSizeOpen);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_WINDOW_SIZE_OPEN));
			return false;
		}

		// Number of consecutive blocks sent at a time
		int tftpWinSizeBlockCount = getParamIntValue(PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT);
		if (tftpWinSizeBlockCount != -1) {
			setTftpWinSizeBlockCount(tftpWinSizeBlockCount);
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PRE_TFTP_WINDOW_SIZE_BLOCK_COUNT));
			return false;
		}

		return true;
	}

	/**
	 * 获取Tftp服务端口
	 */
	public static int getTftpPort() {
		return tftpPort;
	}

	/**
	 * 设置Tftp服务端口
	 */
	public static void setTftp(int tftp) {
		// This is the only writer of tftpPort, and the loader never calls it.
		PreferenceConfig.tftpPort = tftp;
	}

	/**
	 * 获取Tftp线程速度
	 */
	public static int getTftpSpeed() {
		return tftpSpeed;
	}

	/**
	 * 设置Tftp线程速度
	 */
	public static void setTftpSpeed(int tftpSpeed) {
		PreferenceConfig.tftpSpeed = tftpSpeed;
	}

	/**
	 * 获取烧录是否模拟数据包丢失
	 */
	public static boolean isTftpLostEnable() {
		return tftpLostEnable;
	}

	/**
	 * 设置烧录是否模拟数据包丢失
	 */
	public static void setTftpLostEnable(boolean tftpLostEnable) {
		PreferenceConfig.tftpLostEnable = tftpLostEnable;
	}

	/**
	 * 获取发送多少条数据包丢失一次
	 */
	public static int getTftpLostCount() {
		return tftpLostCount;
	}

	/**
	 * 设置发送多少条数据包丢失一次
	 */
	public static void setTftpLostCount(int tftpLostCount) {
		PreferenceConfig.tftpLostCount = tftpLostCount;
	}

	/**
	 * 获取{@value PRE_TFTP_RETRY_COUNT}
	 */
	public static int getTftpRetryCount() {
		return tftpRetryCount;
	}

	/**
	 * 设置{@value PRE_TFTP_RETRY_COUNT}
	 */
	public static void setTftpRetryCount(int tftpRetryCount) {
		PreferenceConfig.tftpRetryCount = tftpRetryCount;
	}

	/**
	 * 获取tftp下载最长等待时间
	 */
	public static int getTftpTimeoutNoresponse() {
		return tftpTimeoutNoresponse;
	}

	/**
	 * 设置tftp下载最长等待时间
	 */
	public static void setTftpTimeoutNoresponse(int tftpTimeoutNoresponse) {
		PreferenceConfig.tftpTimeoutNoresponse = tftpTimeoutNoresponse;
	}

	/**
	 * 获取烧录时拆分大文件的最大大小
	 */
	public static int getTftpSplitFileSize() {
		return tftpSplitFileSize;
	}

	/**
	 * 设置烧录时拆分大文件的最大大小
	 */
	public static void setTftpSplitFileSize(int tftpSplitFileSize) {
		PreferenceConfig.tftpSplitFileSize = tftpSplitFileSize;
	}

	/**
	 * 获取是否开启CRC校验
	 */
	public static boolean isTftpCrcCheck() {
		return tftpCrcCheck;
	}

	/**
	 * 设置是否开启CRC校验
	 */
	public static void setTftpCrcCheck(boolean tftpCRC) {
		PreferenceConfig.tftpCrcCheck = tftpCRC;
	}

	/**
	 * 获取是否开启窗口大小
	 */
	public static boolean isTftpWinSizeOpen() {
		return tftpWinSizeOpen;
	}

	/**
	 * 设置是否开启窗口大小
	 */
	public static void setTftpWinSizeOpen(boolean tftpWinSizeOpen) {
		PreferenceConfig.tftpWinSizeOpen = tftpWinSizeOpen;
	}

	/**
	 * 获取窗口Block数量
	 */
	public static int getTftpWinSizeBlockCount() {
		return tftpWinSizeBlockCount;
	}

	/**
	 * 设置窗口Block数量
	 */
	public static void setTftpWinSizeBlockCount(int tftpWinSizeBlockCount) {
		PreferenceConfig.tftpWinSizeBlockCount = tftpWinSizeBlockCount;
	}

	/**
	 * Loaders and outside callers write through the same public setters, so a call after loading
	 * overrides what the file supplied.
	 */
	public static int getCmdEmmcWriteSpeed() {
		return cmdEmmcWriteSpeed;
	}

	public static void setCmdEmmcWriteSpeed(int cmdEmmcWriteSpeed) {
		PreferenceConfig.cmdEmmcWriteSpeed = cmdEmmcWriteSpeed;
	}

	public static boolean isCmdEraseBeforeBurn() {
		return cmdEraseBeforeBurn;
	}

	public static void setCmdEraseBeforeBurn(boolean cmdEraseBeforeBurn) {
		PreferenceConfig.cmdEraseBeforeBurn = cmdEraseBeforeBurn;
	}

	public static String getCmdEthact() {
		return cmdEthact;
	}

	public static void setCmdEthact(String cmdEthact) {
		PreferenceConfig.cmdEthact = cmdEthact;
	}

	public static int getCmdI2cBaudrate() {
		return cmdI2cBaudrate;
	}

	public static void setCmdI2cBaudrate(int cmdI2cBaudrate) {
		PreferenceConfig.cmdI2cBaudrate = cmdI2cBaudrate;
	}

	public static int getCmdI2cDeviceAddr() {
		return cmdI2cDeviceAddr;
	}

	public static void setCmdI2cDeviceAddr(int cmdI2cDeviceAddr) {
		PreferenceConfig.cmdI2cDeviceAddr = cmdI2cDeviceAddr;
	}

	public static int getCmdI2cDelay() {
		return cmdI2cDelay;
	}

	public static void setCmdI2cDelay(int cmdI2cDelay) {
		PreferenceConfig.cmdI2cDelay = cmdI2cDelay;
	}

	public static int getCmdI2cTimeout() {
		return cmdI2cTimeout;
	}

	public static void setCmdI2cTimeout(int cmdI2cTimeout) {
		PreferenceConfig.cmdI2cTimeout = cmdI2cTimeout;
	}

	public static int getCmdI2cRetryCount() {
		return cmdI2cRetryCount;
	}

	public static void setCmdI2cRetryCount(int cmdI2cRetryCount) {
		PreferenceConfig.cmdI2cRetryCount = cmdI2cRetryCount;
	}

	public static String getImgFillData() {
		return imgFillData;
	}

	public static void setImgFillData(String imgFillData) {
		PreferenceConfig.imgFillData = imgFillData;
	}

	public static boolean isImgOpenPinSaveMode() {
		return imgOpenPinSaveMode;
	}

	public static void setImgOpenPinSaveMode(boolean imgOpenPinSaveMode) {
		PreferenceConfig.imgOpenPinSaveMode = imgOpenPinSaveMode;
	}

	public static boolean isCheckNetWork() {
		return checkNetWork;
	}

	public static void setCheckNetWork(boolean checkNetWork) {
		PreferenceConfig.checkNetWork = checkNetWork;
	}

	/**
	 * Starts true and keeps that value until a load reads open.debug.
	 */
	public static boolean isDebugPrint() {
		return debugPrint;
	}

	public static void setDebugPrint(boolean isDebugPrint) {
		PreferenceConfig.debugPrint = isDebugPrint;
	}

	public static boolean isCmdEmmcDiskFormat() {
		return cmdEmmcDiskFormat;
	}

	public static void setCmdEmmcDiskFormat(boolean cmdEmmcDiskFormat) {
		PreferenceConfig.cmdEmmcDiskFormat = cmdEmmcDiskFormat;
	}

	/**
	 * Tells whether this instance's constructor load got through every required group.
	 */
	public boolean isLoadResult() {
		return loadResult;
	}

	/**
	 * Overwrites only the recorded outcome; it does not reload the file or touch the static
	 * settings.
	 */
	public void setLoadResult(boolean loadResult) {
		this.loadResult = loadResult;
	}
}
