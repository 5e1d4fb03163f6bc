/*
 * Manages one process-wide USB session for burning. It routes every open, send, receive, download,
 * upload and erase either to the native USB library or to CallLibBootromWorker, depending on the
 * TransferWay. The static connected flag and the one-slot handle are shared by all instances:
 * openUsb fills them, each transfer call returns false while they are unset, and closeUsb clears
 * them. Callbacks registered with the native library turn its percent text into progress on the
 * shared subMonitor and poll that monitor for cancellation. checkReturn turns open result codes
 * into event messages.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.jna.LibAndroidUsbByJNA;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class CallLibUSBWorker extends FastbootBurnerWorker {

	/**
	 * Static and shared by all workers. Once true, openUsb returns at once without reopening,
	 * until closeUsb resets it.
	 */
	private static boolean connected = false;

	/**
	 * A one-element array, so the native open calls can write the handle out. Every later call
	 * reads handle[0].
	 */
	private static long[] handle = new long[1];
	
	/**
	 * Open calls report success as 0, while the native transfer and erase calls report success as
	 * 1.
	 */
	private static final int OPEN_SUCCESS = 0;
	private static final int DOWNLOAD_SUCCESS = 1;
	public static final int SEND_TIMEOUT = 5000;
	public static final int RECV_TIMEOUT = 10000;
	public static final int RECV_IGNORE_TIMEOUT = 1000;
	public static final int GET_CUR_RECEIVED_LEN = 1024;
	public static final int WAIT_BOOT_RUN_RECE_LEN = 512;
	/**
	 * Read by both native callbacks. Each constructor replaces it, so the most recently built
	 * worker's monitor gets progress and cancel checks.
	 */
	private static SubMonitor subMonitor;
	/**
	 * The jna.encoding property controls how JNA converts Java strings, such as file paths, into
	 * native strings: GBK is used on Windows and UTF-8 elsewhere.
	 */
	public CallLibUSBWorker(IFrameSetting frameSetting, IBurner burner, SubMonitor subProgressMonitor) {
		super(frameSetting, burner);
		setSubMonitor(subProgressMonitor);
		String osName = System.getProperties().getProperty("os.name");
		if (osName.toLowerCase().startsWith("windows")) {
			System.setProperty("jna.encoding", "GBK");
		} else {
			System.setProperty("jna.encoding", "UTF-8");
		}
	}

	/**
	 * Retries the open until timeout milliseconds have passed, checking for an existing connection
	 * and for cancellation on each pass. If timeout is 0 or less, the loop never runs, openResult
	 * stays 1, and checkReturn records the open-timeout message and returns false.
	 */
	public static boolean openUsb(IProgressMonitor uimonitor, long timeout, TransferWay transferWay, String serialNumber) {
		// Only the native-library paths get the print and cancel callbacks; the
		// CallLibBootromWorker path does not.
		if(transferWay == TransferWay.UsbAndSerial||FastbootView.isSupportUsbNonNude(transferWay)||FastbootView.isSupportUsbBootrom(transferWay)) {
			LibAndroidUsbByJNA.instance.RegisterPrint(CALL_FASTBOOT_BACK_CALLBACK);
			LibAndroidUsbByJNA.instance.RegisterCancel(CALL_FASTBOOT_BACK_CANCEL);
		}
		long startTime = System.currentTimeMillis();
		// Starts at 1 (LIBUSB_TIMEOUT), so a wait that ends before any attempt succeeds is
		// reported as a timeout.
		int openResult = 1;
		while (System.currentTimeMillis() - startTime < timeout) {
			if (connected) {
				return true;
			}
			// On cancel, the event is marked as user-cancelled and the method returns without
			// calling checkReturn, so no USB error message is set.
			if (uimonitor.isCanceled()) {
				if (monitor != null) {
					FastbootEvent event = monitor.getEvent();
					if (event != null) {
						event.setUserCanceled(true);
						event.setSuccess(false);
						event.setMessage("User Cancelled!");					
					}
				}
				return false;
			}
			if (FastbootView.isSupportUsbBootrom(transferWay)) {
				openResult = LibAndroidUsbByJNA.instance.OpenUsb(handle, UnknownDevice.getUsbVid(),UnknownDevice.getUsbPid(),BurnConfig.getUsbDeviceNumber());
			} else if (transferWay == TransferWay.UsbAndSerial||FastbootView.isSupportUsbNonNude(transferWay)) {						
				// The serial number is passed, with flag 1, only in command-line mode with
				// UsbAndSerial. In every other case the flag is 0 and the serial is replaced by
				// null.
				int isExistsSerial = 0;					
				if(ToolUtils.isCmdLine()&&transferWay== TransferWay.UsbAndSerial) {
				    isExistsSerial = 1;
				}
				else {
				   serialNumber=null;
				}
				openResult = LibAndroidUsbByJNA.instance.USB_Open(handle, isExistsSerial,serialNumber);
			} else {
				// On this path the handle holds the file descriptor taken from
				// CallLibBootromWorker after it opens the device by VID, PID and device number.
				if (CallLibBootromWorker.openUsbDevice(UnknownDevice.getUsbVid(),UnknownDevice.getUsbPid(),BurnConfig.getUsbDeviceNumber())) {
					handle[0] = CallLibBootromWorker.getUsbFd();
					openResult = OPEN_SUCCESS;
				}
			}
			if(openResult == OPEN_SUCCESS) {
				System.out.println("Open USB Success");
				connected = true;
				return true;
			}						
		}
		// Only the result of the last attempt is decoded into the event message.
		System.out.println("Open USB: "+openResult);
		return checkReturn(monitor, openResult);
	}

	/**
	 * Chooses the close routine from transferWay, so callers must pass the same way they used to
	 * open; otherwise the handle goes to the other backend.
	 */
	public static void closeUsb(TransferWay transferWay) {
		if (connected) {
			if (transferWay == TransferWay.UsbAndSerial||FastbootView.isSupportUsbNonNude(transferWay)||FastbootView.isSupportUsbBootrom(transferWay)) {
				LibAndroidUsbByJNA.instance.USB_Close(handle[0]);
			} else {
				CallLibBootromWorker.destroyDevice(handle[0]);
			}
			connected = false;
		}
	}

	public static boolean sendDataByUsb(byte[] pData, int nLen, TransferWay transferWay) {
		if (connected) {
			int sendLen = -1;			
			// && binds tighter than ||, so this reads: UsbAndSerial, or (series-4 chip and
			// USBNonNude), or bootrom USB. This test is narrower than the isSupportUsbNonNude test
			// used by the other methods.
			boolean isAndroidUsb=transferWay == TransferWay.UsbAndSerial||FastbootView.isChipBranchSeries4()
					&&transferWay == TransferWay.USBNonNude||FastbootView.isSupportUsbBootrom(transferWay);
			if(isAndroidUsb) {
				// Succeeds only if all nLen bytes are sent within the 5000 ms timeout; a partial
				// send returns false.
				sendLen = LibAndroidUsbByJNA.instance.USB_SendData(handle[0], pData, nLen, 5000);
				if (sendLen == nLen) {
					return true;
				}
			}
			else {
			  	if(CallLibBootromWorker.sendBytes(handle[0], pData, nLen)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean recvDataUsb(byte[] pData, int nLen, TransferWay transferWay) {
		if (connected) {
			int recvLen = -1;
			// GPT also uses the native receive here, unlike in the other transfer methods.
			if (transferWay == TransferWay.UsbAndSerial||FastbootView.isSupportUsbNonNude(transferWay)||FastbootView.isSupportUsbBootrom(transferWay)||transferWay == TransferWay.GPT) {
				recvLen = LibAndroidUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, 5000);
				if (recvLen == nLen) {
					return true;
				}
			} else {
				if (CallLibBootromWorker.recevieBytes(handle[0], pData, nLen)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Reads and discards the outcome. The native path waits up to 10000 ms.
	 */
	public static void recvDataUsbIgnore(byte[] pData, int nLen, TransferWay transferWay) {
		if (connected) {
			if (transferWay == TransferWay.UsbAndSerial||FastbootView.isSupportUsbNonNude(transferWay)||FastbootView.isSupportUsbBootrom(transferWay)) {
				LibAndroidUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, 10000);
			} else {
				 CallLibBootromWorker.recevieBytes(handle[0], pData, nLen);
			}
		}
	}
	
	/**
	 * Always uses the native library whatever the TransferWay is, and treats 1 as success.
	 */
	public static boolean downloadFileGptByUsb(File file) {
		String filePath=file.getPath();
		if (connected) {
			int downloadResult = LibAndroidUsbByJNA.instance.USB_DownloadFileGpt(handle[0], filePath);
			if (downloadResult == DOWNLOAD_SUCCESS) {
				return true;
			}
			
		}
		return false;
	}

	/**
	 * ddrAddress is the load address passed to either backend. Both paths need an open connection.
	 */
	public static boolean downloadFileByUsb(File file, int ddrAddress, TransferWay transferWay) {
		String filePath=file.getPath();
		if (connected) {
			int downloadResult = -1;
			if (transferWay == TransferWay.UsbAndSerial||FastbootView.isSupportUsbNonNude(transferWay)||FastbootView.isSupportUsbBootrom(transferWay)) {
				downloadResult = LibAndroidUsbByJNA.instance.USB_DownloadFile(handle[0], filePath, ddrAddress);
				if (downloadResult == DOWNLOAD_SUCCESS) {
					return true;
				}				
			}
			else {
				if(CallLibBootromWorker.downloadData(handle[0], filePath, ddrAddress)) {
                    return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The CallLibBootromWorker path ignores ddrAddress and length and uploads over its TFTP
	 * helper.
	 */
	public static boolean uploadFileByUsb(File file, int ddrAddress, int length, TransferWay transferWay) {
		String filePath=file.getPath();
		if (connected) {
			int downloadResult = 0;
			if (transferWay == TransferWay.UsbAndSerial||FastbootView.isSupportUsbNonNude(transferWay)||FastbootView.isSupportUsbBootrom(transferWay)) {
				downloadResult = LibAndroidUsbByJNA.instance.USB_UploadFile(handle[0], filePath, ddrAddress, length);
				if (downloadResult == DOWNLOAD_SUCCESS) {
					return true;
				}
			} else {
				if (CallLibBootromWorker.uploadFileByUsbTftp(handle[0], filePath)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The timeout is passed unchanged to the native erase; only a result of 1 counts as success.
	 */
	public static boolean eraseGptPartByUSB(String partitonName,int timeout) {	
		if (connected) {
			int downloadResult = LibAndroidUsbByJNA.instance.USB_EraseGptPartiton(handle[0],partitonName,timeout);
			if (downloadResult == DOWNLOAD_SUCCESS) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean eraseFlashByUSB(int ddrAddress, int length,int timeout) {	
		if (connected) {
			int downloadResult = LibAndroidUsbByJNA.instance.USB_EraseFlash(handle[0],ddrAddress,length,timeout);
			if (downloadResult == DOWNLOAD_SUCCESS) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Polled by the native library: it returns 1 when the shared subMonitor is cancelled, and 0
	 * when it is not cancelled or is not set.
	 */
	public static final LibAndroidUsbByJNA.JavaCallbackCancel CALL_FASTBOOT_BACK_CANCEL = new LibAndroidUsbByJNA.JavaCallbackCancel() {
		@Override
		public int isCancel() {
			if(subMonitor==null) return 0;
			return subMonitor.isCanceled() ? 1 : 0;
		}

	};

	/**
	 * Every printInfo goes to received. The debug text is echoed only when debug mode is on, and
	 * is always handed to setDdrCheckSerialReceive, even when it is null.
	 */
	public static final LibAndroidUsbByJNA.JavaCallbackAdd CALL_FASTBOOT_BACK_CALLBACK = new LibAndroidUsbByJNA.JavaCallbackAdd() {

		@Override
		public void printInfo(String printInfo, String debugInfo) {

			if (ToolUtils.isDebugOn() && monitor != null) {
				monitor.print(debugInfo);
			}
			received(printInfo);
			if(debugInfo!=null&&subMonitor!=null) {
			    // progress is reported as "<percent>%..." in the debug text
			    if(debugInfo.indexOf("%")!=-1) {
			    	int progress=0;
			    	try {
			    		// The number must start the text: "42%..." gives 42, while " 42%" or "ok
			    		// 42%" fails to parse and is skipped. SubMonitor.worked adds to the total,
			    		// so reports of 10 then 20 advance the monitor by 30. notify wakes a
			    		// thread waiting on subMonitor.
			    		progress=Integer.parseInt(debugInfo.substring(0, debugInfo.indexOf("%")));
				    	subMonitor.worked(progress);
				    	synchronized (subMonitor) {
				    		subMonitor.notify();
				    	}
		 			}catch(NumberFormatException e) {
						
					}

			    }
			}
			setDdrCheckSerialReceive(debugInfo);
		}

	};

	public static boolean isConnected() {

		return connected;

	}

	/**
	 * Unknown codes make valueOf return null, so the method returns false and leaves the message
	 * unchanged. Every failure case calls monitor.getEvent(), so monitor must be set.
	 */
	public static boolean checkReturn(IFastbootProgressMonitor monitor, int input) {
		boolean result = false;
		LibUsbEnum returnValue = LibUsbEnum.valueOf(input);
		if (returnValue == null) {
			return false;
		}
		switch (returnValue) {
		case LIBUSB_SUCCESS:
			result = true;
			break;
		case LIBUSB_TIMEOUT:
			monitor.getEvent().setMessage(Messages.ERROR_USB_OPEN_TIMEOUT);
			break;
		case LIBUSB_ERROR_IO:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_IO.name()));
			break;
		case LIBUSB_ERROR_INVALID_PARAM:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_INVALID_PARAM.name()));
			break;
		case LIBUSB_ERROR_ACCESS:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_ACCESS.name()));
			break;
		case LIBUSB_ERROR_NO_DEVICE:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NO_DEVICE.name()));
			break;
		case LIBUSB_ERROR_NOT_FOUND:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NOT_FOUND.name()));
			break;
		case LIBUSB_ERROR_BUSY:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_BUSY.name()));
			break;
		case LIBUSB_ERROR_TIMEOUT:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_TIMEOUT.name()));
			break;
		case LIBUSB_ERROR_OVERFLOW:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_OVERFLOW.name()));
			break;
		case LIBUSB_ERROR_PIPE:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_PIPE.name()));
			break;
		case LIBUSB_ERROR_INTERRUPTED:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_INTERRUPTED.name()));
			break;
		case LIBUSB_ERROR_NO_MEM:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NO_MEM.name()));
			break;
		case LIBUSB_ERROR_NOT_SUPPORTED:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NOT_SUPPORTED.name()));
			break;
		case LIBUSB_ERROR_OTHER:
			monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_OTHER.name()));
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Numbered like libusb error codes, plus LIBUSB_TIMEOUT at 1, which is the initial value
	 * openUsb uses when no open succeeds.
	 */
	public enum LibUsbEnum {
		LIBUSB_SUCCESS(0), LIBUSB_TIMEOUT(1), LIBUSB_ERROR_IO(-1), LIBUSB_ERROR_INVALID_PARAM(-2), LIBUSB_ERROR_ACCESS(-3), LIBUSB_ERROR_NO_DEVICE(-4), LIBUSB_ERROR_NOT_FOUND(
				-5), LIBUSB_ERROR_BUSY(-6), LIBUSB_ERROR_TIMEOUT(-7), LIBUSB_ERROR_OVERFLOW(-8), LIBUSB_ERROR_PIPE(-9), LIBUSB_ERROR_INTERRUPTED(-10), LIBUSB_ERROR_NO_MEM(
						-11), LIBUSB_ERROR_NOT_SUPPORTED(-12), LIBUSB_ERROR_OTHER(-99);

		private int value = 0;

		private LibUsbEnum(int value) {
			this.value = value;
		}

		/**
		 * Overloads the built-in valueOf(String) to look up a constant by its numeric code, for
		 * example -4 gives LIBUSB_ERROR_NO_DEVICE. Unlisted codes such as 2 or -13 give null.
		 */
		public static LibUsbEnum valueOf(int value) {
			switch (value) {
			case 0:
				return LIBUSB_SUCCESS;
			case -1:
				return LIBUSB_ERROR_IO;
			case -2:
				return LIBUSB_ERROR_INVALID_PARAM;
			case -3:
				return LIBUSB_ERROR_ACCESS;
			case -4:
				return LIBUSB_ERROR_NO_DEVICE;
			case -5:
				return LIBUSB_ERROR_NOT_FOUND;
			case -6:
				return LIBUSB_ERROR_BUSY;
			case -7:
				return LIBUSB_ERROR_TIMEOUT;
			case -9:
				return LIBUSB_ERROR_PIPE;
			case -10:
				return LIBUSB_ERROR_INTERRUPTED;
			case -11:
				return LIBUSB_ERROR_NO_MEM;
			case -12:
				return LIBUSB_ERROR_NOT_SUPPORTED;
			case -8:
				return LIBUSB_ERROR_OVERFLOW;
			case 1:
				return LIBUSB_TIMEOUT;
			case -99:
				return LIBUSB_ERROR_OTHER;
			default:
				return null;
			}
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Looks up by declaration position, not by code: 0 gives LIBUSB_SUCCESS, 1 gives
	 * LIBUSB_TIMEOUT and 2 gives LIBUSB_ERROR_IO. An index outside 0 to 14 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static <T> LibUsbEnum getEnum(int index) {

		Class<T> clazz = (Class<T>) LibUsbEnum.class;

		T[] c = clazz.getEnumConstants();

		return (LibUsbEnum) c[index];

	}

	public static SubMonitor getSubMonitor() {
		return subMonitor;
	}

	public static void setSubMonitor(SubMonitor subMonitor) {
		CallLibUSBWorker.subMonitor = subMonitor;
	}
	


}
