/*
 * Wraps the native bootrom library, reached through LibBootromByJNA, as static calls. These calls
 * open a serial, socket, UDP or USB link, push boot images and files, and turn the library's
 * integer results into booleans. Each open method stores the returned handle in its own static
 * field and records the transmission mode, and getFd picks the handle for the last mode opened
 * successfully. Two static callback objects serve the native side: one answers cancellation from
 * the shared SubMonitor, and the other takes step messages, forwards them to the progress monitor
 * and inherited handlers, turns leading percentages into SubMonitor work and updates the status
 * lights. The constructor stores the SubMonitor that both callbacks read and sets the JNA string
 * encoding for the platform.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.burnBootByLib.BootromStep;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.SubMonitor;

public class CallLibBootromWorker extends FastbootBurnerWorker {
	public final static LibBootromByJNA.JavaCallbackCancel callbackCancel = new LibBootromByJNA.JavaCallbackCancel() {

		@Override
		public int isCancel() {
			// With no SubMonitor set, the library is told to keep going, so a run without a
			// monitor can never be canceled from here.
			if (subMonitor == null) {
				return 0;
			}
			return subMonitor.isCanceled() ? 1 : 0;
		}
	};

	/**
	 * Receives each message from the native steps; nStep is compared against BootromStep ordinals,
	 * with -1 meaning no step, and a curStepSuccess of 0 marks a failed step.
	 */
	public final static LibBootromByJNA.JavaCallbackAdd callback = new LibBootromByJNA.JavaCallbackAdd() {

		@Override
		public void printInfo(int nStep, String comName, String printInfo, String debugInfo, int curStepSuccess) {
			// The monitor is chosen on the first message (command-line output when headless,
			// otherwise the composite view) and stays set for later calls.
			if (monitor == null) {
				if (ToolUtils.isCmdLine()) {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
				} else {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
				}
			}

			// Raw debug and print text reach the monitor only in debug mode, while printInfo is
			// always passed to received below.
			if (ToolUtils.isDebugOn()) {
				if (debugInfo != null) {
					monitor.print(debugInfo);
				}
				if (printInfo != null) {
					monitor.print(printInfo);
				}
			}
			if (printInfo != null) {
				received(printInfo);
			}
			// A debugInfo such as "37%" yields 37, which is added to the SubMonitor as work before
			// any thread waiting on the monitor object is woken; if the text before the percent
			// sign is not a number, the message is ignored.
			if (debugInfo != null && subMonitor != null && debugInfo.indexOf("%") != -1) {
				int progress = 0;
				try {
					progress = Integer.parseInt(debugInfo.substring(0, debugInfo.indexOf("%")));
					subMonitor.worked(progress);
					synchronized (subMonitor) {
						subMonitor.notify();
					}
				} catch (NumberFormatException e) {
				}
			}
			// Lights change only when light debug is on and the text is non-empty; the native int
			// flag becomes a boolean, with 0 meaning failure.
			if (printInfo != null && printInfo.length() > 0 && UnknownDevice.isOpenLightDebug()) {
				if (curStepSuccess == 0) {
					setLightDebug(nStep, printInfo, false);
				} else {
					setLightDebug(nStep, printInfo, true);
				}
			}
			// These three handlers run on every callback, and either string may be null here.
			setDdrCheckSerialReceive(debugInfo);
			setSkipBadBlockReceive(printInfo);
			setErrorReceive(printInfo);

		}

		// Maps a bootrom step to status lights. The type frame step sets the serial light to right
		// or error, and the four transfer steps only restore a serial light already marked
		// abnormal. The boot image and boot run steps watch for the start-mode message that marks
		// the flash/image match light abnormal.
		private void setLightDebug(int nStep, String printInfo, boolean curStepSuccess) {
			if (nStep == -1) {
				return;
			}
			if (nStep == BootromStep.SEND_TYPE_FRAME.ordinal()) {
				if (curStepSuccess) {
					updateSerialLightToRight();
				} else {
					updateSerialLightToError();
				}
			} else if (nStep == BootromStep.SEND_HEAD_DATA.ordinal()
			        || nStep == BootromStep.SEND_AUX_CODE.ordinal()
			        || nStep == BootromStep.SEND_PARAM_AREA.ordinal()
			        || nStep == BootromStep.SEND_BOARD_FRAME.ordinal()) {
				// Recovery only: a success turns the serial light back to right only if it is
				// recorded as abnormal, and a failure leaves it unchanged.
				if (curStepSuccess && lightCurrentStateMap.get(Light_E.SERIAL.name()) != null
				        && lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal.ordinal()) {
					updateSerialLightToRight();
				}
			} else if (nStep == BootromStep.SEND_BOOT_IMAGE.ordinal()) {
				// The light map is updated even without a view; the label is recolored only when a
				// light view exists.
				if (printInfo.contains("*** Not upport current start mode")) {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
					        Light_State_E.abnormal.ordinal());
					if (getLightView() != null) {
						updateLightColor(getLightView().getFlashTypeMatchLbl(),
						        lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
					}
				}
			} else if (nStep == BootromStep.WAIT_BOOT_RUN.ordinal()) {
				// On success the boot info is read from the message; on failure the fastboot start
				// light is recorded abnormal in the map without repainting any label.
				if (curStepSuccess) {
					readBootInfo(printInfo);
				} else {
					lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
				}
				// Same start-mode check as the boot image step, run after the success or failure
				// branch.
				if (printInfo.contains("*** Not upport current start mode")) {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
					        Light_State_E.abnormal.ordinal());
					if (getLightView() != null) {
						updateLightColor(getLightView().getFlashTypeMatchLbl(),
						        lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
					}
				}
			}
		}

	};

	/**
	 * Marks a handle as not opened; destroyDevice also treats this value as the failure result.
	 */
	private final static int NO_CARE_CHAR = -1;
	/**
	 * Size of the buffer that resolveAllinoneImage hands to the native partition parser.
	 */
	private final static int FILE_INFO_LEN = 1024;

	/**
	 * One handle per transmission mode, all static, so every instance and both callbacks share the
	 * same open devices.
	 */
	private static long comFd = NO_CARE_CHAR;
	private static long udpFd = NO_CARE_CHAR;
	private static long socketFd = NO_CARE_CHAR;
	private static long usbFd = NO_CARE_CHAR;
	/**
	 * Mode of the last successful open; starting at SERIAL means getFd returns comFd until another
	 * link opens.
	 */
	private static TransmissionMode transmissionMode = TransmissionMode.SERIAL;
	/**
	 * Static and shared with both callbacks, so each new worker replaces the monitor that earlier
	 * ones set.
	 */
	private static SubMonitor subMonitor;

	public CallLibBootromWorker(IFrameSetting frameSetting, IBurner burner, SubMonitor subProgressMonitor) {
		super(frameSetting, burner);
		setSubMonitor(subProgressMonitor);
		// Set as a process-wide system property: GBK on Windows, UTF-8 elsewhere.
		String osName = System.getProperties().getProperty("os.name");
		if (osName.toLowerCase().startsWith("windows")) {
			System.setProperty("jna.encoding", "GBK");
		} else {
			System.setProperty("jna.encoding", "UTF-8");
		}
	}

	public enum TransmissionMode {
		SERIAL, USB, UDP, SOCKET
	}

	public static void setComFd(long comFd) {
		CallLibBootromWorker.comFd = comFd;
	}

	public static long getComFd() {
		return comFd;
	}

	public static long getSocketFd() {
		return socketFd;
	}

	public static void setSocketFd(long socketFd) {
		CallLibBootromWorker.socketFd = socketFd;
	}

	public static long getUdpFd() {
		return udpFd;
	}

	public static void setUdpFd(long udpFd) {
		CallLibBootromWorker.udpFd = udpFd;
	}

	public static long getUsbFd() {
		return usbFd;
	}

	public static void setUsbFd(long usbFd) {
		CallLibBootromWorker.usbFd = usbFd;
	}

	public static long getFd() {
		if (transmissionMode == TransmissionMode.USB) {
			return usbFd;
		} else if (transmissionMode == TransmissionMode.UDP) {
			return udpFd;
		} else if (transmissionMode == TransmissionMode.SOCKET) {
			return socketFd;
		}
		// SERIAL falls through to the serial handle.
		return comFd;
	}

	/**
	 * enumerate serial port list and return the number of serial port.
	 * 
	 * @param comName
	 * @param length
	 * @return the number of serial port
	 */
	public static int getSerialPortList(byte[] comName, int length) {
		return LibBootromByJNA.instance.GetSerialPortList(comName, length);
	}

	public static boolean openSerialComm(String comName, int baudRate) {
		long burnResult = LibBootromByJNA.instance.OpenSerialComm(comName, baudRate);
		// comFd is overwritten even when the open fails, leaving it at 0, while transmissionMode
		// changes only on success.
		setComFd(burnResult);
		if (burnResult == 0) {
			Log.infoln("open serial failed");
			return false;
		}
		transmissionMode = TransmissionMode.SERIAL;
		return true;
	}

	public static boolean createSerialPortServer(String ip, int port) {
		long burnResult = LibBootromByJNA.instance.CreateSerialPortServer(ip, port);
		// Same order as serial: socketFd is stored before the result is checked.
		setSocketFd(burnResult);
		if (burnResult == 0) {
			Log.infoln("open socket failed");
			return false;
		}
		transmissionMode = TransmissionMode.SOCKET;
		return true;
	}

	public static boolean createUdpSocket(String ip, int port) {
		long burnResult = LibBootromByJNA.instance.CreateUdpSocket(ip, port);
		// Unlike serial and socket, the handle is stored only on success, so a failed open keeps
		// the previous udpFd.
		if (burnResult == 0) {
			Log.infoln("open udp failed");
			return false;
		}
		setUdpFd(burnResult);
		transmissionMode = TransmissionMode.UDP;
		return true;
	}

	public static boolean openUsbDevice(int vid, int pid, int usbNum) {
		long burnResult = LibBootromByJNA.instance.OpenUsbDevice(vid, pid, usbNum);
		// USB likewise keeps the previous handle when the open fails.
		if (burnResult == 0) {
			Log.infoln("open usb failed");
			return false;
		}
		setUsbFd(burnResult);
		transmissionMode = TransmissionMode.USB;
		return true;
	}

	public static boolean destroyDevice(long comFd) {
		int burnResult = LibBootromByJNA.instance.DestroyDevice(comFd);
		// Only -1 counts as failure; any other return, including 0, reports success.
		if (burnResult == NO_CARE_CHAR) {
			return false;
		}
		return true;
	}

	public static boolean sendCmd(long comFd, String command, int dataLen, int isRepley, int timeout) {
		int burnResult = LibBootromByJNA.instance.SendCmd(comFd, command, dataLen, isRepley, timeout);
		// Here and in most wrappers below, a native 0 means failure and any other value means
		// success.
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static boolean sendBytes(long comFd, byte[] data, int dataLen) {
		int burnResult = LibBootromByJNA.instance.SendBytes(comFd, data, dataLen);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static boolean recvCmd(long comFd, byte[] data, int dataLen) {
		int burnResult = LibBootromByJNA.instance.RecvCmd(comFd, data, dataLen);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static boolean recevieBytes(long comFd, byte[] data, int dataLen) {
		int burnResult = LibBootromByJNA.instance.RecevieBytes(comFd, data, dataLen);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static void setChipType(int chipDepartment, int chipType) {
		LibBootromByJNA.instance.SetChipType(chipDepartment, chipType);
	}

	public static void setDdrOrFlash(int ddrOrFlash) {
		LibBootromByJNA.instance.SetDdrOrFlash(ddrOrFlash);
	}

	public static void setPacketSize(int packetSize) {
		LibBootromByJNA.instance.SetPacketSize(packetSize);
	}

	public static void setReboot(int isReboot) {
		LibBootromByJNA.instance.SetReboot(isReboot);
	}

	public static void setDllPath(String dllPath) {
		LibBootromByJNA.instance.SetDllPath(dllPath);
	}

	public static void setTypeFrameFrequency(int dwTimeout) {
		LibBootromByJNA.instance.SetTypeFrameFrequency(dwTimeout);
	}

	public static void setTypeFrameTimeout(int dwTimeout) {
		LibBootromByJNA.instance.SetTypeFrameTimeout(dwTimeout);
	}

	public static void setBeforeBurningDelayTime(int beforeBurningDelayTime) {
		LibBootromByJNA.instance.SetBeforeBurningDelayTime(beforeBurningDelayTime);
	}

	public static void setBurnFileIndex(int index) {
		LibBootromByJNA.instance.SetBurnFileIndex(index);
	}

	public static void setSerialParam(int stopBit, int parity) {
		LibBootromByJNA.instance.SetSerialParam(stopBit, parity);
	}

	public static boolean sendReset(long device) {
		int burnResult = LibBootromByJNA.instance.SendReset(device);
		if (burnResult != 0) {
			return true;
		}
		return false;
	}

	public static boolean bootromBootDownload(long comFd, String filePath) {
		int burnResult = LibBootromByJNA.instance.BootromBootDownload(comFd, filePath);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static boolean bootDownloadByLib(long comFd, int ddrOrFlash, String filePath, int[] caType,
	        long[] initDdrAddr) {
		// Configures DDR-or-flash mode first; on success it writes the CA flag to caType[0] and
		// the boot DDR address to initDdrAddr[0], and on failure both arrays are left untouched,
		// so each needs at least one element.
		setDdrOrFlash(ddrOrFlash);
		int burnResult = LibBootromByJNA.instance.BootromBootDownload(comFd, filePath);
		if (burnResult == 0) {
			return false;
		}
		caType[0] = isCa(comFd);
		initDdrAddr[0] = getBootDdrAddr(comFd);
		return true;
	}

	public static boolean bootDownloadByLib(long comFd, int ddrOrFlash, String filePath, long[] initDdrAddr) {
		// Same as the overload above without the CA query.
		setDdrOrFlash(ddrOrFlash);
		int burnResult = LibBootromByJNA.instance.BootromBootDownload(comFd, filePath);
		if (burnResult == 0) {
			return false;
		}
		initDdrAddr[0] = getBootDdrAddr(comFd);
		return true;
	}

	public static boolean bootromBootDownloadEX(long device, byte[] data, long len, long burnAddress) {
		int burnResult = LibBootromByJNA.instance.BootromBootDownloadEX(device, data, len, burnAddress);
		if (burnResult != 0) {
			return true;
		}
		return false;
	}

	public static boolean downloadEX(long device, byte[] data, long len, long burnAddress) {
		int burnResult = LibBootromByJNA.instance.DownloadEX(device, data, len, burnAddress);
		if (burnResult != 0) {
			return true;
		}
		return false;
	}

	public static long getBootDdrAddr(long comFd) {
		return LibBootromByJNA.instance.GetBootDdrAddr(comFd);
	}

	public static int isCa(long comFd) {
		return LibBootromByJNA.instance.IsCa(comFd);
	}

	public static boolean downloadData(long comFd, String fileName, int ddrAddress) {
		int burnResult = LibBootromByJNA.instance.DownloadData(comFd, fileName, ddrAddress);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static boolean uploadFileEx(long comFd, long flashAddr, long length, String fileName) {
		// The native upload uses the opposite convention: 0 means success, so this wrapper and the
		// two below return true for 0. Here the boot DDR address is passed as 0.
		int burnResult = LibBootromByJNA.instance.UploadFile(comFd, 0, flashAddr, length, fileName);
		if (burnResult == 0) {
			return true;
		}
		return false;
	}

	public static boolean uploadFile(long comFd, int bootDdrAddr, long flashAddr, long length, String fileName) {
		int burnResult = LibBootromByJNA.instance.UploadFile(comFd, bootDdrAddr, flashAddr, length, fileName);
		if (burnResult == 0) {
			return true;
		}
		return false;
	}

	public static boolean uploadFileByUsbTftp(long comFd, String fileName) {
		int burnResult = LibBootromByJNA.instance.UploadFileByUsbTftp(comFd, fileName);
		if (burnResult == 0) {
			return true;
		}
		return false;
	}

	public static boolean splitSparseFile(String fileName, String fileSystem, long address, long length) {
		int burnResult = LibBootromByJNA.instance.SplitSparseFile(fileName, fileSystem, address, length);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static boolean splitYaffsFile(String fileName, String fileSystem, long address, long length,
	        long[] yaffsPageAndOobSize) {
		// Page size comes from index 0 and OOB size from index 1, so the array needs two elements.
		long page = yaffsPageAndOobSize[0];
		long oob = yaffsPageAndOobSize[1];
		int burnResult = LibBootromByJNA.instance.SplitYaffsFile(fileName, fileSystem, address, length, page, oob);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static boolean getSparseFileXmlList(String fileName, byte[] sparseFileXmlList) {
		int burnResult = LibBootromByJNA.instance.GetSparseFileXmlList(fileName, sparseFileXmlList);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}

	public static SubMonitor getSubMonitor() {
		return subMonitor;
	}

	public static void setSubMonitor(SubMonitor subMonitor) {
		CallLibBootromWorker.subMonitor = subMonitor;
	}

	public static String[] resolveAllinoneImage(String fileName) {
		byte[] fileInfo = new byte[FILE_INFO_LEN];
		// On a result of 1, the buffer is decoded as UTF-8, trimmed (trim also strips trailing NUL
		// padding) and split on ';', so "a;b;c" gives three entries; any other result gives an
		// empty array.
		int result = LibBootromByJNA.instance.ParsePartition(fileName, fileInfo, FILE_INFO_LEN);
		if (result == 1) {
			return new String(fileInfo, StandardCharsets.UTF_8).trim().split(";");
		}
		return new String[] {};
	}
}
