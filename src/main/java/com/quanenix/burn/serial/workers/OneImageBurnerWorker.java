/*
 * Runs flash jobs over a serial port through the native bootrom library that CallLibBootromWorker
 * wraps. Each public entry point follows the same setup: it creates a CallLibBootromWorker bound
 * to a sub-monitor, registers its print and cancel callbacks with the JNA library, sets the chip
 * type, opens the port and sends a loader before its own step. burn writes the checked partitions
 * and then resets, upload reads a device region into a file, and reset only resets. The handle
 * from getComFd is passed to every later native call.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.FastbootBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.views.FastbootView;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class OneImageBurnerWorker extends AbstractBurnerWorker{

	/**
	 * Total units each sub-monitor is split into; the worked calls below count against it.
	 */
	private static final int UIMONITOR_100 = 100;
	

	/**
	 * Stores the burner in the inherited burner field, which every method reads for its burn
	 * context, port and device setting.
	 */
	public OneImageBurnerWorker(IFrameSetting frameSetting, FastbootBurner oneImageBurner) {
		super(frameSetting);
		burner = oneImageBurner;
	}

	/**
	 * Returns before touching the port when there is neither a loader path nor an all-in-one
	 * image. A burn starts only for a serial transfer on a chip the view reports as series 5; in
	 * every other case nothing happens.
	 */
	public void burn(IProgressMonitor monitor, List<PartitionItem> parts, boolean isHasAllinone) {
		
		TransferWay transferWay = burner.getBurnContext().getTransferWay();
		LocalConfig localConfig = burner.getBurnContext().getLocalConfig();
		if (localConfig.getLoaderPath().isEmpty() && !isHasAllinone) {
			infoln("* " + Messages.pleaseImportLoader + "        *");
			return; 
		}
		
		boolean isAllinoneLoader = false;
		// The all-in-one image supplies the loader when it is set as default, or when it exists
		// and no separate loader path is set. For example, isHasAllinone true, default off and a
		// loader path of "boot.bin" give false, so the separate loader file is sent.
		if (isHasAllinone && localConfig.isDefaultAllinoneLoader()) {
			isAllinoneLoader = true;
		} else if(isHasAllinone && !localConfig.isDefaultAllinoneLoader() && localConfig.getLoaderPath().isEmpty()) {
			isAllinoneLoader = true;
		}
		
		if (transferWay == TransferWay.Serial &&  FastbootView.isChipBranchSeries5ByUI()) {
			burnOneImage(monitor, parts, isAllinoneLoader);
		}
	}
	
	private void burnOneImage(IProgressMonitor uimonitor, List<PartitionItem> parts, boolean isAllinoneLoader) {
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", UIMONITOR_100);
		subProgressMonitor.beginTask("", UIMONITOR_100);
		subProgressMonitor.setTaskName("Downloading Boot");
		
		LocalConfig localConfig = burner.getBurnContext().getLocalConfig();
		
		// The new instance is not kept; it is created only for what its constructor does with the
		// frame setting, burner and sub-monitor.
		new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
		// The callbacks are registered before any native call, so the library's print output and
		// cancel checks reach CallLibBootromWorker during the download.
		LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
		LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel); 
		CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), FastbootView.getChipType(burner));
		if (!openSerial())
			return;
		long comFd = CallLibBootromWorker.getComFd();
		
		subProgressMonitor.worked(10);
		
		// Partitions are written only after the loader download succeeds; a loader failure ends
		// the burn with no reset.
		if (!burnLoader(isAllinoneLoader, comFd, localConfig)) {
			printErrorLog("upgrade");
			return;
		}
		
		receivedln("Boot Download Successful");
		// Unchecked items are skipped. Each checked item goes to its own start address, and the
		// first failed write stops the remaining items and skips the reset.
		for (PartitionItem item : parts) {
			if (!item.isChecked())
				continue;
			
			long address = item.getStart();
			// No bytes are read here. Only the item's index in the all-in-one file is selected,
			// and the call passes null data with length 0.
			if (item.isInAllinone()) {
				CallLibBootromWorker.setBurnFileIndex(item.getAllinoneFileIndex());
				if (!CallLibBootromWorker.downloadEX(comFd, null, 0, address)) {
					printErrorLog("upgrade");
					receivedln("Burn Flash Fail");
					return;
				}
			} else {
				// Loads the whole image into memory, using the item's name as the file path.
				byte[] data = FileUtils.readAllBytes(item.getName());
				
				if (!CallLibBootromWorker.downloadEX(comFd, data, data.length, address)) {
					printErrorLog("upgrade");
					receivedln("Burn Flash Fail");
					return;
				}
			}
		}

		
		if (!CallLibBootromWorker.sendReset(comFd)) {
			printErrorLog("reset");
			return;
		}
		
		subProgressMonitor.worked(100);
		subProgressMonitor.done();
		receivedln("Burn Successful");
	}
	
	
	/**
	 * Opens the port for the current transfer way and logs the result with the configured port
	 * name.
	 */
	private boolean openSerial() {
		String portName = burner.getBurnContext().getLocalConfig().getComPort();
		if (!openSerialComm(burner.getBurnContext().getTransferWay())) {
			printBurnLog(false, portName);
			return false;
		}
		printBurnLog(true, portName);
		return true;
	}
	
	/**
	 * In all-in-one mode, selects index 0 with null data at address 0. Otherwise reads the loader
	 * file and sends it to the UnknownDevice loader address, or to 0 when the device setting is
	 * another type.
	 */
	private boolean burnLoader(boolean isAllinoneLoader, long comFd, LocalConfig localConfig) {
		if (isAllinoneLoader) {
			CallLibBootromWorker.setBurnFileIndex(0);
			if (!CallLibBootromWorker.bootromBootDownloadEX(comFd, null, 0, 0)) {
				receivedln("Boot Download Fail");
				return false;
			}
		} else {
			byte[] data = FileUtils.readAllBytes(localConfig.getLoaderPath());
			long address = 0;
			UnknownDevice setting = getUnkownDevice();
			if (setting != null) {
				address = setting.getLoaderBurnAdderss();
			}
			if (!CallLibBootromWorker.bootromBootDownloadEX(comFd, data, data.length, address)) {
				receivedln("Burn Loader Fail");
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when the device setting is null or not an UnknownDevice; callers then use
	 * loader address 0.
	 */
	private UnknownDevice getUnkownDevice() {
		UnknownDevice device = null;
		IDeviceSetting setting = burner.getBurnContext().getDeviceSetting();
		if (setting instanceof UnknownDevice)
			device = (UnknownDevice) setting;
		return device;
	}

	/**
	 * Repeats the burn setup and always sends the configured loader file, never the all-in-one
	 * one. It then asks the library to read length bytes at address into path, and returns true
	 * only when both steps succeed.
	 */
	public boolean upload(IProgressMonitor monitor, long length, long address, String path) {
		SubMonitor subProgressMonitor = SubMonitor.convert(monitor, "", UIMONITOR_100);
		subProgressMonitor.beginTask("", UIMONITOR_100);
		subProgressMonitor.setTaskName("Downloading Boot");
		new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
		LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
		LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel); 
		String portName = burner.getBurnContext().getLocalConfig().getComPort();
		CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), FastbootView.getChipType(burner));
		
		// The port is opened only for an AbstractBurner; for any other burner, getComFd is read
		// without an open here.
		if (burner instanceof AbstractBurner) {
			if (!openSerialComm(burner.getBurnContext().getTransferWay())) {
				printBurnLog(false, portName);
				return false;
			}
			printBurnLog(true, portName);
		}

		long comFd = CallLibBootromWorker.getComFd();
		subProgressMonitor.worked(10);
		LocalConfig localConfig = burner.getBurnContext().getLocalConfig();
		byte[] data = FileUtils.readAllBytes(localConfig.getLoaderPath());
		long loaderAddress = 0;
		UnknownDevice setting = getUnkownDevice();
		if (setting != null) {
			loaderAddress = setting.getLoaderBurnAdderss();
		}
		if (!CallLibBootromWorker.bootromBootDownloadEX(comFd, data, data.length, loaderAddress)) {
			receivedln("Burn Loader Fail");
			printErrorLog("upload");
			return false;
		}
		receivedln("Boot Download Successful");
		if (!CallLibBootromWorker.uploadFileEx(comFd, address, length, path)) {
			receivedln("Upload File Fail");
			printErrorLog("upload");
			return false;
		}
		
		subProgressMonitor.worked(100);
		receivedln("Upload File Successful");
		subProgressMonitor.done();
		return true;
	}
	
	/**
	 * Sends the configured loader and then a reset command. Progress moves by 20, 60 and 100, and
	 * each failure is logged and ends the call.
	 */
	public void reset(IProgressMonitor monitor) {
		SubMonitor subProgressMonitor = SubMonitor.convert(monitor, "", UIMONITOR_100);
		subProgressMonitor.beginTask("", UIMONITOR_100);
		subProgressMonitor.setTaskName("Reset");
		new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
		LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
		LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel); 
		String portName = burner.getBurnContext().getLocalConfig().getComPort();
		CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), FastbootView.getChipType(burner));
		if (!openSerialComm(burner.getBurnContext().getTransferWay())) {
			printBurnLog(false, portName);
			return;
		}
		printBurnLog(true, portName);

		long comFd = CallLibBootromWorker.getComFd();
		subProgressMonitor.worked(20);
		LocalConfig localConfig = burner.getBurnContext().getLocalConfig();
		byte[] data = FileUtils.readAllBytes(localConfig.getLoaderPath());
		long loaderAddress = 0;
		UnknownDevice setting = getUnkownDevice();
		if (setting != null) {
			loaderAddress = setting.getLoaderBurnAdderss();
		}
		if (!CallLibBootromWorker.bootromBootDownloadEX(comFd, data, data.length, loaderAddress)) {
			receivedln("Burn Loader Fail");
			printErrorLog("reset");
			return;
		}
		receivedln("Boot Download Successful");
		subProgressMonitor.worked(60);
		if (!CallLibBootromWorker.sendReset(comFd)) {
			receivedln("Reset Fail");
			printErrorLog("reset");
			return;
		}
		
		subProgressMonitor.worked(100);
		receivedln("Reset Successful");
	}

}
