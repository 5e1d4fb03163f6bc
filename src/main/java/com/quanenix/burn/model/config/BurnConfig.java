/*
 * Loads the burner's settings from a key=value file and keeps them in static fields that the rest
 * of the program reads through static getters. The constructor records the XML path from the
 * command line and then runs loadBurnConfig. That method parses the file into the inherited
 * property store, creates fresh LocalConfig and BoardConfig objects, and then runs
 * loadCommonConfig followed by loadConfigByTransferway. Each step logs and returns false at the
 * first required value that is missing or malformed, and the outcome is kept in the per-instance
 * loadResult flag. Because almost all state is static, each new instance overwrites the values
 * that earlier loads left behind.
 */
package com.quanenix.burn.model.config;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.model.cmdline.adapter.CommonAdapter;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.utilitily.ConvertUtils;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Key/value storage (set, queryForString, queryCmdLineForString) comes from PropertiesUtility.
 * Every field except loadResult is static, so all instances and all callers share one set of
 * burner settings.
 */
public class BurnConfig extends PropertiesUtility{
	
	//芯片名称
	public static final String KEY_CHIPNAME = "chipName";
	//xml路径
	public static final String KEY_XMLPATH = "xmlPath";	
	//xml默认路径
	public static final String KEY_XMLPATHDEFAULT = "xmlPathDefault";	
	//编程程序
	public static final String KEY_PROGRAMMER = "programmer";
	//串口
	public static final String KEY_SERIALPORT = "comport";
	//网络
	public static final String KEY_SERVERIP = "serverip";
	public static final String KEY_REMOTETFTPSERVER = "remotetftpserver";
	public static final String KEY_REMOTETFTPSERVERDIR ="remotetftpserverdir";
	public static final String KEY_IPADDR = "ipaddr";
	public static final String KEY_NETMASK = "netmask";
	public static final String KEY_GATEWAYIP = "gatewayip";
	public static final String KEY_UDPPORT = "udpport";
	public static final String KEY_ETHADDR = "ethaddr";
	public static final String PORT_CONFIGURABLE = "portConfigurable";
	public static final String PORT = "port";
	public static final String SERIAL_COMMAND_TIMEOUT = "serialCommandTimeout";
	public static final String TFTP_TIMEOUT = "tftpTimeout";
	public static final String FRAME_COMMUNICATION_TIMEOUT = "typeFrameFrequency";
	public static final String IS_SOCKET = "isSocket";
	public static final String SERIAL_SERVER_IP = "serialServerIp";
	public static final String SERIAL_SERVER_PORT = "serialServerPort";
	//传输方式
	public static final String KEY_TRANSFER_MODE = "mode";
	public static final String KEY_TRANSFER_USBTOETHERNET = "usbToEthernet";
	public static final String KEY_TRANSFER_USBSERIALNUMBER = "usbSerialNumber";
	public static final String KEY_TRANSFER_USBDEVICENUMBER = "usbDeviceNumber";
	//JTAG
	public static final String KEY_JTAG_CONFIG_FREQUENCY="frequency";
	public static final String KEY_JTAG_SMALL_BOARD_MODEL ="smallboardmodel";
	public static final String BURN_CONFIG_FILE="burn.config";
	public static final String IS_BURN_SPLIT_IAMGE="isSplit";
	public static final String IS_BURN_PROGRAMMER="isBurnProgrammer";
	
	public static final String BAUD_RATE="baudRate";
	public static final String SERIAL_BAUD = "serialBaud";
	public static final String CHIP_TYPE = "chipType";
	public static final String IS_SEND_UART_COMMAND = "isSendUartCommand";
	public static final String USERNAME = "userName";
	public static final String PASSWORD = "passWord";
	
