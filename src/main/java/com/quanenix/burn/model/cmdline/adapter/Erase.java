/*
 * Parses the flag-based arguments of the --erase command into this adapter, the given CmdLineParam
 * and shared configuration. parseAllEarseParameter scans every argument, and when it meets -n, -m,
 * -p, -x or -c it hands the following index to the matching parser; other tokens, including the
 * values themselves, fall through with no effect. Results go to this object's fields, to
 * CmdLineParam for the config path, and to BurnConfig's static transfer way. A failing flag prints
 * usage and ends the scan, so flags after it are never read.
 */
package com.quanenix.burn.model.cmdline.adapter;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.model.cmdline.EBurnBoot;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;

/**
 * Keeps its own copies of the state behind the overridden getters and setters, plus the partition
 * list and XML path this command needs.
 */
public class Erase extends BootBurn {
	private UnknownDevice device;
	private String chipName;
	private TransferWay mode;
	private String port;
	private FlashType flashType; 
	private File bootFile;
	private File programmer;
	/**
	 * Port names listed by printPortOption; filled only through setSerialPorts.
	 */
	private List<String> serialPorts;
	private List<PartitionItem> partitionList;
	private String xmlPath;
	
	/**
	 * Accepted mode spellings, matched case-insensitively against the -m value and printed as the
	 * mode option list.
	 */
	public enum EMode {
		serial,
		USBBootrom,
	}
	
	public boolean parseAllEarseParameter(String[] args, int len,CmdLineParam cmdLineParam) {
		// Each flag's value is read at index k = i + 1; the loop does not skip past it, but a
		// value only acts if it spells one of the flags.
		for(int i = 0;i< len;i++) {
			String params = args[i];
			int k = i + 1;
			if (params.equalsIgnoreCase("-n")) {
				if (!parseChipName(args, len,k)) {
					printEarseBootEg();
					return false;
				}
				continue;
			}
			if (params.equalsIgnoreCase("-m")) {
				if (!parseMode(args, len, k)) {
					printEarseBootEg();
					return false;
				}
				// For serial mode the port may follow the mode value: with -m serial COM0 -x a.xml
				// and -m at index 2, k is 3 (serial) and tk is 4 (COM0), which has no dash and is
				// parsed as the port; with -m USBBootrom, or when the next token is a flag such as
				// -x, no port is read.
				int tk = k + 1;
				if (tk <= len) {
					if (args[k].toLowerCase().contains(EMode.serial.name()) && !args[tk].contains("-")) {
						if (!parsePort(args, len, tk)) {
							printEarseBoot();
							return false;
						}
					}
				}
				continue;
			}
			if (params.equalsIgnoreCase("-p")) {
				 // The programmer is optional: a null path from parseFile leaves the field
				 // unchanged and the scan continues without failing.
				 String  programmerPath = parseFile(args, len, EBurnBoot.programmer.name(), k);
				 if (null != programmerPath) {
					setProgrammer(new File(programmerPath));
				}
				continue;
			}
			if (params.equalsIgnoreCase("-x")) {
				if (!parseXmlPath(args, len,k)) {
					printEarseBootEg();
					return false;
				}
				continue;
			}
			if (params.equalsIgnoreCase("-c")) {
				if (!parseConfigPath(args, len, k,cmdLineParam)) {
					printEarseBootEg();
					return false;
				}
				continue;
			}
		}
		return true;
	}
	
