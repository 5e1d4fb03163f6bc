/*
 * Drives eMMC, UFS and SSD partition work on a board: burning a partition table, erasing the whole
 * eMMC, reading partitions back into files, and composing an image file on the PC. A burn first
 * brings up the boot from row 0. It then streams the later partition files through a
 * producer–consumer pair: a background thread cuts each file into chunks, gzipped when the free
 * DDR allows, and queues them. The burn thread takes the chunks in order, loads each into DDR,
 * unzips it and writes it. The queue field doubles as the stop signal; burn's finally block and
 * close both stop the thread.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.MWCommand;
import com.quanenix.burn.commands.ReadCommand;
import com.quanenix.burn.commands.UnZipCommand;
import com.quanenix.burn.commands.WriteCommand;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.model.struct.XmodelParameter;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.sparse.SparseHeader;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.GZipUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Burns, erases and uploads the eMMC/UFS partitions of a partition table and
 * builds an eMMC image file from it.
 */
public class EmmcPartitionBurnerWorker extends PartitionBurnerWorker {

	/** Size of one piece read back from the board on upload (16 MB). */
	private static final long UPLOAD_PART_SIZE = 16 * 1024 * 1024;

	/** Chunks prepared ahead of the burn, at most this many wait in the queue. */
	private static final int CHUNK_QUEUE_SIZE = 2;

	/**
	 * Size of the compressed chunks a partition file is cut into (half of the
	 * free DDR); 0 when the free DDR is too small and the chunks go uncompressed.
	 */
	protected long useCompress;

	/**
	 * Queue shared with the producer thread. It is volatile because the producer compares its own
	 * queue against it on every put and loop. Setting it to null in stopMakeZipThread, or
	 * replacing it in runMakeZipThread, is what tells the producer to quit.
	 */
	private volatile BlockingQueue<EmmcChunk> chunkQueue;

	private Thread makeZipThread;

	public EmmcPartitionBurnerWorker(EmmcBurner burner) {
		super(burner);
	}

	/**
	 * Half of the free DDR, the size of one chunk of a partition file with room
	 * left for its unpacked copy; 0 when that half is not above 32 MB.
	 */
	public static long getTempDivisionSize(long ddrFreeSize) {
		// The test is strictly greater: a free size of exactly twice FILE_BLOCK_SIZE_32 still
		// gives 0. For a free size of 2N+1, the integer halving drops the odd byte and gives N.
		// The other half is left for the unzipped copy, which burnChunk places after the
		// compressed one.
		if (ddrFreeSize / 2 > FILE_BLOCK_SIZE_32) {
			return ddrFreeSize / 2;
		}
		return 0;
	}

