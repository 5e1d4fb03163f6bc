/*
 * Runs a DDR check on a board: it downloads a boot image over serial or network, captures the
 * board's serial log in ddrCheckSerialRecvBuffer, and parses that log into per-PHY results. burn
 * picks a download path and then hands the trimmed log to getPhyInfoList. getPhyInfoList, addInfo,
 * setPhyinfoData and setDqInfoList fill the static phyInfoList, which goes to DdrCheckComposite on
 * the UI thread. Downloads either go through the JNA boot library, with print and cancel callbacks
 * registered first, or download a file and poll incoming data until "start download process."
 * appears. Light-debug mode records each stage's state in lightCurrentStateMap and repaints the
 * light view through updateLightState.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.dqInfo;
import com.quanenix.burn.model.phyInfo;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.ui.burners.DdrCheckComposite;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * 烧录指定机器
 */
@SuppressWarnings("unused")
public class DdrCheckBurnerWorker extends AbstractBurnerWorker implements Modem {
	/**
	 * Thirty seconds, expressed in milliseconds as 1000 * 30.
	 */
	protected static final int TIMEOUT_XMODEM_EOT = 1000 * 30;
	protected static String msg_FailedToPrepareFile = "Failed to prepare File!";
	protected static String msg_FailedToLoadVersion = "Failed to load version info!";
	protected static String msg_BootBurnedSuccessfully = "Boot burned successfully.";

	/**
	 * Markers searched for in the captured log: PHY splits it into per-PHY sections, init and
	 * Byte/Byte0 bound the init value, and "Err " marks a failing DQ line.
	 */
	protected static final String PHY = "PHY";
	protected static final String INIT = "init";
	protected static final String INIT_0X = "init 0x";
	protected static final String BYTE0 = "Byte0";
	protected static final String BYTE = "Byte";
	/**
	 * Compared with single bits of the reversed binary init value, where a 0 bit means that check
	 * passed.
	 */
	protected static final String BYTE_VALUE = "0";
	/**
	 * Eight-digit hex init value that, together with the absence of any Err line, gives a PHY Pass
	 * for ZQ and DQ in addInfo.
	 */
	protected static final String INIT_VALUE = "00000000";
	/**
	 * Prefix removed from an error entry before it is stored, leaving the shorter DQ text whose
	 * last two characters become the DQ index.
	 */
	protected static final String INIT_VALUE_BREAK = "0x000000";
	protected static final String ERR = "Err ";
	protected static final String FAIL = "Fail";
	protected static final String PASS = "Pass";
	/**
	 * Separator between the binary bit mask and the DQ number in each DQ display name.
	 */
	protected static final String DQ = "   DQ";
	protected static final String PHY_SEPARATOR = "PHY";
	protected static final String LINE_BREAK = "\n";
	protected static final String ENTER_BREAK = "\r";
	protected static final String BLOCK_MARKED_BAD = "WARNING: block is marked as bad";
	/**
	 * Filled by the constructor from the burner's context; it stays null when no burner is given.
	 */
	protected LocalConfig localConfig;
	/**
	 * Full serial text seen up to the moment waitBootRunCA finds the start marker.
	 */
	String ubootStartLog;
	/**
	 * Length of the single-element arrays that bootDownloadByLib fills as output parameters.
	 */
	protected static final int OUTPUT_PARAM_SIZE = 1;
	/**
	 * Time limit of waitBootRunCA, ten seconds in milliseconds.
	 */
	protected static final int TIMEMS = 10000;
	protected static final int DDR_CHECK_SERIAL_RECEIVED_MAX_LENGTH = 30000;
	/**
	 * Static, so every instance shares one list; getPhyInfoList clears and refills it on each
	 * parse, and the UI reads the same object later through asyncExec.
	 */
	private static List<phyInfo> phyInfoList = new ArrayList<phyInfo>();

	/**
	 * 构造函数
	 * 
	 * @param setting 界面设定内容
	 * @param burner burner
	 */
	public DdrCheckBurnerWorker(IFrameSetting setting, IBurner burner) {
		// The superclass keeps the frame setting. The burner must be assigned before any download
		// method runs, because each one reads its BurnContext.
		super(setting);
		this.burner = burner;
		if (burner != null) {
			BurnContext ctx = burner.getBurnContext();
			localConfig = ctx.getLocalConfig();
		}
	}

