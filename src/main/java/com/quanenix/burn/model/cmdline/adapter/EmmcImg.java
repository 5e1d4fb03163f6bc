/*
 * Validates the positional arguments of the --emmcimg command and stores the results in this
 * adapter. parseAllParameter runs the chip name, output file and XML path parsers in that order,
 * stops at the first failure and prints the usage lines. Each parser reads its value at the index
 * given by the ordinal of the matching EEmmcImg constant, and on success fills its fields through
 * the setters. Chip parsing also writes the device's chip name type into FastbootView's static
 * state.
 */
package com.quanenix.burn.model.cmdline.adapter;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.cmdline.EEmmcImg;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;

public class EmmcImg extends CommonAdapter{
	
	private UnknownDevice device;
	private String chipName;
	private String xmlPath;
	private String outputPath;
	/**
	 * Top-level partition entries read from the XML file; set only when that list has at least one
	 * entry.
	 */
	private List<PartitionItem> partitionList;
	
	/**
	 * Returns true only when all three parsers succeed; fields set by an earlier parser stay set
	 * even if a later one fails.
	 */
	public boolean parseAllParameter(String[] args, int len){
		if (!parseChipName(args, len)) {
			printEmmcImgEg();
			return false;
		}
		if (!parseOutputFile(args, len)) {
			printEmmcImgEg();
			return false;
		}
		if (!parseXmlPath(args, len)) {
			printEmmcImgEg();
			return false;
		}
		return true;
	}

	public boolean parseChipName(String[] args, int len) {
		if (args == null) {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EEmmcImg.chipName.name()));
			return false;
		}
		// The value's position is the ordinal of EEmmcImg.chipName, so argument order follows the
		// enum's declaration order.
		if (len >= EEmmcImg.chipName.ordinal()) {
			String chipName = args[EEmmcImg.chipName.ordinal()];
			if (chipName == null || chipName.isEmpty()) {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EEmmcImg.chipName.name()));
				return false;
			}
			// The raw name is passed through convertChipName from CommonAdapter before the device
			// lookup, and the converted form is what gets stored.
			chipName = convertChipName(chipName);
			UnknownDevice device = new UnknownDevice(chipName);
			if (!device.isValid()) {
				Log.errorln(Messages.FastbootView_Unsupported_Device);
				return false;
			} else {
				// Records the device's chip name type in FastbootView's static setting, so any
				// code reading it sees the chip chosen here.
				FastbootView.setCurrentChipNameType(device.getChipNameType());
			}
			setChipName(chipName);
			setDevice(device);
			return true;
		}else {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EEmmcImg.chipName.name()));
			return false;
		}
	}
	
	public boolean parseOutputFile(String[] args, int len) {
		if (args == null) {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EEmmcImg.outputFile.name()));
			return false;
		}
		if (len >= EEmmcImg.outputFile.ordinal()) {
			String outputFile = args[EEmmcImg.outputFile.ordinal()];
			boolean result = outputFile == null || outputFile.isEmpty();
			if (result) {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EEmmcImg.outputFile.name()));
				return false;
			}
			File file = new File(outputFile);
			// Only a directory is rejected; a path that does not exist yet is accepted, so the
			// image can be written to a new file.
			if (file.isDirectory()) {
				Log.errorln(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, file.getName()));
				return false;
			}
			setOutputPath(outputFile);
			return true;
		}else {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EEmmcImg.outputFile.name()));
			return false;
		}
	}
	
	public boolean parseXmlPath(String[] args,int len){
		if (args == null) {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EEmmcImg.xmlPath.name()));
			return false;
		}
		if (len >= EEmmcImg.xmlPath.ordinal()) {
			String xmlPath = args[EEmmcImg.xmlPath.ordinal()];
			// A null entry fails without a log message, unlike the other checks.
			if (null == xmlPath) {
				return false;
			}
			File file = new File(xmlPath);
			if (!file.exists() || !file.isFile()) {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, xmlPath));
				return false;
			}
			List<PartitionItem> partitionList;
			try {
				// Loads the partition description with the second argument set to true; parse
				// errors surface as DocumentException and are logged below.
				PartitionInfo partitionInfo = PartitionItem.load(file, true);
				partitionList = partitionInfo.getChildren();
				// An XML file that parses but yields no partitions counts as a load failure, so a
				// stored list always has at least one entry.
				if (partitionList == null || partitionList.size() <= 0) {
					Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));
					return false;
				}
				// Path and list are stored together, only after both checks pass.
				setXmlPath(xmlPath);
				setPartitionList(partitionList);
				return true;
			} catch (DocumentException e) {
				Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE,file.getName()));
			}
		}else {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EEmmcImg.xmlPath.name()));
		}
		return false;
	}
	
	/**
	 * Prints the argument order and a sample command line; parseAllParameter calls it after any
	 * failure.
	 */
	public static void printEmmcImgEg() {
		Log.println("burntoolcli.jar --emmcimg  <chipName>      <outputFile>              <xmlPath>           ");
		Log.println("burntoolcli.jar --emmcimg  chipName   image/emmcImg.bin    image/emmc_partitions.xml  ");
	}

	public String getChipName() {
		return chipName;
	}

	public void setChipName(String chipName) {
		this.chipName = chipName;
	}

	public UnknownDevice getDevice() {
		return device;
	}

	public void setDevice(UnknownDevice device) {
		this.device = device;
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

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
	
	
}