	//芯片名称
	private static String chipName;
	//下载路径
	private static String xmlPath;
	//编程程序
	private static String programmer;
	//本机配置
	private static LocalConfig localConfig;
	//板子配置
	private static BoardConfig boardConfig;
	//portConfigurable port是否可配置
	private static boolean portConfigurable=false;
	/**
	 * Default TFTP port, kept unless loadTFTPConfig reads a port value.
	 */
	private static int port=69;
	//是否网口传输
	private static boolean isSocket=false;
	//网口传输参数
	private static String serialServerIp;
	private static int serialServerPort=10029;
	//传输方式
	private static TransferWay transferway;
	//--------------------USB---------------------
	//typeFrameFrequency 帧通信超时时间
	private static int dwTimeout=13;
	//是否由USB转网口同步IP
	private static boolean isUSBToEthernet=false;
	//burn.config 是否加载成功
	private boolean loadResult=false;
	//USB设备号
	private static String usbSerialNumber="0x000001";
	/**
	 * Stays -1 unless the file gives both usbSerialNumber and usbDeviceNumber.
	 */
	private static int usbDeviceNumber=-1;
	
	//---------------------UART-------------------
	private static String baudRate="300K";
	private static int baud=115200;
	/**
	 * Public as well as settable, so other code may assign it directly. loadSerialConfig
	 * overwrites it only when the chipType value converts without error.
	 */
	public static int chipType=0;
	private static boolean isSplit=false;
	private static boolean isBurnProgrammer=true;
	//是否发送uart命令打开通道
	private static boolean isSendUartCommand=false;
	//在烧录之前的延时时间
	private static int beforeBurningDelayTime=1000*20;
	
	/**
	 * With a null parameter nothing is loaded and loadResult stays false. setXmlPath runs first,
	 * so a non-null command-line XML path stops loadCommonConfig from reading xmlPath from the
	 * file; a null one clears any earlier path.
	 */
	public BurnConfig(CmdLineParam cmdLineParam) {
		if(cmdLineParam!=null){
			String burnXmlPath=cmdLineParam.getXmlPath();
			setXmlPath(burnXmlPath);
			
			//读取burn.config文件
			loadResult = loadBurnConfig(cmdLineParam);
		}
	}
	
	/**
	 * Wrappers that pass the parent lookups the fixed config file name.
	 */
	protected boolean getParamBoolValue(String keyName){
		return super.getParamBoolValue(keyName, BURN_CONFIG_FILE);
	}
	
	protected int getParamIntValue(String keyName){
		return super.getParamIntValue(keyName,BURN_CONFIG_FILE);
	}
	
