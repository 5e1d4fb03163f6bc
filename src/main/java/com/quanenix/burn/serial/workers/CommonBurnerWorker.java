/*
 * Drives board flashing: burning, per-partition erase, whole-device erase and reading partitions
 * back (upload), over whichever transfer way the burn context holds. Work is delegated to
 * inherited command helpers and to the USB, JTAG and bootrom worker classes. Each public operation
 * first installs the progress monitor and registers native callbacks, then brings the board up. It
 * then walks the partition list, sending emmc, ufs and ssd items to sector-based routines and
 * nand/spi items to offset-based flash commands; in the burn paths the first item is taken as the
 * boot partition. Burn-context state such as the current flash type and the recorded eMMC boot tag
 * is shared between steps: getCurEmmcFlashTypes sets it before boot and changeFastbootFlash
 * restores it afterward.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.analysis.TimeLogger;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.INFOCommand;
import com.quanenix.burn.commands.MWCommand;
import com.quanenix.burn.commands.ReadCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.SerialCommand;
import com.quanenix.burn.commands.WriteCommand;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UDProperties;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

public class CommonBurnerWorker extends EmmcPartitionBurnerWorker {

	public static final String FASTBOOT_NAME = "fastboot";
	/**
	 * Boot-type tags stored in the burn context by getCurEmmcFlashTypes and read back by
	 * changeFastbootFlash; BOOT is the neutral tag restored once the boot item's flash type has
	 * been put back.
	 */
	public static final String BOOT = "boot";
	public static final String BOOTONE = "boot1";
	public static final String BOOTTWO = "boot2";
	public static final String USERBOOT = "userBoot";

	public CommonBurnerWorker(CommonBurner burner) {
		super(burner);
	}

	/**
	 * Burns the partitions through burnByTransferWay and wraps that call with monitor setup and
	 * wall-clock timing; only the boolean result reaches the caller, not the error code slot.
	 */
	@Override
	public boolean burn(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		// Version info is printed only in GUI mode, not on the command line.
		if(!ToolUtils.isCmdLine()){
			String versionInfo = getVersionInfo("Burn By Partition");
			CallLibJTAGWorker.printDebugInfo(versionInfo);
		}
		registerJnaFunction(uimonitor,100); 
		if (UnknownDevice.isOpenLightDebug()){
			initLightState(); 
		}
		long burnStartTime = System.currentTimeMillis();
		int selectedPartCount = getSelectedPartCount(parts); 
		setProgressMonitor(uimonitor); 	
		getMonitor().getEvent().init(EventType.BURN);
		// Total work is 100 units per checked partition, e.g. 4 checked items give 400 units.
		uimonitor.beginTask("Burn By Partition", 100 * selectedPartCount);
		boolean result;
		// Single-element array used as an out-parameter so burnByTransferWay can report a
		// BurnStatus error code alongside its boolean.
		int[] errorCode = new int[1];
		result = burnByTransferWay(uimonitor,parts,selectedPartCount,errorCode);				
		// Elapsed milliseconds are formatted and stored on the burn event for reporting.
		long burnTotalTime = System.currentTimeMillis()-burnStartTime;
		String burnTotalTimeStr = calculateBurnTotalTime(burnTotalTime);
		getMonitor().getEvent().setTotalBurnTime(burnTotalTimeStr); 
		// The list must be non-empty here and in burnByTransferWay, which both read parts.get(0).
		printDebugTimeLogger(parts.get(0),burnTotalTime);
		return result;
	}

	/**
	 * Erases each checked partition on its own after booting the board, dispatching by transfer
	 * way and flash type. In GUI mode the first failure resets the board and returns false; in
	 * command-line mode failures are collected and the loop carries on.
	 */
	@Override
	public boolean erase(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		setProgressMonitor(uimonitor); 	
		int selected = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;					
			}
		}
		// Two 100-unit slots are reserved beyond the per-partition work, one of them consumed by
		// board init below; 3 checked partitions give 500 units.
		int totalWork = (selected + 2) * 100;
		uimonitor.beginTask("", totalWork);
		uimonitor.setTaskName("Init Board");
		// Child monitor of 100 units carved from the parent's remaining work and handed to the
		// emmc and nand/spi erase helpers.
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100); 
		if(!ToolUtils.isCmdLine()){
			String versionInfo = getVersionInfo("Erase Partitions");
			CallLibJTAGWorker.printDebugInfo(versionInfo);
		}
		registerJnaFunction(uimonitor,100); 
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		boolean result = true;
		// For USBNonNude the board boots through the bootrom; other transfer ways go through
		// prepareToBurn.
		result = startbootForNoneNude(uimonitor, parts, hasFlashTypes,
				curTransferWay);
		if (!result) {
			return result;
		}
		// When any item after index 0 is ssd, the pci and nvme scan commands must run before erase
		// commands can address it.
		if(!sendSsdByPci(parts)){
			return false;
		}
		uimonitor.worked(100);
		uimonitor.setTaskName("Erase Partitions"); 
		int partsSize = parts.size();
		boolean allErased = true;
		// Cancellation is checked per partition; a cancelled loop still reaches the reset below
		// and returns what was gathered so far.
		for (int index = 0; index < partsSize && !uimonitor.isCanceled(); index++) {
			PartitionItem part = parts.get(index);
			if (!part.isChecked()) {
				continue;
			}
			getMonitor().highlight(part); 
			// Null names show as empty text in the progress display, but the GPT branch skips
			// null-named partitions entirely.
			String partitionName = part.getName() == null ? "" : part.getName();
			uimonitor.subTask("Partition: " + partitionName);
			// In GPT mode erasing is done by partition name over USB with a 3000 timeout, without
			// any flash-type dispatch.
			if (curTransferWay == TransferWay.GPT) {
				if (part.getName() != null) {
					infoln("\nSend command:\terase: "
							+ part.getName());
					if (!CallLibUSBWorker.eraseGptPartByUSB(part.getName(), 3000)) {
						return false;
					}
					infoln("Partition " + partitionName +  " Erased successfully!");
				}
			} else {				
				// Prefix matching sends variants whose names start with ufs or emmc (such as emmc0
				// or ufs1) down the sector-based path, while ssd must match exactly.
				FlashType flashType = part.getFlashType();
				//判断是否是emmc和ufs、ssd
				if (flashType.toString().startsWith(FlashType.ufs.toString())
						|| FlashType.ssd == flashType || flashType.toString().startsWith(FlashType.emmc.toString())) {
					result = eraseEmmcPart(subProgressMonitor, part);
				} else {
					// In JTAG transfer modes the native JTAG library gets its print and cancel
					// callbacks before the nand/spi erase; the constructed worker instance is not
					// kept.
					if (ToolUtils.isJTagTransferMode(getBurner().getBurnContext().getTransferWay())) {
						new CallLibJTAGWorker(frameSetting, burner,subProgressMonitor);
						LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
						LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
					}
					// nand和spi
					result = eraseForNandorSpi(subProgressMonitor, partsSize,
							index, part);
				}
			}
			// A GUI-mode failure stops the loop and resets the board; in command-line mode the
			// failure is ANDed into allErased and the next partition is tried.
			if (!result && !ToolUtils.isCmdLine()) {
				sendResetCommand();
				return result;
			}
			allErased &= result;
			uimonitor.worked(100);
		}
		sendResetCommand();
		return allErased;
	}

	/**
	 * Wipes whole devices rather than partitions, in the order nand, spi, emmc, ufs, for each type
	 * present. Each type's result is ANDed in, so later types are still attempted after an earlier
	 * one fails. Unlike erase, no reset is sent at the end.
	 */
	@Override
	public boolean eraseAll(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		setProgressMonitor(uimonitor);
		// The caller's list argument is replaced with the burner's own full partition list.
		parts = ((CommonBurner)getBurner()).getChildren();
		
		int selected = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;					
			}
		}
		int totalWork = (selected + 2) * 100;
		uimonitor.beginTask("", totalWork);
		uimonitor.setTaskName("Init Board");	
		String versionInfo = getVersionInfo("Erase all partitions");		
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		registerJnaFunction(uimonitor,100); 
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		// An empty checked-type list falls back to FlashType.getCurAllFlashTypes over the same
		// list.
		if(hasFlashTypes.size() == 0){
			hasFlashTypes = FlashType.getCurAllFlashTypes(parts);
		}
		TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		boolean result = true;
		result = startbootForNoneNude(uimonitor, parts, null,
		curTransferWay);
		if (!result) {
			return result;
		}
		boolean hasNand = isHasFlash(hasFlashTypes,FlashType.nand);
		if (hasNand) {
			// The nand result is assigned and the later results are ANDed into it, so any failed
			// step makes the final result false.
			result = eraseNand(hasFlashTypes);
		}
		boolean hasSpi = isHasFlash(hasFlashTypes,FlashType.spi);
		if (hasSpi) {
			result &= eraseAllSpi(hasFlashTypes, parts);
		}
		boolean hasEmmc = isHasFlash(hasFlashTypes,FlashType.emmc);
		if(hasEmmc){
			result &= eraseEmmcOrUfs(uimonitor,FlashType.emmc);
		}	
		boolean hasUfs = isHasFlash(hasFlashTypes,FlashType.ufs);
		if(hasUfs){
			result &= eraseEmmcOrUfs(uimonitor,FlashType.ufs);
		}
		if (result) {
			infoln("Erase all partitions successfully!");
			uimonitor.worked(100);

		}else{
			returnError("Failed to Erase all partitions!");
			return false;
		}
		return true;
	}

	/**
	 * Reads checked partitions back from the board into their files after booting and, where
	 * needed, setting up the network. emmc-type items go through uploadPartForEmmc and the rest
	 * through the inherited upload on chip0. The first failure resets the board and aborts, so
	 * later partitions are not read.
	 */
	@Override
	public boolean upload(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		getMonitor().getEvent().init(EventType.UPLOAD);
		setProgressMonitor(uimonitor); 
		int selected = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;					
			}
		}
		int totalWork = (selected + 2) * 100;
		uimonitor.beginTask("", totalWork);
		uimonitor.setTaskName("Init Board");
		String versionInfo = getVersionInfo("Uploading Partitions");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		// Unlike erase, the native callbacks are registered with the whole task's work size.
		registerJnaFunction(uimonitor,totalWork); 
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		boolean result = true;
		result = startbootForNoneNude(uimonitor, parts, hasFlashTypes,
				curTransferWay);
		if (!result) {
			return result;
		}
		if(!sendSsdByPci(parts)){
			return false;
		}
		uimonitor.worked(100);
		uimonitor.setTaskName("Setting Up Network");
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		// Network setup happens only for transfer ways that isNeedSetupNet accepts; its failure
		// aborts before any partition is read.
		if (isNeedSetupNet(transferWay)) {
			if (!setupNetwork(transferWay)) {
				returnError("Failed to setup network!");
				return false;
			}
		}
		uimonitor.setTaskName("Uploading Partitions");
		int partsSize = parts.size();
		// Restarts the monitor task at 100 units per checked partition for the read phase.
		uimonitor.beginTask("Uploading Partitions", selected * 100);
		for (int partIndex = 0; partIndex < parts.size(); partIndex++) {			
			PartitionItem partition = parts.get(partIndex);
			if (!partition.isChecked()) {
				continue;
			}
			FileSystem uploadFileSystem = partition.getFileSystem();
			// Start and length reach the nand/spi path as hex strings; the emmc path reads them
			// again as numbers.
			String start = Long.toHexString(partition.getStart());
			String length = Long.toHexString(partition.getLength());
			FlashType flashType = partition.getFlashType();
			File file = partition.getFile();		
			//判断是否是emmc和ufs、ssd
			if (flashType.toString().startsWith(FlashType.ufs.toString())
					|| FlashType.ssd == flashType || flashType.toString().startsWith(FlashType.emmc.toString())) {			
				result = uploadPartForEmmc(uimonitor, partsSize, partIndex, partition);
			}else{
				// The worker's current flash type is set from the partition before the inherited
				// upload call reads it.
				setFlashType(partition.getFlashType()); 
				result = upload(uimonitor, file, uploadFileSystem, start, length, false, ChipID.chip0);
			}
			if (!result) {
				sendResetCommand();
				return result;
			}
			selected-- ;
		}
		sendResetCommand();
		uimonitor.worked(100);
		return true;
	}
	
	@Override
	public boolean createImage(IProgressMonitor uiMonitor, File file, List<PartitionItem> parts,
			boolean call) {
		return super.createImage(uiMonitor, file, parts, call);
	}

	/**
	 * Reads one emmc, ufs or ssd partition into its file. The device copies sectors into memory
	 * and uploadByTrans pulls the bytes, with everything staged in a .tmp file that is copied over
	 * the destination only after all data arrived. The temp file is deleted on every exit path.
	 */
	private boolean uploadPartForEmmc(IProgressMonitor uiMonitor,
			int partsSize, int partIndex, PartitionItem partition)
			throws IOException, ReceiveTimeOutException {
		String partitionName = partition.getName() == null ? "" : partition
				.getName();
		uiMonitor.subTask("Parition:" + partitionName);
		getMonitor().highlight(partition); 
		File file = partition.getFile();
		long start = partition.getStart();
		long length = partition.getLength();
		FlashType flashType = partition.getFlashType();
		// A length of -1 on the last list item means the rest of the device: capacity 8589934592
		// with start 1073741824 gives length 7516192768 bytes.
		if (length == -1 && partIndex == partsSize - 1) {// 最后一个
			long neMMCCapacity = geteMMCSpaceSize(flashType);
			if (0 == neMMCCapacity) {
				warningln("Failed to get eMMC capacity!");
				return false;
			}
			length = neMMCCapacity - start;
			String errorType = "All eMMC remain space ";
			if(flashType == FlashType.ufs){
				errorType = "All ufs remain space ";
			}
			warningln(errorType + length
					+ " Bytes allotted to last partition!");
		}
		// Bytes become 512-byte sectors for the device command; values that are not multiples of
		// 512 are truncated.
		long uploadAddress = start / 512;
		long uploadLength = length / 512;// 再右移9位,byte转sector

		// 每包16M (32768个扇区)
		int partCount = (int) (length / 16777216L);
		// Ceiling division: a 41943040-byte (40 MiB) partition holds two whole 16 MiB packets plus
		// a remainder, so partCount becomes 3.
		if ((length % 16777216L) != 0) {
			partCount++;
		}
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		File tmpFile = null;
		try {
			// Until the copy at the end succeeds, this method writes only to the temp and part
			// files and leaves the destination file alone.
			tmpFile = createFile(file.getPath() + ".tmp", partitionName);			
			if (tmpFile == null) {
				returnError("Failed to upload " + partitionName + " partition!");
				return false;
			}

			// Except for UsbAndSerial and USB non-nude-capable ways, the TFTP download home is
			// switched to the temp file before reading and to the destination file after the copy.
			if ((transferWay != TransferWay.UsbAndSerial)
					&& !FastbootView.isSupportUsbNonNude(transferWay)) {
				switchTFTPDownloadHome(tmpFile);
			}
			// A single packet is read straight into the temp file with no part files.
			if (partCount != 1) {// 大于16M的分区，拆包upload
				for (int i = 0; i < partCount; i++) {
					File partFile = createFile(
							file.getPath() + ".part" + i, partitionName);
					if (null == partFile) {// failed
						return false;
					}
					// Each packet advances 32768 sectors (16 MiB), so packet i reads from
					// uploadAddress + i * 32768.
					long partUploadAddress = uploadAddress + ((long)i) * 32768L;
					long partUploadRealLength = 0;
					long partUploadLength = 0;
					// The last packet covers whatever remains: in the 40 MiB example packet 2
					// reads 8388608 bytes, or 16384 sectors.
					if (i == partCount - 1) {// 最后一包，计算需要的长度
						partUploadRealLength = length - ((long)i) * 16777216L;
						partUploadLength = uploadLength - ((long)i) * 32768L;
					} else {
						partUploadRealLength = 16777216L;
						partUploadLength = 32768L;
					}
					// The read command copies the sector range into memory at the hex start
					// address; uploadByTrans then fetches the byte count into the part file.
					boolean result = sendCommand(ReadCommand
							.readMMC_0_Destination_(getHexStartAddress(),
									Long.toHexString(partUploadAddress),
									Long.toHexString(partUploadLength),
									flashType));
					if (result) {
						result = uploadByTrans(uiMonitor, partUploadRealLength,
								partFile);
					}
					if (!result) {
						returnError("Failed to upload " + partitionName
								+ " partition!");
						return false;
					}

					infoln("Partition part " + i + " uploaded successfully!");
					BufferedInputStream bis = null;
					RandomAccessFile raf = null;
					try {
						bis = new BufferedInputStream(new FileInputStream(
								partFile));
						raf = new RandomAccessFile(tmpFile, "rw");
						// Each part is read and appended at the current end of tmpFile before the
						// next packet starts, which keeps the packets in order.
						raf.seek(tmpFile.length());
						byte[] buffer = new byte[512];
						int readSize = 0;
						while ((readSize = bis.read(buffer, 0, buffer.length)) != -1) {
							raf.write(buffer, 0, readSize);
						}
					} catch (IOException e) {
						returnError("Failed to upload " + partitionName
								+ " partition!");
						return false;
					} finally {// 删除part临时文件
						try {
							if (raf != null) {
								raf.close();
							}
						} catch (IOException e) {
						}
						try {
							if (bis != null) {
								bis.close();
							}
						} catch (IOException e) {
						}
						// The part file is removed after its append whether or not the append
						// succeeded.
						partFile.deleteOnExit();
						deleteTempFile(partFile);
					}
				}
				uiMonitor.worked(100);
			} else {
				boolean result = sendCommand(ReadCommand
						.readMMC_0_Destination_(getHexStartAddress(),
								Long.toHexString(uploadAddress), Long
										.toHexString(uploadLength), flashType));
				if (result) {
					result = uploadByTrans(uiMonitor, length, tmpFile);
				}
				if (!result) {
					returnError("Failed to upload " + partitionName
							+ " partition!");
					return false;
				}
				uiMonitor.worked(100);
				infoln("Partition uploaded successfully!");
			}

			// copy tmpFile file to dest file
			if (!FileUtils.copy(uiMonitor, tmpFile, file)) {
				// Reached when the copy fails; the finally block still removes the temp file.
				returnError("Cannot operate on the destination file!");
				return false;
			}
		} finally {
			// Runs for every return inside the try, including early failures, so no temp file is
			// left behind.
			if (tmpFile != null) {
				tmpFile.deleteOnExit();
			}
			deleteTempFile(tmpFile);
		}
		if ((transferWay != TransferWay.UsbAndSerial)
				&& !FastbootView.isSupportUsbNonNude(transferWay)) {
			switchTFTPDownloadHome(file);
		}
		uiMonitor.worked(100);
		return true;
	}
	
	/**
	 * Creates a fresh empty file, deleting any existing one first; it reports an error and returns
	 * null if either step fails, so callers must check for null.
	 */
	private File createFile(String path,String partitionName) throws IOException {
		File partFile = new File(path);
		if (partFile.exists() && !partFile.delete()) {
			returnError("Cannot operate on temp file. Uplodaing will be stoped.");
			return null;
		}
		if (!partFile.createNewFile()) {
			returnError("Failed to upload " + partitionName
					+ " partition!");
			return null;
		}
		return partFile;
	}
	
	/**
	 * Wipes a whole emmc or ufs device. With disk formatting enabled it sends one erase over the
	 * full sector range. Otherwise it fills a memory buffer and repeatedly writes it to the device
	 * in fixed-size chunks from sector 0.
	 */
	private boolean eraseEmmcOrUfs(IProgressMonitor uiMonitor, FlashType flashType)
			throws IOException, ReceiveTimeOutException {
		boolean result = false;
		long neMMCCapacity = geteMMCSpaceSize(flashType);
		if (0 == neMMCCapacity) {
			warningln("Failed to get eMMC capacity!");
			return false;
		}
		// Capacity is rounded down to a whole number of 512-byte sectors.
		long erasePartitionLen = (neMMCCapacity / 512) * 512; 
		if((erasePartitionLen % 512) != 0){  
			erasePartitionLen += 512;
		}
		// 每片128M
		int length = 134217728;

		// CAM板每片32M
		UDProperties properties = ((UnknownDevice) burner
				.getBurnContext().getDeviceSetting()).getProperties();
		String boardType = properties.queryForString("TYPE");
		// A device whose TYPE property equals CAM, ignoring case, uses the smaller chunk size.
		if (boardType != null && boardType.equalsIgnoreCase("CAM")) {
			length = 33554432;
		}

		// count is the number of whole chunks: a 4294967296-byte device with 128 MiB chunks gives
		// 32 chunks and 8388608 sectors.
		long count = erasePartitionLen / length;
		long eraseLenSector = erasePartitionLen / 512;
		// Monitor budget is 10 per chunk write plus 20, e.g. 340 for 32 chunks.
		uiMonitor.beginTask("", (int) (count * 10) + 20);
		// Formatting mode sends one erase command with the full sector count and the capacity,
		// skipping the chunk loop.
		if (FastbootPreferences.isDiskFormatting()) {
			//格式化发送一次读写命令
			result = sendCommand(EraseCommand.eraseEmmc(
					Long.toHexString(0), 
					Long.toHexString(eraseLenSector),
					Long.toHexString(neMMCCapacity)));
		} else {
			// Chunk size in sectors: 134217728 / 512 = 262144, or 65536 for 32 MiB chunks.
			long partEraseSector = length;
			// 以扇区为单位
			partEraseSector /= 512;
			String fillData = null;
			// The fill value comes from the command-line config in CLI mode or the image-fill
			// preference in the GUI; below it is only compared with 0xFF.
			if(ToolUtils.isCmdLine()){
				String imgFillData = String.valueOf(PreferenceConfig.getImgFillData());
				fillData = imgFillData;
			}else{
				IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
				fillData = preferences.getString("vendor.burn.config.imageFill");
			}
			long address = 0;// 以扇区为单位的
			// 先按分片大小发送，不够一片的部分一起发送
			while ((eraseLenSector > 0) && !uiMonitor.isCanceled()) {
				// While at least one whole chunk remains, one fill prepares the buffer and the
				// inner loop writes it count times; a leftover partial chunk is handled by the
				// else branch on the next pass.
				if (eraseLenSector >= (length / 512)) {
					MWCommand memsetCommand = null; 
					if(fillData.equals("0xFF")){ 
						// With 0xFF fill on ufs the buffer size uses 4096 instead of 512 per
						// sector, so 262144 sectors give 1073741824 bytes instead of 134217728.
						long writeSize = partEraseSector * 512;
						if(flashType == FlashType.ufs){
							writeSize = partEraseSector * 4096; 
						} 
						memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(writeSize));
					}else{
						memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(partEraseSector * 512));
					}
		
					result = sendCommand(memsetCommand);
					if (!result) {
						return false;
					}
					uiMonitor.worked(5); 
					// 循环count次
					for (int i = 0; i < count && !uiMonitor.isCanceled(); i++) {
						// The buffer is filled once and reused for every chunk, each written at
						// the next sector address.
						WriteCommand burnCommand = WriteCommand
								.writeeMMC(
										flashType,
										getHexStartAddress(),
										Long.toHexString(address),
										Long.toHexString(partEraseSector));
						result = sendCommand(burnCommand);
						if (!result) {
							return false;
						}
						address += partEraseSector;
						uiMonitor.worked(10);
						eraseLenSector -= partEraseSector;
					}
				} else {
					// 不够一片,一起发送
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(eraseLenSector * 512));
					// The leftover fill is sized to the exact remaining bytes, e.g. 100 sectors
					// give 51200 bytes.
					result = sendCommand(memsetCommand);
					if (!result) {
						return false;
					}
					uiMonitor.worked(5);
					WriteCommand burnCommand = WriteCommand.writeeMMC(
									flashType,
									getHexStartAddress(),
									Long.toHexString(address),
									Long.toHexString(eraseLenSector));

					// This write's outcome is ANDed into result instead of causing an early
					// return, so it surfaces only through the returned value.
					result &= sendCommand(burnCommand);
					address += eraseLenSector;
					uiMonitor.worked(10);
					// 剩余长度扇区归零
					eraseLenSector = 0;
				}
			}
		}
		// If cancellation ends the loop early, the outcome of the last completed command is
		// returned.
		return result;
	}
	
	/**
	 * For each chip ID referenced by the partitions, selects the chip with the SF command and
	 * erases from offset 0 for the reported SPI size, stopping at the first failure. With no chip
	 * IDs found it returns false, since result starts false.
	 */
	private boolean eraseAllSpi(ArrayList<FlashType> hasFlashTypes,
			List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		boolean result = false;
		ArrayList<ChipID> existChipIDInParts = ChipID.getChipIDInParts(parts);
		if(existChipIDInParts != null){
			for (ChipID chipID : existChipIDInParts) {
				result = sendCommand(SFCommand.getInstance(chipID));
				// A size of zero or less counts as failure for this chip.
				long spiSpaceSize = getSpiSpaceSize();
				if(spiSpaceSize != 0 && spiSpaceSize > 0){   
					if(result) {
						result = sendCommand(EraseCommand.erase( 
								FlashType.spi, Long.toHexString(0),
								Long.toHexString(spiSpaceSize)));
					}
				} else {
					result = false;
				}
				if (!result) {
					return false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Erases the whole nand space with one command built by eraseAllCommand from the device
	 * setting; a size of zero or less returns false without sending anything.
	 */
	private boolean eraseNand(ArrayList<FlashType> hasFlashTypes) 
			throws IOException, ReceiveTimeOutException {
		boolean result = false;
		long nandSpaceSize = getNandSpaceSize();
		if(nandSpaceSize != 0 && nandSpaceSize > 0){  
			EraseCommand eraseCommand = eraseAllCommand(nandSpaceSize,
					burner.getBurnContext().getDeviceSetting());
			result = sendCommand(eraseCommand);
		}
		return result;
	}
	
	/**
	 * Overwrites one emmc, ufs or ssd partition's sector range with the same chunked
	 * fill-then-write scheme as the whole-device erase. It starts at the partition's own start
	 * sector and has no 0xFF special case.
	 */
	private boolean eraseEmmcPart(
			SubMonitor subProgressMonitor,
			PartitionItem part) throws IOException, ReceiveTimeOutException {
	
			boolean bRet = true;
			// Start is truncated to whole sectors: 3145728 bytes gives sector 6144.
			long startSector = part.getStart() / 512;  
			long partitionLen = part.getLength();
			// 每片128M
			int length = 134217728;
			// CAM板每片32M
			UDProperties properties = ((UnknownDevice) burner.getBurnContext()
					.getDeviceSetting()).getProperties();
			String  boardType = properties.queryForString("TYPE");
			if (boardType != null
					&& boardType.equalsIgnoreCase("CAM")) {
				length = 33554432;
			}
			long erasePartitionLen = (partitionLen / 512) * 512; 
			if((erasePartitionLen % 512) != 0){  
				erasePartitionLen += 512;
			}
			// A 314572800-byte partition gives count 2 and 614400 sectors; the two full chunks
			// cover 524288 sectors and the remaining 90112 are written on the second pass.
			long count = erasePartitionLen / length;
			long eraseLenSector = erasePartitionLen / 512;
			
			long partLength = length;
			// 以扇区为单位
			partLength /= 512;  		
			FlashType flashType = part.getFlashType();
			if(FlashType.fuzzyCompareFlash(flashType, FlashType.emmc)){
				flashType = FlashType.emmc;
			}
			if(FlashType.ufs1.equals(flashType)){
				flashType = FlashType.ufs;
			}
			// 先按分片大小发送，不够一片的部分一起发送
			while ((eraseLenSector > 0) && !subProgressMonitor.isCanceled()) {
				if (eraseLenSector >= (length / 512)) {
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(partLength * 512));
					bRet = sendCommand(memsetCommand);
					if (!bRet) {
						return false;
					}
	
					// 循环count次
					for (int i = 0; i < count && !subProgressMonitor.isCanceled(); i++) {
						WriteCommand burnCommand = WriteCommand
								.writeeMMC(part.getFlashType(),
										getHexStartAddress(),
										Long.toHexString(startSector),
										Long.toHexString(partLength));
						bRet = sendCommand(burnCommand);
						if (!bRet) {
							return false;
						}
						// startSector and eraseLenSector move together, so the while condition
						// tracks the range still to write.
						startSector += partLength;
						eraseLenSector -= partLength;
					}
				} else {
					// 不够一片,一起发送
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(eraseLenSector * 512));
					bRet = sendCommand(memsetCommand);
					if (!bRet) {
						return false;
					}
					WriteCommand burnCommand = WriteCommand
							.writeeMMC(part.getFlashType(),
									getHexStartAddress(),
									Long.toHexString(startSector),
									Long.toHexString(eraseLenSector));
					bRet = sendCommand(burnCommand);
					if (!bRet) {
						return false;
					}
					startSector += eraseLenSector;
					eraseLenSector = 0;
				}
			}
		return true;
	}
	
	/**
	 * Finds the first partition whose name exactly matches a name sent by the device and downloads
	 * its file over USB; a name missing from the list is reported and fails the burn.
	 */
	private boolean burnReceivePart(String partName,List<PartitionItem> parts){
		PartitionItem burnPart = null;
		for (PartitionItem part : parts) {
			if (partName.equals(part.getName())) {
				burnPart = part;
				break;
			}
		}
		if(burnPart == null){
			returnError("partition "+partName+ " is not found in the burning list.");
			return false;
		}
		infoln("\nSend command:\t" + burnPart.getName());
		if(!CallLibUSBWorker.downloadFileGptByUsb(burnPart.getFile())){
			return false;
		}
		return true;
	}
	
	/**
	 * GPT burn sequence: download the gpt item, then bootargs if present (both matched ignoring
	 * case). It then asks the device for its partition list with the INFO command and downloads
	 * each named partition in the order the device gives. Every item's name must be non-null here.
	 */
	private boolean burnEachPartForGpt(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		for (PartitionItem part : parts) {
			if (part.getName().equalsIgnoreCase("gpt")) {
				infoln("\nSend command:\tDownloading File : "+ "gpt");
				if(!CallLibUSBWorker.downloadFileGptByUsb(part.getFile())){
					return false;
				}
				break;
			}
		}
		
		//判断bootargs是否存在，存在才烧写,不存在，软件也不报错
		for (PartitionItem part : parts) {
			if (part.getName().equalsIgnoreCase("bootargs")) {
				infoln("\nSend command:\tDownloading File : "+ "bootargs");
				if(!CallLibUSBWorker.downloadFileGptByUsb(part.getFile())){
					return false;
				}
				break;
			}
		}
		
		//接收设备端传来获取的分区表信息
		INFOCommand command = INFOCommand.getInfoGpt();
		infoln("\nSend command:\t" + command.getCommand());
		
		if (!sendCmdByTrans(command.getCommand(),command.getTimeout())) {
			return false;
		}
		StringBuilder temp = new StringBuilder();
		// Up to 512 bytes of reply are read; the reply must begin with info, ignoring case, and
		// the remainder is a slash-separated name list, e.g. infoboot/system gives boot and
		// system.
		if (!receiveBytesByUsb(temp, 512, TransferWay.GPT)) {
			return false;
		}
		String recvStr = temp.toString();
		String recvResult = recvStr.substring(0, 4);
		if(!recvResult.equalsIgnoreCase("info")){
			infoln("getinfo gpt failed");
			return false;
		}
		String recvParts = recvStr.substring(4, recvStr.length());
		// String.split drops trailing empty segments, so a reply ending in a slash adds no empty
		// name.
		String[] partsName = recvParts.split("/");
		for (int i = 0; i < partsName.length; i++) {
			if (!burnReceivePart(partsName[i], parts)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 按当前传输方式燃录各分区
	 * @param uimonitor
	 * @param PartitionItems 分区文件列表
	 * @param selectedPartCount 对应分区数量
	 * @param errorCode 返回值
	 * @return boolean true成功，false失败
	 * @throws IOException
	 * @throws ReceiveTimeOutException
	 */
	public boolean burnByTransferWay(IProgressMonitor uimonitor,
			List<PartitionItem> PartitionItems,int selectedPartCount,int[] errorCode) 
			throws IOException, ReceiveTimeOutException {
		// Keeps any monitor already installed by burn; the argument is used only when none is set.
		if(getUimonitor() == null){ 
			setProgressMonitor(uimonitor);
		}
		// Fresh loggers for this run; startBootForBurn ends burnBootTimeLogger, so they must exist
		// before it runs.
		createTimer();
		
		registerJnaFunction(uimonitor,100); 
		// On series-4 chips this returns a list whose first item is a normalized copy and records
		// the boot tag in the context; otherwise the original list comes back.
		List<PartitionItem> parts = getCurEmmcFlashTypes(PartitionItems); 
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		PartitionItem fastboot = parts.get(0); 
		boolean result = true;
		TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		// Three families: compressed UART, I2C-based, and all other ways, which boot fastboot and
		// then burn partitions one by one.
		if (curTransferWay == TransferWay.Uart2Compress) {
			result = burnByUart2Compress(uimonitor, parts,
					hasFlashTypes, fastboot, curTransferWay);
			if (!result) {
				return result;
			}
			sendCommandToSetMac();
			
			String resetCommand = "reset";
			// The reset string is sent without waiting for a reply.
			sendCommandNoReturnValue(resetCommand);
			
		} else if ((curTransferWay == TransferWay.Usb2I2c
				|| curTransferWay == TransferWay.I2CBootrom)) {
			
			// I2C paths get their own loggers, which are printed only when debug output is on.
			i2cTimeLogger = new TimeLogger();
			flashTimeLogger = new TimeLogger();
			resetTimeLogger = new TimeLogger();
			result = burnByI2c(uimonitor, parts,
					fastboot, result, hasFlashTypes, selectedPartCount);
			
			sendCommandToSetMac();
			if (ToolUtils.isDebugOn()) {
				getMonitor().println(i2cTimeLogger.exportLog("I2C transmission time"));
				getMonitor().println(flashTimeLogger.exportLog("Burning Flash of time"));
				getMonitor().println(resetTimeLogger.exportLog("Reset time"));
			}
			// The MAC is set and timings are printed even when the I2C burn failed, before the
			// failure is returned.
			if (!result) {
				return result;
			}
		} else {
			// Series-5 chips burn one all-in-one image through the bootrom library and skip the
			// per-partition loop entirely.
			if (FastbootView.isChipBranchSeries5()){
				
				return burnByOneImage(uimonitor, parts, errorCode);
			}
			result = startBootForBurn(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay);
			if (!result) {
				errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
				return result;
			}
			uimonitor.setTaskName("Burning Partitions");
			int partsSize = parts.size();
			// 判断是否存在emmc，如果存在，获取内存总量之后手动开启压缩线程按照规定大小压缩文件
			startZipThread(uimonitor, parts,
					hasFlashTypes, curTransferWay);
			boolean isPci = isPci(parts);
			// Index 0 was handled as the boot partition, so burning starts at 1; the loop does not
			// test isChecked and passes every item to the helpers.
			for (int index = 1; index < partsSize; index++) {			
				PartitionItem partitionItem = parts.get(index);
				FlashType flashType = partitionItem.getFlashType();	
				if (flashType == FlashType.emmc || flashType == FlashType.ufs || flashType == FlashType.ssd) {
					// The pci and nvme scan run once, just before the first ssd item, after which
					// isPci is cleared.
					if(flashType == FlashType.ssd && isPci){
						if(!sendSsdByPci(parts)){
							return false;
						}
						isPci = false;
					}
					// 切换mmc
					if (FastbootView.isChipBranchSeries8()) {
						// On series-8 chips the eMMC hardware partition is switched before each
						// item whose type differs from the current one.
						if (!sendMmcPartCommand(partitionItem)) {
							return false;
						}
					}
					// emmc分支
					result = burnEachPartForEmmc(uimonitor, parts, index);
				} else {// nand
					result = burnEachPartForNandOrSpi(uimonitor, parts,
							index);
				}
				if (!result) {
					errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
					return result;
				}
			}
			sendCommandToSetMac(); 
			sendResetCommand();
		}  
		infoln("Partition burnt completed!");
		return result;
	}

	/**
	 * Burns one all-in-one image through the native bootrom library: it registers callbacks, sets
	 * the chip type, parses the image, opens the channel, downloads, then resets. The image is the
	 * first item's file and the other items are not used.
	 */
	private boolean burnByOneImage(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int[] errorCode) {
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100);
		subProgressMonitor.beginTask("", 100);
		subProgressMonitor.setTaskName("Downloading Boot");
		new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
		LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
		LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
		

		CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner),FastbootView.getChipType(burner));
		
		String filePath = null;
		try {
			filePath = parts.get(0).getFile().getCanonicalPath();
		} catch (IOException e) {
			infoln("An exception occurs on getCanonicalPath.\n");
			return false;
		}
		// 一体机自定义镜像，需要通过工具解析出来
		String[] fileInfo = CallLibBootromWorker.resolveAllinoneImage(filePath);
		// An empty parse result means the file is not a recognised image, and nothing is sent to
		// the board.
		if (fileInfo.length <= 0){
			infoln("\n****************************************************************************");
			infoln("* Incorrect image format.        *");
			infoln("****************************************************************************\n");
			return false;
		}
		
		// A negative descriptor means the channel could not be opened; getComFd has already set
		// the error code.
		long comFd = getComFd(parts, errorCode);
		if (comFd < 0)
			return false;
		// The frame timeout is taken from the configured pre-burn delay.
		CallLibBootromWorker.setTypeFrameTimeout(BurnConfig.getBeforeBurningDelayTime());
		if (!CallLibBootromWorker.bootromBootDownload(comFd, filePath)){

			errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			printErrorLog("upgrade");
			return false;
		}		
		if (!CallLibBootromWorker.sendReset(comFd)){
			
			errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			printErrorLog("reset");
			return false;
		}
		
		subProgressMonitor.done();
		
		infoln("Burn Successful!");
		return true;
	}

	/**
	 * Returns the descriptor the bootrom library will talk over: a socket server when socket
	 * transfer is on, otherwise the local serial port. On any setup failure it sets
	 * INIT_TRANSFER_WAY_FAILED and returns -1.
	 */
	private long getComFd(List<PartitionItem> parts, int[] errorCode) {
		long comFd = -1;
		if(CommonBurner.isSocketTransfer){
			//启动socket服务器
			boolean isSuccess = CallLibBootromWorker.createSerialPortServer(boardConfig.getSerialServerIp(), boardConfig.getSerialServerPort());
			if(!isSuccess){
				printBurnLog(false,String.valueOf(boardConfig.getSerialServerPort()));
				errorCode[0] = BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
				return comFd;
			}
			printBurnLog(true,String.valueOf(boardConfig.getSerialServerPort()));
			comFd = CallLibBootromWorker.getSocketFd();
			if(!sendUserNameAndPassWord(boardConfig,false)){
				errorCode[0] = BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
				comFd = -1;
				return comFd;
			}
		}else{
			// For a burner that is not an AbstractBurner no port is opened here, and the library's
			// current descriptor is returned as is.
			if (burner instanceof AbstractBurner) {
				String portName = burner.getBurnContext().getLocalConfig().getComPort();
				if(!openSerialComm(burner.getBurnContext().getTransferWay())){
					errorCode[0] = BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
					printBurnLog(false,portName);
					return comFd;
				}	
				printBurnLog(true,portName);
			}
			comFd = CallLibBootromWorker.getComFd();
		}
		return comFd;
	}
	
	/**
	 * Switches the eMMC hardware partition only for the forward steps emmcboot0 to emmcboot1,
	 * emmcboot1 to emmcboot2 and emmcboot2 to emmc; any other change returns true without a
	 * command or context update. After a switch the item's type is set to plain emmc or ufs for
	 * the burn helper.
	 */
	private boolean sendMmcPartCommand(PartitionItem partitionItem) throws IOException, ReceiveTimeOutException {
		FlashType flashType = partitionItem.getFlashType();
		FlashType nextFlashType = partitionItem.getFlashType();
		FlashType currFlashType = getBurner().getBurnContext().getCurrFlashType();
		infoln("currFlashType " + currFlashType.name());
		infoln("nextFlashType " + nextFlashType.name());
		if(nextFlashType != currFlashType){
			SerialCommand cmd = null; 
			if(currFlashType == FlashType.emmcboot0 && nextFlashType == FlashType.emmcboot1){
				cmd = new SerialCommand("mmc partconf 0 0 1 1");
			} else if (currFlashType == FlashType.emmcboot1 && nextFlashType == FlashType.emmcboot2){
				cmd = new SerialCommand("mmc partconf 0 0 1 2");
			} else if (currFlashType == FlashType.emmcboot2 && nextFlashType == FlashType.emmc){
				cmd = new SerialCommand("mmc partconf 0 0 1 0");
			} else {
				return true;
			}
			// The context records the new type before the command is sent, so it stays recorded
			// even if the send fails.
			getBurner().getBurnContext().setCurrFlashType(nextFlashType);
			if(cmd != null){
				if(!sendCommand(cmd)){
					infoln("send "+cmd.getCommand()+"fail!!");
					return false;
				}
			}
			if(FlashType.fuzzyCompareFlash(flashType, FlashType.emmc)){
				partitionItem.setFlashType(FlashType.emmc);
			}
			if(FlashType.fuzzyCompareFlash(flashType, FlashType.ufs)){
				partitionItem.setFlashType(FlashType.ufs);
			}
		}
		return true;
	}
	
	/**
	 * Sends pci and then nvme scan when any item after index 0 is ssd, checked or not; otherwise
	 * it returns true without sending anything.
	 */
	private boolean sendSsdByPci(List<PartitionItem> parts) throws IOException, ReceiveTimeOutException{
		boolean isExist = false;
		for (int index = 1; index < parts.size(); index++) {		
			FlashType flashType = parts.get(index).getFlashType();
			if(flashType == FlashType.ssd){
				isExist = true;
			}
		}
		if(isExist){
			if (!sendCommand("pci")) {
				return false;
			}
			if (!sendCommand("nvme scan")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True when any item after index 0 is a checked ssd; the burn loops use it to trigger the PCI
	 * scan once.
	 */
	private boolean isPci(List<PartitionItem> parts){

		boolean isPci = false;
		for (int index = 1; index < parts.size(); index++) {		
			PartitionItem partitionItem = parts.get(index);
			if (partitionItem.getFlashType() == FlashType.ssd && partitionItem.isChecked()) {
				isPci = true;
			}
		}
		return isPci;
	}
	
	/**
	 * Burns or boots the first item through the emmc/ufs or nand/spi boot helper, then sets up the
	 * network if the start-network flag is still raised.
	 */
	private boolean startBootForBurn(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount,
			ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		// start fastboot to burn other partitions
		if (fastboot.isChecked()) {
			uimonitor.setTaskName("Burning Fastboot Partition");
		}
		// The flag is raised before the boot helpers run and read again afterward, so network
		// setup depends on its value at that point.
		FastbootView.setStartNetwork(true);
		FlashType bootFlashType = fastboot.getFlashType();
		if (bootFlashType == FlashType.emmc || bootFlashType == FlashType.ufs) {
			int emmcType = ((UnknownDevice)(UnknownDevice) burner
					.getBurnContext().getDeviceSetting()).getEmmcType();
			if (!burnbootForEmmc(curTransferWay, emmcType,
					fastboot, parts)) {
				return false;
			}
			
			// Restores the series-4 boot variant that getCurEmmcFlashTypes replaced, once the boot
			// partition is done.
			changeFastbootFlash(parts);
			
		} else {
			if (!burnbootForNandOrSpi(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay)) {
				return false;
			}
		}
		if (FastbootView.isStartNetwork()) {
			if (!needSetupNetwork(curTransferWay)) {
				return false;
			}
		}
		// The boot timer is stopped only when a boot file was given.
		if (null != fastboot.getFile()) {
			burnBootTimeLogger.logEnd();
		}
		return true;
	}
	
	/**
	 * For emmc, ufs or ssd burns, reads the free DDR size and base address from the device and
	 * passes the base address to the bootrom frame setting outside the CAM product line. It then
	 * derives the compression division size and starts the compression thread with it.
	 */
	private void startZipThread(IProgressMonitor uimonitor,
			List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		boolean hasEmmcFlash = isHasFlash(hasFlashTypes, FlashType.emmc)
				|| isHasFlash(hasFlashTypes, FlashType.ufs)
				|| isHasFlash(hasFlashTypes, FlashType.ssd);
		if (hasEmmcFlash) {
			long ddrFreeBaseAddr = 0;
			long ddrFreeSize = 0;
			try {
				String ddrFreeSizeStr = null;
				// UDP reuses the free-DDR string already captured as udpDdrFreeSizeStr instead of
				// querying the device again.
				if (curTransferWay == TransferWay.UDP) {
					ddrFreeSizeStr = udpDdrFreeSizeStr;
				} else {
					ddrFreeSizeStr = getDDRFreeParam();
				}
				ddrFreeSize = parseLong(getDDRFreeParam("size:",
						ddrFreeSizeStr, curTransferWay));
				ddrFreeBaseAddr = parseLong(getDDRFreeParam("baseaddr:",
						ddrFreeSizeStr, curTransferWay));
			} catch (IOException|ReceiveTimeOutException e) {	
			}

			// If the query throws, the exception is swallowed and both values stay 0, so base
			// address 0 is what gets passed on.
			if (frameSetting instanceof UDFrameSetting
					&& ProductLine.PRODUCTLINE.CAM != ToolUtils.getProductLine()) {
				UDFrameSetting udFrameSetting = (UDFrameSetting) frameSetting;
				udFrameSetting.setDdrInitAddrByLibBootrom(ddrFreeBaseAddr);
			}
			debugPrintln("ddrFree: " + ddrFreeSize);
			debugPrintln("baseAddr: " + ddrFreeBaseAddr);
			// 在这里开启压缩、就串行压缩
			useCompress = getTempDivisionSize(ddrFreeSize);
			// The division size is kept in the inherited useCompress field and also handed to the
			// compression thread directly.
			runMakeZipThread(uimonitor, parts, useCompress);
		}
	}

	/**
	 * Erases one nand or spi partition with a single erase command on its byte offset and length;
	 * a length of -1 on the last list item is first resolved from the device.
	 */
	private boolean eraseForNandorSpi(SubMonitor subProgressMonitor,
			int partsSize, int index, PartitionItem part) throws IOException,
			ReceiveTimeOutException {
		boolean bRet = true;
		String partitionName = part.getName();
		FlashType flashType = part.getFlashType();
		long partStart = part.getStart();
		long partLength = part.getLength();
		long startSector = partStart / 512;
		// 最后一个分区未确定大小时，计算其实际长度

		if (index == partsSize - 1 && partLength == -1) {
			// A result of -1 means the remaining size could not be determined, and the erase is
			// abandoned.
			partLength = getLastPartitionLen(part, partStart, partLength,
					flashType, startSector);
			if (partLength == -1) {
				return false;
			}
		}
		// For spi, chip0 is always selected before the erase.
		if (FlashType.spi == flashType) {
			bRet = sendCommand(SFCommand.getInstance(ChipID.chip0));

		}

		if (bRet) {
			bRet = sendCommand(EraseCommand.erase(flashType,
					Long.toHexString(partStart), Long.toHexString(partLength)));
		}
		if (bRet) {
			infoln("Partition " + partitionName
					+ " Erased successfully!");
			subProgressMonitor.worked(100);
			return bRet;
		} else {
			// failed
			returnError("Failed to Erase " + partitionName + " Partition!");
			return false;
		}
	}
	
	/**
	 * Brings the board up before erase or upload: through the bootrom for USBNonNude, loading
	 * version info and block sizes when the first item is nand or spi. Other ways go through
	 * prepareToBurn with the ERASE event type, uploads included.
	 */
	private boolean startbootForNoneNude(IProgressMonitor uimonitor,
			List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		PartitionItem fastboot = parts.get(0);
		FlashType bootFlashType = fastboot.getFlashType();
		boolean result = true;
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		if (transferWay == TransferWay.USBNonNude) {
			result = bootromByNonNude(uimonitor);
			if (!result) {
				return false;
			}
			if (bootFlashType == FlashType.nand
					|| bootFlashType == FlashType.spi) {
				if (loadVersionInfo(burner.getBurnContext().getTransferWay())) {
					loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
				} else {
					// On the CA platform a failed version query is only a warning and block sizes
					// are still loaded; elsewhere it aborts.
					if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
						returnError("Failed to load version info!");
						return false;
					} else {
						loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
						warningln("Warning: Failed to load version info!");
					}
				}
			}
		} else {
			result = prepareToBurn(false, EventType.ERASE, hasFlashTypes);
			if (!result) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断当前闪存是否存在
	 * @param hasFlashTypes 当前分区中控制的闪存
	 * @param curFlashType 硬件类型
	 * @return true：分区存在硬件设备 false：不存在
	 */
	private boolean isHasFlash(ArrayList<FlashType> hasFlashTypes,FlashType curFlashType){
		for (FlashType flashType : hasFlashTypes) {
			// Identity comparison on enum constants, so variants such as emmc0 do not match emmc.
			if(flashType == curFlashType){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取勾选的分区数量 
	 * @param parts 分区列表
	 * @return 分区数量
	 */
	public int getSelectedPartCount(List<PartitionItem> parts){
		int selectedPartCount = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selectedPartCount++;					
			}
		}
		return selectedPartCount;
	}
	
	public List<PartitionItem> getCurEmmcFlashTypes(List<PartitionItem> PartitionItems){
		// Only series-4 chips get the rewritten list; other chips burn with the caller's list
		// unchanged.
		if (!FastbootView.isChipBranchSeries4()) {
			return PartitionItems;
		}
		List<PartitionItem> parts = new ArrayList<PartitionItem>();
		if (PartitionItems.size() > 0) {
			PartitionItem partitionItemOld = PartitionItems.get(0);
			// The boot item is copied field by field, so the caller's item keeps its original type
			// while the copy is set to plain emmc or ufs.
			PartitionItem partitionItemNew = new PartitionItem();
			partitionItemNew.setChipID(partitionItemOld.getChipID());
			partitionItemNew.setFile(partitionItemOld.getFile());
			partitionItemNew.setFileSystem(partitionItemOld.getFileSystem());
			partitionItemNew.setLength(partitionItemOld.getLength());
			partitionItemNew.setName(partitionItemOld.getName());
			partitionItemNew.setNewTempFile(partitionItemOld.getNewTempFile());
			partitionItemNew.setStart(partitionItemOld.getStart());
			partitionItemNew.setFlashType(partitionItemOld.getFlashType());
			partitionItemNew.setChecked(partitionItemOld.isChecked());
			parts.add(partitionItemNew);
			FlashType flashType = partitionItemOld.getFlashType();	
			// Reset to the neutral tag first; the branches below override it for emmc0/emmcboot0,
			// emmc1/emmcboot1, emmc2/emmcboot2 and ufs1, and other types keep it.
			getBurner().getBurnContext().setEmmcBootType(BOOT);
			getBurner().getBurnContext().setCurrFlashType(flashType);
			if (flashType == FlashType.emmc0 || flashType == FlashType.emmcboot0) {
				partitionItemNew.setFlashType(FlashType.emmc);
				getBurner().getBurnContext().setEmmcBootType(USERBOOT);
			} else if (flashType == FlashType.emmc1 || flashType == FlashType.emmcboot1) {
				partitionItemNew.setFlashType(FlashType.emmc);
				getBurner().getBurnContext().setEmmcBootType(BOOTONE);
			} else if (flashType == FlashType.emmc2 || flashType == FlashType.emmcboot2) {
				partitionItemNew.setFlashType(FlashType.emmc);
				getBurner().getBurnContext().setEmmcBootType(BOOTTWO);
			} else if (flashType == FlashType.ufs1) {
				partitionItemNew.setFlashType(FlashType.ufs);
				getBurner().getBurnContext().setEmmcBootType(BOOTONE);
			}
		}
		// Items after the first are shared, not copied, so on non-series-8 chips their
		// emmc-prefixed types are rewritten to emmc on the caller's objects as well.
		for (int i = 1; i < PartitionItems.size(); i++) {
			PartitionItem partitionItem = PartitionItems.get(i);
			parts.add(partitionItem);
			// emmc开头的闪存类型统一按emmc编址
			if(!FastbootView.isChipBranchSeries8()){
				FlashType flashType = partitionItem.getFlashType();
				if (flashType.toString().startsWith(FlashType.emmc.name())) {
					parts.get(i).setFlashType(FlashType.emmc);
				}
			}
		}
		return parts;
	}
	
	// 按记录的boot类型恢复fastboot分区的闪存类型
	private void changeFastbootFlash(List<PartitionItem> parts){
		// Maps the plain type back from the recorded tag: userBoot to emmc0, boot1 to emmc1 or
		// ufs1 depending on the current type, boot2 to emmc2. The tag is then reset to boot so the
		// mapping applies once.
		if (FastbootView.isChipBranchSeries4() && parts.size() > 0) {
			String bootType = burner.getBurnContext().getEmmcBootType();
			FlashType flashType = parts.get(0).getFlashType();    
			if (bootType.equalsIgnoreCase(USERBOOT)) {
				parts.get(0).setFlashType(FlashType.emmc0);
			} else if (bootType.equalsIgnoreCase(BOOTONE)) {
				if(flashType == FlashType.emmc) {
					parts.get(0).setFlashType(FlashType.emmc1);
				} else {
					parts.get(0).setFlashType(FlashType.ufs1);
				}
			} else if (bootType.equalsIgnoreCase(BOOTTWO)) {
				parts.get(0).setFlashType(FlashType.emmc2);
			}
			burner.getBurnContext().setEmmcBootType(BOOT);
		}
	}
	
	private void createTimer() {
		// Fresh loggers for each burn run, so timings from an earlier run are not mixed in.
		burnBootTimeLogger = new TimeLogger();
		tftpTimeLogger = new TimeLogger();
		burnTimeLogger = new TimeLogger();
		waitZipTimeLogger = new TimeLogger();
		zipAndPageTimeLogger = new TimeLogger();
		unZipTimeLogger = new TimeLogger();
		spellingSparseFileLogger = new TimeLogger();
		crcLogger = new TimeLogger();
	}
	
	/**
	 * Compressed-image counterpart of burnByTransferWay with the same UART and I2C branches and an
	 * added GPT branch. The default branch computes the compression division size without starting
	 * a thread and burns emmc-type items with burnEachZipForEmmc. There is no series-5 image
	 * branch or series-8 partition switch here.
	 */
	public boolean burnZipByTransferWay(IProgressMonitor uimonitor,
			List<PartitionItem> partitionItems, int selectedPartCount, int[] errorCode)
			throws IOException, ReceiveTimeOutException {
		if (getUimonitor() == null) {
			setProgressMonitor(uimonitor);
		}
		createTimer();

		// Native callbacks are registered only in GUI mode.
		if (!ToolUtils.isCmdLine()) {
			registerJnaFunction(uimonitor, 100);
		}
		List<PartitionItem> parts = getCurEmmcFlashTypes(partitionItems);
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		PartitionItem fastboot = parts.get(0);
		boolean result = true;
		TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		if (curTransferWay == TransferWay.Uart2Compress) {
			result = burnByUart2Compress(uimonitor, parts, hasFlashTypes,
					fastboot, curTransferWay);
			if (!result) {
				return result;
			}
			sendCommandToSetMac();

			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);

		} else if ((curTransferWay == TransferWay.Usb2I2c
				|| curTransferWay == TransferWay.I2CBootrom)) {

			i2cTimeLogger = new TimeLogger();
			flashTimeLogger = new TimeLogger();
			resetTimeLogger = new TimeLogger();
			result = burnByI2c(uimonitor, parts, fastboot, result,
					hasFlashTypes, selectedPartCount);

			sendCommandToSetMac();
			if (ToolUtils.isDebugOn()) {
				getMonitor().println(
						i2cTimeLogger.exportLog("I2C transmission time"));
				getMonitor().println(
						flashTimeLogger.exportLog("Burning Flash of time"));
				getMonitor().println(
						resetTimeLogger.exportLog("Reset time"));
			}
			if (!result) {
				return result;
			}
		} else if (curTransferWay == TransferWay.GPT) {
			// GPT: after booting, partitions are downloaded in the order the device reports rather
			// than the list order.
			result = startBootForBurn(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay);
			if (!result) {
				errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
				return result;
			}
			
			if (!burnEachPartForGpt(uimonitor, parts)) {
				
				errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
				return false;
			}
			sendCommandToSetMac();
		} else {
			result = startBootForBurn(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay);
			if (!result) {
				errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
				return result;
			}
			uimonitor.setTaskName("Burning Partitions");
			int partsSize = parts.size();
			// 判断是否存在emmc，如果存在，获取内存总量之后确定压缩分片大小
			boolean hasEmmcFlash = isHasFlash(hasFlashTypes, FlashType.emmc)
					|| isHasFlash(hasFlashTypes, FlashType.ufs)
					|| isHasFlash(hasFlashTypes, FlashType.ssd);

			// Same free-DDR query and frame-setting update as startZipThread, but only the
			// division size is stored and no compression thread is started.
			if (hasEmmcFlash) {
				long ddrFreeBaseAddr = 0;
				long ddrFreeSize = 0;
				try {
					String ddrFreeSizeStr = null;
					if (curTransferWay == TransferWay.UDP) {
						ddrFreeSizeStr = udpDdrFreeSizeStr;
					}else{
						ddrFreeSizeStr = getDDRFreeParam();	
					}
					ddrFreeSize = parseLong(getDDRFreeParam("size:", ddrFreeSizeStr, curTransferWay));
					ddrFreeBaseAddr = parseLong(getDDRFreeParam("baseaddr:", ddrFreeSizeStr, curTransferWay));
				} catch (IOException | ReceiveTimeOutException e) {
				}
				
				if (frameSetting instanceof UDFrameSetting && ProductLine.PRODUCTLINE.CAM != ToolUtils.getProductLine()) {
					UDFrameSetting udFrameSetting = (UDFrameSetting) frameSetting;
					udFrameSetting.setDdrInitAddrByLibBootrom(ddrFreeBaseAddr);
				}
				debugPrintln("ddrFree: " + ddrFreeSize);
				debugPrintln("baseAddr: " + ddrFreeBaseAddr);

				useCompress = getTempDivisionSize(ddrFreeSize);
			}			
			boolean isPci = isPci(parts);
			for (int index = 1; index < partsSize; index++) {
				PartitionItem partitionItem = parts.get(index);
				FlashType flashType = partitionItem.getFlashType();
				// emmc, ufs and ssd are matched exactly here, so variant types go to the nand/spi
				// helper.
				if (flashType == FlashType.emmc || flashType == FlashType.ufs || flashType == FlashType.ssd) {
					if(flashType == FlashType.ssd && isPci){
						if(!sendSsdByPci(parts)){
							return false;
						}
						isPci = false;
					}
					// emmc分支
					result = burnEachZipForEmmc(uimonitor, parts, index);
				} else {
					// nand
					result = burnEachPartForNandOrSpi(uimonitor, parts, index);
				}
				if (!result) {
					errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
					return result;
				}
			}
			sendCommandToSetMac();
			// On series-2 or series-0 chips burning over a JTAG transfer way the reset string is
			// skipped; every other case ends with it.
			boolean isResetJtag = (FastbootView.isChipBranchSeries2() || FastbootView.isChipBranchSeries0())
					&& (curTransferWay == TransferWay.JTAG
							|| curTransferWay == TransferWay.JTAGAndNet
							|| curTransferWay == TransferWay.JTAGAndSerial);
			if (!isResetJtag) {
				String resetCommand = "reset";
				sendCommandNoReturnValue(resetCommand);
			}
		}
		
		infoln("Partition burnt completed!");
		return result;
	}
	
}
