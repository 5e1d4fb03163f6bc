/*
 * Burns, erases and fully erases a board's flash according to a partition table, driving the board
 * with text commands such as mw, erase, write, sf, unzip, getinfo and reset. burn() counts the
 * checked items, collects their distinct flash types and hands off to burnByTransferWay. That
 * method picks one of four paths: compressed UART, I2C, USB non-nude, or every other transfer way.
 * Each path first readies the board (boot download, version info, block sizes, network), then
 * calls burnPart for each checked item. burnPart sends files no larger than the split size through
 * burnSmallFile and splits bigger ones into .part files in burnLargeFile. Bootargs partitions can
 * have their partition string rewritten into a temp file with a fresh CRC. Two static fields carry
 * state between methods and worker instances: bootargsFileLen and tempFileDivisionSize.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.analysis.TimeLogger;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.commands.MWCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.UnZipCommand;
import com.quanenix.burn.commands.WriteCommand;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.PartitionBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.model.struct.XmodelParameter;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.thirdparty.ZlibCRC32;
import com.quanenix.burn.utilitily.BufferedRandomAccessFile;
import com.quanenix.burn.utilitily.BytesUtils;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.GZipUtils;
import com.quanenix.burn.utilitily.StringUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

/**
 * Device I/O goes through inherited helpers such as sendCommand, getCurReceived, loadBlockSizes
 * and downloadFileByTrans. This class decides the order of the steps and computes the addresses
 * and lengths passed to them.
 */
public class PartitionBurnerWorker extends AddressBurnerWorker {

	protected static final int UIMONITOR_50 = 50;

	/**
	 * Work units given to each selected partition in burn's top-level task. burnPart,
	 * burnSmallFile and burnNudeBoard also use it as the size of their own sub-task.
	 */
	protected static final int UIMONITOR_100 = 100;

	/**
	 * Length of the bootargs partition file, set while getBootargsPartitionString or
	 * getEmmcBootargsPartitionString builds the partition string. prepareReplacedBootargs reads it
	 * back to bound the CRC range. Because the field is static, its value reaches the separate
	 * workers that burnPart creates for CommonBurner burners.
	 */
	private static long bootargsFileLen = 0;

	/**
	 * Partition string that burnPart builds for the bootargs rewrite; it keeps the last value
	 * built.
	 */
	protected String tmpBootargsString;

	/**
	 * Matched by ordinal() against UnknownDevice.getEmmcType(), so reordering these constants
	 * changes which prefix and which search key the eMMC bootargs code uses.
	 */
	public enum EMMC_TYPE_E {
		NO_EMMC_TYPE, EMMC_HAVE_MBR_TYPE, EMMC_NO_MBR_TYPE
	}

	/**
	 * Partition starts are turned into sectors with this value and multiplied back later. For
	 * example, start 0x100100 (1048832) becomes sector 2048, and getLastPartitionLen then measures
	 * from byte 1048576, so the start is rounded down to a sector boundary.
	 */
	protected static final int SECTOR_SIZE = 512;

	protected static final int UFS_SIZE = 4096;

	/**
	 * Chunk size of 5 MiB (5242880 bytes), used both for fill writes in fillDataToEmptyPart and as
	 * the copy buffer in writeToFile.
	 */
	protected static final int EMPTY_LEN = 5 * 1024 * 1024;

	/**
	 * Offset from the DDR start address at which compressed data is inflated. burnByUart2Compress
	 * sets it, and burnSmallFile and burnLargeFile read it to build the unzip target and the unzip
	 * timeout. Being static, it also reaches the per-partition workers that burnPart creates.
	 */
	private static long tempFileDivisionSize = 0;

	public PartitionBurnerWorker(IBurner burner) {
		super(burner);
	}

