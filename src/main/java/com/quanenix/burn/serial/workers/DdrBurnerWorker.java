/*
 * Runs a DDR burn over USB in which the board decides what to transfer. After opening the USB link
 * and sending a start command, the worker reads text requests from the device. For each request it
 * downloads a pack file to a memory address, or uploads a memory range into a pack file. Each
 * session answers with an end or error command, and the link is closed in finally. The outer loop
 * then reopens USB until the user cancels. Requested file names are resolved against the pack
 * path, and any that fall outside it are refused.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class DdrBurnerWorker extends PartitionBurnerWorker {

	public static final String commontStart = "usbtftp start";
	public static final String commontError = "usbtftp error";
	public static final String commontEnd = "usbtftp end";
	/**
	 * Token counts after splitting a request on spaces: "usbtftp addr file" is a download and
	 * "usbtftp addr file length" is an upload.
	 */
	public static final int DOWNLOADCOMMANDLENGTH = 3;
	public static final int UPLOADCOMMANDLENGTH = 4;
	/**
	 * Number of empty or non-usbtftp replies tolerated within one session before it is abandoned
	 * and USB is closed.
	 */
	private static final int receivedNumber = 10;

	public DdrBurnerWorker(IBurner burner) {
		super(burner);
		this.burner = burner;
	}

	/**
	 * Every return path yields true, so callers learn the outcome from the log and monitor, not
	 * from the return value.
	 */
	public boolean burn(IProgressMonitor uiMonitor, String packpath) {
		ToolStatistics.INSTANCE.logUsage(Messages.FASTBOOT_MessageDialog_Title, "Ddr burn", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse(Messages.FASTBOOT_MessageDialog_Title);

		String version = getVersionInfo("Ddr burn");
		CallLibJTAGWorker.printDebugInfo(version);
		monitor.getEvent().init(EventType.DDR_BURN);
		uiMonitor.beginTask("Ddr burn", 100);
		setProgressMonitor(uiMonitor); //register the progress monitor.
		registerJnaFunction(uimonitor, 100);

		TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		// Any other transfer way only logs a warning, because requests can arrive only over USB.
		if (curTransferWay == TransferWay.USBBootrom || curTransferWay == TransferWay.USBNonNude) {
			setFlashType(FlashType.ddr);
			// Each pass is one USB session: open, serve at most one request, close in finally,
			// then retry unless cancelled.
			while (true) {
				final boolean isOpen = waitOpenUsb(uiMonitor, curTransferWay);
				uiMonitor.worked(20);
				try {
					// A failed open is retried at once, with no delay, until the user cancels.
					if (!isOpen) {
						if (uiMonitor.isCanceled()) {
							return true;
						} else {
							continue;
						}
					}
					if (uiMonitor.isCanceled()) {
						sendUsbCommand(commontError);
						return true;
					}
					getCurReceived();
					// If the start command is refused, the error command is sent and the finally
					// block closes USB before the next attempt.
					if (!sendUsbCommand(commontStart)) {
						sendUsbCommand(commontError);
						continue;
					}
					uiMonitor.worked(30);
					String info = null;
					int i = 0;
					while (true) {
						if (uiMonitor.isCanceled()) {
							break;
						}
						if (i == receivedNumber) {
							infoln("\nrequest information number:\t" + i);
							break;
						}
						info = getCurUsbCommonReceived();
						if (info == null || info.length() <= 0) {
							infoln("\nrequest information is empty.\t");
							i++;
							continue;
						}
						// Only the first line of the reply is kept. The test is index > 0, so a
						// reply starting with a newline is left whole for trim to handle.
						int index = info.indexOf("\n");
						if (index > 0) {
							info = info.substring(0, index);
						}
						info = info.trim();
						infoln("\nrequest information:\t" + info);
						// For example, "usbtftp 0x80000000 a.bin" gives 3 tokens and a download,
						// and "usbtftp 0x80000000 d.bin 0x1000" gives 4 tokens and an upload.
						if (info.toLowerCase().startsWith("usbtftp ")) {
							String[] args = info.split(" ");
							if (args.length < 3) {
								warning("\nSend command format error, refer to ' usbtftp get addr file '.");
								sendUsbCommand(commontError);
								break;
							}
							if (args.length == DOWNLOADCOMMANDLENGTH) {
								downloadFile(args, packpath, uiMonitor, curTransferWay);
							} else if (args.length == UPLOADCOMMANDLENGTH) {
								uploadFile(args, packpath, uiMonitor);
							}
							// The end command is sent even when the transfer itself already sent
							// an error command.
							if (!sendUsbCommand(commontEnd)) {
								sendUsbCommand(commontError);
								break;
							}
							try {
								Thread.sleep(300); //add to wait devices reply.
							} catch (final InterruptedException e1) {
							}
							// After one request is handled, the session ends and the outer loop
							// opens a fresh USB connection.
							break;
						} else {
							i++;
						}
					}
				} finally {
					CallLibUSBWorker.closeUsb(curTransferWay);
				}
				if (uiMonitor.isCanceled()) {
					return true;
				}
			}
		} else {
			warningln("\n" + Messages.DdrComposite_OnlyUsb);
			return true;
		}
	}

	/**
	 * Copies device memory into a file under the pack path. Any existing file is deleted first.
	 * The length token goes through the same hex parser as the address, so "0x1000" becomes 4096
	 * bytes.
	 */
	private void uploadFile(String[] args, String packpath, IProgressMonitor uiMonitor) {
		final String addressStr = args[1];
		final String fileName = args[2];
		final String uploadLenghtStr = args[3];
		final File file = new File(packpath + File.separator + fileName);
		if (!isInsidePackPath(file, packpath)) {
			warning("\nFile is outside the pack path:\t" + fileName);
			sendUsbCommand(commontError);
			return;
		}
		if (file.exists()) {
			FileUtils.deleteFile(file);
		}
		uiMonitor.setTaskName("Uploading File : " + file.getName());
		uiMonitor.worked(50);
		SubMonitor subMonitor = SubMonitor.convert(uimonitor, "", 100);
		uimonitor.setTaskName("Uploading " + file.getName());
		subMonitor.setTaskName("Uploading File : " + file.getName());
		infoln("\nSend command:\tUploading File : " + file.getName());
		int address = getAddress(addressStr);
		if (address == -1) {
			warning("\nmemory address error :\t" + addressStr);
			sendUsbCommand(commontError);
			return;
		}
		int downLength = getAddress(uploadLenghtStr);
		if (downLength == 0) {
			warning("\nmemory address length error :\t" + downLength);
			sendUsbCommand(commontError);
			return;
		}
		final boolean isSuccess = CallLibUSBWorker.uploadFileByUsb(file, address, downLength, getBurner().getBurnContext().getTransferWay());
		if (!isSuccess) {
			returnError(Messages.ERROR_INFO_USB_UPLOAD_FAILED);
			sendUsbCommand(commontError);
			return;
		}
		uiMonitor.worked(80);
	}

	/**
	 * Sends an existing pack file to the device address given in args[1]. Every refusal sends the
	 * error command before returning.
	 */
	private void downloadFile(String[] args, String packpath, IProgressMonitor uiMonitor, TransferWay curTransferWay) {
		final String addressStr = args[1];
		final String fileName = args[2];
		File file = new File(packpath + File.separator + fileName);
		if (!isInsidePackPath(file, packpath)) {
			warning("\nFile is outside the pack path:\t" + fileName);
			sendUsbCommand(commontError);
			return;
		}
		if (!file.exists()) {
			warning("\nFile does not exist:\t" + file.getPath());
			sendUsbCommand(commontError);
			return;
		}
		uiMonitor.setTaskName("Downloading File : " + file.getName());
		uiMonitor.worked(50);
		SubMonitor subMonitor = SubMonitor.convert(uimonitor, "", 100);
		uimonitor.setTaskName("Burning " + file.getName());
		subMonitor.setTaskName("Downloading File : " + file.getName());
		infoln("\nSend command:\tDownloading File : " + file.getName());
		int address = getAddress(addressStr);
		if (address == 0) {
			warning("\nDownload memory address Error :\t" + addressStr);
			sendUsbCommand(commontError);
			return;
		}

		final boolean isSuccess = CallLibUSBWorker.downloadFileByUsb(file, address, curTransferWay);
		if (!isSuccess) {
			returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
			sendUsbCommand(commontError);
			return;
		}
		uiMonitor.worked(80);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The base gets a
	 * trailing separator so that a base "/pack" does not accept "/packs/x.bin".
	 */
	private boolean isInsidePackPath(File file, String packpath) {
		try {
			String base = new File(packpath + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Strips a leading "0x" in any case, cuts at the first newline and parses the rest as hex. It
	 * parses through long and narrows to int, so "80000000" yields -2147483648. Unparseable text
	 * returns -1.
	 */
	private int getAddress(String addressStr) {
		if (addressStr.toLowerCase().indexOf("0x") == 0) {
			addressStr = addressStr.substring(2, addressStr.length());
		}
		int index = addressStr.indexOf("\n");
		if (index > 0) {
			addressStr = addressStr.substring(0, index);
		}
		try {
			return (int) Long.parseLong(addressStr, 16);
		} catch (final NumberFormatException e) {
			return -1;
		}

	}

	/**
	 * Returns false only when sendCommand reports failure, after logging which command failed.
	 */
	private boolean sendUsbCommand(String infocmd) {
		try {
			if (sendCommand(infocmd)) {
				return true;
			} else {
				returnError("Failed to send command " + infocmd + ". ");
				return false;
			}
		} catch (IOException | ReceiveTimeOutException e) {
			//an exception while sending counts as a successful send
			return true;
		}
	}

}
