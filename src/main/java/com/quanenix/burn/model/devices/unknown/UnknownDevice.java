/*
 * Describes a burn target chip by loading a key=value property file from the chip-properties
 * resource folder and exposing its entries as typed fields and as frame, burner, flash and
 * file-system settings. The named constructor first maps the chip name to a file name through the
 * platform configuration and parses the file into UDProperties. It then runs the load steps that
 * fill flags, sentinel integers, string lists and the shared BurnContext, and only after that do
 * the four setting builders read the same properties. Each capability flag read from the file is
 * true only when its key holds 1. The USB vendor/product ids and the light-debug flag are static,
 * so every instance shares them.
 */
package com.quanenix.burn.model.devices.unknown;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IBurnerContext;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IFileSystemSetting;
import com.quanenix.burn.model.devices.IFlashSetting;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.utilitily.ConvertUtils;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Tool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class UnknownDevice implements IDeviceSetting {
	/**
	 * Value a numeric key must hold for its capability flag to be set; any other number, or a
	 * missing key, leaves the flag false.
	 */
	public static final int EXIST = 1;
	private static final String DEVICE_SETTING_FOLDER = "Resources/Common/ChipProperties/";
	/**
	 * Static, so loadLightDebug sets it for the whole process rather than per device; it keeps its
	 * last value when loadLightDebug finds no file.
	 */
	private static boolean isOpenLightDebug = false;
	private static final int DEFAULT_USB_VID = 0x12D1;
	private static final int DEFAULT_USB_PID = 0xD001;
	/**
	 * Static and overwritten by every file-based construction in loadUsbVidAndUsbPid, so the last
	 * chip loaded decides the ids all callers see; the no-argument constructor leaves them alone.
	 */
	private static int usbVid = DEFAULT_USB_VID;
	private static int usbPid = DEFAULT_USB_PID;
	/**
	 * Created during loading with this device attached, so the context and the device refer to
	 * each other.
	 */
	private BurnContext burnContext;
	private String name;
	private String loaderFilePath;
	private int loaderBurnAdderss;
	/**
	 * Null when the named constructor finds no property file; queryForString guards against that
	 * case.
	 */
	private UDProperties properties;
	private IBurnerContext burnerContext;
	private IFrameSetting frameSetting;
	private IFlashSetting flashSetting;
	private IFileSystemSetting fileSystemSetting;
	/**
	 * Set only at the end of loadChipProperties; stays false for a missing file and for the
	 * no-argument constructor.
	 */
	private boolean isValid;
	/**
	 * Not read from the file; only setEmmcType assigns it, so it is 0 until then.
	 */
	private int emmcType;
	private int nandIPVer;
	private int spinandIPVer;
	private int chipType;
	private String chipNameType;
	private boolean isEraseChip;
	private boolean isUsbNonNude;
	private String[] flashInfo;
	private String[] partInfo;
	/**
	 * EMMC烧写命令的类型
	 */
	private int emmcWriteCommand;
	private boolean isSupportUsb2eth;
	private boolean isSupportJTAGAndUsb2eth;
	private boolean isSupportTFTPWin;
	private boolean isNotSupportNet;
	private boolean isSupportUart2Compress;
	private boolean isSupportUsb2I2c;
	private boolean isSupportBurnByLibBootrom;// 支持由库函数拉起芯片烧录机制默认值否
	private boolean isSupportDebugDDrTraining;// 支持DDrTraining默认值否
	private String nandPinSaveMode;
	private String spiNandPinSaveMode;
	private String nandAlignmentType;
	private boolean isSupportNandEmpty;
	private boolean isSupportSPINandEmpty;
	private boolean isSupportDDrTrainingDelay;
	private boolean isSupportI2CBootrom;
	private boolean isSupportUSBBootrom;
	private boolean isSupportUSBNonNude;
	private boolean isSupportNETNonNude;
	private boolean isSupportJTAGAndNet;
	private boolean isSupportJTAGAndSerial;
	private boolean isSupportJTAG;
	private boolean isSupportCommonPartition;
	private boolean isSupportUfs;
	private boolean isSupportSsd;
	private boolean isSupportUsbAndSerial;
	private boolean isSupportGpt;

	/**
	 * Loads everything from the chip's property file at once; check isValid afterwards, because a
	 * missing file leaves the settings and properties null.
	 */
	public UnknownDevice(String name) {
		this.name = name;
		loadChipProperties();
	}

	/**
	 * Builds the four settings over a freshly created UDProperties with no file entries set, and
	 * isValid stays false.
	 */
	public UnknownDevice() {
		initChipProperties();
	}

	/**
	 * Maps a chip name to the base name of its property file. It falls back to the given name when
	 * the configuration list is null, no chip matches, or no BurnTool param has a type key. E.g. a
	 * BurnTool param "type=foo" yields "foo", which selects the file "foo.txt".
	 */
	public String getChipName(String name) {
		List<Chip> chipList = ToolUtils.getChip(DEVICE_SETTING_FOLDER + "PlatformConfiguration");

		if (chipList == null)
			return name;

		for (Chip chip : chipList) {

			if (name.equalsIgnoreCase(chip.getName())) {
				ArrayList<Tool> toolList = chip.getToolList();

				// A matching chip without tools is skipped, and later chips with the same name are
				// still examined.
				if (toolList == null)
					continue;

				for (Tool tool : toolList) {
					if ("BurnTool".equals(tool.getId())) {
						String param = tool.getParam();
						// A BurnTool with no param ends the search at once with the original name,
						// even if other tools or chips follow.
						if (param == null)
							return name;

						String[] keyvalue = param.split("=");

						// Params such as "a=b=c", or one with no '=', are ignored, and the search
						// moves to the next tool.
						if (keyvalue.length != 2)
							continue;

						// Only the key is trimmed; the value is returned exactly as it follows the
						// '=', so "type= foo" gives " foo".
						if ("type".equalsIgnoreCase(keyvalue[0].trim()))
							return keyvalue[1];
					}
				}

			}
		}

		return name;
	}

	private void loadChipProperties() {

		// The file name comes from getChipName, so the configured type, not the given name,
		// selects the file when a mapping exists.
		String filePath = DEVICE_SETTING_FOLDER + getChipName(this.name) + ".txt";

		if (ToolUtils.isDebugOn()) {
			IFastbootProgressMonitor monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
			monitor.println("chip file path: " + filePath + "\n");
		}

		// Returning here leaves properties, burnContext and all settings null and every flag
		// false.
		if (!FileUtils.isExists(filePath)) {
			isValid = false;
			return;
		}

		properties = new UDProperties();
		byte[] definitionData = FileUtils.readAllBytes(filePath);
		try {
			// Decoding uses the JVM default file encoding; splitting on \n and then stripping \r
			// below handles both LF and CRLF files.
			String[] definitionLines = new String(definitionData, System.getProperty("file.encoding")).split("\n");
			for (String srcline : definitionLines) {
				// Tabs are removed anywhere in the line, not just at its ends.
				String line = srcline.trim().replace("\t", "").replace("\r", "");
				// Section headers like "[Chip]" are skipped, so keys from all sections land in one
				// flat property set; a repeated key is passed to set again.
				if (line.startsWith("["))
					continue;

				if (line.length() < 0)
					continue;

				if (!line.contains("="))
					continue;

				// Only the first two pieces are used: "A=B=C" stores B under A, and "A=" yields a
				// single piece and is dropped. Key and value are passed as split, so spaces around
				// '=' stay in them.
				String[] ppt = line.split("=");
				if (ppt.length > 1) {
					properties.set(ppt[0], ppt[1]);
				}
			}
		} catch (UnsupportedEncodingException e) {
		}

		// The context must exist before loadCaOrFlash, which may set its platform type.
		burnContext = new BurnContext();
		burnContext.setDeviceSetting(this);
		loadCaOrFlash();
		loadTransport();
		loadBaud();
		loadEraseCommandType();
		loadUsbVidAndUsbPid();
		loadIsUsbNonNude();
		loadMakeImg();
		loadDDRTraning();
		loadInterfaceConfig();
		loadflashInfo();
		loadPartInfo();
		loadLoaderInfo();
		// The builders run after all load steps and read the same properties; any one returning
		// null makes the device invalid.
		frameSetting = UDFrameSetting.build(properties);
		burnerContext = UDBurnerContext.build(properties, this);
		flashSetting = UDFlashSetting.build(properties);
		fileSystemSetting = UDFileSystemSetting.build(properties);
		isValid = frameSetting != null && burnerContext != null && flashSetting != null && fileSystemSetting != null;
	}

	private void loadBaud() {
		Integer baud = properties.queryForInteger("BAUD");
		if (baud != null) {
			// Writes a global setting, so loading any chip that has BAUD changes the rate for
			// later burns.
			BurnConfig.setBaud(baud);
		}
	}

	private void loadflashInfo() {
		String loadFlashInfo = properties.queryForString("FlashInfo");
		if (loadFlashInfo != null) {
			// E.g. "a;b;c" becomes three entries; without the key the array is empty rather than
			// null.
			flashInfo = loadFlashInfo.trim().split(";");
		} else {
			flashInfo = new String[] {};
		}
	}

	private void loadPartInfo() {
		String loadPathInfo = properties.queryForString("PartInfo");
		if (loadPathInfo != null) {
			// Split on commas, unlike FlashInfo, which uses semicolons.
			partInfo = loadPathInfo.trim().split(",");
		} else {
			partInfo = new String[] {};
		}
	}

	private void loadLoaderInfo() {
		Integer burnAddress = properties.queryForInteger("LoadBurnAddress");
		// A missing LoadBurnAddress defaults to address 0.
		this.loaderBurnAdderss = burnAddress != null ? burnAddress : 0x0;

		String loadPath = properties.queryForString("LoaderPath");
		if (loadPath != null) {
			loaderFilePath = loadPath;
		} else {
			loaderFilePath = null;
		}
	}

	private void initChipProperties() {
		properties = new UDProperties();
		burnContext = new BurnContext();
		burnContext.setDeviceSetting(this);
		frameSetting = UDFrameSetting.build(properties);
		burnerContext = UDBurnerContext.build(properties, this);
		flashSetting = UDFlashSetting.build(properties);
		fileSystemSetting = UDFileSystemSetting.build(properties);
	}

	private void loadInterfaceConfig() {
		Integer commonPartition = properties.queryForInteger("CommonPartition");
		// Only a value of 1 enables the common partition; 0 or 2, for example, leave it off.
		isSupportCommonPartition = commonPartition != null && commonPartition == EXIST;
	}

	private void loadDDRTraning() {
		Integer debugDDrTraining = properties.queryForInteger("DebugDDrTraining");
		isSupportDebugDDrTraining = debugDDrTraining != null && debugDDrTraining == EXIST;

		Integer ddrTrainingDelay = properties.queryForInteger("DDrTrainingDelay");
		isSupportDDrTrainingDelay = ddrTrainingDelay != null && ddrTrainingDelay == EXIST;
	}

	private void loadMakeImg() {
		String nandPinSaveModeStr = properties.queryForString("NandPinSaveMode");
		if (nandPinSaveModeStr != null) {
			nandPinSaveMode = nandPinSaveModeStr;
		} else
			nandPinSaveMode = null;

		String spiNandPinSaveModeStr = properties.queryForString("SPINandPinSaveMode");
		if (spiNandPinSaveModeStr != null) {
			spiNandPinSaveMode = spiNandPinSaveModeStr;
		} else
			spiNandPinSaveMode = null;

		String nandAlignmentTypeStr = properties.queryForString("NANDAlignmentType");
		// An empty NANDAlignmentType is treated like a missing one, unlike the two pin-save modes,
		// where an empty string is kept.
		if (nandAlignmentTypeStr != null && !nandAlignmentTypeStr.isEmpty()) {
			nandAlignmentType = nandAlignmentTypeStr;
		} else
			nandAlignmentType = null;

		Integer nandEmpty = properties.queryForInteger("NandEmpty");
		isSupportNandEmpty = nandEmpty != null && nandEmpty == EXIST;

		Integer spiNandEmpty = properties.queryForInteger("SPINandEmpty");
		isSupportSPINandEmpty = spiNandEmpty != null && spiNandEmpty == EXIST;
	}

	private void loadTransport() {
		Integer jtagandusb2eth = properties.queryForInteger("JTAGANDUSB2ETH");
		isSupportJTAGAndUsb2eth = jtagandusb2eth != null && jtagandusb2eth == EXIST;

		Integer usb2eth = properties.queryForInteger("USB2ETH");
		isSupportUsb2eth = usb2eth != null && usb2eth == EXIST;

		Integer tftpWin = properties.queryForInteger("TFTPWIN");
		isSupportTFTPWin = tftpWin != null && tftpWin == EXIST;

		Integer notSupportNet = properties.queryForInteger("NOTSUPPORTNET");
		isNotSupportNet = notSupportNet != null && notSupportNet == EXIST;

		Integer uart2Compress = properties.queryForInteger("UART2COMPRESS");
		isSupportUart2Compress = uart2Compress != null && uart2Compress == EXIST;

		Integer usb2i2c = properties.queryForInteger("USB2I2C");
		isSupportUsb2I2c = usb2i2c != null && usb2i2c == EXIST;

		Integer burnByLibBootrom = properties.queryForInteger("BurnByLibBootrom");
		isSupportBurnByLibBootrom = burnByLibBootrom != null && burnByLibBootrom == EXIST;

		Integer i2cBootrom = properties.queryForInteger("I2CBootrom");
		isSupportI2CBootrom = i2cBootrom != null && i2cBootrom == EXIST;

		Integer usbBootrom = properties.queryForInteger("USBBootrom");
		isSupportUSBBootrom = usbBootrom != null && usbBootrom == EXIST;

		// ChipType falls back to -1 when absent, so callers can tell an unconfigured type from a
		// real type 0.
		Integer chipTypeObject = properties.queryForInteger("ChipType");
		if (chipTypeObject != null) {
			chipType = chipTypeObject;
		} else
			chipType = -1;
		String chipNameTypeStr = properties.queryForString("ChipNameType");
		// Defaults to an empty string rather than null.
		if (chipNameTypeStr != null) {
			chipNameType = chipNameTypeStr;
		} else
			chipNameType = "";

		Integer usbNonNude = properties.queryForInteger("USBNonNude");
		isSupportUSBNonNude = usbNonNude != null && usbNonNude == EXIST;

		Integer netNonNude = properties.queryForInteger("NETNonNude");
		isSupportNETNonNude = netNonNude != null && netNonNude == EXIST;

		Integer jtagAndNet = properties.queryForInteger("JTAGAndNet");
		isSupportJTAGAndNet = jtagAndNet != null && jtagAndNet == EXIST;

		Integer jtagAndSerial = properties.queryForInteger("JTAGAndSerial");
		isSupportJTAGAndSerial = jtagAndSerial != null && jtagAndSerial == EXIST;

		Integer jtag = properties.queryForInteger("JTAG");
		isSupportJTAG = jtag != null && jtag == EXIST;

		Integer usbAndSerial = properties.queryForInteger("UsbAndSerial");
		isSupportUsbAndSerial = usbAndSerial != null && usbAndSerial == EXIST;

		Integer gpt = properties.queryForInteger("GPT");
		isSupportGpt = gpt != null && gpt == EXIST;

		Integer ufsInt = properties.queryForInteger("UFS");
		isSupportUfs = ufsInt != null && ufsInt == EXIST;

		Integer ssdInt = properties.queryForInteger("SSD");
		isSupportSsd = ssdInt != null && ssdInt == EXIST;
	}

	private void loadEraseCommandType() {
		Integer isEraseChipInt = properties.queryForInteger("isEraseChip");
		isEraseChip = isEraseChipInt != null && isEraseChipInt == EXIST;
	}

	private void loadUsbVidAndUsbPid() {
		String usbVidString = properties.queryForString("vid");
		if (usbVidString != null) {
			// The string is converted by ConvertUtils.stringToInt; a missing key restores the
			// default id rather than keeping the one from an earlier chip.
			usbVid = ConvertUtils.stringToInt(usbVidString);
		} else {
			usbVid = DEFAULT_USB_VID;
		}

		String usbPidString = properties.queryForString("pid");
		if (usbPidString != null) {
			usbPid = ConvertUtils.stringToInt(usbPidString);
		} else {
			usbPid = DEFAULT_USB_PID;
		}
	}

	private void loadIsUsbNonNude() {
		// Separate key from USBNonNude, which fills isSupportUSBNonNude; the two flags are set
		// independently.
		Integer isUsbNonNudeInt = properties.queryForInteger("isUsbNonNude");
		isUsbNonNude = isUsbNonNudeInt != null && isUsbNonNudeInt == EXIST;
	}

	private void loadCaOrFlash() {
		Integer caValue = properties.queryForInteger("CA");
		// Only a CA value of 1 changes the platform type; otherwise BurnContext keeps whatever
		// type it starts with.
		if (caValue != null && caValue == EXIST) {
			burnContext.setPlatformType(PlatformType.CA);
		}

		// NANDBURN, SPINANDBURN and EMMCBURN each fall back to -1 when absent, and their getters
		// return that value unchanged.
		Integer nandBurnIP = properties.queryForInteger("NANDBURN");
		if (nandBurnIP != null) {
			nandIPVer = nandBurnIP;
		} else
			nandIPVer = -1;

		Integer spiNandBurnIP = properties.queryForInteger("SPINANDBURN");
		if (spiNandBurnIP != null) {
			spinandIPVer = spiNandBurnIP;
		} else
			spinandIPVer = -1;
		Integer emmcBurnCommand = properties.queryForInteger("EMMCBURN");
		if (emmcBurnCommand != null) {
			emmcWriteCommand = emmcBurnCommand;
		} else
			emmcWriteCommand = -1;
	}

	/**
	 * Reads only LIGHTDEBUG from the chip's file into the static flag, independently of any
	 * instance; the chip name is used directly, without the getChipName mapping.
	 */
	public static void loadLightDebug(String chipName) {
		String propertiesFile = DEVICE_SETTING_FOLDER + chipName + ".txt";
		// Resolves an absolute path, unlike loadChipProperties; a missing file returns without
		// resetting the flag.
		if (!FileUtils.isExists(FileUtils.toAbsolutePath(propertiesFile))) {
			return;
		}

		UDProperties properties = new UDProperties();
		byte[] definitionData = FileUtils.readAllBytes(FileUtils.toAbsolutePath(propertiesFile));
		try {
			// Lines are split only on CRLF, unlike loadChipProperties, which also accepts LF-only
			// files.
			String[] definitionLines = new String(definitionData, System.getProperty("file.encoding")).split("\r\n");
			for (String srcline : definitionLines) {
				String line = srcline.trim().replace("\t", "");
				if (line.startsWith("["))
					continue;

				if (!line.contains("="))
					continue;

				String[] ppt = line.split("=");
				if (ppt.length > 1) {
					properties.set(ppt[0], ppt[1]);
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
		Integer lightDebugInt = properties.queryForInteger("LIGHTDEBUG");
		if (lightDebugInt != null) {
			// Any value other than 1, or no key at all, turns light debug off.
			if (lightDebugInt == EXIST) {
				isOpenLightDebug = true;
			} else {
				isOpenLightDebug = false;
			}
		} else {
			isOpenLightDebug = false;
		}
	}

	/**
	 * True only when the named constructor found the file and all four builders returned non-null
	 * settings.
	 */
	public boolean isValid() {
		return isValid;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public IFrameSetting getFrameSetting() {
		return frameSetting;
	}

	@Override
	public IBurnerContext getBurnerContext() {
		return burnerContext;
	}

	@Override
	public BurnContext getBurnContext() {
		return burnContext;
	}

	@Override
	public IFlashSetting getFlashSetting() {
		return flashSetting;
	}

	@Override
	public IFileSystemSetting getFileSystemSetting() {
		return fileSystemSetting;
	}

	/**
	 * Null when no property file was found.
	 */
	public UDProperties getProperties() {
		return this.properties;
	}

	public int getNandIPVer() {
		return nandIPVer;
	}

	public int getSpinandIPVer() {
		return spinandIPVer;
	}

	public int getEmmcWriteCmdType() {
		return emmcWriteCommand;
	}

	public void setEmmcType(int type) {
		this.emmcType = type;
	}

	public int getChipType() {
		return chipType;
	}

	public String getChipNameType() {
		return chipNameType;
	}

	public boolean getIsEraseChip() {
		return isEraseChip;
	}

	/**
	 * Static: reflects the last chip loaded or the last setUsbVid call, whichever came later.
	 */
	public static int getUsbVid() {
		return usbVid;
	}

	public static void setUsbVid(int vid) {
		usbVid = vid;
	}

	public static int getUsbPid() {
		return usbPid;
	}

	public static void setUsbPid(int pid) {
		usbPid = pid;
	}

	public boolean isUsbNonNude() {
		return isUsbNonNude;
	}

	public void setIsUsbNonNude(boolean isUsbNonNude) {
		this.isUsbNonNude = isUsbNonNude;
	}

	public int getEmmcType() {
		return emmcType;
	}

	public static boolean isOpenLightDebug() {
		return isOpenLightDebug;
	}

	public boolean isSupportUsb2eth() {
		return isSupportUsb2eth;
	}

	public boolean isSupportTFTPWin() {
		return isSupportTFTPWin;
	}

	public boolean isSupportUart2Compress() {
		return isSupportUart2Compress;
	}

	public boolean isSupportUsb2I2c() {
		return isSupportUsb2I2c;
	}

	public void setSupportUsb2I2c(boolean isSupportUsb2I2c) {
		this.isSupportUsb2I2c = isSupportUsb2I2c;
	}

	public boolean isNotSupportNet() {
		return isNotSupportNet;
	}

	public boolean isSupportBurnByLibBootrom() {
		return isSupportBurnByLibBootrom;
	}

	public boolean isSupportDebugDDrTraining() {
		return isSupportDebugDDrTraining;
	}

	public String getNandPinSaveMode() {
		return nandPinSaveMode;
	}

	public String getSpiNandPinSaveMode() {
		return spiNandPinSaveMode;
	}

	public String getNandAlignmentType() {
		return nandAlignmentType;
	}

	public boolean isSupportNandEmpty() {
		return isSupportNandEmpty;
	}

	public boolean isSupportSPINandEmpty() {
		return isSupportSPINandEmpty;
	}

	public boolean isSupportDDrTrainingDelay() {
		return isSupportDDrTrainingDelay;
	}

	public boolean isSupportI2CBootrom() {
		return isSupportI2CBootrom;
	}

	public boolean isSupportUSBBootrom() {
		return isSupportUSBBootrom;
	}

	public boolean isSupportUSBNonNude() {
		return isSupportUSBNonNude;
	}

	public boolean isSupportNETNonNude() {
		return isSupportNETNonNude;
	}

	public void setSupportNETNonNude(boolean isSupportNETNonNude) {
		this.isSupportNETNonNude = isSupportNETNonNude;
	}

	public boolean isSupportJTAGAndUsb2eth() {
		return isSupportJTAGAndUsb2eth;
	}

	public boolean isSupportJTAGAndSerial() {
		return isSupportJTAGAndSerial;
	}

	public boolean isSupportJTAGAndNet() {
		return isSupportJTAGAndNet;
	}

	public boolean isSupportJTAG() {
		return isSupportJTAG;
	}

	public boolean isSupportCommonPartition() {
		return isSupportCommonPartition;
	}

	public boolean isSupportUfs() { return isSupportUfs; }

	public boolean isSupportUsbAndSerial() {
		return isSupportUsbAndSerial;
	}

	public boolean isSupportGpt() {
		return isSupportGpt;
	}

	/**
	 * Returns null rather than throwing when no property file was loaded.
	 */
	public String queryForString(String propertyType) {
		if (this.properties != null) {
			return this.properties.queryForString(propertyType);
		}
		return null;
	}

	public boolean isSupportSsd() {
		return isSupportSsd;
	}

	/**
	 * Null when LoaderPath is absent or no file was loaded.
	 */
	public String getLoaderFilePath() {
		return loaderFilePath;
	}

	public int getLoaderBurnAdderss() {
		return loaderBurnAdderss;
	}

	/**
	 * Null when no file was loaded; otherwise the possibly empty array built by loadflashInfo.
	 */
	public String[] getFlashInfo() {
		return flashInfo;
	}

	/**
	 * Same null-or-empty rule as getFlashInfo, holding the comma-separated entries from PartInfo.
	 */
	public String[] getPartInfo() {
		return partInfo;
	}

}
