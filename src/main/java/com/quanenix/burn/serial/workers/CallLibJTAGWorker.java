/*
 * Wraps the native JTAG library as static calls. bootDownloadByLib selects the FT2232 chip and
 * frequency before a JTAG boot download, and sendCmdByJtag sends commands through the semihosting
 * or plain call depending on the chip type; the other methods pass straight through to load, dump,
 * signal-test and release calls. Two static callbacks share the SubMonitor stored by the
 * constructor: one reports cancellation, and the other forwards printed text to the progress
 * monitor and to received. The constructor also sets the JNA string encoding by platform.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.preferences.JTAGPreferencePage;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.core.runtime.SubMonitor;

public class CallLibJTAGWorker extends FastbootBurnerWorker {
	private final static String PURE_JTAG = "jtag";// pure jtag
	private final static int CONNECTION_COMMAND_LENGTH = 10;

	/**
	 * Static, so each new worker replaces the monitor that the cancel callback reads.
	 */
	private static SubMonitor subMonitor;

	public CallLibJTAGWorker(IFrameSetting frameSetting, IBurner burner, SubMonitor subProgressMonitor) {
		super(frameSetting, burner);
		setSubMonitor(subProgressMonitor);
		String osName = System.getProperties().getProperty("os.name");
		if (osName.toLowerCase().startsWith("windows")) {
			System.setProperty("jna.encoding", "GBK");
		} else {
			System.setProperty("jna.encoding", "UTF-8");
		}
	}

	public static boolean bootDownloadByLib(int jtagChipType, String commName, int ddrOrFlash, long[] initDdrAddr,
	        String filePath, String dllPath, int[] errorCode, int level) {
		// The chip index is 2 for the TV product line. Otherwise it comes from the board config on
		// the command line, or in the UI it is 0 when the preference matches the first small-model
		// list entry and 1 otherwise.
		int ft2232Chip = 0;
		ProductLine.PRODUCTLINE productLine = ToolUtils.getProductLine();
		if (productLine == ProductLine.PRODUCTLINE.TV) {
			ft2232Chip = 2;
		} else {
			if (ToolUtils.isCmdLine()) {
				ft2232Chip = BurnConfig.getBoardConfig().getSmallboradmodel();
			} else {
				String jtagSmallBroadModel = FastbootPreferences.getJtagSmallBoradModel();
				ft2232Chip = (jtagSmallBroadModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0]) ? 0 : 1);
			}

		}
		jtag_SetFT2232Chip(ft2232Chip);
		// The caller's commName is replaced with "jtag", so the passed value never reaches the
		// library.
		commName = PURE_JTAG;

		// The frequency level is applied before the download starts.
		LibJTAGByJNA.instance.jtag_SetFrequency(level);
		int burnResult = LibJTAGByJNA.instance.jtag_BootDownload(jtagChipType, commName, ddrOrFlash, initDdrAddr,
		        filePath, dllPath, errorCode);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static String sendCmdByJtag(byte[] data, int length, long timeout) {
		String result = "";
		// s6 sends once through semihosting. For s7, a reply that is null or lacks "[EOT](OK)"
		// leads to one resend whose reply is returned; a reply with the marker is kept, except
		// that a 10-byte command is sent again and that second reply is returned. Other chips use
		// the plain send.
		if (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.s6) {
			return LibJTAGByJNA.instance.jtag_SendCmd_Semihosting(data, length, timeout);
		} else if (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.s7) {
			result = LibJTAGByJNA.instance.jtag_SendCmd_Semihosting(data, length, timeout);
			if (result == null || result.indexOf("[EOT](OK)") == -1) {
				return LibJTAGByJNA.instance.jtag_SendCmd_Semihosting(data, length, timeout);
			} else {
				if (length == CONNECTION_COMMAND_LENGTH) {
					return LibJTAGByJNA.instance.jtag_SendCmd_Semihosting(data, length, timeout);
				}
			}
		} else {
			return LibJTAGByJNA.instance.jtag_SendCmd(data, length, timeout);
		}
		return result;
	}

	public static boolean sendFileByJtag(String filePath, long ddrAddr) {
		return LibJTAGByJNA.instance.jtag_LoadFile(filePath, ddrAddr);
	}

	public static boolean dumpFileByJtag(String filePath, long ddrAddr, long length) {
		return LibJTAGByJNA.instance.jtag_DumpFile(filePath, ddrAddr, length);
	}

	/**
	 * release resource
	 */
	public static void releaseJtag() {
		LibJTAGByJNA.instance.jtag_Release();
	}

	/**
	 * start signal test
	 * 
	 * @return true for success,false for failure
	 */
	public static boolean jtag_StartSignalTest() {
		return LibJTAGByJNA.instance.jtag_StartSignalTest();
	}

	/**
	 * stop signal test
	 * 
	 * @return true for success,false for failure
	 */
	public static boolean jtag_StopSignalTest() {
		return LibJTAGByJNA.instance.jtag_StopSignalTest();
	}

	/**
	 * set ft2232 chip which will be used next
	 * 
	 * @param ft2232Model
	 */
	public static void jtag_SetFT2232Chip(int ft2232Model) {
		LibJTAGByJNA.instance.jtag_SetFT2232Chip(ft2232Model);
	}

	public final static LibJTAGByJNA.JavaCallbackCancel CANCELCALLBACK = new LibJTAGByJNA.JavaCallbackCancel() {

		@Override
		public int isCancel() {
			// With no SubMonitor, the library is told not to cancel.
			if (subMonitor == null) {
				return 0;
			}
			return subMonitor.isCanceled() ? 1 : 0;
		}
	};

	public final static LibJTAGByJNA.JavaCallbackAdd JTAGPRINTINFOCALLBACK = new LibJTAGByJNA.JavaCallbackAdd() {

		@Override
		public void printInfo(String printInfo, String debugInfo) {
			// The monitor is chosen on the first message, command-line or composite, and then kept
			// for later calls.
			if (monitor == null) {
				if (ToolUtils.isCmdLine()) {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
				} else {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
				}
			}

			if (ToolUtils.isDebugOn()) {
				if (debugInfo != null) {
					monitor.print(debugInfo);
				}
				if (printInfo != null) {
					monitor.print(printInfo);
				}
			}
			// printInfo goes to received whether or not debug is on; unlike the bootrom callback,
			// no progress or lights are handled here.
			if (printInfo != null) {
				received(printInfo);
			}
		}
	};

	/**
	 * Prints only in debug mode and falls back to standard output until a callback has chosen a
	 * monitor.
	 */
	public static void printDebugInfo(String debugInfo) {
		if (ToolUtils.isDebugOn()) {
			if (monitor != null) {
				monitor.print(debugInfo);
			} else {
				System.out.print(debugInfo);
			}
		}

	}

	public static SubMonitor getSubMonitor() {
		return subMonitor;
	}

	public static void setSubMonitor(SubMonitor subMonitor) {
		CallLibJTAGWorker.subMonitor = subMonitor;
	}
}