	/*  
	  * 读取 burn.config 文件不存在，不存在则退出，
	  * 错误参数配置不存在，不存在则退出
	  */ 
	//然后不同传输方解析配置
	protected boolean loadBurnConfig(CmdLineParam cmdLineParam) {
		// A non-empty command-line path wins; otherwise config/burn.config is resolved by
		// FileUtils.toAbsolutePath.
		String cmdLineBurnConfigPath=null;
		//命令行指定的burn.config路径
		if(cmdLineParam!=null){
			cmdLineBurnConfigPath=cmdLineParam.getBurnConfigPath();
		}
		
		String path=null;
		if(cmdLineBurnConfigPath!=null && !cmdLineBurnConfigPath.isEmpty() && cmdLineBurnConfigPath!=""){
			path=cmdLineBurnConfigPath;
		}else{
			//读取 config/burn.config文件
			path = FileUtils.toAbsolutePath("config"+File.separator+BURN_CONFIG_FILE);
		}
		
		// Returning here, or on a failed read, leaves the static settings of any earlier load
		// untouched.
		if (!FileUtils.isExists(path)) {
			//burn.config 文件不存在，直接退出
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST, BURN_CONFIG_FILE));
			return false;
		}
		//读取burn.config 文件到内存
		ArrayList<String> definitionLines = FileUtils.readAllLines(path);
		if(definitionLines==null){
			Log.errorln(NLS.bind("Failed to read the file, the file path is as follows: ", path));
			return false;
		}
		// Each line is trimmed and every tab is removed. Lines starting with "[" or lacking "="
		// are skipped. Splitting on "=" means "a=b=c" stores key a with value b, and "a=" yields
		// one part and is not stored. Spaces around "=" are passed to set unchanged, so "port =
		// 69" gives key "port " and value " 69".
		for (String s : definitionLines) {
			s = s.trim().replace("\t", "");
			if (s.startsWith("[") || !s.contains("="))
				continue;
			String[] ppt = s.split("=");
			if(ppt.length>1){
				set(ppt[0], ppt[1]);
			}			
		}
		
		// Fresh objects replace any set earlier through the setters; they must exist before the
		// loaders below write into them.
		localConfig=new LocalConfig();
		boardConfig=new BoardConfig();
		
		//加载（一般）通用（传输方式）配置
		if(!loadCommonConfig(cmdLineParam)){
			return false;
		}
		
		//根据不同传输方式加载特定配置
		if(!loadConfigByTransferway(cmdLineParam)){
			return false;
		}
		Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS, BURN_CONFIG_FILE));
		return true;
	}
	
	/**
	 * 从配置文件中加载相应下载方式的配置
	 * @return
	 */
	private boolean loadConfigByTransferway(CmdLineParam cmdLineParam){
		// The enum name is lowercased and matched by substring. For example, a name containing
		// "Udp" matches both the "udp" tests below. This relies on loadCommonConfig having set
		// transferway.
		String transferwayMode=getTransferway().name().toLowerCase();
		//加载串口配置，有串口转网口同步时需要加载串口的网络参数所以涉及网络不管串口转网口与否都需要加载串口的配置
		if(transferwayMode.contains("net") || transferwayMode.contains("udp") || transferwayMode.contains("serial")
                        //I2C支持串口配置
                        || TransferWay.I2CBootrom == getTransferway() || isSendUartCommand()
                ){
			if(!loadSerialConfig(cmdLineParam)){
				return false;
			}
		}
		
		//加载网络配置
		if(transferwayMode.contains("net") || transferwayMode.contains("udp")){
			if(!loadTFTPConfig(cmdLineParam)){
				return false;
			}
		}
		
		//udp端口
		if(transferwayMode.contains("udp")){
			String udpPortStr=queryForString(KEY_UDPPORT);
			if(udpPortStr!=null && !udpPortStr.isEmpty()){
				try {
					boardConfig.setUdpPort(Integer.parseInt(udpPortStr));
				} catch (NumberFormatException e) {
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_UDPPORT));
					return false;
				}
			}
		
		}
		
		//加载JTAG配置
		if(transferwayMode.contains("jtag")){
			if(!loadJtagConfig()){
				return false;
			}
		}
		
		//USB传输（USB转网口除外）加载USB配置
		if(transferwayMode.contains("usb") && (TransferWay.UsbTransNet != getTransferway())){
            if(!loadUsbConfig()){
                    return false;
            }
		}
		return true;
	}
	
	/**
	 * Requires network settings, portConfigurable, port and tftpTimeout; usbToEthernet is
	 * optional. Any failure returns false before the later values are read.
	 */
	private boolean loadTFTPConfig(CmdLineParam cmdLineParam){
		if(!loadNetConfig(cmdLineParam)){
			return false;
		}
		/*  
		  * TFTP 端口是否可配置，必须存在
		  */ 
		String portConfigurable=queryForString(PORT_CONFIGURABLE);
		// Boolean.valueOf does not throw: any text other than a case-insensitive "true" gives
		// false, so only a missing or empty value fails here.
		if(portConfigurable!=null && !portConfigurable.isEmpty()){
			try {
				setPortConfigurable(Boolean.valueOf(portConfigurable));
			} catch (Exception e) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,PORT_CONFIGURABLE));
				return false;
			}
			
		}else{
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,PORT_CONFIGURABLE));
			return false;
		}
		
		//tftp 端口号，必须存在
		if(portConfigurable!=null && !portConfigurable.isEmpty()){
			String port=queryCmdLineForString(PORT,cmdLineParam);
			if(port!=null && !port.isEmpty()){
				try {
					setPort(Integer.parseInt(port.trim().toString()));
				} catch (NumberFormatException numberFormat) {
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,PORT));
					return false;
				}
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,PORT));
				return false;
			}
		}else{
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,PORT));
			return false;
		}
		
		//加载(tftp)超时配置
		if(portConfigurable!=null && !portConfigurable.isEmpty()){
			String tftpTimeout=queryForString(TFTP_TIMEOUT);
			if(tftpTimeout!=null && !tftpTimeout.isEmpty()){
				try {
					// The timeout goes straight into TFTPService's static setting, not into a
					// field here.
					TFTPService.setTftpTimeout(Integer.parseInt(tftpTimeout.trim().toString()));
				} catch (NumberFormatException numberFormat) {
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,TFTP_TIMEOUT));
					return false;
				}
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, TFTP_TIMEOUT));
				return false;
			}
			
			//加载usbToEthernet配置
			String transferUSBToEtherNetStr=queryForString(KEY_TRANSFER_USBTOETHERNET);
			if(transferUSBToEtherNetStr!=null && !transferUSBToEtherNetStr.isEmpty()){
				setUSBToEthernet(TransferWay.converntUSBToEtherNet(transferUSBToEtherNetStr));
			}
		}
		
		return true;
	}
	
	/**
	 * 加载串口配置
	 */
	private boolean loadSerialConfig(CmdLineParam cmdLineParam){
		//串口，串口作为服务器
		String comPortStr= queryCmdLineForString(KEY_SERIALPORT,cmdLineParam);
		if(comPortStr==null || comPortStr.isEmpty()){
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_SERIALPORT));
			return false;
		}else{
			localConfig.setComPort(comPortStr);
			String baudStr=queryCmdLineForString(SERIAL_BAUD,cmdLineParam);
			// The digits-only check rejects signs and spaces. A long run such as "99999999999"
			// passes the check, overflows parseInt, and is silently ignored, so the earlier baud
			// value stays.
			if(baudStr!=null && baudStr.matches("[0-9]+")){
				try {
					baud=Integer.parseInt(baudStr);
				} catch (NumberFormatException e) {
				}
			}
			
			
			String chipTypeStr=queryCmdLineForString(CHIP_TYPE,cmdLineParam);
			if(chipTypeStr!=null && !chipTypeStr.isEmpty()){
				try {
					chipType=ConvertUtils.stringToInt(chipTypeStr);
				} catch (NumberFormatException e) {
				}
			}
			
			//串口扩展socket配置
			if(!loadSocketConfig(cmdLineParam)){
				return false;
			}
			
			// Read directly from the command-line object rather than from the file. A non-empty
			// value replaces the 20000 default.
			String beforeBurningDelayTimeStr= cmdLineParam.getBeforeBurningDelayTime();
			if(beforeBurningDelayTimeStr!=null && !beforeBurningDelayTimeStr.isEmpty()){
				setBeforeBurningDelayTime(ConvertUtils.stringToInt(beforeBurningDelayTimeStr));
			}
			
			
		}
		return true;
	}
	
	
	/**
	 * Requires mode and chipName, and requires xmlPath unless one was already set. The MAC is
	 * taken from the file or generated. The split, burn-programmer and UART-command flags are
	 * optional.
	 */
	private boolean loadCommonConfig(CmdLineParam cmdLineParam){
		String transferModeStr=queryCmdLineForString(KEY_TRANSFER_MODE,cmdLineParam);
		if(transferModeStr==null || transferModeStr.isEmpty()){
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_TRANSFER_MODE));
			return false;
		}else{
			// An already set transferway, from a setter or a previous load, is kept here. Net and
			// udp modes still reassign it later in loadNetConfig.
			if(getTransferway()==null){
				setTransferway(TransferWay.convernt(transferModeStr));
			}
			
			//芯片名称
			String chipNameStr=queryCmdLineForString(KEY_CHIPNAME,cmdLineParam);
			if(chipNameStr==null || chipNameStr.isEmpty()){
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_CHIPNAME));
				return false;
			}else{
				// The chip name passes through CommonAdapter.convertChipName so that every later
				// comparison sees one spelling.
				String upperCaseChipName = CommonAdapter.convertChipName(chipNameStr);
				//统一芯片型号写法，避免大小写不一致，无法烧录成功。
				setChipName(upperCaseChipName);
			}
			//替代xml路径
			if(xmlPath==null){
				String xmlPathStr=queryForString(KEY_XMLPATH);
				if(xmlPathStr==null || xmlPathStr.isEmpty()){
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_XMLPATH));
					return false;
				}else{
					/*
					 * XML路径：系统默认编码为GBK时转换路径编码
					 */
					xmlPathStr = getGbkXmlPath(xmlPathStr);
					
					setXmlPath(xmlPathStr);
				}
			}
			
			//编程程序
			String programmerPath=queryForString(KEY_PROGRAMMER);
			if(programmerPath!=null && !programmerPath.isEmpty()){
				setProgrammer(programmerPath);
			}
			
			//加载MAC 地址，未配置则自动生成
			String ethaddrStr= queryForString(KEY_ETHADDR);
			// The generator flag is true when the MAC came from the file, and false when
			// IPUtils.generatorMAC produced it.
			if(ethaddrStr!=null && !ethaddrStr.isEmpty()){
				boardConfig.setMac(ethaddrStr);
				boardConfig.setGeneratorMAC(true);
			}else{
				String generatorMAC = IPUtils.generatorMAC();
				boardConfig.setMac(generatorMAC);
				boardConfig.setGeneratorMAC(false);
			}
			
			//加载是否拆分镜像
			String isSplitStr=queryForString(IS_BURN_SPLIT_IAMGE);
			if(isSplitStr!=null && !isSplitStr.isEmpty()){
				setSplit(Boolean.valueOf(isSplitStr));
			}
			
			//加载是否烧录
			loadIsBurnProgrammar();
			
			//是否发送uart命令打开通道
			String isSendUartCommandStr=queryForString(IS_SEND_UART_COMMAND);
			if(isSendUartCommandStr!=null && !isSendUartCommandStr.isEmpty()){
				setSendUartCommand(Boolean.valueOf(isSendUartCommandStr));
			}
			
		}
		
		return true;
	}
	
	/**
	 * 加载是否烧录镜像
	 */
	private void loadIsBurnProgrammar(){
		// Optional; an absent value keeps the default of true, and any text other than "true"
		// turns burning of the programmer off.
		String isBurnProgrammerStr=queryForString(IS_BURN_PROGRAMMER);
		if(isBurnProgrammerStr!=null && !isBurnProgrammerStr.isEmpty()){
			setBurnProgrammer(Boolean.valueOf(isBurnProgrammerStr));
		}
	}
	
	/**
	 * Requires serverip, ipaddr, netmask, gatewayip and mode, checked in that order. The remote
	 * TFTP server flag and directory are optional.
	 */
	private boolean loadNetConfig(CmdLineParam cmdLineParam){
		//设置服务器IP（eth）
		String serveripStr= queryCmdLineForString(KEY_SERVERIP,cmdLineParam);
		if(serveripStr==null || serveripStr.isEmpty()){
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_SERVERIP));
			return false;
		}else{
			localConfig.setServerIp(serveripStr);
            //TFTP SERVER是否远端
			String remoteTftpServerStr=queryCmdLineForString(KEY_REMOTETFTPSERVER,cmdLineParam);
			// Reset to false before the check so that a value from an earlier load cannot carry
			// over; only a case-insensitive "true" enables it.
			localConfig.setRemoteTftpServer(false);
			if(remoteTftpServerStr!=null && !remoteTftpServerStr.isEmpty() && remoteTftpServerStr.equalsIgnoreCase("true")){
				localConfig.setRemoteTftpServer(true);
			}
			
            //TFTP SERVER DIR
			String remoteTftpServerDirStr=queryCmdLineForString(KEY_REMOTETFTPSERVERDIR,cmdLineParam);
			if(remoteTftpServerDirStr!=null && !remoteTftpServerDirStr.isEmpty()){
				localConfig.setRemoteTftpServerDir(remoteTftpServerDirStr);
			}
			
			//设置板子IP(ipaddr)
			String ipaddrStr=queryCmdLineForString(KEY_IPADDR,cmdLineParam);
			if(ipaddrStr==null){
				boardConfig.setIp(ipaddrStr);
			}
			// ipaddr is required: null or empty fails the load.
			if(ipaddrStr!=null && !ipaddrStr.isEmpty()){
				boardConfig.setIp(ipaddrStr);
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_IPADDR));
				return false;
			}
			
			String netmaskStr=queryCmdLineForString(KEY_NETMASK,cmdLineParam);
			if(netmaskStr!=null && !netmaskStr.isEmpty()){
				boardConfig.setSubnetMask(netmaskStr);
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_NETMASK));
				return false;
			}
			
			String gatewayipStr=queryCmdLineForString(KEY_GATEWAYIP,cmdLineParam);
			if(gatewayipStr!=null && !gatewayipStr.isEmpty()){
				boardConfig.setGateway(gatewayipStr);
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_GATEWAYIP));
				return false;
			}
			
			String transferModeStr=queryCmdLineForString(KEY_TRANSFER_MODE,cmdLineParam);
			if(transferModeStr==null || transferModeStr.isEmpty()){
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_TRANSFER_MODE));
				return false;
			}else{
				// Unlike loadCommonConfig, this always reassigns transferway from the current mode
				// value.
				setTransferway(TransferWay.convernt(transferModeStr));
			}
			return true;
			
		}
	}
	
	/**
	 * Both frequency and smallboardmodel are required integers. The model value is trimmed before
	 * parsing but the frequency is not, so " 12" is rejected as a frequency.
	 */
	private boolean loadJtagConfig(){
		String frequency=queryForString(KEY_JTAG_CONFIG_FREQUENCY);
		if(frequency !=null && !frequency.isEmpty()){
			try{
				boardConfig.setFrequency(Integer.parseInt(frequency));
			}catch(NumberFormatException numberFormat){
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_JTAG_CONFIG_FREQUENCY));
				return false;
			}
		}else{
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_JTAG_CONFIG_FREQUENCY));
			return false;
		}
		
		String smallboradmodel=queryForString(KEY_JTAG_SMALL_BOARD_MODEL);
		if(smallboradmodel!=null && !smallboradmodel.isEmpty()){
			try {
				boardConfig.setSmallboradmodel(Integer.parseInt(smallboradmodel.trim().toString()));
			} catch (NumberFormatException numberFormat) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_JTAG_SMALL_BOARD_MODEL));
				return false;
			}
		}else{
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,KEY_JTAG_SMALL_BOARD_MODEL));
			return false;
		}
		return true;
	}
	
	/**
	 *  加载串口扩展socket配置
	 * @param cmdLineParam
	 * @return
	 */
	private boolean loadSocketConfig(CmdLineParam cmdLineParam){
		/**
		 * 是否网络传输，默认串口传输
		 */
		String isUseSocket = queryCmdLineForString(IS_SOCKET,cmdLineParam);
		if(isUseSocket !=null && !isUseSocket.isEmpty()){
			boardConfig.setSocket(Boolean.valueOf(isUseSocket));
			CommonBurner.isSocketTransfer = Boolean.valueOf(isUseSocket);
		}
			
		//串口扩展socket用户名
		String userName = queryUserNameCmdLineParam(USERNAME, cmdLineParam);
		if(userName !=null && !userName.isEmpty()){
			boardConfig.setUserName(userName.trim());
		}
		
		//串口扩展socket密码
		String passWord = queryUserNameCmdLineParam(PASSWORD, cmdLineParam);
		// Unlike the user name, an empty password is still stored; only a null skips it.
		if(passWord != null){
			boardConfig.setPassWord(passWord.trim());
		}
		
		if(boardConfig.isSocket()) {
			//网口传输参数
			String socketServerIp = queryCmdLineForString(SERIAL_SERVER_IP,cmdLineParam);
			if(socketServerIp !=null && !socketServerIp.isEmpty()){
				boardConfig.setSerialServerIp(socketServerIp.trim());
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, SERIAL_SERVER_IP));
				return false;
			}
			
			//端口
			String socketServerPort = queryCmdLineForString(SERIAL_SERVER_PORT,cmdLineParam);
			if(socketServerPort !=null && !socketServerPort.isEmpty()){
				try {
					boardConfig.setSerialServerPort(Integer.parseInt(socketServerPort.trim()));
				} catch (NumberFormatException numberFormat) {
					// A non-numeric port logs the invalid-parameter message rather than the
					// missing-parameter one.
					Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, SERIAL_SERVER_PORT));
					return false;
				}
			}else{
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, SERIAL_SERVER_PORT));
				return false;
			}
			
			String dwTimeoutStr=queryForString(BurnConfig.FRAME_COMMUNICATION_TIMEOUT);
			if(dwTimeoutStr!=null && !dwTimeoutStr.isEmpty()){
					// This parse has no catch, so a non-numeric typeFrameFrequency throws
					// NumberFormatException out of the constructor instead of returning false.
					setDwTimeout(Integer.parseInt(dwTimeoutStr));
			}
		}
		return true;
	}
	
	/**
	 * 加载USB配置
	 * @return
	 */
	private boolean loadUsbConfig(){
		//usb序列号
		String transferUsbSerialNumberStr=queryForString(KEY_TRANSFER_USBSERIALNUMBER);
		if(transferUsbSerialNumberStr!=null && !transferUsbSerialNumberStr.isEmpty()){
			setUsbSerialNumber(transferUsbSerialNumberStr);
			//usb设备号
			String usbDeviceNumberStr=queryForString(KEY_TRANSFER_USBDEVICENUMBER);
			if(usbDeviceNumberStr!=null && !usbDeviceNumberStr.isEmpty()){
				setUsbDeviceNumber(Integer.parseInt(usbDeviceNumberStr));
			}
			
		}else{
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_TRANSFER_USBSERIALNUMBER));
			return false;
		}
		return true;
	}
	
	/**
	 * Runs only when file.encoding is GBK in any case; otherwise the path comes back unchanged.
	 * The path's GBK bytes are reread as UTF-8 text and then passed through UTF-8 and GBK encoding
	 * and decoding. An unsupported charset returns the input as given.
	 */
	private String getGbkXmlPath(String xmlPathStr){
		String defaultCode = null;
		try {
			defaultCode = System.getProperty("file.encoding"); 
			if(!defaultCode.toLowerCase().equalsIgnoreCase("gbk")){
				return xmlPathStr;
			}
			String xmlPathCodedStr=new String(xmlPathStr.getBytes("GBK"),"UTF-8");
			byte[] bytes = xmlPathCodedStr.getBytes("UTF-8");
			byte[] bytesGbk = new String(bytes,"UTF-8").getBytes("GBK");
			xmlPathStr = new String (bytesGbk,"GBK");
			return xmlPathStr;
		} catch (UnsupportedEncodingException e) {
			return xmlPathStr;
		}
	}
	
	
	

	public static String getChipName() {
		return chipName;
	}

	public static void setChipName(String chipName) {
		BurnConfig.chipName = chipName;
	}

	public static String getXmlPath() {
		return xmlPath;
	}

	public static void setXmlPath(String xmlPath) {
		BurnConfig.xmlPath = xmlPath;
	}

	public static String getProgrammer() {
		return programmer;
	}

	public static void setProgrammer(String programmer) {
		BurnConfig.programmer = programmer;
	}

	/**
	 * Null until a load gets past the file checks; each later successful read replaces the
	 * instance.
	 */
	public static LocalConfig getLocalConfig() {
		return localConfig;
	}

	public static void setLocalConfig(LocalConfig localConfig) {
		BurnConfig.localConfig = localConfig;
	}

	public static BoardConfig getBoardConfig() {
		return boardConfig;
	}

	public static void setBoardConfig(BoardConfig boardConfig) {
		BurnConfig.boardConfig = boardConfig;
	}

	public static boolean isPortConfigurable() {
		return portConfigurable;
	}

	public static void setPortConfigurable(boolean portConfigurable) {
		BurnConfig.portConfigurable = portConfigurable;
	}

	public static int getPort() {
		return port;
	}

	public static void setPort(int port) {
		BurnConfig.port = port;
	}

	public static boolean isSocket() {
		return isSocket;
	}

	public static void setSocket(boolean isSocket) {
		BurnConfig.isSocket = isSocket;
	}

	public static String getSerialServerIp() {
		return serialServerIp;
	}

	public static void setSerialServerIp(String serialServerIp) {
		BurnConfig.serialServerIp = serialServerIp;
	}

	public static int getSerialServerPort() {
		return serialServerPort;
	}

	public static void setSerialServerPort(int serialServerPort) {
		BurnConfig.serialServerPort = serialServerPort;
	}

	/**
	 * Set by loadCommonConfig only while null, and reassigned by loadNetConfig for net and udp
	 * modes.
	 */
	public static TransferWay getTransferway() {
		return transferway;
	}

	public static void setTransferway(TransferWay transferway) {
		BurnConfig.transferway = transferway;
	}

	public static int getDwTimeout() {
		return dwTimeout;
	}

	public static void setDwTimeout(int dwTimeout) {
		BurnConfig.dwTimeout = dwTimeout;
	}

	public static boolean isUSBToEthernet() {
		return isUSBToEthernet;
	}

	public static void setUSBToEthernet(boolean isUSBToEthernet) {
		BurnConfig.isUSBToEthernet = isUSBToEthernet;
	}

	/**
	 * The only per-instance state: it is true only when the constructor received a parameter and
	 * every loading step succeeded.
	 */
	public boolean isLoadResult() {
		return loadResult;
	}

	public void setLoadResult(boolean loadResult) {
		this.loadResult = loadResult;
	}

	public static String getUsbSerialNumber() {
		return usbSerialNumber;
	}

	public static void setUsbSerialNumber(String usbSerialNumber) {
		BurnConfig.usbSerialNumber = usbSerialNumber;
	}

	public static int getUsbDeviceNumber() {
		return usbDeviceNumber;
	}

	public static void setUsbDeviceNumber(int usbDeviceNumber) {
		BurnConfig.usbDeviceNumber = usbDeviceNumber;
	}
	
	public static String getBaudRate() {
		return baudRate;
	}

	public static void setBaudRate(String baudRate) {
		BurnConfig.baudRate = baudRate;
	}
	
	public static int getBaud() {
		return baud;
	}

	public static void setBaud(int baud) {
		BurnConfig.baud = baud;
	}

	public static int getChipType() {
		return chipType;
	}

	public static void setChipType(int chipType) {
		BurnConfig.chipType = chipType;
	}

	public static boolean isSplit() {
		return isSplit;
	}

	public static void setSplit(boolean isSplit) {
		BurnConfig.isSplit = isSplit;
	}

	public static boolean isBurnProgrammer() {
		return isBurnProgrammer;
	}

	public static void setBurnProgrammer(boolean isBurnProgrammer) {
		BurnConfig.isBurnProgrammer = isBurnProgrammer;
	}

	public static boolean isSendUartCommand() {
		return isSendUartCommand;
	}

	public static void setSendUartCommand(boolean isSendUartCommand) {
		BurnConfig.isSendUartCommand = isSendUartCommand;
	}

	public static int getBeforeBurningDelayTime() {
		return beforeBurningDelayTime;
	}

	/**
	 * Written by loadSerialConfig from the command-line value, which ConvertUtils.stringToInt
	 * converts.
	 */
	public static void setBeforeBurningDelayTime(int beforeBurningDelayTime) {
		BurnConfig.beforeBurningDelayTime = beforeBurningDelayTime;
	}

}