	/**
	 * Returns true only when a download succeeded. The remaining 14 of the 100 monitor ticks are
	 * not handed to the download sub-monitor.
	 */
	public boolean burn(IProgressMonitor uimonitor, FlashType flashType, String file)
			throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uimonitor);
		uimonitor.beginTask("", 100);
		registerJnaFunction(uimonitor, 100);
		// Clears the receive buffer first, so log text from an earlier run cannot leak into this
		// parse.
		deleteContent(ddrCheckSerialRecvBuffer);
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean downloaded = false;
		// Only Serial or Net transfer with an UnknownDevice setting attempts a download. Any other
		// combination leaves downloaded false, and burn returns false.
		if((transferWay==TransferWay.Serial || transferWay ==TransferWay.Net)
				&&burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
			UnknownDevice unknownDevice = (UnknownDevice)burner.getBurnContext().getDeviceSetting();
			// Devices using the boot library, and CA platforms, go through programmerDownload;
			// NonCA platforms without the library use the modem-style bootDownload.
			if(unknownDevice.isSupportBurnByLibBootrom()) {
				downloaded = programmerDownload(SubMonitor.convert(uimonitor, "", 86), file, 
						((AbstractBurner) burner).getProgrammerFile(), null);
			}else if(burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
				downloaded = bootDownload(SubMonitor.convert(uimonitor, "", 86),file);
			}else{
				downloaded = programmerDownload(SubMonitor.convert(uimonitor, "", 86), file, 
						((AbstractBurner) burner).getProgrammerFile(), null);
			}
		} 
		if (!downloaded) {
			deleteContent(ddrCheckSerialRecvBuffer);
			uimonitor.done();
			return false;
		}
		// Drops everything before the first PHY marker, so the split in getPhyInfoList starts at
		// real PHY sections. If no PHY is found, the whole trimmed log is kept.
		String ddrCheckSerialRecvString = ddrCheckSerialRecvBuffer.toString().trim();
		int index = ddrCheckSerialRecvString.indexOf(PHY);
		if (index != -1) {
			ddrCheckSerialRecvString = ddrCheckSerialRecvString.substring(index);
		}
		received(ddrCheckSerialRecvString);
		getPhyInfoList(ddrCheckSerialRecvString);
		// The composite is built through asyncExec because SWT widgets may only be touched on the
		// display thread. It receives the shared static list rather than a copy.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				DdrCheckComposite.createPartControl(phyInfoList);
			}
		});
		// Clears the buffer again so the next run starts empty.
		deleteContent(ddrCheckSerialRecvBuffer);
		uimonitor.done();
		return true;
	}

	/**
	 * For each PHY, starts from 32 green DQ entries and turns one red for each stored error entry.
	 * The DQ index is the entry's last two characters: hex when the PHY's init contains 0x,
	 * decimal otherwise. For example, "12" gives DQ 18 under a hex init and DQ 12 otherwise.
	 */
	private void setDqInfoList(List<phyInfo> phyInfoList) {
		for (int i = 0; i < phyInfoList.size(); i++) {
			List<dqInfo> dqInfoList = initDqInfoList();
			List<String> dqErrList = phyInfoList.get(i).getDqErrList();
			String errIndex = null;
			int e = 0;
			for (int g = 0; g < dqErrList.size(); g++) {
				errIndex = dqErrList.get(g).substring(dqErrList.get(g).length() - 2, dqErrList.get(g).length());
				if(phyInfoList.get(i).getInit().contains("0x")) {
					e=(int)Long.parseLong(errIndex,16);
				}else {
					e=Integer.parseInt(errIndex);
				}
				dqInfoList.get(e).setStatu(dqInfo.STATU.RED);
			}
			phyInfoList.get(i).setDqInfoList(dqInfoList);
		}
	}

	/**
	 * Builds DQ 0 to 31, all green, each named by the 32-bit binary of 2^i in groups of four. For
	 * example, i = 5 gives "0000 0000 0000 0000 0000 0000 0010 0000   DQ5".
	 */
	private static List<dqInfo> initDqInfoList() {
		List<dqInfo> dqInfoList = new ArrayList<dqInfo>();
		for (int i = 0; i < 32; i++) {
			long p = (long) Math.pow(2, i);
			dqInfo d = new dqInfo();
			d.setName(intToBinary32(p, 32) + DQ + i);
			d.setStatu(dqInfo.STATU.GREEN);
			dqInfoList.add(d);
		}
		return dqInfoList;
	}

	/**
	 * Left-pads the binary form of p with zeros to i digits; a longer value keeps its full length.
	 * For example, p = 5 and i = 32 give 29 zeros followed by 101.
	 */
	private static String intToBinary(long p, int i) {
		String bankNo = Long.toBinaryString(p);
		while (bankNo.length() < i) {
			bankNo = "0" + bankNo;
		}
		char[] bankNoArray = bankNo.toCharArray();
		String bankNoValue = "";
		for (int s = 0; s < bankNoArray.length; s++) {
			bankNoValue += bankNoArray[s];
		}
		return bankNoValue;
	}

	/**
	 * Same padding as intToBinary, with a space inserted before every fourth digit after the
	 * first, which gives 8 groups for 32 digits.
	 */
	private static String intToBinary32(long p, int i) {
		String bankNo = Long.toBinaryString(p);
		while (bankNo.length() < i) {
			bankNo = "0" + bankNo;
		}
		char[] bankNoArray = bankNo.toCharArray();
		String bankNoValue = "";
		for (int s = 0; s < bankNoArray.length; s++) {
			if (s % 4 == 0 && s > 0) {
				bankNoValue += " ";
			}
			bankNoValue += bankNoArray[s];
		}
		return bankNoValue;
	}

	/**
	 * Rebuilds the shared list from the log, then assigns DQ colours to every PHY it found.
	 * Sections without "init", including any text before the first PHY marker, are skipped.
	 */
	private List<phyInfo> getPhyInfoList(String ddrCheckSerialRecv) {
		phyInfoList.clear();
		String[] PhyList = ddrCheckSerialRecv.split(PHY_SEPARATOR);
		List<String> dqErrList = null;
		for (int i = 0; i < PhyList.length; i++) {
			String phyStr = PhyList[i];
			if (phyStr.contains(INIT)) {
				// Each PHY gets its own error list, so errors never carry over between sections.
				dqErrList = new ArrayList<String>();
				phyInfo p = new phyInfo();
				if (phyStr.contains(ERR)) {
					p.setStatu(phyInfo.STATU.RED);
				} else {
					p.setStatu(phyInfo.STATU.GREEN);
				}
				String init = "";
				int start = phyStr.indexOf(INIT);
				// When init sits at position 0 of a section, no value is extracted and init stays
				// empty. For " 0 init 0x00000010 Byte0 …", the text between init and Byte trims to
				// "0x00000010".
				if (start > 0) {
					start = start + INIT.length();
					int end = 0;
					// When the section contains 0x anywhere, the value ends at the first "Byte";
					// otherwise it ends at "Byte0".
					if (phyStr.contains("0x")) {
						end = phyStr.indexOf(BYTE, start);
					} else {
						end = phyStr.indexOf(BYTE0, start);
					}
					if (end > start) {
						init = phyStr.substring(start, end).replaceAll(LINE_BREAK, "").replaceAll(ENTER_BREAK, "")
								.trim();
					}
				}
				addInfo(dqErrList, phyStr, p, init);
			}
		}
		setDqInfoList(phyInfoList);
		return phyInfoList;
	}

	/**
	 * Sets default ACorDQS, ZQ and DQ results for two cases: a non-zero init with errors, and the
	 * all-zero init without errors. setPhyinfoData may then overwrite them before the PHY is added
	 * to the shared list.
	 */
	private void addInfo(List<String> dqErrList, String phyStr, phyInfo p, String init) {
		p.setInit(init);
		String initValue = null;
		if (init.startsWith("0x")) {
			// replaceAll removes every "0x" in the text, not only the leading one.
			initValue = init.replaceAll("0x", "");
		} else {
			initValue = init;
		}
		if (!initValue.equals(INIT_VALUE) && phyStr.contains(ERR)) {
			p.setAcordqs("/");
			p.setZq(PASS);
			p.setDq(FAIL);
		}
		if (initValue.equals(INIT_VALUE) && !phyStr.contains(ERR)) {
			p.setAcordqs("/");
			p.setZq(PASS);
			p.setDq(PASS);
		}
		setPhyinfoData(phyStr, initValue, p, dqErrList);
		p.setDqErrList(dqErrList);
		phyInfoList.add(p);
	}

	/**
	 * Collects the distinct error lines and derives ACorDQS and ZQ from bits of the hex init
	 * value.
	 */
	private void setPhyinfoData(String phyStr, String initValue, phyInfo p, List<String> dqErrList) {
		if (phyStr.contains(ERR)) {
			p.setDq(FAIL);
			// Splits on "Byte" and skips any piece still holding PHY. Each line containing "Err "
			// is stored without "Err " or carriage returns; duplicates are skipped, and the
			// 0x000000 prefix is removed.
			String[] bisAry = phyStr.split(BYTE);
			for (int t = 0; t < bisAry.length; t++) {
				String bisValue = bisAry[t];
				if (!bisValue.contains(PHY)) {
					String[] dqar = bisValue.split(LINE_BREAK);
					for (int g = 0; g < dqar.length; g++) {
						String dqValue = dqar[g];
						if (dqValue.contains(ERR)) {
							String value = dqValue.replaceAll(ERR, "").replaceAll(ENTER_BREAK, "");
							if (!dqErrList.contains(value)) {
								if (value.contains(INIT_VALUE_BREAK)) {
									value = value.replaceAll(INIT_VALUE_BREAK, "");
									dqErrList.add(value);
								} else {
									dqErrList.add(value);
								}
							}
						}
					}
				}
			}
		}
		// With no init value, ACorDQS and ZQ keep whatever addInfo set, or stay unset.
		if (initValue.isEmpty()) {
			return;
		}
		// Long.parseLong throws NumberFormatException on text that is not hex, and burn does not
		// catch it.
		Long ll = Long.parseLong(initValue, 16);
		String value = intToBinary(ll, 32);
		// A value wider than 32 bits yields a longer string, so the bit checks are skipped.
		if (value.length() == 32) {
			// After reversing, character k is bit k. Bits 5 and 6 decide ACorDQS and bit 3 decides
			// ZQ. For example, init 0x00000008 sets only bit 3, giving "/" and ZQ Fail; 0x20 gives
			// ACorDQS Fail and ZQ Pass.
			String newInit = new StringBuffer(value).reverse().toString();
			String a = newInit.substring(5, 6);
			String d = newInit.substring(6, 7);
			String z = newInit.substring(3, 4);
			if (a.equals(BYTE_VALUE) && d.equals(BYTE_VALUE)) {
				p.setAcordqs("/");
			} else {
				p.setAcordqs(FAIL);
			}
			if (z.equals(BYTE_VALUE)) {
				p.setZq(PASS);
			} else {
				p.setZq(FAIL);
			}
		}
	}

	/**
	 * 打开串口，下载boot文件
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */

	public boolean bootDownload(String file) throws IOException {
		// The device setting is cast to UnknownDevice, so any other setting type throws
		// ClassCastException here. The boot library is used only when the device supports it and
		// the transfer is not a JTAG variant.
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()&&  transferWay !=TransferWay.JTAGAndNet
				&&transferWay !=TransferWay.JTAG&&transferWay !=TransferWay.JTAGAndSerial;
		boolean isBootromByJTAG = transferWay ==TransferWay.JTAGAndNet
				||transferWay ==TransferWay.JTAG ||transferWay ==TransferWay.JTAGAndSerial;
		SubMonitor subProgressMonitor = null;
		// Without a UI monitor, the sub-monitor stays null and burnByLibBootrom returns false at
		// once.
		if (uimonitor != null) {
			subProgressMonitor = SubMonitor.convert(uimonitor, "", 50);
		}
		if (isSupportLibBootrom) {
			return burnByLibBootrom(subProgressMonitor, file);
		} else if(isBootromByJTAG){
			// JTAG transfers report success without downloading anything here.
			return true;
		}else {
			try {
				CallLibBootromWorker worker = new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
				// The print and cancel callbacks are registered with the JNA library before
				// downloadFile runs.
				LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
				LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
				if (!downloadFile()) {
					returnError(Messages.ERROR_INFO_Failed_To_Download_File);
					return false;
				}
				infoln("Boot download completed!");
				// For DDR flash, the download alone counts as success and the boot is not awaited.
				if (getFlashType() == FlashType.ddr) {
					return true;
				}
				// waitBootRun uses its argument only as a pause between USB close and reopen; its
				// wait limit is a fixed 30 seconds.
				if (waitBootRun(10000)) {
					infoln("Boot started successfully!");
					return true;
				}
				return false;
			} finally {
				if (fileList != null) {
					fileList = null;
				}
			}
		}
	}

	protected boolean burnByLibBootrom(SubMonitor subProgressMonitor, String file) {
		// Checked before the try block, so the finally clause never calls done() on null.
		if (subProgressMonitor == null) {
			return false;
		}
		try {
			CallLibBootromWorker worker = new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
			LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
			LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
			// For NetNonNude transfer, null is passed to the library instead of a file path.
			if (TransferWay.NetNonNude == burner.getBurnContext().getTransferWay()) {
				file = null;
			}
			if (UnknownDevice.isOpenLightDebug()) {
				initLightState();
			}
			infoln(getStartMessage());
			subProgressMonitor.worked(1);
			CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), FastbootView.getChipType(burner));
			if (burner instanceof AbstractBurner) {
				// The serial port is opened before the library call; if no port is opened, the
				// method returns false without calling it.
				serialPort = ((AbstractBurner) burner).openSerailPort(getMonitor(), this, burner.getBurnContext().getLocalConfig().getComPort());
			}
			if (serialPort == null) {
				return false;
			}
			// The library's mode flag is 1 for DDR flash and 0 for any other flash type.
			int flashOrDDr = 0;
			if (getFlashType() == FlashType.ddr) {
				flashOrDDr = 1;
			}
			int[] caType = new int[OUTPUT_PARAM_SIZE];
			long[] initDdrAddr = new long[OUTPUT_PARAM_SIZE];
			boolean isSuccess = CallLibBootromWorker.bootDownloadByLib(CallLibBootromWorker.getFd(),
					flashOrDDr, file, caType, initDdrAddr);
			if (!isSuccess) {
				return false;
			}
			String cpuName = "";
			// The library reports through caType[0] whether the chip is CA, and through
			// initDdrAddr[0] the DDR init address. Both are stored for later steps and the UI.
			if (caType[0] == 1) {
				cpuName = "CA";
				isCaChipByLibBootrom = true;
			} else {
				cpuName = "noCA";
				isCaChipByLibBootrom = false;
			}
			updateCaTypeLbl(cpuName);
			((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
			subProgressMonitor.worked(100);
			return isSuccess;
		} finally {
			// Runs on every exit path, so the sub-monitor is completed even after an early false.
			subProgressMonitor.done();
		}
	}

	/**
	 * Downloads the given file through downloadFile and returns without waiting for the boot to
	 * start.
	 */
	private boolean bootDownLoadByDDRCheck(SubMonitor subProgressMonitor, String file)
			throws IOException {
		try {
			subProgressMonitor.setTaskName("Downloading Boot");
			CallLibBootromWorker worker = new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
			LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
			LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
			if (!downloadFile(file)) {
				returnError(Messages.ERROR_INFO_Failed_To_Download_File);
				return false;
			}
			infoln("Boot download completed!");
			return true;
		} finally {
			if (fileList != null) {
				fileList = null;
			}
			subProgressMonitor.done();
		}
	}

	/**
	 * 使用modem方式串口工程
	 * 
	 * @param subProgressMonitor
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public boolean bootDownload(SubMonitor subProgressMonitor, String file) throws IOException {
		// When the boot library applies, a fresh sub-monitor taken from uimonitor is passed on
		// instead of the one given. On failure, the light view is repainted with the stored
		// states.
		subProgressMonitor.beginTask("", 100);
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.isSupportBurnByLibBootrom()&&  transferWay !=TransferWay.JTAGAndNet
				&&transferWay !=TransferWay.JTAG&&transferWay !=TransferWay.JTAGAndSerial;
		if (isSupportLibBootrom) {
			try {
				subProgressMonitor.setTaskName("Downloading Boot");
				if (!burnByLibBootrom(SubMonitor.convert(uimonitor, "", 98), file)) {
					DdrCheckBurnerWorker.updateLightState();
					return false;
				}
				infoln("Boot started successfully!");
				return true;
			} finally {
				subProgressMonitor.done();
			}
		} else {
			if (!bootDownLoadByDDRCheck(subProgressMonitor, file)) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Returns true without downloading when the device does not use the boot library. Otherwise it
	 * picks one file: none when both are empty or the transfer is NetNonNude, the boot file when
	 * only the programmer file is empty, and the programmer file in every other case. IOException
	 * becomes false.
	 */
	public boolean programmerDownload(String bootDdrFile, String programmerFile) {
		try {
			boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
					.isSupportBurnByLibBootrom();
			if(!isSupportLibBootrom) {
				return true;
			}
			if ((bootDdrFile == null || bootDdrFile.isEmpty())
					&& (programmerFile == null || programmerFile.isEmpty())
					|| TransferWay.NetNonNude == burner.getBurnContext()
							.getTransferWay()) {
				if (!bootDownload(null)) {
					return false;
				}
				return true;
			}
			
			if (programmerFile == null || programmerFile.isEmpty()) {
				if (!bootDownload(bootDdrFile)) {
					return false;
				}
				if(!isCaChipByLibBootrom) {
					return true;
				}else {
					return true;
				}
			}
			if (!bootDownload(programmerFile)) {
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	
	public boolean programmerDownload(SubMonitor subProgressMonitor, String bootFile, String programmerFile,
			List<PartitionItem> parts) {
		subProgressMonitor.setTaskName("Downloading Boot");
		registerJnaFunction(subProgressMonitor, 100);
		// with neither file given, skip the download and only wait for the boot to run
		if (!((bootFile == null || bootFile.isEmpty())
				&& (programmerFile == null || programmerFile.isEmpty()))) {
			CallLibBootromWorker worker = new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
			LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
			LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
			subProgressMonitor.subTask("Downloading boot");
			infoln("[Download File by Serial]\nfile = " + bootFile + "\naddress = "
					+ getHexStartAddress());
			infoln("Serial Download Command = " + bootFile);
			// Only bootFile is downloaded; programmerFile takes part only in the emptiness check
			// above.
			if (!downloadFile(bootFile)) {
				return false;
			}
			// For DDR flash, the method returns right after the download, without waiting for the
			// boot to run.
			if (getFlashType() == FlashType.ddr) {
				return true;
			}
		}
		subProgressMonitor.subTask("Waiting Boot to Run");
		if (!waitBootRunCA()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Polls the link chosen by the transfer way for up to 30 seconds and succeeds once the
	 * accumulated text, compared in lowercase, contains "start download process.". Read errors are
	 * ignored and polling simply continues.
	 */
	protected boolean waitBootRun(int timeMS) {
		long startTime = System.currentTimeMillis();
		int offset = 0;
		String temp = null;
		CharSequence subSequence = null;
		StringBuilder i2csBuilder = new StringBuilder();
		StringBuilder usbsBuilder = new StringBuilder();
		long timeout = 30000;
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		// The USB link is closed, the caller's timeMS is slept, and the link is reopened before
		// polling; a failed reopen returns false at once.
		if(transferWay == TransferWay.USBBootrom  || transferWay == TransferWay.USBNonNude ) {
			CallLibUSBWorker.closeUsb(transferWay);
			sleep(timeMS);
			boolean result = CallLibUSBWorker.openUsb(uimonitor, timeout,transferWay ,BurnConfig.getUsbSerialNumber());
			if (!result) {
				return false;
			}
		}
		while (true) {
			if (System.currentTimeMillis() - startTime < timeout) {
				if(transferWay == TransferWay.I2CBootrom) {
					try {
						receiveBytesByI2c(i2csBuilder, 256);
						temp = i2csBuilder.toString();
					} catch (IOException e2) {}
				}else if(transferWay == TransferWay.USBBootrom  || transferWay == TransferWay.USBNonNude ) {
					try {
						receiveBytesByUsbIgnore(usbsBuilder, 512,transferWay);
						temp = usbsBuilder.toString();
					} catch (IOException e2) {}
				}else {
					try {
						receiveBytes(serialReceived,4096);
					} catch (IOException e1) {}
					temp = serialReceived.toString();
				}
				int i = -1;
				// offset counts the characters already echoed, so each pass echoes only the new
				// text while matching still runs over the whole log.
				if (temp != null && temp.length() > offset) {
					int len = temp.length();
					subSequence = temp.subSequence(offset, len);
					offset += subSequence.length();
					// A new chunk containing this marker string is logged with a line break; any
					// other chunk is logged without one.
					if (subSequence.toString().indexOf(
							"\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014")== -1) {
						received(subSequence.toString());
					} else {
						receivedln(subSequence.toString());
					}
					i = temp.toLowerCase().indexOf("start download process.");
					// In light-debug mode, the unsupported-start-mode message marks the flash and
					// image match light abnormal.
					if (UnknownDevice.isOpenLightDebug()
							&& temp.toString().contains("*** Not upport current start mode")) {
						lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

						updateLightState();
					}
					if (i != -1) {
						if (UnknownDevice.isOpenLightDebug()) {
							readBootInfo(temp);
						}
						received("\n");
						return true;
					}
				}
			}else {
				break;
			}
		}
		// On timeout, the fastboot-start light is marked abnormal before the error is reported.
		if (UnknownDevice.isOpenLightDebug()) {
			lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
			updateLightState();
		}
		returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);
		return false;
	}
	
	/**
	 * Reads serial data for up to TIMEMS. Once the accumulated text contains five spaces in a row,
	 * each later new chunk makes it send one 0xaa byte; a failed send returns false. Success
	 * stores the full log in ubootStartLog.
	 */
	protected  boolean waitBootRunCA() {
		long startTime = System.currentTimeMillis();
		int offset = 0;
		String temp = null;
		CharSequence subSequence = null;
		while (true) {
			if (System.currentTimeMillis() - startTime < TIMEMS) {
				onAdataAvailable(serialReceived);
				temp = serialReceived.toString();
				if (temp.length() > offset) {
					int len = temp.length();
					subSequence = temp.subSequence(offset, len);
					offset += subSequence.length();
					if (temp.toString().indexOf("     ")==-1) {
						received(subSequence.toString());
					}else {
						try {
							sendBytes(new byte[] {(byte) 0xaa});
						} catch (IOException e) {
							return false;
						}
						receivedln(subSequence.toString());
					}
				}
				int i = temp.toLowerCase().indexOf("start download process.");
				if (i != -1) {
					ubootStartLog = temp;
					received("\n");
					return true;
				}
			}else {
				break;
			}
		}
		returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);
		return false;
	}
	
	/**
	 * Non-positive times return at once. An interrupt ends the sleep early and is otherwise
	 * ignored.
	 */
	private void sleep(int timeMS) {
		if (timeMS < 1) {
			return;
		}
		try {
			Thread.sleep(timeMS);
		} catch (InterruptedException e) {}
	}
	/**
	 * Skipped in command-line mode or when no light view exists. Otherwise it copies each stored
	 * light state onto its matching label.
	 */
	protected static void updateLightState() {
		if (ToolUtils.isCmdLine()) {
			return;
		}
		if (getLightView() != null) {
			updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
			updateLightColor(getLightView().getCpuLbl(), lightCurrentStateMap.get(Light_E.CPU.name()));
			updateLightColor(getLightView().getBootromLbl(), lightCurrentStateMap.get(Light_E.BOOTROM.name()));
			updateLightColor(getLightView().getReadEmmcLbl(), lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
			updateLightColor(getLightView().getReadSDLbl(), lightCurrentStateMap.get(Light_E.READ_SD.name()));
			updateLightColor(getLightView().getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
			updateLightColor(getLightView().getDdrTrainingLbl(), lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));
			updateLightColor(getLightView().getFastbootStartLbl(), lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));
			updateLightColor(getLightView().getFlashTypeMatchLbl(),  lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
			updateLightColor(getLightView().getEmmcFlash(),  lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
			updateLightColor(getLightView().getNandFlash(),  lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
		}
	}
	
}