	/**
	 * Entry point for a partition burn. It logs usage and version info, creates fresh TFTP and
	 * burn timers so times from earlier runs are not added in, and initialises the monitor event
	 * as BURN. It then delegates to burnByTransferWay. Timing is printed only when the burn
	 * returns normally; CRC values are printed and the monitor is closed even on failure or
	 * exception.
	 */
	public boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		ToolStatistics.INSTANCE.logUsage(
				"BurnTool",
				"Burn Partition",
				"ChipName: "
						+ burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		// 输出打印到Log文件的调试信息
		String versionInfo = this
				.getVersionInfo("Burn Partition");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}
		tftpTimeLogger = new TimeLogger();
		burnTimeLogger = new TimeLogger();
		long burnStartTime = 0;
		/** 记录总共开始烧写时间 */
		burnStartTime = System.currentTimeMillis();
		setProgressMonitor(uimonitor);
		this.getMonitor().getEvent().init(EventType.BURN);
		int selectedPartCount = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selectedPartCount++;
			}
		}

		// One block of UIMONITOR_100 units per checked item, for example 3 checked items give 300
		// units.
		uimonitor.beginTask("Burn By Partition",
				selectedPartCount * UIMONITOR_100);

		try {
			// check flash type exist
			ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
			for (PartitionItem partitionItem : parts) {
				if (partitionItem.isChecked()) {
					FlashType flashType = partitionItem.getFlashType();
					if (!hasFlashTypes.contains(flashType)) {
						hasFlashTypes.add(flashType);
					}
				}
			}
			boolean result = burnByTransferWay(uimonitor, parts,
					selectedPartCount, hasFlashTypes);
			printLog(burnStartTime);
			return result;
		} finally {
			// Runs in finally, so the CRC of every checked file is logged even when burning failed
			// part-way or threw.
			printPartsCrcValue(parts);
			uimonitor.done();
		}

	}

	/**
	 * Logs a CRC for each checked item that has a file. A null list prints nothing.
	 */
	private void printPartsCrcValue(List<PartitionItem> parts) {
		if (parts == null) {
			return;
		}
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				File file = partitionItem.getFile();
				if (file != null) {
					printCrcValue(file);
				}
			}
		}
	}

	/**
	 * Element 0 is always treated as the fastboot (boot) partition, so the list must be non-empty.
	 * After a successful path, the MAC is set and reset is sent. The I2C path is the exception: it
	 * does neither here, because burnByUSB2I2C sets the MAC itself. JTAG transfer ways on chip
	 * branch series 2 or 0 also get no reset.
	 */
	private boolean burnByTransferWay(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount,
			ArrayList<FlashType> hasFlashTypes) throws IOException,
			ReceiveTimeOutException {
		PartitionItem fastboot = parts.get(0);
		boolean result = true;
		TransferWay curTransferWay = getBurner().getBurnContext()
				.getTransferWay();
		if (curTransferWay == TransferWay.Uart2Compress) {
			result = burnByUart2Compress(uimonitor, parts, hasFlashTypes,
					fastboot, curTransferWay);
			if (!result) {
				return result;
			}
			// The MAC must be set before reset, because reset restarts the board and later
			// commands would no longer reach the running boot.
			sendCommandToSetMac();
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		} else if (curTransferWay == TransferWay.Usb2I2c
				|| curTransferWay == TransferWay.I2CBootrom) {
			// Fresh timers for I2C transfer, flash writing and reset. burnNudeBoard and burnByI2c
			// check these fields for null before use, so they only take effect on this path.
			i2cTimeLogger = new TimeLogger();
			flashTimeLogger = new TimeLogger();
			resetTimeLogger = new TimeLogger();
			result = burnByI2c(uimonitor, parts, fastboot, result,
					hasFlashTypes, selectedPartCount);
			if (ToolUtils.isDebugOn()) {
				this.getMonitor().println(
						i2cTimeLogger.exportLog("I2C transmission time"));
				this.getMonitor().println(
						flashTimeLogger.exportLog("Burning Flash of time"));
				this.getMonitor()
						.println(resetTimeLogger.exportLog("Reset time"));
			}
			if (!result) {
				return result;
			}
		} else if (curTransferWay == TransferWay.USBNonNude) {
			result = burnPartsByUSBNonNudeForNandOrSpi(uimonitor, parts,
					selectedPartCount, hasFlashTypes, fastboot);
			if (!result) {
				return result;
			}
			sendCommandToSetMac();
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		} else {
			result = burnByOtherTransferWay(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot);
			if (!result) {
				return result;
			}
			sendCommandToSetMac();
			// Reset is skipped only when both conditions hold: the chip is branch series 2 or 0,
			// and the transfer way is one of the three JTAG variants. Every other combination is
			// reset.
			boolean isResetJtag = (FastbootView
					.isChipBranchSeries2() || FastbootView
					.isChipBranchSeries0())
					&& (curTransferWay == TransferWay.JTAG
							|| curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
			if (!isResetJtag) {
				String resetCommand = "reset";
				sendCommandNoReturnValue(resetCommand);
			}
		}

		infoln("Partition burnt completed!");
		return result;
	}

	/**
	 * 压缩升级
	 */
	protected boolean burnByUart2Compress(IProgressMonitor uimonitor,
			List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes,
			PartitionItem fastboot, TransferWay curTransferWay)
			throws IOException, ReceiveTimeOutException {
		// burn boot
		this.getMonitor().highlight(fastboot);
		// On the compressed UART path the boot is not flashed separately. prepareToBurn(false,
		// ...) loads the boot onto the board, and the loop starts at index 0, so a checked
		// fastboot item is burned by burnPart like any other partition.
		uimonitor.setTaskName("Burn boot");
		boolean result;
		// Prepare the required chips
		uimonitor
				.setTaskName("Prepare to Burn");
		result = prepareToBurn(false, EventType.BURN, hasFlashTypes);
		if (!result) {
			returnError("Failed to Prepare for other partitions!");
			return false;
		}
		// Must be set before the loop, because the unzip address that burnSmallFile and
		// burnLargeFile compute depends on it.
		tempFileDivisionSize = getTempFileDivisionSize(curTransferWay);
		uimonitor.setTaskName("Burning Partitions");
		int partsSize = parts.size();
		for (int index = 0; index < partsSize; index++) {

			PartitionItem partitionItem = parts.get(index);

			// Bootargs is rewritten only in the GUI with the update-bootargs preference on, and
			// only inside burnPart for checked items. An unchecked bootargs partition therefore
			// just gets a warning and is skipped.
			boolean isBootargsNeedChanged = false;
			if (!ToolUtils.isCmdLine()
					&& FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}
			if (!partitionItem.isChecked()) {
				if (isBootargsNeedChanged
						&& partitionItem.getName().equalsIgnoreCase("bootargs")) {
					warningln("Bootargs partition has not been checked, "
							+ "so the automatic update bootargs is not successful!");
				}
				continue;
			}
			// Points the TFTP server at the folder of this item's file before it is transferred.
			switchTFTPDownloadHome(partitionItem.getFile());
			this.getMonitor().highlight(partitionItem);
			long partStart = partitionItem.getStart();
			long partLength = partitionItem.getLength();
			FlashType flashType = partitionItem.getFlashType();
			long startSector = partStart / SECTOR_SIZE;
			// 最后一个分区的长度为无穷时，最后一个分区的长度为除前面分区长度之和
			if (index == partsSize - 1 && partLength == -1) {
				partLength = getLastPartitionLen(partitionItem, partStart,
						partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}
			// Each partition gets its own 20-unit slice of the top-level monitor.
			result = burnPart(SubMonitor.convert(uimonitor, "",
					20), partitionItem, parts);
			if (!result) {
				return result;
			}
		}
		return result;
	}

	/**
	 * On I2CBootrom with boot checked, the boot goes through burnNudeBoard. If it was the only
	 * selected item, the board is reset and the method ends; otherwise the I2C channel is closed
	 * and the method waits before burnByUSB2I2C reopens it. With boot unchecked on chip branch
	 * series 6, prepareToBurn readies the board instead. On Usb2I2c everything goes straight to
	 * burnByUSB2I2C. The incoming result argument is overwritten before it is read.
	 */
	protected boolean burnByI2c(IProgressMonitor uimonitor,
			List<PartitionItem> parts, PartitionItem fastboot, boolean result,
			ArrayList<FlashType> hasFlashTypes, int selectedPartCount)
			throws IOException, ReceiveTimeOutException {
		this.getMonitor().highlight(fastboot);
		uimonitor.setTaskName("Burn boot");
		if (burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom) {
			uimonitor
					.setTaskName("Prepare to Burn");
			if (fastboot.isChecked()) {
				this.getMonitor().highlight(fastboot);
				uimonitor.setTaskName("Burn boot");
				result = burnNudeBoard(SubMonitor.convert(uimonitor,
						"", 100), fastboot, hasFlashTypes, null,
						true);
				if (!result) {
					return false;
				}
				// With boot checked, a selected count of 1 means the boot was the only item, so
				// nothing is left to send over I2C.
				if (selectedPartCount == 1) {
					if (resetTimeLogger != null) {
						resetTimeLogger.logStart("Start send reset", 0);
					}
					String resetCommand = "reset";
					sendCommandNoReturnValue(resetCommand);
					infoln("Partition Burning completed!");
					uimonitor.done();
					if (resetTimeLogger != null) {
						resetTimeLogger.logEnd();
					}
					return true;
				}
				// The channel is closed after the boot burn; burnByUSB2I2C reopens it with
				// I2cOpenChannel.
				I2cCommand.I2cCloseChannel();
				infoln("\nI2C channels were closed successfully.");
				// Blocks by polling the wall clock until 5000 ms have passed.
				long startTime = System.currentTimeMillis();
				while ((System.currentTimeMillis() - startTime) < 5000) {
					// 等待5秒后再重新打开I2C通道
				}
			} else if (FastbootView.isChipBranchSeries6()) {
				uimonitor
						.setTaskName("Prepare to Burn");
				result = prepareToBurn(fastboot.isChecked(), EventType.BURN,
						hasFlashTypes);
				if (!result) {
					returnError("Failed to Prepare for other partitions!");
					return false;
				}
				I2cCommand.I2cCloseChannel();
				infoln("\nI2C channels were closed successfully.");
			}
			// After the boot stage, stops with success if no item from index 1 onward is checked.
			if (isOnlyBurnBoot(parts, parts.size())) {
				return true;
			}
		}
		result = burnByUSB2I2C(uimonitor, parts);
		return result;
	}

	/**
	 * Burns partitions over I2C one at a time. Each partition file is copied to the tool path and
	 * gzip-compressed. The compressed size goes out with sendUpgradeStart, the data as 124-byte
	 * packets, then sendUpgradeFinish with the start address and chip. checkUpgradeStatus then
	 * polls until the write is done. Every failure exit passes the temp files to
	 * closeI2cAndDeleteTempFile, and success deletes them directly.
	 */
	private boolean burnByUSB2I2C(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		boolean result = true;
		int partsSize = parts.size();
		uimonitor.setTaskName("Burning Partitions");
		// The method stops with false, and without cleanup, if the channel cannot be opened.
		if (!I2cCommand.I2cOpenChannel()) {
			return false;
		}
		infoln("\nI2C channels open success, the bit rate is "
				+ I2cCommand.getBaudRate() + ", device address is 0x"
				+ Integer.toHexString(I2cCommand.getDeviceAddress()));
		uimonitor.setTaskName("Burning Partitions");
		// 检查最后一个分区的长度是否为穷大，
		// 若为穷大，则与Flash长度进行相减获取到，否则直接获得分区长度
		if (!getLastPartitionLen(parts, partsSize)) {
			return false;
		}
		int i2cDelay = FastbootPreferences.getInt("vendor.burn.i2c.delay");
		uimonitor.setTaskName("Burning Partitions");
		// Under Usb2I2c a checked index-0 item therefore goes through the same gzip-and-packet
		// path as the others.
		int startIndex = 1;
		if (burner.getBurnContext().getTransferWay() == TransferWay.Usb2I2c) {
			// Usb2I2c从第一个分区开始烧写，I2CBootrom跳过已烧写的boot分区
			startIndex = 0;
		}
		for (int index = startIndex; index < partsSize; index++) {
			// Cancellation is checked here between partitions, and sendUpgradeRun also checks it
			// for every packet.
			if (uimonitor.isCanceled()) {
				boolean handleCancel = handleCancel();
				if (handleCancel) {
					closeI2cAndDeleteTempFile(null, null);
					return false;
				}
			}

			PartitionItem partitionItem = parts.get(index);
			this.getMonitor().highlight(partitionItem);
			File file = partitionItem.getFile();
			if (!partitionItem.isChecked()) {
				continue;
			}
			// fileVaild is true when the file is missing or null. Such an item is warned about and
			// skipped rather than failing the whole burn.
			boolean fileVaild = file == null || !file.exists();
			if (fileVaild) {
				printWarnToPartition(index, partitionItem);
				continue;
			}
			SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor,
					"", 100);
			long partStart = partitionItem.getStart();
			String name = partitionItem.getName();
			// A null copy stops the burn before any compressed file exists, so there is nothing to
			// delete.
			File partFile = copyComFileToToolPath(uimonitor, file);
			if (partFile == null) {
				return false;
			}
			// A null result from compression is reported as low disk space.
			File compressFile = GZipUtils.compress(uimonitor, partFile, false,
					true);
			if (compressFile == null) {
				returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW,
						partFile));
				return false;
			}
			long compressFileLen = compressFile.length();
			BufferedRandomAccessFile inFile = null;
			try {
				// The compressed length is cast to int for sendUpgradeStart, so compressed files
				// must stay below 2^31 bytes. The reader is closed in finally whether the send
				// succeeds, fails or throws.
				inFile = new BufferedRandomAccessFile(compressFile, "r");

				/* 发送烧写升级包开始指令和烧写包大小，成功后再开始发送实际的烧写包*/
				result = I2cCommand.sendUpgradeStart((int) compressFileLen,
						true);
				if (!result) {
					closeI2cAndDeleteTempFile(compressFile, partFile);
					return result;
				}
				// 逐包发送升级数据
				result = sendUpgradeRun(uimonitor, result, i2cDelay,
						subProgressMonitor, partStart, name, partFile,
						compressFile, compressFileLen, inFile);
				if (!result) {
					closeI2cAndDeleteTempFile(compressFile, partFile);
					return result;
				}
			} catch (Exception e) {
				closeI2cAndDeleteTempFile(compressFile, partFile);
				return false;
			} finally {
				if (inFile != null) {

					inFile.close();

				}
			}
			receivedln(" ---- 100%");
			/* 子包写入完毕，发送烧写升级包完成指令，然后查询烧写升级包完成的状态 */
			ChipID chipID = partitionItem.getChipID();
			// The finish command carries the partition start (cast to int) and the item's chip,
			// telling the device where to flash the received data.
			result = I2cCommand.sendUpgradeFinish((int) partStart, chipID);
			if (!result) {
				closeI2cAndDeleteTempFile(compressFile, partFile);
				return result;
			}

			// Waits up to the I2C timeout from preferences for the device to report that the write
			// is done.
			int waitWriteTimeout = FastbootPreferences.getI2cTimeout();
			result = checkUpgradeStatus(file, waitWriteTimeout, i2cDelay);
			if (!result) {
				closeI2cAndDeleteTempFile(compressFile, partFile);
				return result;
			}
			// Deletes both temp files after a fully successful partition, before the next one is
			// copied and compressed.
			FileUtils.deleteFile(compressFile);
			FileUtils.deleteFile(partFile);

		}
		// 成功后发送mac地址指令
		sendCommandToSetMac();
		// Called once after the last partition with no files, to release the channel.
		closeI2cAndDeleteTempFile(null, null);
		return result;
	}

	/**
	 * Streams the compressed file in 124-byte packets. dataCount = ceil(len/124) and dataSpace =
	 * len % 124. For 300 bytes: dataCount = 3 and dataSpace = 52, so the packets carry 124, 124
	 * and 52 bytes. The short last packet is read into a fresh zeroed array, so 124 bytes are
	 * always sent with the tail zero-padded.
	 */
	private boolean sendUpgradeRun(IProgressMonitor uimonitor, boolean result,
			int i2cDelay, SubMonitor subProgressMonitor, long partStart,
			String name, File partFile, File compressFile,
			long compressFileLen, BufferedRandomAccessFile inFile)
			throws IOException {

		// (len + 123) / 124 rounds up; it is 0 only for an empty file.
		int dataCount = (int) ((compressFileLen + 124 - 1) / 124);
		int dataSpace = (int) compressFileLen % 124;
		printI2cLog(uimonitor, subProgressMonitor, partStart, name,
				compressFile, compressFileLen, dataCount);

		int totalOffset = 0;
		double rateLast = 0;
		int total = (int) compressFileLen;
		byte[] data = new byte[124];
		// 升级子包从0开始，然后0,1，2，。。。255，然后又从0开始
		int upgradeIndex = 0;
		// This branch runs only for an empty compressed file. The 124-byte read then cannot
		// succeed, so the method returns false.
		if (dataCount == 0) {
			int read = inFile.read(data, 0, data.length);
			if (read != data.length) {
				return false;
			}
			result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
			if (!result) {
				closeI2cAndDeleteTempFile(compressFile, partFile);
				return result;
			}
			upgradeIndex++;
		} else {
			for (int j = 0; j < dataCount; j++) {
				if (uimonitor.isCanceled()) {
					boolean handleCancel = handleCancel();
					if (handleCancel) {
						closeI2cAndDeleteTempFile(compressFile, partFile);
						return false;
					}
				}

				// Every packet except a short final one is 124 bytes.
				int len = 0;
				// 最后一个包可能不足一个完整的数据包
				if (j == dataCount - 1) {
					if (dataSpace == 0) {
						len = 124;
					} else {
						len = dataSpace;
						data = new byte[124];
					}
				} else {
					len = 124;
				}
				int read = inFile.read(data, 0, len);
				if (read != len) {
					return false;
				}
				// The packet index wraps from 255 to 0 so it always fits in one byte; the 257th
				// packet is sent with index 0.
				if (upgradeIndex == 256) {
					upgradeIndex = 0;
				}
				result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
				if (!result) {
					closeI2cAndDeleteTempFile(compressFile, partFile);
					return result;
				}
				// The device status is queried at every tenth index (10, 20, ..., 250); index 0
				// after a wrap is not queried. A status of -1 aborts the burn.
				if (upgradeIndex != 0 && (upgradeIndex % 10) == 0) {
					int status = I2cCommand.sendGetUpgradeStatus(i2cDelay,
							monitor);
					if (status == -1) {
						closeI2cAndDeleteTempFile(compressFile, partFile);
						returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
						return false;
					}
				}
				upgradeIndex++;
				totalOffset += len;
				received("#");
				// Progress is printed each time it gains at least one whole percent, but never at
				// 100. The caller prints the final 100% line after the loop. worked(1) per packet
				// matches the dataCount units set in printI2cLog.
				double temp = totalOffset * 100.0 / total;
				boolean needPrint = (((temp - rateLast) >= 1) && ((int) temp != 100));
				if (needPrint) {
					receivedln(" ---- " + ((int) temp) + "%");
					rateLast = temp;
				}
				subProgressMonitor.worked(1);
			}
		}
		return result;
	}

	/**
	 * Sets the sub-monitor's total to dataCount, so each packet is one unit of work.
	 */
	private void printI2cLog(IProgressMonitor uimonitor,
			SubMonitor subProgressMonitor, long partStart, String name,
			File compressFile, long compressFileLen, int dataCount) {
		uimonitor
				.setTaskName("Downloading File");
		subProgressMonitor.beginTask("Burn the " + name,
				dataCount);
		subProgressMonitor
				.setTaskName("Downloading File");
		infoln("\n[Download File by I2c]");
		try {
			infoln("file = " + compressFile.getCanonicalPath());
		} catch (IOException e) {

		}
		infoln("address = " + partStart);
		infoln("fileLength = " + compressFileLen);
	}

	/**
	 * Uses a 1-based line number in the warning when the item has no name.
	 */
	private void printWarnToPartition(int index, PartitionItem partitionItem) {
		if (partitionItem.getName() != null) {
			warningln(NLS.bind(
					Messages.PartitionBurnerWork_I2c_Not_Exist,
					partitionItem.getName()));
		} else {
			warningln(NLS.bind(
					Messages.PartitionBurnerWork_I2c_Not_Exist,
					"The Line " + (index + 1)
							+ " file"));
		}
	}

	/**
	 * Checks the last item only when it is checked and its length is -1, using checkLastPartition.
	 * On failure it reports the error and runs cleanup before returning false.
	 */
	private boolean getLastPartitionLen(List<PartitionItem> parts,
			int partsSize) {
		PartitionItem lastPartitionItem = parts.get(partsSize - 1);
		if (lastPartitionItem.isChecked()) {
			long lastPartitionLen = lastPartitionItem.getLength();
			if (lastPartitionLen == -1) {
				if (!checkLastPartition(parts)) {
					returnError(Messages.PartitionBurnerWork_GetLastPartitionLen_Fail);
					closeI2cAndDeleteTempFile(null, null);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true when no item from index 1 onward is checked. It also highlights each item it
	 * visits, up to the first checked one.
	 */
	private boolean isOnlyBurnBoot(List<PartitionItem> parts, int partsSize) {
		boolean onlyBootChecked = true;
		for (int index = 1; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);
			this.getMonitor().highlight(partitionItem);
			if (partitionItem.isChecked()) {
				onlyBootChecked = false;
				break;
			}
		}
		if (onlyBootChecked) {
			return true;
		}
		return false;
	}

	/**
	 * Used by every transfer way not handled above. The boot is burned first with burnNudeBoard,
	 * which also loads version info and block sizes. prepareToBurn then gets bootLoaded =
	 * fastboot.isChecked() so it does not download the boot again. Partitions from index 1 onward
	 * reuse one sub-monitor, and burnPart restarts its task for each one.
	 */
	private boolean burnByOtherTransferWay(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount,
			ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot)
			throws IOException, ReceiveTimeOutException {
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor,
				"", 100);
		boolean result = false;
		// Registers the JNA callbacks before any board command is sent.
		registerJnaFunction(uimonitor, UIMONITOR_100);
		// burn boot
		if (fastboot.isChecked()) {
			this.getMonitor().highlight(fastboot);
			uimonitor.setTaskName("Burn boot");
			result = burnNudeBoard(subProgressMonitor, fastboot, hasFlashTypes,
					parts, true);
			if (!result) {
				return false;
			}
			// With boot checked, a selected count of 1 means only the boot was chosen. The method
			// returns before prepareToBurn, and the caller still sets the MAC and resets.
			if (selectedPartCount == 1) {
				infoln("Partition Burning completed!");
				uimonitor.done();
				return true;
			}
		}
		// Prepare the required chips
		uimonitor
				.setTaskName("Prepare to Burn");
		// When the boot was just burned, prepareToBurn skips the boot download and block-size
		// load. It still sets up the network for burning when the transfer way needs it.
		result = prepareToBurn(fastboot.isChecked(), EventType.BURN,
				hasFlashTypes);
		if (!result) {
			returnError("Failed to Prepare for other partitions!");
			return false;
		}

		uimonitor
				.setTaskName("Burning Partitions");
		int partsSize = parts.size();
		// Index 0 is skipped because the boot was handled above.
		for (int index = 1; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);
			boolean isBootargsNeedChanged = false;
			if (!ToolUtils.isCmdLine()
					&& FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}
			if (!partitionItem.isChecked()) {
				if (isBootargsNeedChanged
						&& partitionItem.getName().equalsIgnoreCase("bootargs")) {
					warningln("Bootargs partition has not been checked, "
							+ "so the automatic update bootargs is not successful!");
				}
				continue;
			}
			switchTFTPDownloadHome(partitionItem.getFile());
			this.getMonitor().highlight(partitionItem);
			long partStart = partitionItem.getStart();
			long partLength = partitionItem.getLength();
			FlashType flashType = partitionItem.getFlashType();
			long startSector = partStart / SECTOR_SIZE;
			// 最后一个分区的长度为无穷时，最后一个分区的长度为除前面分区长度之和
			if (index == partsSize - 1 && partLength == -1) {
				partLength = getLastPartitionLen(partitionItem, partStart,
						partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}
			result = burnPart(subProgressMonitor, partitionItem, parts);
			if (!result) {
				return result;
			}
		}
		return result;
	}

	/**
	 * 烧写指定序号的分区，未勾选的分区直接跳过
	 */
	protected boolean burnEachPartForNandOrSpi(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int index) throws IOException,
			ReceiveTimeOutException {
		// Burns the single item at index: an unchecked item returns true so a caller's loop
		// carries on, and a last item with length -1 is resolved first. The bootargs warning and
		// the TFTP switch follow the same rules as the loop-based paths.
		boolean result;
		int partsSize = parts.size();
		PartitionItem partitionItem = parts.get(index);
		boolean isBootargsNeedChanged = false;
		if (!ToolUtils.isCmdLine()
				&& FastbootPreferences.isUpdateBootargsOn()) {
			isBootargsNeedChanged = true;
		}
		if (!partitionItem.isChecked()) {
			if (isBootargsNeedChanged
					&& partitionItem.getName().equalsIgnoreCase("bootargs")) {
				warningln("Bootargs partition has not been checked, "
						+ "so the automatic update bootargs is not successful!");
			}
			return true;
		}
		switchTFTPDownloadHome(partitionItem.getFile());
		this.getMonitor().highlight(partitionItem);
		long partStart = partitionItem.getStart();
		long partLength = partitionItem.getLength();
		FlashType flashType = partitionItem.getFlashType();
		long startSector = partStart / SECTOR_SIZE;
		// 最后一个分区的长度为无穷时，最后一个分区的长度为除前面分区长度之和
		if (index == partsSize - 1 && partLength == -1) {
			partLength = getLastPartitionLen(partitionItem, partStart,
					partLength, flashType, startSector);
			if (partLength == -1) {
				return false;
			}
		}
		result = burnPart(SubMonitor.convert(uimonitor, "", 100),
				partitionItem, parts);
		return result;
	}

	/**
	 * First runs the bootrom handshake over USB. With boot checked, it downloads the boot over USB
	 * and flashes it with burnbootByUSBNonNude. Otherwise it only loads version info and block
	 * sizes. The loop then burns items from index 1 without switching the TFTP folder.
	 */
	private boolean burnPartsByUSBNonNudeForNandOrSpi(
			IProgressMonitor uimonitor, List<PartitionItem> parts,
			int selectedPartCount, ArrayList<FlashType> hasFlashTypes,
			PartitionItem fastboot) throws IOException, ReceiveTimeOutException {
		boolean result = false;
		// Every later USB step depends on this handshake, so a failure here ends the burn.
		result = bootromByNonNude(uimonitor);
		if (!result) {
			return false;
		}
		if (fastboot.isChecked()) {
			result = downloadBootByUSB(uimonitor, fastboot.getFile(),
					burner.getBurnContext().getTransferWay());
			if (!result) {
				return false;
			}
			this.burnbootByUSBNonNude(SubMonitor.convert(uimonitor,
					"", 100), selectedPartCount, hasFlashTypes,
					fastboot);
		} else {
			if (this.loadVersionInfo(burner.getBurnContext().getTransferWay())) {
				this.loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
			} else {
				// CA platforms continue with a warning when version info cannot be loaded; every
				// other platform stops.
				if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
					this.loadBlockSizes(hasFlashTypes, fastboot.getChipID(),
							false);
					warningln("Warning: Failed to load version info!");
				} else {
					returnError("Failed to load version info!");
					return false;
				}
			}
		}
		uimonitor
				.setTaskName("Burning Partitions");
		int partsSize = parts.size();
		for (int index = 1; index < partsSize; index++) {
			PartitionItem partitionItem = parts.get(index);
			boolean isBootargsNeedChanged = false;
			if (!ToolUtils.isCmdLine()
					&& FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}
			if (!partitionItem.isChecked()) {
				if (isBootargsNeedChanged
						&& partitionItem.getName().equalsIgnoreCase("bootargs")) {
					warningln("Bootargs partition has not been checked, "
							+ "so the automatic update bootargs is not successful!");
				}
				continue;
			}
			this.getMonitor().highlight(partitionItem);
			long partStart = partitionItem.getStart();
			long partLength = partitionItem.getLength();
			FlashType flashType = partitionItem.getFlashType();
			long startSector = partStart / SECTOR_SIZE;
			// 最后一个分区的长度为无穷时，最后一个分区的长度为除前面分区长度之和
			if (index == partsSize - 1 && partLength == -1) {
				partLength = getLastPartitionLen(partitionItem, partStart,
						partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}
			result = burnPart(SubMonitor.convert(uimonitor, "",
					UIMONITOR_100), partitionItem, parts);
			if (!result) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Runs only the boot stage of a NAND/SPI burn and leaves the partition loop to the caller. On
	 * USBNonNude, series 4 chips open USB directly (30000 ms timeout) instead of the bootrom
	 * handshake. Every other transfer way burns the boot with burnNudeBoard and then readies the
	 * board with prepareToBurn.
	 */
	protected boolean burnbootForNandOrSpi(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount,
			ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		boolean result = false;
		if (curTransferWay == TransferWay.USBNonNude) {
			if (FastbootView.isChipBranchSeries4()) {
				boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor,
						30000L, curTransferWay,
						BurnConfig.getUsbSerialNumber());
				if (!openUsbResult) {
					returnError("Failed to open usb!");
					infoln("Failed to open usb!");
					return false;
				}
			} else {
				result = bootromByNonNude(uimonitor);
				if (!result) {
					return false;
				}
			}
			if (fastboot.isChecked()) {
				result = downloadBootByUSB(uimonitor, fastboot.getFile(),
						burner.getBurnContext().getTransferWay());

				if (!result) {
					return false;
				}
				this.burnbootByUSBNonNude(SubMonitor.convert(uimonitor,
						"", 100), selectedPartCount,
						hasFlashTypes, fastboot);
			} else {
				if (this.loadVersionInfo(burner.getBurnContext()
						.getTransferWay())) {
					this.loadBlockSizes(hasFlashTypes, fastboot.getChipID(),
							false);
				} else {
					if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
						this.loadBlockSizes(hasFlashTypes, fastboot.getChipID(),
								false);
						warningln("Warning: Failed to load version info!");
					} else {
						returnError("Failed to load version info!");
						return false;
					}
				}
			}
		} else {
			// burn boot
			if (fastboot.isChecked()) {
				this.getMonitor().highlight(fastboot);
				uimonitor.setTaskName("Burn boot");
				result = burnNudeBoard(SubMonitor.convert(uimonitor,
						"", UIMONITOR_100), fastboot,
						hasFlashTypes, parts, true);
				if (!result) {
					return false;
				}
				if (selectedPartCount == 1) {
					infoln("Partition Burning completed!");
					uimonitor.done();
					return true;
				}
			}
			// Prepare the required chips
			uimonitor
					.setTaskName("Prepare to Burn");
			result = prepareToBurn(fastboot.isChecked(), EventType.BURN,
					hasFlashTypes);
			if (!result) {
				returnError("Failed to Prepare for other partitions!");
				return false;
			}
		}
		return result;
	}

	/**
	 * Checks that the board's reported boot mode matches the boot item's flash type, then checks
	 * the boot length against the block size. It rounds the file size up to whole blocks and
	 * flashes with bootBurn, passing the partition and write lengths as hex strings.
	 */
	private boolean burnbootByUSBNonNude(SubMonitor subProgressMonitor,
			int selectedPartCount, ArrayList<FlashType> hasFlashTypes,
			PartitionItem fastboot) throws ReceiveTimeOutException, IOException {
		this.getMonitor().highlight(fastboot);
		uimonitor.setTaskName("Burn boot");
		FlashType flashType = fastboot.getFlashType();
		subProgressMonitor
				.setTaskName("Loading Version Info");
		// get version_info
		if (this.loadVersionInfo(burner.getBurnContext().getTransferWay())) {
			// A non-null boot mode that differs from the item's flash type means the board booted
			// from another medium, so the burn stops.
			FlashType bootMode = this.loadBootMode();
			if (bootMode != null && flashType != bootMode) {
				returnError(NLS.bind(
						Messages.ERROR_INFO_Invalid_Mode_And_RealMode,
						bootMode.name()));
				return false;
			}
			subProgressMonitor.worked(5);
			subProgressMonitor
					.setTaskName("Loading Block Size");
			// get block_info
			this.loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
			subProgressMonitor.worked(5);
		} else {
			if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
				subProgressMonitor.worked(5);
				subProgressMonitor
						.setTaskName("Loading Block Size");
				// get block_info
				this.loadBlockSizes(hasFlashTypes, fastboot.getChipID(), false);
				subProgressMonitor.worked(5);
				warningln("Warning: Failed to load version info!");
			} else {
				returnError("Failed to load version info!");
				return false;
			}
		}

		// For SPI, the length check is skipped when the SPI block size is 0; the zero check below
		// then reports it.
		long uLength = fastboot.getLength();
		if (FlashType.spi == flashType && 0 != getSpiBlockSize()
				&& uLength % getSpiBlockSize() != 0) {
			String error = "Please check partition length of '"
					+ fastboot.getName()
					+ "'!(should be "
					+ getSpiBlockSize()
					+ " * n)";
			returnError(error);
			return false;
		}
		long blockSize = 0;
		// NAND in page mode uses the page size as the write unit instead of the erase block size.
		if (FlashType.spi == flashType) {
			blockSize = getSpiBlockSize();
		} else {
			blockSize = getNandBlockSize();
			if (this.isPage()) {
				blockSize = this.getPageSize();
			}
		}
		if (0 == blockSize) {
			returnError("Invalid "
					+ flashType.name()
					+ " flash block size!");
			return false;
		}
		if (uLength % blockSize != 0) {
			String error = "Please check partition length of '"
					+ fastboot.getName()
					+ "'!(should be "
					+ blockSize
					+ " * n)";
			returnError(error);
			return false;
		}
		long fileSize = fastboot.getFile().length();
		long writeLength = 0;
		// Rounds up to whole blocks. For example, block 131072 and file 300000: 300000/131072 = 2,
		// so 3 × 131072 = 393216 bytes are written.
		if (fileSize % blockSize != 0) {
			writeLength = (blockSize * (fileSize / blockSize + 1));
		} else {
			writeLength = fileSize;
		}
		if (!this.bootBurn(SubMonitor.convert(uimonitor, "", 20),
				flashType, Long.toHexString(uLength),
				Long.toHexString(writeLength), fastboot.getChipID())) {
			returnError("Failed to burn fastboot partition!");
			return false;
		}

		if (selectedPartCount == 1) {
			infoln("Partition Burning completed!");
			uimonitor.done();
			return true;
		}
		return true;
	}

	/**
	 * Readies a board for partition work. When bootLoaded is false, it downloads the boot first:
	 * through programmerDownload if the device supports the lib bootrom, otherwise through
	 * bootDownload on NonCA or programmerDownload on CA. It then starts the UDP and USB fastboot
	 * transfer ways and loads chip0 block sizes. The device setting is cast to UnknownDevice, so
	 * any other setting type throws ClassCastException.
	 */
	public boolean prepareToBurn(boolean bootLoaded, EventType eventType,
			ArrayList<FlashType> hasFlashTypes) throws IOException,
			ReceiveTimeOutException {
		boolean result = true;
		if (!bootLoaded) {
			if (((UnknownDevice) burner
					.getBurnContext()
					.getDeviceSetting()).isSupportBurnByLibBootrom()) {
				if (!programmerDownload(null,
						((AbstractBurner) this.burner).getProgrammerFile())) {
					returnError("Failed to download fastboot!");
					return false;
				}
			} else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					result = bootDownload(null);
				} else {
					result = programmerDownload(null,
							((AbstractBurner) this.burner).getProgrammerFile());
				}
				if (!result) {
					returnError("Failed to Download Boot!");
					return false;
				}
			}
			// 启动Fastboot_Udp
			if (!startFastbootUdpTransferWay(uimonitor, burner.getBurnContext()
					.getTransferWay())) {
				return false;
			}
			// 启动Fastboot_USB
			if (!startFastbootUsbTransferWay(uimonitor, burner.getBurnContext()
					.getTransferWay())) {
				return false;
			}
			this.loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
		}
		// The network is set up only for BURN and UPLOAD, so erase runs without it.
		if (EventType.BURN == eventType || EventType.UPLOAD == eventType) {
			TransferWay transferWay = this.burner.getBurnContext()
					.getTransferWay();
			if (isNeedSetupNet(transferWay)) {
				return result && this.setupNetwork(transferWay);
			}
		}
		return result;
	}

	/**
	 * Downloads the boot into the board, runs the SBL check, loads version info and block sizes,
	 * rounds the write length and flashes the boot through burnFastboot. For the block size, SPI
	 * uses the SPI size and NAND uses the NAND size, or the page size in page mode unless
	 * isFastboot is set. Any other flash type keeps 0 and fails the size check. The sub-monitor is
	 * closed in finally.
	 */
	public boolean burnNudeBoard(SubMonitor subProgressMonitor,
			PartitionItem first, ArrayList<FlashType> hasFlashTypes,
			List<PartitionItem> parts, boolean isFastboot) throws IOException,
			ReceiveTimeOutException {
		try {
			subProgressMonitor.beginTask("", UIMONITOR_100);
			subProgressMonitor
					.setTaskName("Downloading Boot");
			// The I2C timer spans from here, across boot download and block-size loading, to
			// logEnd below. burnByI2c prints it afterwards.
			if (this.i2cTimeLogger != null && first.getFile() != null) {
				this.i2cTimeLogger.logStart("Download boot via I2C", first
						.getFile().length());
			}
			// 下载boot
			this.setFlashType(first.getFlashType());
			String bootPath = first.getFile().getPath();
			if (((UnknownDevice) burner
					.getBurnContext()
					.getDeviceSetting()).isSupportBurnByLibBootrom()) {
				if (!programmerDownload(SubMonitor.convert(subProgressMonitor,
						"", 75), bootPath,
						((AbstractBurner) this.burner).getProgrammerFile(),
						parts)) {
					returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
					returnError("Failed to download fastboot!");
					return false;
				}
			} else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (!this.bootDownload(SubMonitor.convert(
							subProgressMonitor, "", 75), bootPath)) {
						returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
						returnError("Failed to download fastboot!");
						return false;
					}
				} else {
					if (!this.programmerDownload(
							SubMonitor
									.convert(subProgressMonitor,
											"", 75), bootPath,
							((AbstractBurner) this.burner)
									.getProgrammerFile(), parts)) {
						returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
						returnError("Failed to download fastboot!");
						return false;
					}
				}
			}
			// The task name is set on the top-level monitor field, not on the sub-monitor
			// argument.
			uimonitor.setTaskName("Check SBL");
			boolean result = burnSBL(uimonitor, parts,
					((AbstractBurner) this.burner).getProgrammerFile());
			if (!result) {
				return result;
			}

			FlashType flashType = first.getFlashType();
			subProgressMonitor
					.setTaskName("Loading Version Info");
			// get version_info
			if (this.loadVersionInfo(burner.getBurnContext().getTransferWay())) {
				FlashType bootMode = this.loadBootMode();
				if (bootMode != null && flashType != bootMode) {
					returnError(NLS.bind(
							Messages.ERROR_INFO_Invalid_Mode_And_RealMode,
							bootMode.name()));
					return false;
				}
				subProgressMonitor.worked(5);
				subProgressMonitor
						.setTaskName("Loading Block Size");
				// get block_info
				this.loadBlockSizes(hasFlashTypes, first.getChipID(), isFastboot);
				subProgressMonitor.worked(5);
			} else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
					subProgressMonitor.worked(5);
					subProgressMonitor
							.setTaskName("Loading Block Size");
					// get block_info
					this.loadBlockSizes(hasFlashTypes, first.getChipID(),
							isFastboot);
					subProgressMonitor.worked(5);
					warningln("Warning: Failed to load version info!");
				} else {
					returnError("Failed to load version info!");
					return false;
				}
			}
			// The boot partition length must be a whole number of blocks, and its file is padded
			// up to whole blocks when written.
			long uLength = first.getLength();
			long blockSize = 0;
			if (FlashType.spi == flashType) {
				blockSize = getSpiBlockSize();
			} else if (FlashType.nand == flashType) {
				blockSize = getNandBlockSize();
				if (this.isPage() && !isFastboot) {
					blockSize = this.getPageSize();
				}
			}
			if (0 == blockSize) {
				returnError("Invalid "
						+ flashType.name()
						+ " flash block size!");
				return false;
			}
			if (uLength % blockSize != 0) {
				String error = "Please check partition length of '"
						+ first.getName()
						+ "'!(should be "
						+ blockSize
						+ " * n)";
				returnError(error);
				return false;
			}
			long fileSize = first.getFile().length();
			long writeLength = 0;
			// Rounds up to whole blocks. For example, block 65536 and file 100000 give 2 × 65536 =
			// 131072 bytes.
			if (fileSize % blockSize != 0) {
				writeLength = (blockSize * (fileSize / blockSize + 1));
			} else {
				writeLength = fileSize;
			}
			if (i2cTimeLogger != null) {
				i2cTimeLogger.logEnd();
			}
			if (flashTimeLogger != null) {
				flashTimeLogger.logStart(first.getFile().getName(),
						writeLength);
			}
			if (!burnFastboot(subProgressMonitor, first, writeLength, parts)) {
				return false;
			}
			if (flashTimeLogger != null) {
				flashTimeLogger.logEnd();
			}
			return true;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * When serial is supported, the boot is flashed by burnPart like any partition, after network
	 * setup and a TFTP switch if the transfer way needs them. Otherwise bootBurn writes it with
	 * the hex partition length and the rounded write length.
	 */
	private boolean burnFastboot(SubMonitor subProgressMonitor,
			PartitionItem first, long writeLength, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		if (FastbootView.isSupportSerial()) {
			TransferWay transferWay = burner.getBurnContext().getTransferWay();
			if (isNeedSetupNet(transferWay)) {
				if (!setupNetwork(transferWay)) {
					returnError("Failed to set net work!");
					return false;
				}
				switchTFTPDownloadHome(first.getFile());
			}
			if (!this.burnPart(subProgressMonitor, first, parts)) {
				returnError("Failed to burn fastboot!");
				return false;
			}
		} else {
			FlashType flashType = first.getFlashType();
			long uLength = first.getLength();
			if (!this.bootBurn(SubMonitor.convert(subProgressMonitor,
					"", 15), flashType,
					Long.toHexString(uLength), Long.toHexString(writeLength),
					first.getChipID())) {
				returnError("Failed to burn fastboot partition!");
				return false;
			}
		}
		return true;
	}

	/**
	 * burn partition
	 */
	private boolean burnPart(SubMonitor subProgressMonitor,
			PartitionItem partitionItem, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {

		// Burns one item. A bootargs rewrite may swap in a temp file, and block sizes are loaded
		// lazily. The write length is the file size rounded to blocks, and the partition length
		// must be block-aligned. The split size comes from the command-line constant or the USB
		// split preference, rescaled for yaffs. The file goes to burnSmallFile when it fits in one
		// split and to burnLargeFile otherwise.
		try {

			String partitionName = partitionItem.getName() == null ? ""
					: partitionItem.getName();
			subProgressMonitor.beginTask("", UIMONITOR_100);
			subProgressMonitor.setTaskName("Partition " + partitionName);

			this.getMonitor().highlight(partitionItem);
			long partStart = 0;
			partStart = partitionItem.getStart();
			long partitionLength = partitionItem.getLength();
			long writeLenght = partitionLength;
			FlashType flashType = partitionItem.getFlashType();

			FileSystem fileSystem = partitionItem.getFileSystem();
			File itemFile = null;
			boolean isBootargsNeedChanged = false;
			if (!ToolUtils.isCmdLine()
					&& FastbootPreferences.isUpdateBootargsOn()) {
				isBootargsNeedChanged = true;
			}
			// The bootargs rewrite needs a file and the update preference in the GUI. A null
			// partition string aborts the burn of this item.
			if (isBootargsNeedChanged
					&& partitionItem.getName().equalsIgnoreCase("bootargs")
					&& partitionItem.getFile() != null) {

				tmpBootargsString = this.getBootargsPartitionString(parts,
						"soct_sfc", "soct_nand");
				if (tmpBootargsString == null) {
					return false;
				}
				itemFile = prepareReplacedBootargs(partitionItem.getFile(),
						tmpBootargsString);
			} else {
				itemFile = partitionItem.getFile();
			}
			subProgressMonitor.subTask("Prepare and Validate");
			// Block sizes are fetched only when both SPI and NAND sizes are still 0, covering
			// callers that did not run a prepare step.
			if (this.getSpiBlockSize() == 0 && this.getNandBlockSize() == 0) {
				this.loadBlockSizes(FlashType.getCurFlashTypes(parts),
						partitionItem.getChipID(), false);
			}
			// The page size (in page mode) or the NAND block size is the default unit. SPI items
			// then override it with the SPI block size.
			long blockSize = getNandBlockSize();
			if (this.isPage()) {
				blockSize = this.getPageSize();
			}
			if (FlashType.spi == flashType) {
				blockSize = getSpiBlockSize();
			}
			if (0 == blockSize) {
				returnError("Invalid "
						+ flashType.name()
						+ " flash block size!");
				return false;
			}

			long fileSize = 0;
			if (itemFile != null && itemFile.exists() && itemFile.isFile()) {
				fileSize = itemFile.length();
			} else {
				fileSize = 0;
			}
			// A missing file counts as size 0 and goes through burnSmallFile, which then only
			// erases. Example rounding: block 131072 and file 200000 give 1 × 131072 + 131072 =
			// 262144 bytes.
			if (fileSize % blockSize == 0) {
				writeLenght = fileSize;
			} else {
				writeLenght = (fileSize / blockSize) * blockSize + blockSize;
			}
			// A -1 length fails here, because -1 % blockSize is -1 in Java. A last "rest of flash"
			// item must therefore be resolved by getLastPartitionLen before burnPart runs.
			if (partitionLength % blockSize != 0) {
				String error = "Please check partition length of '"
						+ partitionItem.getName()
						+ "'!(should be "
						+ blockSize
						+ " * n)";
				returnError(error);
				return false;
			}

			subProgressMonitor.worked(2);

			long filePartSize = 0;
			if (ToolUtils.isCmdLine()) {
				filePartSize = FILE_PART_SIZE_32;
			} else {
				filePartSize = FastbootPreferences.getUsbSpliteFileSize();
			}

			// Yaffs images carry OOB bytes after each page, so the split size is scaled from raw
			// bytes to image bytes. For example, split 33554432 and block 131072 give 256 blocks.
			// Page 2048 and OOB 64 add 64 × 64 = 4096 bytes per block, so the split becomes 256 ×
			// 135168 = 34603008.
			if (fileSystem == FileSystem.yaffs) {
				long[] yaffsPageandOOBSize = getYaffsPageandOOBSize();
				long ulPageSize = yaffsPageandOOBSize[0]; // page len
				long ulOOBSize = yaffsPageandOOBSize[1]; // out of band len
				if (0 == ulPageSize || 0 == ulOOBSize) {
					returnError("Failed to get yaffs block size in Partition "
							+ partitionName + " !");
					return false;
				}
				// The yaffs write length is the raw image size, with no block rounding, because it
				// already contains the OOB data.
				writeLenght = fileSize;
				filePartSize = (filePartSize / blockSize)
						* (blockSize + (blockSize / ulPageSize) * ulOOBSize);
			}
			boolean result = true;
			// Strictly larger than one split goes the multi-part way; equal to the split still
			// goes through burnSmallFile.
			if (writeLenght > filePartSize) {
				// Large File
				if (itemFile == null) {
					returnError("Partition " + partitionName
							+ " burning failed!");
					return false;
				}
				// For CommonBurner burners, a separate worker on the same burner and UI monitor
				// does the transfer, while this worker's TFTP and burn timers are replaced. The
				// static tempFileDivisionSize and bootargsFileLen still reach that worker.
				if (burner instanceof CommonBurner) {
					PartitionBurnerWorker worker = new PartitionBurnerWorker(
							(PartitionBurner) burner);
					worker.setProgressMonitor(this.uimonitor);
					this.tftpTimeLogger = new TimeLogger();
					this.burnTimeLogger = new TimeLogger();
					result = worker.burnLargeFile(SubMonitor.convert(
							subProgressMonitor, "", 98),
							itemFile, fileSystem, flashType, filePartSize,
							partStart, partitionLength, writeLenght,
							partitionItem.getChipID());
				} else {
					result = this.burnLargeFile(SubMonitor.convert(
							subProgressMonitor, "", 98),
							itemFile, fileSystem, flashType, filePartSize,
							partStart, partitionLength, writeLenght,
							partitionItem.getChipID());
				}
			} else {
				if (burner instanceof CommonBurner) {
					PartitionBurnerWorker worker = new PartitionBurnerWorker(
							(PartitionBurner) burner);
					worker.setProgressMonitor(this.uimonitor);
					this.tftpTimeLogger = new TimeLogger();
					this.burnTimeLogger = new TimeLogger();
					result = worker.burnSmallFile(SubMonitor.convert(
							subProgressMonitor, "", 98),
							itemFile, fileSystem, flashType, partStart,
							partitionLength, writeLenght,
							partitionItem.getChipID());
				} else {
					result = this.burnSmallFile(SubMonitor.convert(
							subProgressMonitor, "", 98),
							itemFile, fileSystem, flashType, partStart,
							partitionLength, writeLenght,
							partitionItem.getChipID());
				}
			}
			if (!result) {
				returnError("Partition " + partitionName
						+ " burning failed!");
				return false;
			}
			infoln("Partition " + partitionName
					+ " burnt successfully!");
			// Only the bootargs temp file differs from the item's own file, so only that temp file
			// is removed, or scheduled for removal on exit.
			if ((itemFile != partitionItem.getFile()) && (!itemFile.delete())) {
				itemFile.deleteOnExit();
			}
			return result;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * 进行大文件分包
	 */
	private PartitionItem getPartLengthAndPartFile(
			List<PartitionItem> partitionItemList, PartitionItem item,
			int times, FileInputStream inputStream,
			long adjustedTotalWriteLength) throws IOException,
			ReceiveTimeOutException {
		// item arrives holding the source file and the split size, and leaves holding the part
		// file and its length. For yaffs, the piece numbered times is taken from the pre-split
		// list. Otherwise the next chunk of inputStream is written to a new file named
		// <name>.part<times>.
		int partLength = 0;
		File partfile = null;
		String toolPath = "";
		String partFilePath = "";
		FileSystem fileSystem = item.getFileSystem();
		File file = item.getFile();
		long filePartSize = item.getLength();
		String errorInfo = "";
		// Yaffs pieces come ready-made from SparseFileAgent, so no bytes are read from the stream
		// here.
		if (fileSystem == FileSystem.yaffs) {
			// YAFFS文件使用预先分好的包
			PartitionItem partitionItem = partitionItemList.get(times);
			partLength = (int) partitionItem.getLength();
			partfile = partitionItem.getFile();
		} else {
			// When the TFTP server is occupied, the part file stays next to the source so the
			// current TFTP folder still serves it; otherwise it goes to the install directory.
			if (this.getBurner().getBurnContext().isTftpOccupied()) {
				// 对于TFTP占用的情况, .part 文件继续放在当前路径下
				partFilePath = file.getPath() + ".part" + times;
			} else {
				// 普通情况下, .part 文件放在安装目录下
				toolPath = ToolUtils.getInstallPath();
				partFilePath = toolPath + File.separator + file.getName()
						+ ".part" + times;
			}
			// If the part file cannot be created, an empty PartitionItem is returned, and the
			// caller's null-file check turns that into a failed burn.
			partfile = new File(partFilePath);
			boolean isCreate = FileUtils.isCreateNewFile(partfile);
			if (!isCreate) {
				errorInfo = NLS.bind(Messages.AddressBurnerWorker_PartFile_Create_Failed,
						partfile.getPath());
				returnError(errorInfo);
				return new PartitionItem();
			}
			if (toolPath != null) {
				this.switchTFTPDownloadHome(partfile.getParentFile());
			}
			// Copies up to filePartSize bytes from the shared stream into the part file, so each
			// call continues where the previous chunk ended.
			partLength = writeBufferToPartFile(filePartSize, inputStream, true,
					partfile, partLength);
			// 最后一个文件小于分包大小时，按剩余的写入长度计算
			if (partLength < filePartSize) {
				// A short final chunk is given the remaining block-rounded length instead of its
				// byte count, so the padding is written too. Example: split 33554432 and rounded
				// total 70254592 give 70254592 % 33554432 = 3145728. A remainder of 0 keeps the
				// full split size.
				if (adjustedTotalWriteLength % filePartSize == 0) {
					partLength = (int) filePartSize;
				} else {
					partLength = (int) (adjustedTotalWriteLength % filePartSize);
				}
			}
		}
		item.setFile(partfile);
		item.setLength(partLength);
		return item;
	}

	/**
	 * Erases the whole partition range once (after selecting the SPI chip if needed), then loops
	 * over chunks. Each chunk gets an mw of the DDR area, a download of the part file, an unzip on
	 * compressed UART, and a write to the flash address. The write is retried while the board
	 * reports a bad block. The address then advances, and the range check guards against running
	 * past the erased area.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected boolean burnLargeFile(SubMonitor subProgressMonitor, File file,
			FileSystem fileSystem, FlashType flashType, long filePartSize,
			long start, long eraseLength, long adjustedTotalWriteLength,
			ChipID chipID) throws IOException, ReceiveTimeOutException {
		// 预计的任务个数
		int tasks = (int) (file.length() / filePartSize + 1);

		// The estimate is file length / split + 1 chunks at 100 units each, plus 5 for the erase.
		// For example, a 70 MB file with 32 MiB splits gives 3 chunks and 305 units.
		subProgressMonitor.beginTask(
				"Burning " + file.getName(),
				tasks * UIMONITOR_100 + 5);
		FileInputStream inputStream = null;
		boolean result = true;
		try {
			if (result && flashType == FlashType.spi) {
				result = sendCommand(SFCommand.getInstance(chipID));
			}
			if (result) {
				EraseCommand eraseCommand = EraseCommand.erase(flashType,
						Long.toHexString(start), Long.toHexString(eraseLength));
				TransferWay transferWay = this.getBurner().getBurnContext()
						.getTransferWay();
				// eMMC erase goes through the USB library on UsbAndSerial and non-nude transfer
				// ways; every other case sends the erase command over the text channel.
				if ((flashType == FlashType.emmc)
						&& (transferWay == TransferWay.UsbAndSerial || FastbootView
								.isSupportUsbNonNude(transferWay))) {
					infoln("\nSend command:\t " + eraseCommand.getCommand());
					result = CallLibUSBWorker.eraseFlashByUSB((int) start,
							(int) eraseLength, eraseCommand.getTimeout());
				} else {
					result = sendCommand(eraseCommand);
				}
				subProgressMonitor.worked(5);
			}
			// The stream stays null for a missing file; yaffs reads its pieces from the pre-split
			// list instead.
			if (file.exists() && file.isFile()) {
				inputStream = new FileInputStream(file);
			}
			long address = start;
			long totalLength = file.length();
			List<PartitionItem> partitionItemList = new ArrayList<PartitionItem>();
			int times = 0;
			// YAFFS分包
			if (fileSystem == FileSystem.yaffs) {
				partitionItemList = SparseFileAgent.getYaffsFileXmlList(file,
						fileSystem, address, eraseLength, getYaffsPageandOOBSize());
			}
			// && binds tighter than ||, so the loop runs while (result is true and bytes remain)
			// or while yaffs pieces are left unsent. Each pass ends with times incremented in
			// finally.
			while (result && totalLength > 0 || times < partitionItemList.size()) {
				File partfile = null;
				int partLength = 0;
				try {

					// A fresh item per chunk carries the source file and split size into
					// getPartLengthAndPartFile.
					PartitionItem item = new PartitionItem();
					item.setFile(file);
					item.setFileSystem(fileSystem);
					item.setLength(filePartSize);
					item = getPartLengthAndPartFile(partitionItemList, item,
							times, inputStream, adjustedTotalWriteLength);
					partfile = item.getFile();
					partLength = (int) item.getLength();
					if (partfile == null) {
						return false;
					}
					totalLength -= partLength;
					subProgressMonitor.worked(5);
					// 向ddr写数据
					String ddrAddress = getHexStartAddress();
					// Compressed data lands at the DDR start and is inflated to start +
					// tempFileDivisionSize, so on Uart2Compress the write reads from that second
					// address. For example, start 0x81000000 with division 0x1000000 gives
					// 0x82000000.
					String unzipAddr = Long.toHexString(tempFileDivisionSize
							+ getHexStartAddressForInt());
					if (this.getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
						ddrAddress = unzipAddr;
					}
					WriteCommand writeCommand = WriteCommand.write(flashType,
							ddrAddress, Long.toHexString(address),
							Long.toHexString(partLength));
					// The first yaffs chunk uses writeYaffs and later chunks use writeYaffsuc.
					if (fileSystem == FileSystem.yaffs) {
						if (0 == times) {
							writeCommand = WriteCommand.writeYaffs(flashType,
									ddrAddress, Long.toHexString(address),
									Long.toHexString(partLength));
						} else {
							writeCommand = WriteCommand.writeYaffsuc(flashType,
									ddrAddress, Long.toHexString(address),
									Long.toHexString(partLength));
						}
					}
					// The memset covers partLength, not just the part file's bytes, so the padded
					// tail of a short last chunk is written from cleared memory.
					subProgressMonitor.setTaskName("Sending MW command.");
					// 分包初始化的时候DDR写0
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(), Long.toHexString(partLength));
					result = sendCommand(memsetCommand);
					subProgressMonitor.worked(2);
					// 向ddr写partfile 数据
					long readFileLen = 0;
					XmodelParameter xmodelPar = new XmodelParameter(
							file.length(), readFileLen);
					result = downloadFileByTrans(subProgressMonitor, result,
							xmodelPar, partfile, 90);
					if (!result) {
						return result;
					}
					readFileLen += (long) partfile.length();
					if (result) {
						// On Uart2Compress, the downloaded compressed chunk is unzipped to
						// unzipAddr before the write. The unzip timeout is derived from the
						// division size.
						if (this.getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
							UnZipCommand unZipCommand = UnZipCommand.unzip(
									this.getHexStartAddress(), unzipAddr);
							result = sendCommand(unZipCommand.toString(),
									unZipCommand.calculateTimeOut(Long
											.toHexString(tempFileDivisionSize)));
						}
						this.burnTimeLogger.logStart(partfile.getName(),
								partLength);
						if (result) {
							result = sendCommand(writeCommand);
						}
						this.burnTimeLogger.logEnd();
					}

					// Rewrites only while the last reply contains the bad-block warning. Any other
					// failure leaves the loop with result false, and the burn ends after the part
					// file is deleted.
					int burnCount = 1;
					while (!result) {
						String returnString = this.getCurReceived();
						if (!returnString
								.contains("WARNING: block is marked as bad")) {
							break;
						}
						warningln("A block is marked as bad block, "
								+ "burning the file again,the current is the "
								+ burnCount + " times");
						subProgressMonitor.setTaskName("Writing...");
						this.burnTimeLogger.logStart(partfile.getName(),
								partLength);
						result = sendCommand(writeCommand);
						this.burnTimeLogger.logEnd();
						++burnCount;
					}
					// Bad blocks on NAND and yaffs are skipped, so the device may use more flash
					// than partLength. The address therefore advances by the length the board
					// reports. A reported 0 falls back to partLength with a warning, and -1 is an
					// error.
					if (fileSystem == FileSystem.yaffs
							|| FlashType.nand == flashType) {
						// 获取写入nand flash中的长度
						long realBurnLength = this.getRealBurnLength(eraseLength);
						if(realBurnLength == -1){
							returnError("Failed to get real burt length.");
							return false;
						}
						if (realBurnLength == 0) {
							infoln("Warning: BurnTool didn't receive the real burning length from the board, "
									+ "so please try to use the release version of the boot");
							address += partLength;
						} else {
							address += realBurnLength;
						}
					} else {
						address += partLength;
					}
					// 防护：烧写的长度不能超出擦除的范围
					if (start + eraseLength < address) {
						// The next address may not go past start + eraseLength; for example, start
						// 0x100000 with erase length 0x400000 stops at 0x500000.
						returnError(BurntLengthGreaterEraseLength);
						return false;
					}
					subProgressMonitor.worked(5);
				} finally {
					// Runs on every exit from a chunk, including early returns, so part files are
					// always removed. The input stream is closed in the outer finally.
					++times;
					if (partfile != null && partfile.exists()) {
						FileUtils.deleteFile(partfile);
					}
				}
				if (!result) {
					return result;
				}
			}
			return result;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					// nothing to do
				}
			}
			subProgressMonitor.done();
		}
	}

	/**
	 * Unlike burnLargeFile, the file goes into DDR (mw plus download) before the SPI select and
	 * erase, and is then unzipped if needed and written. The board-reported length is checked
	 * against the erase length, and bad-block replies trigger rewrites. With no valid file, only
	 * the erase runs, which clears the partition.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected boolean burnSmallFile(SubMonitor subProgressMonitor, File file,
			FileSystem fileSystem, FlashType flashType, long address,
			long eraseLength, long writeLength, ChipID chipID)
			throws IOException, ReceiveTimeOutException {

		// A null sub-monitor is treated as failure before anything is sent.
		if (subProgressMonitor == null) {
			return false;
		}
		String fileName = file != null ? file.getName() : "";
		subProgressMonitor.beginTask(
				"Burning " + fileName,
				UIMONITOR_100);
		try {
			boolean result = true;
			String hexAddress = Long.toHexString(address);
			String hexWriteLength = Long.toHexString(writeLength);
			String hexEraseLength = Long.toHexString(eraseLength);
			EraseCommand eraseCommand = EraseCommand.erase(flashType,
					hexAddress, hexEraseLength);
			// The unzip target is computed for every transfer way but only used as the write
			// source on Uart2Compress.
			String unzipAddr = Long.toHexString(tempFileDivisionSize
					+ getHexStartAddressForInt());
			String ddrAddress = this.getBurner().getBurnContext()
					.getTransferWay() == TransferWay.Uart2Compress ? unzipAddr
					: getHexStartAddress();
			// Yaffs files always use writeYaffs here, because a small file is written in one
			// piece.
			WriteCommand writeCommand = fileSystem == FileSystem.yaffs ? WriteCommand
					.writeYaffs(flashType, ddrAddress, hexAddress,
							hexWriteLength) : WriteCommand.write(flashType,
					ddrAddress, hexAddress, hexWriteLength);
			boolean validFile = file != null && file.exists() && file.isFile();
			if (validFile) {
				subProgressMonitor.setTaskName("Sending MW command.");
				MWCommand memsetCommand = MWCommand.mwAddress(
						getHexStartAddress(), hexWriteLength);
				result = sendCommand(memsetCommand);
				subProgressMonitor.worked(2);
				if (result) {
					XmodelParameter xmodelPar = new XmodelParameter(file
							.length(), 0);
					result = downloadFileByTrans(subProgressMonitor, result,
							xmodelPar, file, 95);
					if (!result) {
						return result;
					}
				}
			}
			if (result && flashType == FlashType.spi) {
				result = sendCommand(SFCommand.getInstance(chipID));
				subProgressMonitor.worked(1);
			}
			TransferWay transferWay = this.getBurner().getBurnContext()
					.getTransferWay();
			if (result) {
				subProgressMonitor.setTaskName("Erasing...");
				// The USB erase applies only to eMMC on UsbAndSerial or non-nude; every other case
				// sends the erase over the text channel.
				boolean isUsbAndSerialAndNonNude = transferWay == TransferWay.UsbAndSerial
						|| FastbootView.isSupportUsbNonNude(transferWay);
				if (isUsbAndSerialAndNonNude
						&& flashType == FlashType.emmc) {
					infoln("\nSend command:\t " + eraseCommand.getCommand());
					result = CallLibUSBWorker.eraseFlashByUSB((int) address,
							(int) eraseLength, eraseCommand.getTimeout());
				} else {
					result = sendCommand(eraseCommand);
				}
			}
			subProgressMonitor.worked(1);
			if (result && validFile) {
				// Runs only after a successful erase and only when a file was downloaded.
				if (transferWay == TransferWay.Uart2Compress) {
					UnZipCommand unZipCommand = UnZipCommand.unzip(
							this.getHexStartAddress(), unzipAddr);
					result = sendCommand(unZipCommand.toString(),
							unZipCommand.calculateTimeOut(Long
									.toHexString(tempFileDivisionSize)));
				}
				if (burnTimeLogger != null && file != null) {
					burnTimeLogger.logStart(file.getName(), writeLength);
				}
				subProgressMonitor.setTaskName("Writing...");
				if (result) {
					result = sendCommand(writeCommand);
				}
				if (burnTimeLogger != null) {
					burnTimeLogger.logEnd();
				}
			}

			// Only a successful burn is checked. A board-reported length larger than the erased
			// range is reported as an error.
			if (result) {
				long realBurnLength = this.getRealBurnLength(eraseLength);
				if (realBurnLength > eraseLength) {
					returnError(BurntLengthGreaterEraseLength);
					return false;
				}
			}
			// Reached with result false from any earlier step. Only a reply containing the
			// bad-block warning triggers another write; any other reply ends the loop.
			int burnCount = 1;
			while (!result) {
				String returnString = getCurReceived();
				if (!returnString.contains("WARNING: block is marked as bad")) {
					break;
				}
				warningln("A block is marked as bad block, "
						+ "burning the file again,the current is the "
						+ burnCount + " times");
				if (burnTimeLogger != null && file != null) {
					burnTimeLogger.logStart(file.getName(), writeLength);
				}
				subProgressMonitor.setTaskName("Writing...");
				result = sendCommand(writeCommand);
				if (burnTimeLogger != null) {
					burnTimeLogger.logEnd();
				}
				++burnCount;
			}
			return result;
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * Stores the total time on the monitor event, prints the TFTP timer only for transfer ways
	 * that use the network, closes the burn timer and prints the total in milliseconds.
	 */
	private void printLog(long burnStartTime) {
		long burnTotalTime = System.currentTimeMillis() - burnStartTime;
		String burnTotalTimeStr = calculateBurnTotalTime(burnTotalTime);
		this.getMonitor().getEvent().setTotalBurnTime(burnTotalTimeStr);
		TransferWay transferWay = this.getBurner().getBurnContext()
				.getTransferWay();
		if (isNeedSetupNet(transferWay)) {
			getMonitor().println(tftpTimeLogger.exportLog("TFTP Transfer"));
		}
		burnTimeLogger.logEnd();
		getMonitor().println(
				"\nTotal Burn Time: " + burnTotalTime + " ms");
	}

	/**
	 * Sets the monitor from the uimonitor field rather than from the uiMonitor parameter, and
	 * returns false without contacting the board.
	 */
	public boolean upload(IProgressMonitor uiMonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uimonitor);

		return false;
	}

	/**
	 * 分区擦除直接遍历，checked为true则擦除对应分区
	 */
	public boolean erase(IProgressMonitor uiMonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		// Erases each checked item. Total work is (selected + 2) × 100 units; for example, 3
		// selected give 500, with 100 for board init and 100 per partition. USBNonNude uses the
		// bootrom handshake and version info. Every other transfer way uses prepareToBurn with
		// ERASE, which downloads the boot but sets up no network.
		ToolStatistics.INSTANCE.logUsage(
				"BurnTool",
				"Erase Partition",
				"ChipName: "
						+ burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		// 输出打印到Log文件的调试信息
		String versionInfo = this
				.getVersionInfo("Erase Partition");
		CallLibJTAGWorker.printDebugInfo(versionInfo);

		setProgressMonitor(uiMonitor);

		registerJnaFunction(uiMonitor, UIMONITOR_100);
		int selected = 0;
		int totalWork = 0;

		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;
			}
		}
		totalWork = (selected + 2) * UIMONITOR_100;

		uiMonitor.beginTask("", totalWork);
		boolean bRet = true;

		uiMonitor.setTaskName("Init Board");
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				FlashType flashType = partitionItem.getFlashType();
				if (!hasFlashTypes.contains(flashType)) {
					hasFlashTypes.add(flashType);
				}
			}
		}
		// The version-info fallback is the same as in the burn paths: CA warns and continues,
		// other platforms stop.
		if (this.getBurner().getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			bRet = this.bootromByNonNude(uimonitor);
			if (!bRet) {
				return false;
			}
			// get version_info
			if (this.loadVersionInfo(this.burner.getBurnContext()
					.getTransferWay())) {
				this.loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
			} else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
					this.loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
					warningln("Warning: Failed to load version info!");
				} else {
					returnError("Failed to load version info!");
					return false;
				}
			}
		} else {
			bRet = this.prepareToBurn(false, EventType.ERASE, hasFlashTypes);
			if (!bRet) {
				return false;
			}
		}
		uiMonitor.worked(UIMONITOR_100);

		uiMonitor.setTaskName("Erase Partitions");
		int partsSize = parts.size();
		for (int index = 0; index < partsSize; index++) {
			PartitionItem part = parts.get(index);
			if (!part.isChecked()) {
				continue;
			}
			this.getMonitor().highlight(part);
			String partitionName = part.getName() == null ? "" : part.getName();
			uiMonitor.subTask("Partition: " + partitionName);
			long partLength = part.getLength();
			FlashType flashType = part.getFlashType();
			long partStart = part.getStart();
			long startSector = partStart / SECTOR_SIZE;
			// A -1 length on the last item is resolved to the remaining flash; a -1 result stops
			// the erase.
			if ((index == partsSize - 1) && partLength == -1) {
				partLength = this.getLastPartitionLen(part, partStart,
						partLength, flashType, startSector);
				if (partLength == -1) {
					return false;
				}
			}

			// SPI needs the chip selected with sf before each erase. A failed select leaves bRet
			// false, so the erase below is skipped and the failure is reported.
			if (FlashType.spi == flashType) {
				bRet = sendCommand(SFCommand.getInstance(part.getChipID()));
			}
			if (bRet) {
				bRet = sendCommand(EraseCommand.erase(flashType,
						Long.toHexString(partStart), Long
								.toHexString(partLength)));
			}
			if (!bRet) {
				returnError("Failed to Erase " + partitionName
						+ " Partition!");
				// On the first failed partition the board is reset and the remaining items are
				// left untouched.
				sendResetCommand();
				return false;
			}
			infoln("Partition " + partitionName
					+ " Erased successfully!");

			uiMonitor.worked(UIMONITOR_100);
		}

		TransferWay transferWay = this.getBurner().getBurnContext()
				.getTransferWay();
		boolean isResetJtag = (FastbootView
				.isChipBranchSeries2() || FastbootView
				.isChipBranchSeries0())
				&& (transferWay == TransferWay.JTAG
						|| transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial);
		if (!isResetJtag) {
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		}

		return bRet;
	}

	/**
	 * 擦除整个flash
	 */
	public boolean eraseAll(IProgressMonitor uiMonitor,
			List<PartitionItem> children) throws IOException,
			ReceiveTimeOutException {
		// Erases the entire NAND with one command when getinfo reports a size. It then erases the
		// whole SPI flash once for each chip id found in children. Both SPI and NAND block sizes
		// are loaded, whatever the table contains. The same JTAG rule as burn decides whether
		// reset is sent on success.
		ToolStatistics.INSTANCE.logUsage("BurnTool",
				"Erase All By Partition",
				"ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		// 输出打印到Log文件的调试信息
		String versionInfo = this.getVersionInfo("Erase All By Partition");
		CallLibJTAGWorker.printDebugInfo(versionInfo);

		setProgressMonitor(uiMonitor);

		registerJnaFunction(uiMonitor, UIMONITOR_100);
		boolean bRet = true;
		int totalWork = UIMONITOR_100;
		uiMonitor.setTaskName("Init Board");
		uiMonitor.beginTask("", totalWork);
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		hasFlashTypes.add(FlashType.spi);
		hasFlashTypes.add(FlashType.nand);
		if (this.burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			bRet = this.bootromByNonNude(uimonitor);
			if (!bRet) {
				return false;
			}
			// get version_info
			if (this.loadVersionInfo(this.burner.getBurnContext()
					.getTransferWay())) {
				this.loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
			} else {
				if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
					this.loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
					warningln("Warning: Failed to load version info!");
				} else {
					returnError("Failed to load version info!");
					return false;
				}
			}
		} else {
			bRet = this.prepareToBurn(false, EventType.ERASE, hasFlashTypes);
			if (!bRet) {
				return false;
			}
		}
		uiMonitor.worked(10);
		uiMonitor.setTaskName("Erase Partitions");
		// A size of 0 (failed query or no NAND) skips the NAND erase and leaves bRet true.
		long nandSpaceSize = this.getNandSpaceSize();
		if (nandSpaceSize != 0 && nandSpaceSize > 0) {
			EraseCommand eraseCommand = eraseAllCommand(nandSpaceSize,
					this.burner.getBurnContext().getDeviceSetting());
			bRet = sendCommand(eraseCommand);
		}

		ArrayList<ChipID> existChipIDInParts = null;
		// SPI erasing is tied to the chip ids used by the table's items; a null list skips the SPI
		// stage.
		existChipIDInParts = ChipID.getExistChipIDInParts(children);
		if (existChipIDInParts != null) {
			for (ChipID chipID : existChipIDInParts) {
				// The SPI size is queried on every pass, before sf selects that chip. Each chip is
				// erased from 0 for the reported size, and a failure on one chip skips the rest.
				long spiSpaceSize = this.getSpiSpaceSize();
				if (bRet && spiSpaceSize != 0 && spiSpaceSize > 0) {
					bRet = sendCommand(SFCommand.getInstance(chipID));
					if (bRet) {
						bRet = sendCommand(EraseCommand
								.erase(FlashType.spi, Long.toHexString(0),
										Long.toHexString(spiSpaceSize)));
					}
					uiMonitor.worked(30);
				}
			}
		}
		if (bRet) {
			infoln("Erase all partitions successfully!");
			TransferWay transferWay = this.getBurner().getBurnContext()
					.getTransferWay();
			boolean isResetJtag = (FastbootView
					.isChipBranchSeries2() || FastbootView
					.isChipBranchSeries0())
					&& (transferWay == TransferWay.JTAG
							|| transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial);
			if (!isResetJtag) {
				String resetCommand = "reset";
				sendCommandNoReturnValue(resetCommand);
			}
			uiMonitor.worked(UIMONITOR_100);
			return bRet;
		} else {
			returnError("Failed to Erase all partitions!");
			return false;
		}
	}

	// 生成eraseall命令
	public static EraseCommand eraseAllCommand(long nandSpaceSize,
			IDeviceSetting iDeviceSetting) {
		// Static so callers can build the command without a worker. It erases from NAND offset 0
		// unless the UnknownDevice setting asks for a whole-chip erase. The timeout is computed
		// from the NAND size passed as a decimal string.
		String eraseAllCommand = "nand erase 0";

		boolean isEraseChip = false;
		if (iDeviceSetting instanceof UnknownDevice) {
			isEraseChip = ((UnknownDevice) iDeviceSetting).getIsEraseChip();
		}
		if (isEraseChip) {
			eraseAllCommand = "nand erase.chip";
		}
		EraseCommand eraseCommand = new EraseCommand(eraseAllCommand);
		eraseCommand.setTimeout(EraseCommand.calTimeout(
				String.valueOf(nandSpaceSize), FlashType.nand));
		return eraseCommand;
	}

	/**
	 * Computes the space left after partStart on the flash, stores it in the item and returns it;
	 * -1 means failure. eMMC and UFS measure from the sector-aligned start. NAND and SPI use
	 * getinfo capacity minus start, but only when that difference is positive. Any other flash
	 * type, or a start at or past capacity, keeps the incoming -1.
	 */
	protected long getLastPartitionLen(PartitionItem partitionItem,
			long partStart, long partLength, FlashType flashType,
			long startSector) throws IOException, ReceiveTimeOutException {
		long resultLength = partLength;
		if (flashType == FlashType.emmc || flashType == FlashType.ufs) {
			long neMMCCapacity = geteMMCSpaceSize(flashType);
			if (0 == neMMCCapacity) {
				String errorInfo = "Failed to get eMMC capacity!";
				if (flashType == FlashType.ufs) {
					errorInfo = "Failed to get ufs capacity!";
				}
				warningln(errorInfo);
				return -1;
			}
			// For example, capacity 7818182656 with start sector 2048 gives 7818182656 − 1048576 =
			// 7817134080.
			resultLength = neMMCCapacity - startSector * SECTOR_SIZE;
		} else if (flashType == FlashType.nand) {
			long nParCapacity = getNandParSpaceSize();
			if (nParCapacity == 0) {
				warningln("Failed to get Parttition capacity!");
				return -1;
			}
			// For example, NAND capacity 134217728 with start 83886080 gives 50331648.
			if (nParCapacity - partStart > 0) {
				resultLength = nParCapacity - partStart;
			}
		} else if (flashType == FlashType.spi) {
			// The SPI chip must be selected before getinfo so the capacity reported belongs to
			// this item's chip.
			boolean result = sendCommand(SFCommand.getInstance(partitionItem
					.getChipID()));
			if (!result) {
				return -1;
			}
			long nParCapacity = getSpiParSpaceSize();
			if (nParCapacity == 0) {
				warningln("Failed to get Parttition capacity!");
				return -1;
			}
			if (nParCapacity - partStart > 0) {
				resultLength = nParCapacity - partStart;
			}
		}
		// Logs and stores the value even when it is still -1, so the item keeps -1 in that case.
		warningln("All Parttition remain space"
				+ resultLength
				+ " Bytes allotted to last partition!");
		partitionItem.setLength(resultLength);
		return resultLength;
	}

	/**
	 * Finds the folder to serve files from. It is the parent of the first checked item with a
	 * file; for BURN that file must exist as a regular file, otherwise the item is skipped. If
	 * none qualifies, the parent of any item's file is used, and null is returned for an empty
	 * list or when no item has a file.
	 */
	public File getHome(List<PartitionItem> parts, EventType eventType) {
		if (parts.size() == 0) {
			return null;
		}
		/* 找出选中的第一个分区文件 */
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				File file = partitionItem.getFile();
				if (file != null) {
					if (eventType == EventType.BURN) {
						if (file.exists() && file.isFile()) {
							return file.getParentFile();
						}
						continue;
					}
					return file.getParentFile();
				}
			}
		}
		for (PartitionItem partitionItem : parts) {
			File file = partitionItem.getFile();
			if (file != null) {
				return file.getParentFile();
			}
		}
		return null;
	}

	/**
	 * Sends the same getinfo nand query as getNandSpaceSize. Returns 0 when the command fails,
	 * which callers treat as an error.
	 */
	private long getNandParSpaceSize() throws IOException,
			ReceiveTimeOutException {
		if (!sendCommand("getinfo nand")) {
			return 0;
		}
		String received = getCurReceived();
		return WorkerUtility.ReceiveHelper.getChipSize(received);
	}

	/**
	 * Parses the getinfo spi reply with the generic chip-size parser; a failed command gives 0.
	 */
	private long getSpiParSpaceSize() throws IOException,
			ReceiveTimeOutException {
		if (!sendCommand("getinfo spi")) {
			return 0;
		}
		String received = getCurReceived();
		return WorkerUtility.ReceiveHelper.getChipSize(received);
	}

	/**
	 * get the information of chip space total
	 */
	protected long getNandSpaceSize() throws IOException,
			ReceiveTimeOutException {
		if (!sendCommand("getinfo nand")) {
			return 0;
		}
		String received = getCurReceived();
		long result = WorkerUtility.ReceiveHelper.getChipSize(received);
		return result;
	}

	/**
	 * Chip branch series 7 replies need a different parser, whose result replaces the generic one.
	 */
	protected long getSpiSpaceSize() throws IOException,
			ReceiveTimeOutException {
		if (!sendCommand("getinfo spi")) {
			return 0;
		}
		String received = getCurReceived();
		long result = WorkerUtility.ReceiveHelper.getChipSize(received);
		if (FastbootView.isChipBranchSeries7()) {
			result = WorkerUtility.ReceiveHelper
					.getChipBranchSeries7ChipSize(received);
		}
		return result;
	}

	/**
	 * 获取指定flash的总容量。
	 *
	 * @param flashType
	 *            : flash类型可以在FlashType类中查看，如果flash类型为空则默认按emmc Flash处理
	 */
	protected long geteMMCSpaceSize(FlashType flashType) throws IOException,
			ReceiveTimeOutException {
		// 发送获取mmc capacity命令，默认按emmc处理
		String infocmd = "mmcinfo";
		// The query command depends on the flash type: mmcinfo by default and for null, ufsinfo
		// for UFS, nvme info for SSD. The reply parser is chosen separately: SSD uses the MB
		// parser, UsbAndSerial and non-nude use the [EOT](OK) parser, and the rest read the
		// Capacity line. Every failure returns 0.
		if (flashType != null) {
			if (flashType == FlashType.ufs) {
				infocmd = "ufsinfo";
			} else if (flashType == FlashType.ssd) {
				infocmd = "nvme info";
			}
		}
		if (!sendCommand(infocmd)) {
			warningln("Failed to send command " + infocmd + ".  ");
			return 0;
		}
		String received = this.getCurReceived();
		if (flashType != null && flashType == FlashType.ssd) {
			// nvme的处理方式
			return getCapacityBySsd(infocmd, received);
		}
		TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
		if (transferWay == TransferWay.UsbAndSerial
				|| FastbootView.isSupportUsbNonNude(transferWay)) {
			// nonnude 或者 UsbAndSerial的处理方式
			return getCapacityByUsbAndSerial(infocmd, received);
		}
		// 普通emmc和ufs的处理方式
		return getCapacityByEmmc(infocmd, received);
	}

	// for nonnude
	private long getCapacityByUsbAndSerial(String infocmd, String received) {
		// Takes the text between "[EOT](OK)" and the last '.' in the reply. For example,
		// "...[EOT](OK) 7818182656." parses to 7818182656. A value that does not parse is logged
		// and gives 0.
		String key = "[EOT](OK)";
		int startIndex = received.indexOf(key);
		if (startIndex == -1) {
			warningln(infocmd + ":" + received);
			warningln("[EOT](OK): " + startIndex);
			return 0;
		}
		startIndex += key.length();
		int endIndex = received
				.lastIndexOf(".");
		if (endIndex == -1) {
			warningln("." + startIndex);
			return 0;
		}
		String strCapacity = received.substring(startIndex, endIndex);
		long capacityValue = 0;
		try {
			capacityValue = Long.parseLong(strCapacity.trim());
		} catch (NumberFormatException numberFormatException) {
			warningln(Messages.EmmcComposite_Capacity_Error);
		}

		return capacityValue;
	}

	// 非UsbAndSerial、非nonnude方式下emmc和ufs容量的获取方式
	private long getCapacityByEmmc(String infocmd, String received) {
		// The "Capacity: " search starts after the "High Capacity: " key, so it finds the next
		// Capacity line instead of matching inside "High Capacity". For example, "High Capacity:
		// Yes\r\nCapacity: 7818182656\r\n" gives 7818182656.
		String key = "High Capacity: ";
		int startIndex = received.indexOf(key);
		if (startIndex == -1) {
			warningln(infocmd + ":" + received);
			warningln("High Capacity: " + startIndex);
			return 0;
		}
		startIndex += key.length();
		key = "Capacity: ";
		startIndex = received.indexOf(key, startIndex);
		if (startIndex == -1) {
			warningln("Capacity: " + startIndex);
			return 0;
		}
		startIndex += key.length();
		int endIndex = received.indexOf("\r\n", startIndex);
		if (endIndex == -1) {
			warningln("\r\n" + endIndex);
			return 0;
		}
		String strCapacity = received.substring(startIndex, endIndex);
		long capacityValue = 0;
		try {
			capacityValue = Long.parseLong(strCapacity.trim());
		} catch (NumberFormatException numberFormatException) {
			warningln(Messages.EmmcComposite_Capacity_Error);
		}

		return capacityValue;
	}

	private long getCapacityBySsd(String infocmd, String received) {
		// Reads the number between "Capacity: " and "MB" as a double, truncates it to whole MB and
		// converts to bytes. For example, "Capacity: 1024.5 MB" gives 1024 × 1048576 = 1073741824.
		// A parse error gives 0.
		String key = "Capacity: ";
		int startIndex = received.indexOf(key);
		if (startIndex == -1) {
			warningln(infocmd + ":" + received);
			warningln("Capacity: " + startIndex);
			return 0;
		}
		int endIndex = received
				.indexOf("MB", startIndex);
		if (endIndex == -1) {
			warningln("\r\n" + endIndex);
			return 0;
		}

		String strCapacity = received.substring(
				startIndex + key.length(),
				endIndex).trim();
		long capacityValue = 0;
		try {
			capacityValue = (long) Double.parseDouble(strCapacity);
		} catch (NumberFormatException numberFormatException) {
			warningln(Messages.EmmcComposite_Capacity_Error);
		}
		receivDebugInfo(key + capacityValue);
		return capacityValue * 1024 * 1024;
	}

	/**
	 * The file holds a 4-byte CRC followed by NUL-separated strings. The first string beginning
	 * with "bootargs" has its mtdparts spec replaced with newString. The strings up to the first
	 * empty one are rejoined and copied over the bytes from offset 4. The CRC is recomputed into
	 * bytes 0-3, and the whole buffer is written to bootargs.temp in the same folder. Any I/O or
	 * encoding error returns the input file unchanged.
	 */
	private File prepareReplacedBootargs(File inputFile, String newString) {
		getMonitor().infoln("\nReplace 'mtdparts' definition in bootargs partition.");
		getMonitor().info("With new string: ");
		getMonitor().warnln(newString);

		// 读取分区文件的第4个字节，判断第4个字节到末尾是否包含“bootargs=”，若有，则进行替换
		// 转换成字符串，按照“\0”符号进行分割，检查是否有bootargs=开头的字符串
		// 此处开始替换bootargs的各分区
		String strLines = null;
		byte[] dstBytes = null;
		RandomAccessFile randFile = null;
		try {
			// Files shorter than the 4-byte header are returned as they are.
			byte[] content = FileUtils.readAllBytes(inputFile.getCanonicalPath());
			if (content.length < 4) {
				return inputFile;
			}
			byte[] strBytes = BytesUtils.genSubBytes(content, 4, content.length - 4);
			strLines = (new String(strBytes, System.getProperty("file.encoding")));
			// Java's split drops trailing empty strings, so the NUL padding at the end of the file
			// yields no extra entries.
			String lines[] = strLines.split("\0");
			int targetLineIndex = -1;
			String targetLine = null;
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].startsWith("bootargs".toLowerCase())) {
					targetLine = lines[i];
					targetLineIndex = i;
					break;
				}
			}
			if ((targetLine == null) || (targetLineIndex == -1)) {
				return inputFile;
			}

			// Without an mtdparts entry in the bootargs string, nothing is replaced.
			int mtdpartsStart = targetLine.indexOf("mtdparts");
			if (mtdpartsStart == -1) {
				return inputFile;
			}
			String other = "(others)";
			String sdCard = "(sdcard)";
			int otherLen = other.length();
			int sdCardLen = sdCard.length();
			String mtdpartsTitleString = targetLine.substring(mtdpartsStart);
			int partsLengthEmpty = mtdpartsTitleString.indexOf(" ");
			int partsLengthOther = mtdpartsTitleString.indexOf(other);
			int partsLengthSdCard = mtdpartsTitleString.indexOf(sdCard);
			int mtdpartsLength = -1;
			// The old spec ends after "(others)" (newString then gets ",-(others)" appended), else
			// after "(sdcard)", else at the first space, else at the end of the string. For
			// example, in "mtdparts=soct_sfc:1M(boot),-(others) mem=64M" the replaced span ends
			// after "(others)" and " mem=64M" is kept.
			if (partsLengthOther != -1) {
				newString = newString.concat(",-(others)");
				mtdpartsLength = partsLengthOther + otherLen;
			} else if (partsLengthSdCard != -1) {
				mtdpartsLength = partsLengthSdCard + sdCardLen;
			} else if (partsLengthEmpty != -1) {
				mtdpartsLength = partsLengthEmpty;
			} else {
				mtdpartsLength = mtdpartsTitleString.length();
			}
			if (mtdpartsLength == -1) {
				return inputFile;
			}
			StringBuilder newTargetString = new StringBuilder();
			newTargetString.append(targetLine.substring(0, mtdpartsStart));
			newTargetString.append(newString);
			newTargetString.append(targetLine.substring(mtdpartsStart + mtdpartsLength));
			lines[targetLineIndex] = newTargetString.toString();

			// 拼接到第一个空行为止
			StringBuilder strToWrite = new StringBuilder();
			// The rejoined text stops at the first empty string, and each kept string gets its NUL
			// terminator back.
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].length() == 0) {
					break;
				}
				strToWrite.append(lines[i]);
				strToWrite.append("\0");
			}
			// 进行替换
			dstBytes = strToWrite.toString().getBytes(System.getProperty("file.encoding"));
			// The CRC range ends at the bootargs file length that getBootargsPartitionString
			// recorded. burnPart calls it just before this method. The buffer length does not
			// change, so bytes beyond the new text keep their old values and are included in the
			// CRC.
			int len = (int) bootargsFileLen;
			BytesUtils.copyBytes(content, dstBytes, 4, 0, dstBytes.length);
			// 进行crc校验
			ZlibCRC32 crc32 = new ZlibCRC32();
			crc32.update(content, 4, len - 4);
			int crcValue = (int) crc32.getValue();
			// The CRC is stored least significant byte first; for example, 0x12345678 is stored as
			// 78 56 34 12.
			content[0] = (byte) (crcValue & 0xff);
			content[1] = (byte) (crcValue >> 8);
			content[2] = (byte) (crcValue >> 16);
			content[3] = (byte) (crcValue >> 24);
			// 将数据写入到bootargs.temp中,注意文件路径
			String parentFolder = inputFile.getParent();
			// A file with no parent folder gets its temp file at the root.
			if (parentFolder == null) {
				parentFolder = "/";
			}
			String tempFileName = parentFolder + "/bootargs.temp";
			File tempFile = new File(tempFileName);
			// An existing temp file is deleted first, or scheduled for deletion on exit if that
			// fails, before it is opened for writing.
			if ((tempFile.exists()) && (!tempFile.delete())) {
				tempFile.deleteOnExit();
			}
			randFile = new RandomAccessFile(tempFile, "rw");
			randFile.seek(0);
			randFile.write(content);
			return new File(tempFileName);
		} catch (UnsupportedEncodingException e) {
			// Encoding and I/O errors both fall back to the original file, so the partition is
			// burned without the rewrite.
			return inputFile;
		} catch (IOException e) {
			return inputFile;
		} finally {
			try {
				if (randFile != null) {
					randFile.close();
				}
			} catch (IOException e) {
				return inputFile;
			}
		}
	}

	/**
	 * 替换emmc各类型的bootargs内容
	 */
	protected File prepareEmmcReplacedBootargs(File inputFile, String newString) {
		// Does the same rewrite as prepareReplacedBootargs for eMMC. The device's eMMC type
		// decides whether the mtdparts or the blkdevparts entry is replaced. NO_EMMC_TYPE finds no
		// entry and returns the input file.
		int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.getEmmcType();
		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
			getMonitor().infoln("\nReplace 'mtdparts' definition in bootargs partition.");
		} else if (emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE.ordinal()) {
			getMonitor().infoln("\nReplace 'blkdevparts' definition in bootargs partition.");
		}
		getMonitor().info("With new string: ");
		getMonitor().warnln(newString);

		// 读取分区文件的第4个字节，判断第4个字节到末尾是否包含“bootargs=”，若有，则进行替换
		// 转换成字符串，按照“\0”符号进行分割，检查是否有bootargs=开头的字符串
		String strLines = null;
		byte[] dstBytes = null;
		RandomAccessFile randFile = null;
		try {
			byte[] content = FileUtils.readAllBytes(inputFile.getCanonicalPath());
			if (content.length < 4) {
				return inputFile;
			}
			byte[] strBytes = BytesUtils.genSubBytes(content, 4, content.length - 4);
			strLines = (new String(strBytes, System.getProperty("file.encoding")));
			// Trailing empty strings are dropped by split, just as in the mtdparts variant.
			String lines[] = strLines.split("\0");
			int targetLineIndex = -1;
			String targetLine = null;
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].startsWith("bootargs".toLowerCase())) {
					targetLine = lines[i];
					targetLineIndex = i;
					break;
				}
			}
			if ((targetLine == null) || (targetLineIndex == -1)) {
				// 在eMMC升级时，若bootargs为空，不用对source进行文件进行替换和在bootargs末尾添加内容
				return inputFile;
			}
			// The search key follows the eMMC type; any other type value leaves partsStart at -1.
			int partsStart = -1;
			if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
				// emmc已烧写过，已分区
				partsStart = targetLine.indexOf("mtdparts");
			} else if (emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE.ordinal()) {
				// emmc未烧写过，未分区
				partsStart = targetLine.indexOf("blkdevparts");
			}
			if (partsStart == -1) {
				return inputFile;
			}
			String other = "(others)";
			String sdCard = "(sdcard)";
			int otherLen = other.length();
			int sdCardLen = sdCard.length();
			String partsTitleString = targetLine.substring(partsStart);
			int partsLengthEmpty = partsTitleString.indexOf(" ");
			int partsLengthOther = partsTitleString.indexOf(other);
			int partsLengthSdCard = partsTitleString.indexOf(sdCard);
			int partsLength = -1;
			// The order differs from the mtdparts variant: a space is checked before "(sdcard)",
			// so a spec followed by other arguments ends at the first space.
			if (partsLengthOther != -1) {
				newString = newString.concat(",-(others)");
				partsLength = partsLengthOther + otherLen;
			} else if (partsLengthEmpty != -1) {
				partsLength = partsLengthEmpty;
			} else if (partsLengthSdCard != -1) {
				partsLength = partsLengthSdCard + sdCardLen;
			} else {
				partsLength = partsTitleString.length();
			}
			if (partsLength == -1) {
				return inputFile;
			}
			StringBuilder newTargetString = new StringBuilder();
			newTargetString.append(targetLine.substring(0, partsStart));
			newTargetString.append(newString);
			newTargetString.append(targetLine.substring(partsStart
					+ partsLength));
			lines[targetLineIndex] = newTargetString.toString();

			// 拼接所有行
			StringBuilder strToWrite = new StringBuilder();
			// Unlike the mtdparts variant, every remaining string is rejoined, including empty
			// ones in the middle, each followed by a NUL.
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].length() == 0) {
				}
				strToWrite.append(lines[i]);
				strToWrite.append("\0");
			}

			// 进行替换
			dstBytes = strToWrite.toString().getBytes(System.getProperty("file.encoding"));

			// The CRC again covers bytes 4 up to the stored bootargs file length and is written
			// least significant byte first.
			int len = (int) bootargsFileLen;
			BytesUtils.copyBytes(content, dstBytes, 4, 0, dstBytes.length);
			// 进行crc校验
			ZlibCRC32 crc32 = new ZlibCRC32();
			crc32.update(content, 4, len - 4);
			int crcValue = (int) crc32.getValue();

			content[0] = (byte) (crcValue & 0xff);
			content[1] = (byte) (crcValue >> 8);
			content[2] = (byte) (crcValue >> 16);
			content[3] = (byte) (crcValue >> 24);

			// 将数据写入到bootargs.temp中,注意文件路径
			String parentFolder = inputFile.getParent();
			if (parentFolder == null) {
				parentFolder = "/";
			}
			String tempFileName = parentFolder + "/bootargs.temp";
			File tempFile = new File(tempFileName);
			if ((tempFile.exists()) && (!tempFile.delete())) {
				tempFile.deleteOnExit();
			}
			randFile = new RandomAccessFile(tempFile, "rw");
			randFile.seek(0);
			randFile.write(content);
			return new File(tempFileName);
		} catch (UnsupportedEncodingException e) {
			return inputFile;
		} catch (IOException e) {
			return inputFile;
		} finally {
			try {
				if (randFile != null) {
					randFile.close();
				}
			} catch (IOException e) {
				return inputFile;
			}
		}
	}

	/**
	 * Builds a string such as
	 * "mtdparts=soct_sfc:<size>(boot),...;soct_nand:<size>(rootfs),-(data)". A section is emitted
	 * only when its id is non-empty and the table has at least one item of that flash type. Null
	 * is returned when both ids are empty or a size cannot be formatted.
	 */
	private String getBootargsPartitionString(List<PartitionItem> parts,
			String spiMtdId, String nandMtdId) {
		if ((spiMtdId == null || spiMtdId.length() == 0)
				&& (nandMtdId == null || nandMtdId.length() == 0)) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("mtdparts=");
		int spiCount = 0;
		int nandCount = 0;
		// Counts SPI and NAND items over the whole table, checked or not.
		for (PartitionItem pi : parts) {
			if (pi.getFlashType() == FlashType.spi) {
				spiCount += 1;
			}
			if (pi.getFlashType() == FlashType.nand) {
				nandCount += 1;
			}
		}
		// The SPI section lists every item that is not NAND, so items of other flash types appear
		// here too.
		if (spiMtdId != null && spiMtdId.length() > 0 && spiCount > 0) {
			sb.append(spiMtdId + ":");
			int writeCount = 0;
			for (PartitionItem part : parts) {
				if (part.getFlashType() == FlashType.nand) {
					continue;
				}
				String partSize = "-";
				// A negative length (the -1 "rest of flash" marker) is written as "-".
				if (part.getLength() > -1) {
					partSize = StringUtils.getStorageSizeString(part.getLength());
				}
				if (partSize == null) {
					return null;
				}
				// 获取bootargs分区的长度
				if (part.getName().equalsIgnoreCase("bootargs")
						&& part.getFile() != null) {
					// Records the bootargs file length for the CRC step in
					// prepareReplacedBootargs.
					bootargsFileLen = part.getFile().length();
				}
				if (writeCount > 0) {
					sb.append(",");
				}
				sb.append(partSize + "(" + part.getName() + ")");
				writeCount++;
			}
			// ';' separates the two sections only when a NAND section follows.
			if (nandMtdId != null && nandMtdId.length() > 0 && nandCount > 0) {
				sb.append(";");
			}
		}
		// The NAND section lists every item that is not SPI.
		if (nandMtdId != null && nandMtdId.length() > 0 && nandCount > 0) {
			sb.append(nandMtdId + ":");
			int writeCount = 0;
			for (PartitionItem part : parts) {
				if (part.getFlashType() == FlashType.spi) {
					continue;
				}
				String partSize = "-";
				if (part.getLength() > -1) {
					partSize = StringUtils.getStorageSizeString(part.getLength());
				}
				if (partSize == null) {
					return null;
				}
				// 获取bootargs分区的长度
				if (part.getName().equalsIgnoreCase("bootargs")) {
					bootargsFileLen = part.getFile().length();
				}
				if (writeCount > 0) {
					sb.append(",");
				}
				sb.append(partSize + "(" + part.getName() + ")");
				writeCount++;
			}
		}
		return sb.toString();
	}

	/**
	 * Lists every item of the table, checked or not, with the prefix chosen by the eMMC type.
	 * NO_EMMC_TYPE gets no prefix. Also records the bootargs file length through
	 * setBootargsFileLen.
	 */
	public String getEmmcBootargsPartitionString(List<PartitionItem> parts) {
		int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
				.getEmmcType();
		StringBuilder sb = new StringBuilder();
		int writeCount = 0;
		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
			sb.append("mtdparts=soct_emmc:");
		} else if (emmcType == EMMC_TYPE_E.EMMC_NO_MBR_TYPE.ordinal()) {
			sb.append("blkdevparts=mmcblk0:");
		}
		for (PartitionItem part : parts) {
			String partSize = "-";
			if (part.getLength() > -1) {
				partSize = StringUtils.getStorageSizeString(part.getLength());
			}
			if (partSize == null) {
				return null;
			}
			// 获取bootargs分区的长度
			if (part.getName().equalsIgnoreCase("bootargs")
					&& part.getFile() != null) {
				setBootargsFileLen(part.getFile().length());
			}
			if (writeCount > 0) {
				sb.append(",");
			}
			sb.append(partSize + "(" + part.getName() + ")");
			writeCount++;

		}
		return sb.toString();
	}

	/**
	 * Only "0xFF" and "0x00" write bytes; any other fill value writes nothing.
	 */
	protected void checkDataAndWrite(String fillData,
			RandomAccessFile imagefile, int len) throws IOException {
		if (fillData.equals("0xFF")) {
			imagefile.write(BytesUtils.genBytesWithFF(len));
		} else if (fillData.equals("0x00")) {
			imagefile.write(BytesUtils.genBytesWithZero(len));
		}
	}

	/**
	 * Writes partitionLen fill bytes in 5 MiB chunks. For example, 12582912 bytes give count = 3
	 * and remainder = 2097152, so the chunks are 5 MiB, 5 MiB and 2 MiB. A length of 0 writes 0
	 * bytes.
	 */
	protected void fillDataToEmptyPart(String fillData,
			RandomAccessFile imagefile, long partitionLen) throws IOException {
		// (len + EMPTY_LEN − 1) / EMPTY_LEN rounds up to whole chunks.
		int emptyLenCount = (int) ((partitionLen + EMPTY_LEN - 1) / EMPTY_LEN);
		int emptyLenSpace = (int) (partitionLen % EMPTY_LEN);
		if (emptyLenCount == 0) {
			checkDataAndWrite(fillData, imagefile, (int) partitionLen);
		} else {
			for (int j = 0; j < emptyLenCount; j++) {
				if (j == emptyLenCount - 1) {
					if (emptyLenSpace == 0) {
						checkDataAndWrite(fillData, imagefile, EMPTY_LEN);
					} else {
						checkDataAndWrite(fillData, imagefile, emptyLenSpace);
					}
				} else {
					checkDataAndWrite(fillData, imagefile, EMPTY_LEN);
				}
			}
		}
	}

	/**
	 * Copies partfile into the image at offset with a 5 MiB buffer, reporting percent of bytes
	 * copied as progress. A missing part file writes nothing. Cancelling marks the event as
	 * user-cancelled and returns, leaving the image partly written. The sub-monitor is closed in
	 * finally.
	 */
	protected void writeToFile(SubMonitor subProgressMonitor,
			RandomAccessFile imagefile, long offset, File partfile)
			throws IOException {
		try {
			String fillData = null;
			// The fill value comes from the command-line config, or from the preference store in
			// the GUI, the same source getFillData uses.
			if (ToolUtils.isCmdLine()) {
				fillData = String.valueOf(PreferenceConfig.getImgFillData());
			} else {
				IPreferenceStore preferences = FastbootPreferences
						.getPreferenceStore();
				fillData = preferences
						.getString("vendor.burn.config.imageFill");
			}

			// Seeking first makes each part land at its own offset in the image, whatever was
			// written before it.
			imagefile.seek(offset);

			if (partfile.exists()) {
				FileInputStream in = null;
				byte[] buffer = new byte[EMPTY_LEN];
				if (fillData.equals("0xFF")) {
					buffer = BytesUtils.genBytesWithFF(EMPTY_LEN);
				}
				try {
					in = new FileInputStream(partfile);
					long totalLength = partfile.length();
					subProgressMonitor.beginTask("Writing File" + "\t"
							+ partfile.getName(), UIMONITOR_100);
					int read = -1;
					long written = 0;
					int current = 0;
					// Only the bytes actually read are written in each pass.
					while ((read = in.read(buffer)) > 0) {
						if (subProgressMonitor.isCanceled()) {
							this.getMonitor().getEvent().setUserCanceled(true);
							return;
						}
						imagefile.write(buffer, 0, read);
						written += read;
						int temp = 0;
						// An empty part file would divide by zero, so its progress stays at 0.
						if (totalLength != 0) {
							temp = (int) ((1.0 * written / totalLength) * UIMONITOR_100);
						}
						if (temp > current) {
							subProgressMonitor.worked(temp - current);
							current = temp;
						}
					}
				} catch (FileNotFoundException e) {

				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e2) {

						}
					}
					// 加快内存的释放
					buffer = null;
				}
			}
		} finally {
			subProgressMonitor.done();
		}
	}

	/**
	 * Returns the fill value from the same source writeToFile uses.
	 */
	protected String getFillData() {
		if (ToolUtils.isCmdLine()) {
			return String.valueOf(PreferenceConfig.getImgFillData());
		} else {
			IPreferenceStore preferences = FastbootPreferences
					.getPreferenceStore();
			return preferences
					.getString("vendor.burn.config.imageFill");
		}
	}

	/**
	 * The timer accessors below expose inherited TimeLogger fields so other code can read or
	 * replace them.
	 */
	public TimeLogger getZipAndPageTimeLogger() {
		return zipAndPageTimeLogger;
	}

	public TimeLogger getSpellingSparseFileLogger() {
		return spellingSparseFileLogger;
	}

	/**
	 * Holds the last string burnPart built for a bootargs rewrite.
	 */
	public String getTmpBootargsString() {
		return tmpBootargsString;
	}

	public void setTmpBootargsString(String tmpBootargsString) {
		this.tmpBootargsString = tmpBootargsString;
	}

	public TimeLogger getBurnBootTimeLogger() {
		return burnBootTimeLogger;
	}

	public void setBurnBootTimeLogger(TimeLogger burnBootTimeLogger) {
		this.burnBootTimeLogger = burnBootTimeLogger;
	}

	public TimeLogger getTftpTimeLogger() {
		return tftpTimeLogger;
	}

	public void setTftpTimeLogger(TimeLogger tftpTimeLogger) {
		this.tftpTimeLogger = tftpTimeLogger;
	}

	public TimeLogger getBurnTimeLogger() {
		return burnTimeLogger;
	}

	public void setBurnTimeLogger(TimeLogger burnTimeLogger) {
		this.burnTimeLogger = burnTimeLogger;
	}

	public TimeLogger getWaitZipTimeLogger() {
		return waitZipTimeLogger;
	}

	public void setWaitZipTimeLogger(TimeLogger waitZipTimeLogger) {
		this.waitZipTimeLogger = waitZipTimeLogger;
	}

	public TimeLogger getUnZipTimeLogger() {
		return unZipTimeLogger;
	}

	public void setUnZipTimeLogger(TimeLogger unZipTimeLogger) {
		this.unZipTimeLogger = unZipTimeLogger;
	}

	public TimeLogger getEraseTimeLogger() {
		return eraseTimeLogger;
	}

	public void setEraseTimeLogger(TimeLogger eraseTimeLogger) {
		this.eraseTimeLogger = eraseTimeLogger;
	}

	public TimeLogger getCrcLogger() {
		return crcLogger;
	}

	public void setCrcLogger(TimeLogger crcLogger) {
		this.crcLogger = crcLogger;
	}

	public void setZipAndPageTimeLogger(TimeLogger zipAndPageTimeLogger) {
		this.zipAndPageTimeLogger = zipAndPageTimeLogger;
	}

	public void setSpellingSparseFileLogger(TimeLogger spellingSparseFileLogger) {
		this.spellingSparseFileLogger = spellingSparseFileLogger;
	}

	/**
	 * Static accessors for the shared bootargs length, readable and settable without a worker
	 * instance.
	 */
	public static long getBootargsFileLen() {
		return bootargsFileLen;
	}

	public static void setBootargsFileLen(long bootargsFileLen) {
		PartitionBurnerWorker.bootargsFileLen = bootargsFileLen;
	}
}
