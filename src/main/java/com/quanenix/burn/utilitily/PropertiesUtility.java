/*
 * Keeps key/value settings in one static list shared by every instance and subclass. Lookups are
 * answered either from a CmdLineParam, chosen by its mode, or from that list. set adds or replaces
 * an entry and the query methods find it by exact key. The protected getParam helpers convert
 * values and log an error naming the key and file when a value is missing or bad.
 */
package com.quanenix.burn.utilitily;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.cmdline.CmdLineParam;

import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

public class PropertiesUtility {

	public static final String DEVICE_SETTING_FOLDER = "Resources/Common/ChipProperties/";
	public static final int GET_INT_VALUE_ERROR = -1;
	private static ArrayList<UDProperty> properties = new ArrayList<UDProperty>();

	/**
	 * Outcome of the latest getParamBoolValue call; read it right after that call to tell a stored
	 * false from a failure.
	 */
	protected boolean convertSuccess;

	/**
	 * Linear search returning the first entry whose key equals the argument exactly
	 * (case-sensitive); key must not be null.
	 */
	protected static UDProperty get(String key) {
		for (UDProperty prop : properties) {
			if (key.equals(prop.getKey())) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * Always reports failure here.
	 */
	public boolean loadFromFile(String chipName) {
		return false;
	}

	/**
	 * Overwrites the value of an existing key, so set never creates a duplicate entry.
	 */
	public void set(String key, String value) {
		UDProperty prop = get(key);
		if (prop != null) {
			prop.setValue(value);
		} else {
			properties.add(new UDProperty(key, value));
		}
	}

	/**
	 * Needs a non-null mode. chipName and mode are answered in any mode, net or NetNonNude answers
	 * network keys, and serial answers serial keys, ignoring key case. Other keys go to the socket
	 * lookup and then, if that gives null or empty text, to the stored properties. Example: mode
	 * serial with key serverip skips the net branch and ends in queryForString.
	 */
	public static String queryCmdLineForString(String key, CmdLineParam cmdLineParam) {
		if (cmdLineParam == null || key == null) {
			return null;
		}
		if(cmdLineParam.getMode() != null){
			if(key.equalsIgnoreCase("chipName")){
				// A matched key returns the getter's value as is, even null, with no fallback.
				return cmdLineParam.getChipName();
			}else if(key.equalsIgnoreCase("mode")){
				return cmdLineParam.getMode();
			}else if(cmdLineParam.getMode().equalsIgnoreCase("net") || cmdLineParam.getMode().equalsIgnoreCase("NetNonNude")){
				if(key.equalsIgnoreCase("comport")){
					return cmdLineParam.getSerialPort();
				}else if(key.equalsIgnoreCase("serverip")){
					return cmdLineParam.getServerIp();
				}else if(key.equalsIgnoreCase("ipaddr")){
					return cmdLineParam.getBoardIp();
				}else if(key.equalsIgnoreCase("netmask")){
					return cmdLineParam.getNetMask();
				}else if(key.equalsIgnoreCase("gatewayip")){
					return cmdLineParam.getGatewayIp();
				}else if(key.equalsIgnoreCase("port")){
					return cmdLineParam.getTftpPort();
				}
			}else if(cmdLineParam.getMode().equalsIgnoreCase("serial")){
				if(key.equalsIgnoreCase("comport")){
					return cmdLineParam.getSerialPort();
				}else if(key.equalsIgnoreCase("serialBaud")){
					return cmdLineParam.getBaud();
				} else if(key.equalsIgnoreCase("chipType")){
					return cmdLineParam.getChipType();
				}
			}
			
			String result = querySocketCmdLineParam(key, cmdLineParam);
			if(result!=null && !result.isEmpty()){
				return result;
			}
		}
		
		return queryForString(key);
	}

	/**
	 * 获取socket相关参数
	 * @param key
	 * @param cmdLineParam
	 * @return 参数值，未找到时返回空字符串
	 */
	public static String querySocketCmdLineParam(String key, CmdLineParam cmdLineParam) {
		if(cmdLineParam == null || key== null){
			return "";
		}
		// Non-socket parameters and unknown keys give empty text, never null.
		if(cmdLineParam.isSocket()){	
			if(key.equalsIgnoreCase("serialServerIp")){
			return cmdLineParam.getSerialServerIp();
			}else if(key.equalsIgnoreCase("serialServerPort")){
			return	cmdLineParam.getSerialServerPort();
			}else if(key.equalsIgnoreCase("isSocket")){
			return	String.valueOf(cmdLineParam.isSocket());
			}else 
				return "";
		}
		return "";
	}
	/**
	 * 获取userName passWord
	 * @param key
	 * @param cmdLineParam
	 * @return 参数值，未找到时返回空字符串
	 */
	public static String queryUserNameCmdLineParam(String key, CmdLineParam cmdLineParam) {
		if(cmdLineParam == null || key== null){
			return "";
		}else if(key.equalsIgnoreCase("userName")){
			return cmdLineParam.getUserName();
		}else if(key.equalsIgnoreCase("passWord")){
			return cmdLineParam.getPassWord();
		}
		return "";
	}
	/**
	 * Returns null when the key is not stored; no command-line lookup is made.
	 */
	public static String queryForString(String key) {
		UDProperty prop = get(key);
		if (prop != null) {
			return prop.getValue();
		}
		return null;
	}

	/**
	 * Parses values with a 0x or 0X prefix as hex through long, then keeps the low 32 bits, so
	 * 0xFFFFFFFF gives -1; other values use decimal parseInt. A missing key or unparsable text
	 * gives null.
	 */
	public Integer queryForInteger(String key) {
		UDProperty prop = get(key);
		if (prop != null) {
			int rtValue;
			try {
				if (prop.getValue().toLowerCase().startsWith("0x")) {
					Long tmpNum = Long.parseLong(prop.getValue().substring(2),
							16);
					rtValue = tmpNum.intValue();
				} else {
					rtValue = Integer.parseInt(prop.getValue());
				}
			} catch (NumberFormatException e) {
				return null;
			}
			return rtValue;
		}
		return null;
	}

	/**
	 * Resets convertSuccess first and returns false on a missing, empty or unconvertible value, so
	 * the return value alone cannot tell a failure from a real false.
	 */
	protected boolean getParamBoolValue(String keyName, String fileName) {
		boolean result = false;
		convertSuccess = false;

		String keyValueStr;
		keyValueStr = queryForString(keyName);
		if (keyValueStr != null && !keyValueStr.isEmpty()) {
			try {
				result = ConvertUtils.stringToBoolean(keyValueStr);
				convertSuccess = true;
			} catch (NumberFormatException e) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName,
						fileName));
				convertSuccess = false;
			}
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName,
					fileName));
			convertSuccess = false;
		}

		return result;
	}

	/**
	 * Returns GET_INT_VALUE_ERROR (-1) on a missing, empty or unconvertible value; a stored value
	 * that converts to -1 returns the same number.
	 */
	protected int getParamIntValue(String keyName, String fileName) {
		int result = GET_INT_VALUE_ERROR;
		String keyValueStr;
		keyValueStr = queryForString(keyName);
		if (keyValueStr != null && !keyValueStr.isEmpty()) {
			try {
				result = ConvertUtils.stringToInt(keyValueStr);

			} catch (NumberFormatException e) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName,
						fileName));
			}
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName,
					fileName));

		}

		return result;
	}

	/**
	 * Returns null, after logging, when the key is missing or its value is empty.
	 */
	protected String getParamStringValue(String keyName, String fileName) {
		String result = null;

		String keyValueStr = queryForString(keyName);
		if (keyValueStr != null && !keyValueStr.isEmpty()) {
			result = keyValueStr;

		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName,
					fileName));

		}
		return result;
	}

	/**
	 * Mutable key/value pair whose toString gives key=value.
	 */
	static class UDProperty {
		private String key;
		private String value;

		UDProperty(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return getKey() + "=" + getValue();
		}
	}
}