	/**
	 * In the GUI: records the action in the usage statistics and prints the version info.
	 */
	private void logUsage(String action) {
		if (!ToolUtils.isCmdLine()) {
			ToolStatistics.INSTANCE.logUsage("BurnTool", action,
					"ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
			ToolStatistics.INSTANCE.logToolInUse("BurnTool");
			CallLibJTAGWorker.printDebugInfo(getVersionInfo(action));
		}
	}

	@Override
	public boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		logUsage("Burn eMMC Partition");
		setProgressMonitor(uimonitor);
		registerJnaFunction(uimonitor, UIMONITOR_100);
		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}
		long burnStartTime = System.currentTimeMillis();
		getMonitor().getEvent().init(EventType.BURN);
		// Total work counts every checked row, the fastboot row included, at UIMONITOR_100 ticks
		// each. The boot and each partition take their share through a sub-monitor of that size.
		uimonitor.beginTask("Burn By Partition", getCheckedCount(parts) * UIMONITOR_100);
		// Row 0 is taken as the fastboot row, so parts must not be empty; the partition loop below
		// starts at index 1.
		PartitionItem fastboot = parts.get(0);
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		try {
			FastbootView.setStartNetwork(true);
			int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
			if (!burnbootForEmmc(transferWay, emmcType, fastboot, parts)) {
				return false;
			}
			// The network is set up only if the view's start-network flag, raised above, is still
			// set after the boot. needSetupNetwork itself passes when the transfer way needs no
			// network.
			if (FastbootView.isStartNetwork() && !needSetupNetwork(transferWay)) {
				return false;
			}
			if (fastboot.getFile() != null) {
				burnBootTimeLogger.logEnd();
			}
			// DDR free space is queried only once the boot runs on the board. A failed query gives
			// 0, which turns compression off for the whole burn.
			useCompress = getTempDivisionSize(loadDdrFreeSize(transferWay));
			// The producer starts before the loop, so chunks for the next partition are prepared
			// while the current one is written. At most CHUNK_QUEUE_SIZE chunks wait at a time.
			runMakeZipThread(uimonitor, parts, useCompress);
			uimonitor.setTaskName("Burning Partitions");
			for (int index = 1; index < parts.size(); index++) {
				if (!burnEachPartForEmmc(uimonitor, parts, index)) {
					return false;
				}
			}
			sendCommandToSetMac();
			sendResetCommand();
			infoln("Partition burnt completed!");
			return true;
		} finally {
			// Stops the producer on every way out, including early returns and exceptions, and
			// deletes any chunk files still queued.
			stopMakeZipThread();
			long burnTotalTime = System.currentTimeMillis() - burnStartTime;
			getMonitor().getEvent().setTotalBurnTime(calculateBurnTotalTime(burnTotalTime));
			printDebugTimeLogger(fastboot, burnTotalTime);
			uimonitor.done();
		}
	}

	/**
	 * Erases the whole eMMC (the eMMC tab's "Erase all").
	 */
	@Override
	public boolean erase(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		logUsage("Erase All eMMC");
		setProgressMonitor(uimonitor);
		registerJnaFunction(uimonitor, UIMONITOR_100);
		// Two halves of work: board init, then the erase.
		uimonitor.beginTask("", 2 * UIMONITOR_100);
		try {
			uimonitor.setTaskName("Init Board");
			if (!initBoardForEmmc(uimonitor, EventType.ERASE, parts)) {
				return false;
			}
			uimonitor.worked(UIMONITOR_100);
			uimonitor.setTaskName("Erase Partitions");
			long capacity = geteMMCSpaceSize(FlashType.emmc);
			if (capacity == 0) {
				returnError("Failed to get eMMC capacity!");
				return false;
			}
			// Whole-device erase: start sector 0, sector count capacity / SECTOR_SIZE, and byte
			// length capacity, each passed as a hex string.
			boolean result = sendCommand(EraseCommand.eraseEmmc("0",
					Long.toHexString(capacity / SECTOR_SIZE), Long.toHexString(capacity)));
			if (!result) {
				returnError("Failed to Erase all partitions!");
				sendResetCommand();
				return false;
			}
			infoln("Erase all partitions successfully!");
			uimonitor.worked(UIMONITOR_100);
			sendResetCommand();
			return true;
		} finally {
			uimonitor.done();
		}
	}

	/**
	 * Reads the checked partitions back from the eMMC into their files.
	 */
	@Override
	public boolean upload(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		logUsage("Upload eMMC Partition");
		setProgressMonitor(uimonitor);
		getMonitor().getEvent().init(EventType.UPLOAD);
		registerJnaFunction(uimonitor, UIMONITOR_100);
		// The extra unit of work is for the board init step that comes before the partitions.
		uimonitor.beginTask("Uploading Partitions", (getCheckedCount(parts) + 1) * UIMONITOR_100);
		try {
			uimonitor.setTaskName("Init Board");
			if (!initBoardForEmmc(uimonitor, EventType.UPLOAD, parts)) {
				return false;
			}
			uimonitor.worked(UIMONITOR_100);
			uimonitor.setTaskName("Uploading Partitions");
			for (int index = 0; index < parts.size(); index++) {
				if (!parts.get(index).isChecked()) {
					continue;
				}
				if (!uploadPartForEmmc(uimonitor, parts, index)) {
					// A failed partition still resets the board before returning false; later
					// checked rows are not tried.
					sendResetCommand();
					return false;
				}
				uimonitor.worked(UIMONITOR_100);
			}
			sendResetCommand();
			return true;
		} finally {
			uimonitor.done();
		}
	}

	/**
	 * Builds one eMMC image: every checked partition's file at its start
	 * offset, sparse images unsparsed, gaps and partition tails filled with the
	 * image fill byte.
	 */
	public boolean createImage(IProgressMonitor uiMonitor, File file, List<PartitionItem> parts, boolean call) {
		logUsage("Create eMMC Image");
		getMonitor().getEvent().init(EventType.CREATE_IMAGE);
		if (uiMonitor.isCanceled()) {
			getMonitor().getEvent().setUserCanceled(true);
			return false;
		}
		PartitionItem last = parts.get(parts.size() - 1);
		// A checked last row with length -1 (running to the end of the flash) must get a real
		// length here, before any file is touched. Without it, the image cannot be sized.
		if (last.isChecked() && last.getLength() == -1 && !checkLastPartition(parts)) {
			returnError(Messages.PartitionBurnerWork_GetLastPartitionLen_Fail);
			return false;
		}
		String fillData = getFillData();
		uiMonitor.beginTask("Creating Image", UIMONITOR_100 * parts.size());
		RandomAccessFile imageFile = null;
		try {
			imageFile = new RandomAccessFile(file, "rw");
			// Truncates an existing file, so no bytes of an earlier image survive past the new
			// end.
			imageFile.setLength(0);
			long currentPos = 0;
			for (PartitionItem part : parts) {
				if (uiMonitor.isCanceled()) {
					getMonitor().getEvent().setUserCanceled(true);
					return false;
				}
				if (!part.isChecked()) {
					continue;
				}
				getMonitor().highlight(part);
				if (!writePartToImage(uiMonitor, imageFile, part, currentPos, fillData)) {
					return false;
				}
				// The next gap is measured from this row's end, so rows are expected in ascending
				// start order. An unchecked row in between becomes part of the next gap and is
				// filled.
				currentPos = part.getStart() + part.getLength();
				uiMonitor.worked(UIMONITOR_100);
			}
			// The file ends at the last checked row's end; unchecked rows after it add nothing.
			imageFile.setLength(currentPos);
			infoln("The eMMC image generated successfully!");
			infoln(file.getCanonicalPath());
			return true;
		} catch (IOException e) {
			returnError("Failed to create the eMMC image: " + e.getMessage());
			return false;
		} finally {
			if (imageFile != null) {
				try {
					imageFile.close();
				} catch (IOException e) {
				}
			}
			uiMonitor.done();
		}
	}

	private boolean writePartToImage(IProgressMonitor uiMonitor, RandomAccessFile imageFile, PartitionItem part,
			long currentPos, String fillData) throws IOException {
		long start = part.getStart();
		long length = part.getLength();
		// Fills the gap between the previous checked row's end and this row's start. Example: a
		// previous end of 0x1000 and a start of 0x3000 fill 0x2000 bytes beginning at 0x1000.
		if (start > currentPos) {
			imageFile.seek(currentPos);
			fillDataToEmptyPart(fillData, imageFile, start - currentPos);
		}
		File partFile = part.getFile();
		long written = 0;
		if (partFile != null && partFile.isFile()) {
			File source = partFile;
			if (isSparseFile(part, partFile)) {
				// A sparse image is checked by its unsparsed size. It is then expanded to a
				// temporary raw file, which is written in its place.
				if (getSparseImageSize(partFile) > length) {
					returnError(NLS.bind(Messages.EmmcComposite_SparseFile_Over_PartSize, part.getName()));
					return false;
				}
				source = SparseFileAgent.unsparse(partFile);
				if (source == null) {
					returnError("Failed to unsparse " + partFile.getName() + "!");
					return false;
				}
				infoln(partFile.getCanonicalPath() + " unsparse image successfully!");
			} else if (partFile.length() > length) {
				returnError(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, partFile.getName()));
				return false;
			}
			try {
				writeToFile(SubMonitor.convert(uiMonitor, "", UIMONITOR_100), imageFile, start, source);
				// For a sparse image this is the unsparsed length, so the tail fill starts after
				// the expanded data.
				written = source.length();
			} finally {
				// Only the temporary unsparsed file is deleted; the user's partition file stays.
				if (source != partFile) {
					FileUtils.deleteFile(source);
				}
			}
			if (getMonitor().getEvent().isUserCanceled()) {
				return false;
			}
		}
		// Fills the rest of the row. Example: a length of 0x200000 with 0x80000 bytes written
		// fills 0x180000 bytes from start + 0x80000. A row with no file is all fill.
		imageFile.seek(start + written);
		fillDataToEmptyPart(fillData, imageFile, length - written);
		return true;
	}

	/**
	 * Starts the boot for the eMMC partitions: downloads the boot (or the
	 * programmer) and, when the fastboot partition is checked, writes it to the
	 * eMMC/UFS; then prepares the board for the other partitions.
	 */
	protected boolean burnbootForEmmc(TransferWay transferWay, int emmcType, PartitionItem fastboot,
			List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		File bootFile = fastboot.getFile();
		// With no boot to burn, the board is only prepared; on the USB non-nude way that means the
		// bootrom step.
		if (!fastboot.isChecked() || bootFile == null) {
			uimonitor.setTaskName("Prepare to Burn");
			if (!initBoardForEmmc(uimonitor, EventType.BURN, parts)) {
				returnError("Failed to Prepare for other partitions!");
				return false;
			}
			return true;
		}
		getMonitor().highlight(fastboot);
		uimonitor.setTaskName("Burn boot");
		burnBootTimeLogger.logStart(bootFile.getName(), bootFile.length());
		SubMonitor subMonitor = SubMonitor.convert(uimonitor, "", UIMONITOR_100);
		try {
			subMonitor.setTaskName("Downloading Boot");
			setFlashType(fastboot.getFlashType());
			if (!downloadBoot(subMonitor, transferWay, bootFile, parts)) {
				returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
				returnError("Failed to download fastboot!");
				return false;
			}
			if (!burnSBL(uimonitor, parts, ((AbstractBurner) burner).getProgrammerFile())) {
				return false;
			}
			subMonitor.setTaskName("Loading Version Info");
			// The boot mode the board reports must match the fastboot row's flash type. A
			// version-info failure stops the burn, except on the CA platform, where it only warns
			// and the mode check is skipped.
			if (loadVersionInfo(transferWay)) {
				FlashType bootMode = loadBootMode();
				if (bootMode != null && bootMode != fastboot.getFlashType()) {
					returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, bootMode.name()));
					return false;
				}
			} else if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
				warningln("Warning: Failed to load version info!");
			} else {
				returnError("Failed to load version info!");
				return false;
			}
			// Rounds up to whole sectors: a file one byte longer than two sectors needs three.
			long sectors = (bootFile.length() + SECTOR_SIZE - 1) / SECTOR_SIZE;
			if (!bootBurn(SubMonitor.convert(subMonitor, "", 20), fastboot.getFlashType(),
					Long.toHexString(fastboot.getLength()), Long.toHexString(sectors), fastboot.getChipID())) {
				returnError("Failed to burn fastboot partition!");
				return false;
			}
			infoln("Partition " + fastboot.getName() + " burnt successfully!");
		} finally {
			subMonitor.done();
		}
		uimonitor.setTaskName("Prepare to Burn");
		// Here prepareToBurn gets true, while the no-boot path in initBoardForEmmc passes false.
		if (!prepareToBurn(true, EventType.BURN, hasFlashTypes)) {
			returnError("Failed to Prepare for other partitions!");
			return false;
		}
		return true;
	}

	private boolean downloadBoot(SubMonitor subMonitor, TransferWay transferWay, File bootFile,
			List<PartitionItem> parts) throws IOException {
		// The USB non-nude way runs the bootrom step and then sends the boot over USB, without the
		// programmer.
		if (transferWay == TransferWay.USBNonNude) {
			return bootromByNonNude(uimonitor) && downloadBootByUSB(uimonitor, bootFile, transferWay);
		}
		// The programmer path is taken when the device supports burning by libbootrom or the
		// platform is anything other than NonCA. Both paths spend 75 of the sub-monitor's 100
		// ticks.
		boolean byProgrammer = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()
				|| burner.getBurnContext().getPlatformType() != PlatformType.NonCA;
		if (byProgrammer) {
			return programmerDownload(SubMonitor.convert(subMonitor, "", 75), bootFile.getPath(),
					((AbstractBurner) burner).getProgrammerFile(), parts);
		}
		return bootDownload(SubMonitor.convert(subMonitor, "", 75), bootFile.getPath());
	}

	private boolean initBoardForEmmc(IProgressMonitor uimonitor, EventType eventType, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		if (getBurner().getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
			return bootromByNonNude(uimonitor);
		}
		return prepareToBurn(false, eventType, FlashType.getCurFlashTypes(parts));
	}

	/**
	 * Sets up the board's network when the transfer way needs it and it is not
	 * set up yet.
	 */
	protected boolean needSetupNetwork(TransferWay transferWay) throws ReceiveTimeOutException {
		if (!isNeedSetupNet(transferWay)) {
			return true;
		}
		if (!setupNetwork(transferWay)) {
			returnError("Failed to setup network!");
			return false;
		}
		return true;
	}

	private long loadDdrFreeSize(TransferWay transferWay) {
		long ddrFreeSize = 0;
		long ddrFreeBaseAddr = 0;
		try {
			// Over UDP, the free-size reply already received is reused instead of making a new
			// query. The size and the base address are both parsed from the same text.
			String received = transferWay == TransferWay.UDP ? udpDdrFreeSizeStr : getDDRFreeParam();
			ddrFreeSize = parseLong(getDDRFreeParam(BASE_SIZE, received, transferWay));
			ddrFreeBaseAddr = parseLong(getDDRFreeParam(BASE_ADDR, received, transferWay));
		} catch (IOException | ReceiveTimeOutException e) {
		}
		// The base address the board reports replaces the frame setting's boot DDR address, unless
		// it is 0 or the product line is CAM.
		if (ddrFreeBaseAddr != 0 && frameSetting instanceof UDFrameSetting
				&& ProductLine.PRODUCTLINE.CAM != ToolUtils.getProductLine()) {
			((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(ddrFreeBaseAddr);
		}
		debugPrintln("ddrFree: " + ddrFreeSize);
		debugPrintln("baseAddr: " + ddrFreeBaseAddr);
		return ddrFreeSize;
	}

	/**
	 * Burns the partition at index, an eMMC/UFS/SSD one: its file goes in the
	 * chunks prepared by {@link #runMakeZipThread}, each moved into DDR, unzipped
	 * when compressed, and written with <code>mmc write</code> (or
	 * <code>write.ext4sp</code> for a sparse image). Unchecked partitions are
	 * skipped.
	 */
	protected boolean burnEachPartForEmmc(IProgressMonitor uimonitor, List<PartitionItem> parts, int index)
			throws IOException, ReceiveTimeOutException {
		PartitionItem item = parts.get(index);
		if (!item.isChecked()) {
			warnUncheckedBootargs(item);
			return true;
		}
		boolean result = burnPartForEmmc(uimonitor, parts, index, item);
		if (!result) {
			// Stops the producer at once, so it makes no more chunk files for partitions that will
			// not be burnt.
			stopMakeZipThread();
		}
		return result;
	}

	private boolean burnPartForEmmc(IProgressMonitor uimonitor, List<PartitionItem> parts, int index,
			PartitionItem item) throws IOException, ReceiveTimeOutException {
		getMonitor().highlight(item);
		String name = item.getName() == null ? "" : item.getName();
		FlashType flashType = item.getFlashType();
		long start = item.getStart();
		long length = getPartLength(parts, index);
		// -1 means the last row's length to the end of the flash could not be found.
		if (length == -1) {
			return false;
		}
		SubMonitor subMonitor = SubMonitor.convert(uimonitor, "Partition " + name, UIMONITOR_100);
		try {
			// With erase-before-burn on, a checked row without a file still has its range erased.
			if (!eraseBeforeBurn(flashType, start, length)) {
				returnError("Failed to Erase " + name + " Partition!");
				return false;
			}
			File file = item.getFile();
			if (file == null || !file.isFile()) {
				infoln("Partition " + name + " burnt successfully!");
				return true;
			}
			// The size is checked here after the producer has already started cutting this file.
			// On failure, its queued chunks stay until stopMakeZipThread deletes them.
			if (!checkPartFits(item, file, length)) {
				return false;
			}
			// Takes this partition's chunks in offset order until the producer's end marker, which
			// has a null file.
			while (true) {
				waitZipTimeLogger.logStart(name, 0);
				EmmcChunk chunk = takeChunk(uimonitor);
				waitZipTimeLogger.logEnd();
				// The next chunk must belong to this row. The producer queues the isChunkedPart
				// rows in table order, the same order the burn loop walks, so a different item
				// means the two lists disagree. A null chunk means cancel or an ended producer; a
				// failed marker means the producer could not cut this file.
				if (chunk == null || chunk.item != item || chunk.failed) {
					if (chunk != null) {
						FileUtils.deleteFile(chunk.file);
					}
					returnError("Partition " + name + " burning failed!");
					return false;
				}
				if (chunk.file == null) {
					break;
				}
				boolean burnt;
				try {
					// Each chunk is written at the row start plus its offset within the partition
					// file.
					burnt = burnChunk(subMonitor, chunk.file, flashType, item.getFileSystem(),
							start + chunk.offset, chunk.size, chunk.sparse, chunk.zipped);
				} finally {
					// Each chunk file is deleted after its burn, whether or not the burn
					// succeeded.
					FileUtils.deleteFile(chunk.file);
				}
				if (!burnt) {
					returnError("Partition " + name + " burning failed!");
					return false;
				}
			}
			infoln("Partition " + name + " burnt successfully!");
			return true;
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * Burns one row of a split partition table (see <code>--splitimg</code>):
	 * a gzip chunk named <code>&lt;file&gt;.&lt;partStart&gt;.&lt;offset&gt;.&lt;y|n&gt;.&lt;size&gt;.zip</code>
	 * is downloaded, unzipped in DDR and written at partStart + offset; any other
	 * file is written as it is at the row's start.
	 */
	protected boolean burnEachZipForEmmc(IProgressMonitor uimonitor, List<PartitionItem> parts, int index)
			throws IOException, ReceiveTimeOutException {
		PartitionItem item = parts.get(index);
		if (!item.isChecked()) {
			return true;
		}
		getMonitor().highlight(item);
		String name = item.getName() == null ? "" : item.getName();
		FlashType flashType = item.getFlashType();
		long start = item.getStart();
		long length = getPartLength(parts, index);
		if (length == -1) {
			return false;
		}
		if (!eraseBeforeBurn(flashType, start, length)) {
			returnError("Failed to Erase " + name + " Partition!");
			return false;
		}
		File file = item.getFile();
		if (file == null || !file.isFile()) {
			infoln("Partition " + name + " burnt successfully!");
			return true;
		}
		SubMonitor subMonitor = SubMonitor.convert(uimonitor, "Partition " + name, UIMONITOR_100);
		boolean result;
		try {
			// A split chunk carries its own address and size in its name. It skips the size check
			// against the row, which applies only to plain files.
			long[] zipInfo = parseZipName(file.getName());
			if (zipInfo != null) {
				// The address is partStart + offset from the name; for example, partStart 1048576
				// and offset 0 write at byte 1048576.
				result = burnChunk(subMonitor, file, flashType, item.getFileSystem(), zipInfo[0] + zipInfo[1],
						zipInfo[3], zipInfo[2] == 1, true);
			} else {
				if (!checkPartFits(item, file, length)) {
					return false;
				}
				boolean sparse = isSparseFile(item, file);
				long size = sparse ? getSparseImageSize(file) : file.length();
				result = burnChunk(subMonitor, file, flashType, item.getFileSystem(), start, size, sparse, false);
			}
		} finally {
			subMonitor.done();
		}
		if (!result) {
			returnError("Partition " + name + " burning failed!");
			return false;
		}
		infoln("Partition " + name + " burnt successfully!");
		return true;
	}

	/**
	 * partStart, offset, sparse (1 or 0) and size from a split chunk's name, or
	 * null when the name is not one.
	 */
	private static long[] parseZipName(String fileName) {
		// Fields are counted from the end, so dots inside the base name do no harm. Example:
		// "system.img.1048576.0.y.4096.zip" splits into 7 fields and gives {1048576, 0, 1, 4096}.
		String[] fields = fileName.split("\\.");
		int count = fields.length;
		// Needs at least six fields: base name, partStart, offset, y or n, size, and the zip
		// extension.
		if (count < 6 || !"zip".equalsIgnoreCase(fields[count - 1])) {
			return null;
		}
		String sparse = fields[count - 3];
		if (!"y".equals(sparse) && !"n".equals(sparse)) {
			return null;
		}
		try {
			return new long[] { Long.parseLong(fields[count - 5]), Long.parseLong(fields[count - 4]),
					"y".equals(sparse) ? 1 : 0, Long.parseLong(fields[count - 2]) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Moves one chunk into DDR, unzips it behind the download area when it is
	 * compressed, and writes it to the flash at the byte address.
	 */
	private boolean burnChunk(SubMonitor subMonitor, File chunkFile, FlashType flashType, FileSystem fileSystem,
			long address, long size, boolean sparse, boolean zipped) throws IOException, ReceiveTimeOutException {
		// Start of the DDR download area, parsed from its hex form.
		long dataAddress = Long.parseLong(getHexStartAddress(), HEX);
		if (zipped) {
			// A compressed chunk unzips to an address past both its own bytes and a whole
			// useCompress chunk, rounded up to a sector. Example: with useCompress 0 and a chunk
			// of two sectors plus one byte, the data goes three sectors after the download area.
			long unzipOffset = Math.max(useCompress, chunkFile.length());
			dataAddress += (unzipOffset + SECTOR_SIZE - 1) / SECTOR_SIZE * SECTOR_SIZE;
		}
		String hexDataAddress = Long.toHexString(dataAddress);
		long sectors = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
		// Only raw data with a partial last sector needs this. The fill of sectors × SECTOR_SIZE
		// bytes at the data address runs before the download and the unzip, which then overwrite
		// everything except the tail.
		if (!sparse && size % SECTOR_SIZE != 0) {
			// the tail of the last sector holds the fill byte
			if (!sendCommand(MWCommand.mwAddress(hexDataAddress, Long.toHexString(sectors * SECTOR_SIZE)))) {
				return false;
			}
		}
		switchTFTPDownloadHome(chunkFile);
		if (!downloadFileByTrans(subMonitor, true, new XmodelParameter(chunkFile.length(), 0), chunkFile, 50)) {
			return false;
		}
		if (zipped) {
			unZipTimeLogger.logStart(chunkFile.getName(), size);
			// Unzips from the download area into the data address, with a timeout worked out from
			// the unpacked size.
			UnZipCommand unZipCommand = UnZipCommand.unzip(getHexStartAddress(), hexDataAddress);
			boolean unzipped = sendCommand(unZipCommand.toString(),
					unZipCommand.calculateTimeOut(Long.toHexString(size)));
			unZipTimeLogger.logEnd();
			if (!unzipped) {
				return false;
			}
		}
		// Integer division, so a byte address off a sector boundary is rounded down to the sector
		// it falls in.
		String hexStartSector = Long.toHexString(address / SECTOR_SIZE);
		WriteCommand writeCommand = sparse
				? WriteCommand.writeeMMCSP(fileSystem, flashType, hexDataAddress, hexStartSector, Long.toHexString(sectors))
				: WriteCommand.writeeMMC(flashType, hexDataAddress, hexStartSector, Long.toHexString(sectors));
		// Having no write command for this flash or file system counts as a failed chunk.
		if (writeCommand == null) {
			return false;
		}
		subMonitor.setTaskName("Writing...");
		burnTimeLogger.logStart(chunkFile.getName(), size);
		boolean written = sendCommand(writeCommand);
		burnTimeLogger.logEnd();
		return written;
	}

	/**
	 * The partition's length; the last partition's "-" length becomes the rest
	 * of the flash. -1 on failure.
	 */
	private long getPartLength(List<PartitionItem> parts, int index) throws IOException, ReceiveTimeOutException {
		PartitionItem item = parts.get(index);
		long length = item.getLength();
		// Only the last row can have a -1 length resolved to the rest of the flash. A -1 anywhere
		// else passes through, and callers treat it as failure.
		if (index == parts.size() - 1 && length == -1) {
			length = getLastPartitionLen(item, item.getStart(), length, item.getFlashType(),
					item.getStart() / SECTOR_SIZE);
		}
		return length;
	}

	private boolean checkPartFits(PartitionItem item, File file, long length) throws IOException {
		if (isSparseFile(item, file)) {
			if (getSparseImageSize(file) > length) {
				returnError(NLS.bind(Messages.EmmcComposite_SparseFile_Over_PartSize, item.getName()));
				return false;
			}
		} else if (file.length() > length) {
			returnError(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, file.getName()));
			return false;
		}
		return true;
	}

	/**
	 * <code>mmc erase</code> of the partition when the preference
	 * "erase before burn" is on.
	 */
	private boolean eraseBeforeBurn(FlashType flashType, long start, long length)
			throws IOException, ReceiveTimeOutException {
		boolean eraseBeforeBurn = ToolUtils.isCmdLine() ? PreferenceConfig.isCmdEraseBeforeBurn()
				: FastbootPreferences.isEmmcEraseBeforeBurn();
		// Only eMMC rows are erased; UFS and SSD rows skip the erase even with the preference on.
		// The command line reads its own setting instead of the GUI preference.
		if (!eraseBeforeBurn || flashType != FlashType.emmc) {
			return true;
		}
		eraseTimeLogger.logStart("Erase 0x" + Long.toHexString(start), length);
		boolean erased = sendCommand(EraseCommand.eraseEmmc(Long.toHexString(start / SECTOR_SIZE),
				Long.toHexString(length / SECTOR_SIZE), Long.toHexString(length)));
		eraseTimeLogger.logEnd();
		return erased;
	}

	private void warnUncheckedBootargs(PartitionItem item) {
		if (!ToolUtils.isCmdLine() && FastbootPreferences.isUpdateBootargsOn()
				&& "bootargs".equalsIgnoreCase(item.getName())) {
			warningln("Bootargs partition has not been checked, "
					+ "so the automatic update bootargs is not successful!");
		}
	}

	private static boolean isChunkedPart(PartitionItem item) {
		FlashType flashType = item.getFlashType();
		File file = item.getFile();
		// Only rows that pass this test go to the producer, and burnPartForEmmc depends on the
		// same filter to match chunks to rows.
		return item.isChecked() && (flashType == FlashType.emmc || flashType == FlashType.ufs || flashType == FlashType.ssd)
				&& file != null && file.isFile();
	}

	private static boolean isSparseFile(PartitionItem item, File file) {
		// The row's file system must allow sparse burning, and the file itself must carry a sparse
		// header.
		return SparseFileAgent.isSparse(item.getFileSystem()) && SparseFileAgent.isAndroidSparseFile(file);
	}

	/** The unsparsed size of an Android sparse image. */
	private static long getSparseImageSize(File file) throws IOException {
		// The sparse file header is read from the first 28 bytes.
		byte[] headerData = new byte[28];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.readFully(headerData);
		} finally {
			in.close();
		}
		SparseHeader header = new SparseHeader();
		header.fromBytes(headerData);
		// Casting the first factor makes the multiplication long, so 4096 × 1,000,000 =
		// 4,096,000,000 does not wrap as an int product would.
		return (long) header.blk_sz * header.total_blks;
	}

	/**
	 * Starts the background thread that cuts the files of the checked
	 * eMMC/UFS/SSD partitions (after the fastboot one) into chunks of
	 * divisionSize bytes and gzips them, ahead of
	 * {@link #burnEachPartForEmmc}; sparse images are cut by the native
	 * SplitSparseFile. With divisionSize 0 the chunks have the size of a
	 * transfer part and stay uncompressed.
	 */
	protected void runMakeZipThread(final IProgressMonitor uimonitor, final List<PartitionItem> parts,
			final long divisionSize) {
		// Any earlier producer is stopped, and its queued chunks deleted, before a new queue
		// replaces it.
		stopMakeZipThread();
		final List<PartitionItem> items = new ArrayList<PartitionItem>();
		// Rows are chosen on the calling thread, from index 1 as in burn's loop, before the thread
		// starts.
		for (int index = 1; index < parts.size(); index++) {
			if (isChunkedPart(parts.get(index))) {
				items.add(parts.get(index));
			}
		}
		// Chunks are gzipped only with a nonzero division size. Otherwise they take the transfer
		// part size and stay raw: FILE_PART_SIZE_32 on the command line, or the USB split size
		// preference in the GUI.
		final boolean compress = divisionSize > 0;
		long partFileSize = ToolUtils.isCmdLine() ? FILE_PART_SIZE_32 : FastbootPreferences.getUsbSpliteFileSize();
		final long chunkSize = compress ? divisionSize : partFileSize;
		// The queue is bounded, so the producer waits once CHUNK_QUEUE_SIZE chunks are waiting,
		// which limits the temporary files on disk.
		final BlockingQueue<EmmcChunk> queue = new ArrayBlockingQueue<EmmcChunk>(CHUNK_QUEUE_SIZE);
		chunkQueue = queue;
		makeZipThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (PartitionItem item : items) {
					boolean made = makeChunks(uimonitor, parts, item, chunkSize, compress, queue);
					// After each row comes an end marker, flagged as failed when cutting the row
					// failed. The producer quits after a failed row or when it can no longer
					// queue, so later rows get no chunks.
					if (!putChunk(queue, new EmmcChunk(item, null, 0, 0, false, false, !made)) || !made) {
						return;
					}
				}
			}
		}, "eMMC chunks");
		// A daemon thread, so a producer that never finishes does not keep the JVM alive.
		makeZipThread.setDaemon(true);
		makeZipThread.start();
	}

	private boolean makeChunks(IProgressMonitor uimonitor, List<PartitionItem> parts, PartitionItem item,
			long chunkSize, boolean compress, BlockingQueue<EmmcChunk> queue) {
		File source = getBurnFile(parts, item);
		if (source == null) {
			return false;
		}
		FileInputStream in = null;
		try {
			boolean sparse = isSparseFile(item, source);
			// A sparse image larger than one chunk is split on the native side into sparse pieces.
			// Each piece's offset is the sum of the piece lengths before it.
			if (sparse && source.length() > chunkSize) {
				spellingSparseFileLogger.logStart(source.getName(), source.length());
				List<PartitionItem> pieces = SparseFileAgent.getSparseFileXmlList(chunkSize, item);
				spellingSparseFileLogger.logEnd();
				if (pieces.isEmpty()) {
					return false;
				}
				long offset = 0;
				for (PartitionItem piece : pieces) {
					if (!makeChunk(queue, item, piece.getFile(), offset, piece.getLength(), true, compress)) {
						return false;
					}
					offset += piece.getLength();
				}
				return true;
			}
			// a sparse image that fits goes whole, other files in chunkSize parts
			long partSize = sparse ? source.length() : chunkSize;
			long size = sparse ? getSparseImageSize(source) : 0;
			in = new FileInputStream(source);
			long offset = 0;
			int times = 0;
			while (offset < source.length()) {
				// Quits when stopped, replaced or cancelled, checked before each part file is
				// made.
				if (queue != chunkQueue || uimonitor.isCanceled()) {
					return false;
				}
				// Part files go next to the source when TFTP is occupied and into the install
				// folder otherwise; either way they are named after the source with .partN added.
				String partPath = getBurner().getBurnContext().isTftpOccupied() ? source.getPath()
						: ToolUtils.getInstallPath() + File.separator + source.getName();
				File partFile = new File(partPath + ".part" + times++);
				if (!FileUtils.isCreateNewFile(partFile)) {
					returnError(NLS.bind(Messages.AddressBurnerWorker_PartFile_Create_Failed, partFile.getPath()));
					return false;
				}
				zipAndPageTimeLogger.logStart(partFile.getName(), partSize);
				int partLength = writeBufferToPartFile(partSize, in, true, partFile, 0);
				// A part of zero bytes counts as failure. Raw parts record the bytes read as their
				// size, and a whole sparse image records its unsparsed size. Example: a 70 MB raw
				// file with 32 MB chunks makes parts 0, 1 and 2 at offsets 0, 32 and 64 MB, sized
				// 32, 32 and 6 MB.
				boolean made = partLength > 0
						&& makeChunk(queue, item, partFile, offset, sparse ? size : partLength, sparse, compress);
				zipAndPageTimeLogger.logEnd();
				if (!made) {
					FileUtils.deleteFile(partFile);
					return false;
				}
				offset += partLength;
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			// A substituted file, such as a bootargs copy, is deleted once its chunks are made.
			if (source != item.getFile()) {
				FileUtils.deleteFile(source);
			}
		}
	}

	/**
	 * The file to burn for the partition: in the GUI, with "update bootargs" on,
	 * the bootargs partition's file with its partition definition replaced.
	 */
	private File getBurnFile(List<PartitionItem> parts, PartitionItem item) {
		if (ToolUtils.isCmdLine() || !FastbootPreferences.isUpdateBootargsOn()
				|| !"bootargs".equalsIgnoreCase(item.getName())) {
			return item.getFile();
		}
		// The bootargs text is stored in a shared field. A null result makes this row's chunking
		// fail.
		tmpBootargsString = getEmmcBootargsPartitionString(parts);
		if (tmpBootargsString == null) {
			return null;
		}
		return prepareEmmcReplacedBootargs(item.getFile(), tmpBootargsString);
	}

	/** Gzips the file (named after its place in the partition) when compressing and queues it. */
	private boolean makeChunk(BlockingQueue<EmmcChunk> queue, PartitionItem item, File file, long offset,
			long size, boolean sparse, boolean compress) {
		File chunkFile = file;
		if (compress) {
			// The compressed file's name carries the offset and the partition start. A null result
			// is reported as low disk space, and the raw piece is deleted.
			chunkFile = GZipUtils.compress(file, true, size, sparse, offset, item.getStart());
			if (chunkFile == null) {
				returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, file));
				FileUtils.deleteFile(file);
				return false;
			}
		}
		// If the queue is stopped before the chunk gets in, its file is deleted here, because no
		// consumer will take it.
		if (!putChunk(queue, new EmmcChunk(item, chunkFile, offset, size, sparse, compress, false))) {
			FileUtils.deleteFile(chunkFile);
			return false;
		}
		return true;
	}

	private boolean putChunk(BlockingQueue<EmmcChunk> queue, EmmcChunk chunk) {
		try {
			// Offers in 200 ms slices, so a stop is noticed within about that time even while the
			// queue is full. An interrupt from stopMakeZipThread also ends the wait with false.
			while (queue == chunkQueue) {
				if (queue.offer(chunk, 200, TimeUnit.MILLISECONDS)) {
					return true;
				}
			}
		} catch (InterruptedException e) {
		}
		return false;
	}

	private EmmcChunk takeChunk(IProgressMonitor uimonitor) {
		BlockingQueue<EmmcChunk> queue = chunkQueue;
		Thread thread = makeZipThread;
		try {
			// Polls in 200 ms slices and checks for cancel each time; a null queue, meaning the
			// producer was already stopped, returns null at once.
			while (queue != null) {
				if (uimonitor.isCanceled()) {
					handleCancel();
					return null;
				}
				EmmcChunk chunk = queue.poll(200, TimeUnit.MILLISECONDS);
				if (chunk != null) {
					return chunk;
				}
				// Once the producer has ended, one last poll catches a chunk it queued just before
				// ending; a null result then means nothing more will come.
				if (thread == null || !thread.isAlive()) {
					return queue.poll();
				}
			}
		} catch (InterruptedException e) {
		}
		return null;
	}

	private void stopMakeZipThread() {
		BlockingQueue<EmmcChunk> queue = chunkQueue;
		// Cleared before the interrupt, so at its next check the producer sees that its queue is
		// stale and stops queueing.
		chunkQueue = null;
		if (makeZipThread != null) {
			makeZipThread.interrupt();
			try {
				// Waits at most five seconds. A producer still running after that is left behind,
				// but its puts fail against the stale queue.
				makeZipThread.join(5000);
			} catch (InterruptedException e) {
			}
			makeZipThread = null;
		}
		if (queue != null) {
			// Deletes the files of chunks that no one will burn.
			for (EmmcChunk chunk : queue) {
				FileUtils.deleteFile(chunk.file);
			}
			queue.clear();
		}
	}

	private boolean uploadPartForEmmc(IProgressMonitor uimonitor, List<PartitionItem> parts, int index)
			throws IOException, ReceiveTimeOutException {
		PartitionItem item = parts.get(index);
		getMonitor().highlight(item);
		String name = item.getName() == null ? "" : item.getName();
		uimonitor.subTask("Partition: " + name);
		long start = item.getStart();
		long length = getPartLength(parts, index);
		if (length == -1) {
			return false;
		}
		File file = item.getFile();
		// Pieces collect in a .tmp file and replace the target only after every piece has arrived,
		// so a failed upload leaves the existing file as it was.
		File tmpFile = new File(file.getPath() + ".tmp");
		switchTFTPDownloadHome(file);
		try {
			if (!FileUtils.isCreateNewFile(tmpFile)) {
				returnError(NLS.bind(Messages.AddressBurnerWorker_PartFile_Create_Failed, tmpFile.getPath()));
				return false;
			}
			RandomAccessFile out = new RandomAccessFile(tmpFile, "rw");
			try {
				int times = 0;
				// Example: a 40 MB partition gives pieces of 16, 16 and 8 MB in .part0 to .part2.
				// Each piece is read into the DDR download area by a sector count rounded up, then
				// fetched and appended.
				for (long offset = 0; offset < length; offset += UPLOAD_PART_SIZE) {
					long partLength = Math.min(UPLOAD_PART_SIZE, length - offset);
					File partFile = new File(file.getPath() + ".part" + times++);
					boolean result = sendCommand(ReadCommand.readMMC_0_Destination_(getHexStartAddress(),
							Long.toHexString((start + offset) / SECTOR_SIZE),
							Long.toHexString((partLength + SECTOR_SIZE - 1) / SECTOR_SIZE), item.getFlashType()))
							&& uploadByTrans(uimonitor, partLength, partFile);
					byte[] data = result ? FileUtils.readAllBytes(partFile.getPath()) : null;
					if (data != null) {
						out.write(data);
					}
					deleteTempFile(partFile);
					result = data != null;
					if (!result) {
						returnError("Failed to upload " + name + " partition!");
						return false;
					}
				}
			} finally {
				out.close();
			}
			// The assembled temp file is copied over the target, and the finally block below
			// removes the temp file in every case.
			if (!FileUtils.copy(uimonitor, tmpFile, file)) {
				returnError("Cannot operate on the destination file!");
				return false;
			}
		} finally {
			deleteTempFile(tmpFile);
		}
		infoln("Partition " + name + " uploaded successfully!");
		return true;
	}

	/**
	 * Prints the time spent in each step of the burn when debug output is on.
	 */
	protected void printDebugTimeLogger(PartitionItem fastboot, long burnTotalTime) {
		if (!ToolUtils.isDebugOn()) {
			return;
		}
		// Boot timing is printed only when a boot was burnt, and TFTP timing only for transfer
		// ways that set up the network.
		if (fastboot.isChecked() && fastboot.getFile() != null) {
			getMonitor().println(burnBootTimeLogger.exportLog("Burn Boot"));
		}
		if (isNeedSetupNet(getBurner().getBurnContext().getTransferWay())) {
			getMonitor().println(tftpTimeLogger.exportLog("TFTP Transfer"));
		}
		getMonitor().println(zipAndPageTimeLogger.exportLog("Paging And Compressing Files"));
		getMonitor().println(spellingSparseFileLogger.exportLog("Splitting Sparse Files"));
		getMonitor().println(waitZipTimeLogger.exportLog("Waiting For Compressed Files"));
		getMonitor().println(unZipTimeLogger.exportLog("Unzip"));
		getMonitor().println(eraseTimeLogger.exportLog("Erase Before Burn"));
		getMonitor().println(burnTimeLogger.exportLog("Burning Flash"));
		getMonitor().println("\nTotal Burn Time: " + burnTotalTime + " ms");
	}

	@Override
	public boolean close() {
		// Stops the producer before the base close runs.
		stopMakeZipThread();
		return super.close();
	}

	private static int getCheckedCount(List<PartitionItem> parts) {
		int count = 0;
		for (PartitionItem item : parts) {
			if (item.isChecked()) {
				count++;
			}
		}
		return count;
	}

	/** A piece of a partition file ready to burn; a null file marks the partition's end. */
	private static final class EmmcChunk {
		final PartitionItem item;
		final File file;
		/**
		 * Byte offset of this chunk inside the partition, added to the row start when it is
		 * written.
		 */
		final long offset;
		/**
		 * Bytes to write to flash: the raw bytes for plain pieces, or the unsparsed size for a
		 * whole sparse image.
		 */
		final long size;
		final boolean sparse;
		final boolean zipped;
		/**
		 * Set only on an end marker, when the producer failed to cut the row.
		 */
		final boolean failed;

		EmmcChunk(PartitionItem item, File file, long offset, long size, boolean sparse, boolean zipped,
				boolean failed) {
			this.item = item;
			this.file = file;
			this.offset = offset;
			this.size = size;
			this.sparse = sparse;
			this.zipped = zipped;
			this.failed = failed;
		}
	}
}