	public boolean parseXmlPath(String[] args,int len,int k){
		if (args == null) {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.xmlPath.name()));
			return false;
		}
		if (len >= k) {
			String xmlPath = args[k];
			if (null == xmlPath || xmlPath.isEmpty()) {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.xmlPath.name()));
				return false;
			}
			File file = new File(xmlPath);
			List<PartitionItem> partitionList;
			if (!file.exists() || !file.isFile()) {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, EBurnBoot.xmlPath.name()));
				return false;
			}
			// The path is stored once the file is found, before parsing, so it stays set even when
			// loading fails below.
			setXmlPath(xmlPath);
			try {
				PartitionInfo partitioninfo = PartitionItem.load(file, true);
				partitionList = partitioninfo.getChildren();
				// An empty partition list counts as failure and logs the canonical path;
				// getCanonicalPath may throw IOException, which is caught with the parse errors.
				if (partitionList == null || partitionList.size() <= 0) {
					Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND,file.getCanonicalPath()));
					return false;
				}
				setPartitionList(partitionList);
				return true;
			} catch (DocumentException | IOException e1) {
			    Log.errorln(Messages.UanbleParseXml);
			}
		}else {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.xmlPath.name()));
		}
		return false;
	}
	
	@Override
	public boolean parseMode(String[] args, int len, int k) {
		if (args == null) {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.mode.name()));
			printModeOptions();
			return false;
		}
		if (len >= k) {
			String mode = args[k];
			if (null == mode || mode.isEmpty()) {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.mode.name()));
				printModeOptions();
				return false;
			}
			// The comparison ignores case, so USBBOOTROM and usbbootrom both select
			// TransferWay.USBBootrom.
			if (mode.equalsIgnoreCase(EMode.serial.name())) {
				setMode(TransferWay.Serial);
			} else if (mode.equalsIgnoreCase(EMode.USBBootrom.name())) {
				setMode(TransferWay.USBBootrom);
			} else {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, EBurnBoot.mode.name()));
				printModeOptions();
				return false;
			}
			// The chosen way is also written to BurnConfig's static setting, so other code reading
			// it sees this command's mode.
			BurnConfig.setTransferway(getMode());
			return true;
		} else {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.mode.name()));
			printModeOptions();
		}
		return false;
	}
	
	public boolean parseConfigPath(String[] args,int len,int k,CmdLineParam cmdLineParam) {
		if (args == null) {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.configPath.name()));
			return false;
		}
		if (len >= k) {
			String configPath = args[k];
			if (null == configPath || configPath.isEmpty()) {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.configPath.name()));
				return false;
			}
			File file = new File(configPath);
			if (!file.exists() || !file.isFile()) {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND,configPath));
				return false;
			}
			// Only the path is recorded on CmdLineParam; the file is checked to be an existing
			// regular file but is not read here.
			cmdLineParam.setBurnConfigPath(configPath);
			return true;
		}else {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.configPath.name()));
		}
		return false;
	}
	
	/**
	 * Lists every EMode name under a mode: header, in enum declaration order.
	 */
	private void printModeOptions() {
		Log.println("mode:");
		EMode[] resideuons = EMode.values();
		for(EMode mode : resideuons) {
			Log.println(mode.name());
		}
	}
	
	/**
	 * Always prints the header, and prints each known port only when the list is non-null and
	 * non-empty.
	 */
	private void printPortOption(){
		Log.println("input port:");
		if (serialPorts != null && serialPorts.size() > 0) {
			for(String term:serialPorts) {
				Log.println(term);
			}
		}
	}
	
	private void printProgrammerOption(){
		Log.println("input programmer file:(options)");
	}
	
	public static void printEarseBootEg() {
		Log.println("burntoolcli.jar --erase -n <chipName>      <mode>    <port>    <xmlPath>    [programmer]    ");
		Log.println("burntoolcli.jar --erase -n chipName  -m serial     COM0   -x  xmlPath  -p  programmerPath");
		Log.println("burntoolcli.jar --erase -n chipName  -m USBBootrom        -x  xmlPath  -p  programmerPath");
	}
	
	/**
	 * Full help shown when port parsing fails: usage lines, mode names, known ports and the
	 * programmer hint.
	 */
	public void printEarseBoot() {
		printEarseBootEg();
		printModeOptions();
		printPortOption();
		printProgrammerOption();
	}

	@Override
	public UnknownDevice getDevice() {
		return device;
	}

	@Override
	public void setDevice(UnknownDevice device) {
		this.device = device;
	}

	@Override
	public String getChipName() {
		return chipName;
	}

	@Override
	public void setChipName(String chipName) {
		this.chipName = chipName;
	}

	@Override
	public TransferWay getMode() {
		return mode;
	}

	@Override
	public void setMode(TransferWay mode) {
		this.mode = mode;
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public FlashType getFlashType() {
		return flashType;
	}

	@Override
	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	@Override
	public File getBootFile() {
		return bootFile;
	}

	@Override
	public void setBootFile(File bootFile) {
		this.bootFile = bootFile;
	}

	@Override
	public File getProgrammer() {
		return programmer;
	}

	@Override
	public void setProgrammer(File programmer) {
		this.programmer = programmer;
	}

	@Override
	public List<String> getSerialPorts() {
		return serialPorts;
	}

	@Override
	public void setSerialPorts(List<String> serialPorts) {
		this.serialPorts = serialPorts;
	}

	public List<PartitionItem> getPartitionList() {
		return partitionList;
	}

	public void setPartitionList(List<PartitionItem> partitionList) {
		this.partitionList = partitionList;
	}

	public String getXmlPath() {
		return xmlPath;
	}

	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}

}
