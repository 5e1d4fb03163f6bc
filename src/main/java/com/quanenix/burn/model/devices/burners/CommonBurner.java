/*
 * Runs burn, erase, erase-all, upload and image creation over a partition table whose first row is
 * a fixed fastboot entry, and validates that table before each action. Burn and upload first set
 * up the progress monitor's event and the transfer path: they begin the monitor, may start a local
 * TFTP server and may open an I2C bootrom channel. They then hand the rows to a
 * CommonBurnerWorker. In the UI the work runs in an Eclipse Job with a progress dialog, plus a
 * done listener that finishes the monitor and calls closeByTrans. On the command line, burn and
 * zip burn run synchronously and return a BurnStatus code. Validation walks the rows in order and
 * keeps a running end address per flash type in fields, so each row's start is checked against the
 * rows before it.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.CrcCommand;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IErasable;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.define.IUploadable;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.monitor.CmdMonitor;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.NandImageDialog;
import com.quanenix.burn.packagers.nand.ip.NandIPCommon;
import com.quanenix.burn.serial.workers.CommonBurnerWorker;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.ui.burners.tabs.CommonTab;
import com.quanenix.burn.ui.dialog.SelectNandImageDialog;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Burner for the common partition table: it inherits the eMMC burner's plumbing and overrides the
 * table checks, the job wiring and image creation for SPI, NAND and eMMC rows.
 */
public class CommonBurner extends EmmcBurner implements ICommonBurner, IErasable, IUploadable {

	/**
	 * Static, so one value is shared by every instance of this class.
	 */
	public static boolean isSocketTransfer = false;

	/**
	 * Running end address of the SPI rows seen so far during checkOtherPart. It is seeded from the
	 * fastboot row's length and advanced by checkAddressOverlap to start + length after each
	 * checked SPI row.
	 */
	private long spiTotalLen = 0;
	/**
	 * Same running end address as spiTotalLen, kept for NAND rows.
	 */
	private long nandTotalLen = 0;
	/**
	 * Same running end address as spiTotalLen, kept for eMMC rows.
	 */
	private long emmcTotalLen = 0;
	/**
	 * Last output folder chosen for a NAND image; it presets the folder dialog the next time one
	 * opens.
	 */
	private String saveNandImgPath;

	/**
	 * Drops whatever rows the parent constructor set up and leaves a single "fastboot" row with no
	 * file system. checkTable relies on row 0 being this entry.
	 */
	public CommonBurner(BurnContext context) {
		super(context);

		getChildren().clear();
		PartitionItem fastboot = new PartitionItem();
		fastboot.setName("fastboot");// $NON-NLS-1$
		fastboot.setFileSystem(FileSystem.none);
		getChildren().add(fastboot);
	}

	/**
	 * In UI mode this schedules the burn job and returns without waiting for it. In command-line
	 * mode it initialises the monitor and the transfer path itself, then burns synchronously.
	 * errorCode is a one-element array so that burnByTransferWay can write a specific failure code
	 * into it. For example, if the worker sets RECEIVE_TIMEOUT_ERROR and returns false, the
	 * finally block keeps that code because it no longer equals SUCCESS.
	 */
	public int commonBurn(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		boolean result = false;
		final int[] errorCode = new int[1];
		errorCode[0] = BurnStatus.SUCCESS.getErrorCode();
		try {
			final FastbootEvent event = fastbootMonitor.getEvent();
			if (!ToolUtils.isCmdLine()) {
				// The job's outcome reaches the caller only through event.setSuccess inside the
				// job. result stays false on this path, so the finally block turns the returned
				// code into BURN_PARTITION_FAILED.
				Job fastbootJob = startBurnJob(fastbootMonitor, worker);
				closeBurnJobThread(fastbootMonitor, fastbootJob);
			} else {

				// These two steps repeat what burn() already did before calling here; commonBurn
				// can also be entered directly with a worker.
				boolean flag = initFastbootMonitor(fastbootMonitor, EventType.BURN);

				if (!flag) {
					return BurnStatus.NULL_POINTER_ERROR.getErrorCode();
				}

				boolean initTransferway = initTransferway(fastbootMonitor, getBurnContext(), worker);

				if (!initTransferway) {
					return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
				}

				CmdMonitor cmdMonitor = new CmdMonitor();
				// The selected-row count is passed along with the rows, presumably so the worker
				// can scale progress or stop early.
				int selectedPartCount = worker.getSelectedPartCount(children);
				result = worker.burnByTransferWay(cmdMonitor, children, selectedPartCount, errorCode);
				event.setSuccess(result);
			}
		} catch (IOException e) {
			errorCode[0] = BurnStatus.IOEXCEPTION_ERROR.getErrorCode();
		} catch (ReceiveTimeOutException e) {
			errorCode[0] = BurnStatus.RECEIVE_TIMEOUT_ERROR.getErrorCode();
		} catch (Throwable e) {
			errorCode[0] = BurnStatus.THROWABLE_ERROR.getErrorCode();
			fastbootMonitor.getEvent().setMessage(e.getMessage());
		} finally {
			// A false result with no specific code already set becomes BURN_PARTITION_FAILED, so a
			// failure is never reported as SUCCESS.
			if (!result && errorCode[0] == BurnStatus.SUCCESS.getErrorCode()) {
				errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
			}
			// Command-line runs close the transport and finish the monitor here. UI runs do both
			// in the job's done listener instead.
			if (ToolUtils.isCmdLine()) {
				closeByTrans();
			}
			if (ToolUtils.isCmdLine() && fastbootMonitor != null) {
				fastbootMonitor.finish();
			}
		}
		return errorCode[0];
	}

	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {
		boolean flag = initFastbootMonitor(fastbootMonitor, EventType.BURN);
		if (!flag) {
			return;
		}

		BurnContext context = getBurnContext();
		CommonBurnerWorker worker = getBurnerWorker();

		boolean initTransferway = initTransferway(fastbootMonitor, context, worker);

		if (!initTransferway) {
			return;
		}
		commonBurn(fastbootMonitor, worker);

	}

	@Override
	public int erase(final IFastbootProgressMonitor fastbootMonitor, CommonBurnerWorker worker) {

		if (fastbootMonitor == null) {
			return BurnStatus.NULL_POINTER_ERROR.getErrorCode();
		}

		boolean result = false;
		final int[] errorCode = new int[1];
		try {
			final FastbootEvent event = fastbootMonitor.getEvent();
			worker.setProgressMonitor(fastbootMonitor);

			CmdMonitor cmdMonitor = new CmdMonitor();
			result = worker.erase(cmdMonitor, children);
			event.setSuccess(result);

		} catch (IOException e) {
		} catch (ReceiveTimeOutException e) {
		} catch (Throwable e) {
			fastbootMonitor.getEvent().setMessage(e.getMessage());
		} finally {
			if (!result && errorCode[0] == BurnStatus.SUCCESS.getErrorCode()) {
				errorCode[0] = BurnStatus.ERASE_PARTITION_FAILED.getErrorCode();
			}
			closeByTrans();
			if (ToolUtils.isCmdLine() && fastbootMonitor != null) {
				fastbootMonitor.finish();
			}
		}
		return errorCode[0];
	}

	@Override
	public void erase(final IFastbootProgressMonitor fastbootMonitor) {

		boolean flag = initFastbootMonitor(fastbootMonitor, EventType.ERASE);
		if (!flag) {
			return;
		}

		if (fastbootMonitor == null) {
			return;
		}

		fastbootMonitor.begin();

		final CommonBurnerWorker worker = getBurnerWorker();

		final Job fastbootJob = startEarseJob(fastbootMonitor, worker);

		closeEraseJob(fastbootMonitor, worker, fastbootJob);
	}

	@Override
	public void eraseAll(final IFastbootProgressMonitor fastbootMonitor) {
		boolean flag = initFastbootMonitor(fastbootMonitor, EventType.ERASE);
		if (!flag) {
			return;
		}

		if (fastbootMonitor == null) {
			return;
		}

		fastbootMonitor.begin();

		final CommonBurnerWorker worker = getBurnerWorker();
		final Job fastbootJob = startEraseAllJob(fastbootMonitor, worker);
		closeEraseAllJob(fastbootMonitor, worker, fastbootJob);
	}

	@Override
	public void upload(final IFastbootProgressMonitor fastbootMonitor) {

		boolean flag = initFastbootMonitor(fastbootMonitor, EventType.UPLOAD);
		if (!flag) {
			return;
		}

		BurnContext context = getBurnContext();
		CommonBurnerWorker worker = getBurnerWorker();

		boolean initTransferway = initTransferway(fastbootMonitor, context, worker);

		if (!initTransferway) {
			return;
		}
		final Job job = startUploadJob(fastbootMonitor, worker);
		closeUploadThread(fastbootMonitor, job);
	}

	@Override
	public void createImage(IFastbootProgressMonitor fastbootMonitor) {

		boolean checkAndInitProgressMonitor = initFastbootMonitor(fastbootMonitor, EventType.CREATE_IMAGE);
		if (!checkAndInitProgressMonitor) {
			return;
		}

		CommonBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		FastbootEvent event = fastbootMonitor.getEvent();

		List<PartitionItem> parts = getChildren();
		if (FlashType.isOnlyEmmc(parts, FlashType.emmc)) {
			makeEmmcBurnImage(fastbootMonitor, worker, event);
		} else if (FlashType.isOnlySelectFlashType(parts, FlashType.nand)) {
			createNandImage(fastbootMonitor, parts);
		} else if (FlashType.isOnlySelectFlashType(parts, FlashType.spi)) {
			MergeBurner mergeBurner = new MergeBurner(getBurnContext());
			mergeBurner.setChildren(parts);
			mergeBurner.mergeImage(fastbootMonitor);
		}
	}

	@Override
	public CommonBurnerWorker getBurnerWorker() {
		return new CommonBurnerWorker(this);
	}

	@Override
	public ITab getTab() {
		return new CommonTab();
	}

	@Override
	public IStatus checkBeforeBurn() {

		IStatus result = checkTransferWay();
		if (!isOK(result)) {
			return result;
		}

		result = checkTable(EventType.BURN);
		if (!isOK(result)) {
			return result;
		}

		if (!ToolUtils.isCmdLine() && !isOK(checkHasSelectNullFile())) {
			return Status.CANCEL_STATUS;
		}
		
		return Status.OK_STATUS;
	}

	@Override
	public IStatus checkBeforeErase() {

		IStatus check = super.checkBeforeBurn();
		if (!isOK(check)) {
			return check;
		}

		check = checkTable(EventType.ERASE);
		if (!isOK(check)) {
			return check;
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus checkBeforeUpload() {

		IStatus validSerialPort = validSerialPort();
		if (!isOK(validSerialPort)) {
			return validSerialPort;
		}

		IStatus check = validNetConfig();
		if (!isOK(check)) {
			return check;
		}
		TransferWay transferWay = getBurnContext().getTransferWay();
		boolean isI2C = (transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom);
		boolean isUsb = (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude
				|| transferWay == TransferWay.UsbAndSerial);
		if (isI2C) {
			return error(NLS.bind(Messages.AddressComposite_Current_NotSupport_Upload, "I2C"));//$NON-NLS-1$
		} else if (isUsb) {
			return error(NLS.bind(Messages.AddressComposite_Current_NotSupport_Upload, "USB"));//$NON-NLS-1$
		}
		check = checkTable(EventType.UPLOAD);
		if (!isOK(check)) {
			return check;
		}
		return null;
	}

	@Override
	public IStatus checkCreateImage() {
		List<PartitionItem> parts = getChildren();
		if (parts.isEmpty()) {
			return null;
		}
		IStatus result = checkTable(EventType.BURN);
		if (!isOK(result)) {
			return result;
		}
		for (int i = 0; i < parts.size(); i++) {
			PartitionItem partition = children.get(i);
			
			if (partition.isChecked()) {
				FlashType flashType = partition.getFlashType();
				File file = partition.getFile();
				if (flashType == FlashType.ssd) {
					highLight(partition);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_flash_type_ssd, i + 1));
				} else if (flashType == FlashType.nand) {
					if (file == null) {
						highLight(partition);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, i + 1));
					} else if (!file.exists()) {
						highLight(partition);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i + 1));
					} else if (file.isDirectory()) {
						highLight(partition);
						return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, i + 1));
					}
				}
			}
		}

		// This scan covers every row, checked or not, so an unchecked eMMC row next to a NAND row
		// still fails as a mixed image.
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			FlashType flashType = partitionItem.getFlashType();
			if (!hasFlashTypes.contains(flashType)) {
				hasFlashTypes.add(flashType);
			}
		}
		if (hasFlashTypes.contains(FlashType.emmc) && hasFlashTypes.contains(FlashType.nand)) {
			return error(Messages.CommonComposite_Check_Burn_Image_NotSupport_Mixed);
		}

		return Status.OK_STATUS;
	}

	@Override
	public IStatus checkCreateProImage() {
		List<PartitionItem> parts = getChildren();
		if (parts.isEmpty()) {
			return null;
		}
		IStatus result = checkTable(EventType.BURN);
		if (!isOK(result)) {
			return result;
		}

		for (int i = 0; i < parts.size(); i++) {
			PartitionItem partition = children.get(i);

			if (partition.isChecked()) {
				FlashType flashType = partition.getFlashType();
				File file = partition.getFile();
				if (flashType == FlashType.nand) {
					if (file == null) {
						highLight(partition);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, i + 1));
					} else if (!file.exists()) {
						highLight(partition);
						return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i + 1));
					} else if (file.isDirectory()) {
						highLight(partition);
						return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, i + 1));
					}
				}
			}
		}

		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			FlashType flashType = partitionItem.getFlashType();
			if (!hasFlashTypes.contains(flashType)) {
				hasFlashTypes.add(flashType);
			}
		}
		if (hasFlashTypes.contains(FlashType.emmc) && (hasFlashTypes.contains(FlashType.nand) || hasFlashTypes.contains(FlashType.spi))) {
			return error(Messages.CommonComposite_Check_Burn_Image_NotSupport_Mixed);
		}

		return Status.OK_STATUS;
	}

	@Override
	protected IStatus checkTable(EventType event) {
		List<PartitionItem> parts = getChildren();

		IStatus check = checkPartSelect(parts);
		if (!isOK(check)) {
			return check;
		}

		check = checkFastbootPart(parts.get(0), event);
		if (!isOK(check)) {
			if (!ToolUtils.isCmdLine()) {
				getBurnContext().getUIAdapter().highLight(parts.get(0));
			}
			return check;
		}

		check = checkOtherPart(parts, event);
		if (!isOK(check)) {
			return check;
		}
		return Status.OK_STATUS;
	}

	@Override
	protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event) {
		FlashType[] flashTypes = FlashType.getFlashTypes(this);
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);

		long spiLastAddress = 0;
		long nandLastAddress = 0;
		long emmcLastAddress = 0;

		IStatus result = Status.OK_STATUS;
		PartitionItem fastboot = parts.get(0);

		// The totals are fields reset on every call, so two validations running at once on the
		// same burner would share them.
		spiTotalLen = 0;
		nandTotalLen = 0;
		emmcTotalLen = 0;

		long fastbootPartLen = fastboot.getLength();

		// The fastboot row's length becomes the starting total for its flash type. For example, an
		// SPI fastboot row of length 0x100000 makes an SPI row starting at 0x80000 fail in
		// checkAddressOverlap.
		if (FlashType.spi == fastboot.getFlashType()) {
			spiTotalLen = fastbootPartLen;
		} else if (FlashType.nand == fastboot.getFlashType()) {
			nandTotalLen = fastbootPartLen;
		} else if (FlashType.emmc == fastboot.getFlashType()) {
			emmcTotalLen = fastbootPartLen;
		}

		for (int i = 1; i < parts.size(); i++) {
			PartitionItem part = parts.get(i);
			if (part.isChecked()) {

				result = checkFlashAndFileSystem(i, flashTypes, fileSystems, part);
				if (result != Status.OK_STATUS) {
					return result;
				}

				result = checkStartAddressAndLen(part, parts.size(), i);
				if (result != Status.OK_STATUS) {
					return result;
				}

				result = checkAddressOverlap(i, part);
				if (result != Status.OK_STATUS) {
					return result;
				}

				long start = part.getStart();

				if (0 == part.getLength() && part.getFlashType() != FlashType.ssd) {
					highLight(part);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, i + 1));
				}

				// On chip series 8 the ascending-address checks below are skipped entirely.
				boolean isCheck = !FastbootView.isChipBranchSeries8();
				if (FlashType.spi == part.getFlashType() && isCheck) {

					if (start < spiLastAddress) {
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_, i + 1));
					}
					// A length of -1 adds nothing here, so the next row of this flash type only
					// has to start at or after this row's start.
					spiLastAddress = start + (part.getLength() == -1L ? 0 : part.getLength());
				} else if (FlashType.nand == part.getFlashType() && isCheck) {

					if (start < nandLastAddress) {
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_, i + 1));
					}
					nandLastAddress = start + (part.getLength() == -1L ? 0 : part.getLength());
				} else if (FlashType.emmc == part.getFlashType() && isCheck) {

					if (start < emmcLastAddress) {
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_, i + 1));
					}
					emmcLastAddress = start + (part.getLength() == -1L ? 0 : part.getLength());
				}

				if (part.isChecked()) {

					File file = part.getFile();
					// BURN runs checkBurn and then the start/length and file-name checks. UPLOAD
					// runs only checkUpload. ERASE skips all file checks. Any other event type
					// falls straight through to the start/length and file-name checks.
					if (EventType.BURN == event) {
						result = checkBurn(parts.size(), i, part, file);
					} else if (EventType.UPLOAD == event) {
						result = checkUpload(parts.size(), i, part, file);
						if (result != Status.OK_STATUS) {
							return result;
						}
						continue;
					} else if (EventType.ERASE == event) {
						continue;
					}

					if (result != Status.OK_STATUS) {
						return result;
					}

					result = checkStartAndLen(part, i, parts.size());
					if (result != Status.OK_STATUS) {
						return result;
					}

					result = checkNetFileNameLen(i, file);
					if (result != Status.OK_STATUS) {
						return result;
					}
				}

			}
		}

		return Status.OK_STATUS;
	}

	/**
	 * Besides resetting the event to the given type, this points the inherited worker field at the
	 * monitor. The worker created by getBurnerWorker in the callers is a separate instance and
	 * gets the monitor elsewhere.
	 */
	private boolean initFastbootMonitor(IFastbootProgressMonitor fastbootMonitor, EventType evenType) {

		if (fastbootMonitor == null) {
			return false;
		}
		fastbootMonitor.getEvent().init(evenType);
		worker.setProgressMonitor(fastbootMonitor);

		return true;
	}

	/**
	 * Builds the UI burn job and opens its progress dialog; closeBurnJobThread attaches the done
	 * listener and schedules it. A Throwable cancels the monitor, stores its message on the event
	 * and returns CANCEL_STATUS. The worker is closed in every outcome.
	 */
	private Job startBurnJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		final FastbootEvent event = fastbootMonitor.getEvent();
		Job fastbootJob = new Job("Burn By Partition") {//$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					boolean partBurn = worker.burn(monitor, children);
					event.setSuccess(partBurn);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				} finally {
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};

		showProgressDialog(fastbootJob);

		return fastbootJob;
	}

	private void closeBurnJobThread(final IFastbootProgressMonitor fastbootMonitor, Job fastbootJob) {
		// The listener is attached before schedule() so the done callback cannot be missed.
		fastbootJob.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
				// Stopping TFTP runs on its own thread so the done callback does not wait on it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						TFTPService.TFTPSERVICE.stop();
					}
				}).start();
				closeByTrans();
			}
		});
		fastbootJob.schedule();
	}

	/**
	 * Builds the erase job without showing or scheduling it; closeEraseJob does both. Error
	 * handling matches the burn job.
	 */
	private Job startEarseJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		Job fastbootJob = new Job("Erase By Partition") {//$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				try {
					boolean erase = worker.erase(monitor, getChildren());
					fastbootMonitor.getEvent().setSuccess(erase);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				} finally {
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};

		return fastbootJob;
	}

	/**
	 * Shows the progress dialog, attaches the listener that finishes the monitor and closes the
	 * transport, then schedules. This order keeps the listener in place before the job can finish.
	 */
	private void closeEraseJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker, final Job fastbootJob) {

		showProgressDialog(fastbootJob);

		fastbootJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {

				fastbootMonitor.finish();
				closeByTrans();
			}
		});

		fastbootJob.schedule();
	}

	/**
	 * Sets this burner on the event before the job runs, then builds the upload job with the same
	 * cancel-on-Throwable handling as the burn job.
	 */
	private Job startUploadJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {

		final FastbootEvent event = fastbootMonitor.getEvent();
		event.setBurner(this);

		final Job job = new Job("Upload By Partition") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					boolean upload = worker.upload(monitor, getChildren());
					event.setSuccess(upload);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				} finally {
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
		return job;
	}

	/**
	 * Unlike the burn and erase listeners, this one does not call finish on the monitor directly;
	 * it delegates to shutDownTFTP.
	 */
	private void closeUploadThread(final IFastbootProgressMonitor fastbootMonitor, final Job job) {

		showProgressDialog(job);

		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				shutDownTFTP(fastbootMonitor);
				closeByTrans();
			}

		});

		job.schedule();
	}

	/**
	 * Steps in order: begin the monitor, start a local TFTP server only when no remote server is
	 * configured, then open the I2C bootrom channel. The first step that fails stops the rest and
	 * returns false.
	 */
	private boolean initTransferway(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {

		boolean initUart = initUart(fastbootMonitor, context, worker);
		if (!initUart) {
			return false;
		}

		boolean isRemoteTftpServer = context.getLocalConfig().isRemoteTftpServer();
		// Setting occupied to true for a remote server marks the local one as unused. initNetWork
		// overwrites this flag whenever it runs.
		context.setTftpOccupied(isRemoteTftpServer);
		if (!isRemoteTftpServer) {
			boolean initNetWork = initNetWork(fastbootMonitor, context, worker);
			if (!initNetWork) {
				return false;
			}
		}

		boolean initI2CBootrom = initI2CBootrom(fastbootMonitor, context, worker);
		if (!initI2CBootrom) {
			return false;
		}

		return true;
	}

	/**
	 * Does anything only for the I2CBootrom transfer way. It opens the channel at a fixed device
	 * address and logs either the failure or the bit rate and address.
	 */
	private boolean initI2CBootrom(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {
		if (context.getTransferWay() == TransferWay.I2CBootrom) {
			int devAddr = 0x34;
			if (!I2cCommand.I2cOpenChannelForBootrom(devAddr, fastbootMonitor)) {
				worker.infoln("I2C channels open failed");//$NON-NLS-1$
				return false;
			} else {
				worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is " + devAddr);//$NON-NLS-1$
			}
		}
		return true;
	}

	/**
	 * Always returns true; its only effect is to begin a non-null monitor.
	 */
	private boolean initUart(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {

		if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}

		return true;
	}

	/**
	 * Runs only when the worker says the current transfer way needs the network. A busy port only
	 * logs a warning and returns true, because portCheck is false. A free port where start fails
	 * logs a warning and returns false. If a SocketException comes from start, portCheck is
	 * already true and the finally return gives false; if it comes from checkPort, the result is
	 * true.
	 */
	private boolean initNetWork(IFastbootProgressMonitor fastbootMonitor, BurnContext context, CommonBurnerWorker worker) {

		if (worker.isNeedSetupNet(getCurTransferWay())) {

			boolean start = false;
			InetAddress address = null;
			boolean portCheck = false;

			try {
				address = InetAddress.getByName("x.x.x.x");
			} catch (UnknownHostException e) {
			}
			final int port = CrcCommand.getTFTPPort();

			try {
				portCheck = TFTPService.TFTPSERVICE.checkPort(ToolUtils.getPortCmd(), port);

				if (portCheck) {
					// The server serves files from the folder of the first checked row that has a
					// file; that folder may be null when no such row exists.
					start = TFTPService.TFTPSERVICE.start(getParentFile(), address, port);
				} else {
					fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_on_port_69_is_used);
				}

				getTftpPreferenceValue();
				context.setTftpOccupied(!start);

			} catch (SocketException e) {
				context.setTftpOccupied(true);
				handleTftpStartFailed();
			} finally {

				if (!start && portCheck) {
					fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_start);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the parent folder of the first checked row with a file set, or null when children is
	 * null, empty, or has no such row.
	 */
	private File getParentFile() {
		if (children != null && !children.isEmpty()) {
			for (PartitionItem partition : children) {
				if (partition.isChecked() && partition.getFile() != null) {
					return partition.getFile().getParentFile();
				}
			}
			return null;

		} else {
			return null;
		}
	}

	/**
	 * The loop stops at the first checked row, so selection is only ever 0 or 1. The error fires
	 * only when no row is checked and the "ethaddr" config value is null or empty.
	 */
	private IStatus checkPartSelect(List<PartitionItem> parts) {

		int selection = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selection++;
				break;
			}
		}

		String ethaddrStr = BurnConfig.queryForString("ethaddr");//$NON-NLS-1$
		if (0 == selection && (ethaddrStr == null || ethaddrStr.isEmpty())) {
			return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
		}
		return Status.OK_STATUS;
	}

	/**
	 * The serial port is validated unless the transfer way is one of Usb2I2c, I2CBootrom,
	 * USBBootrom, USBNonNude, JTAGAndNet, JTAG or JTAGAndSerial. The net config is validated only
	 * for Net, UsbTransNet and JTAGAndNet.
	 */
	private IStatus checkTransferWay() {
		TransferWay transferWay = getCurTransferWay();

		if (transferWay != TransferWay.Usb2I2c && transferWay != TransferWay.I2CBootrom && transferWay != TransferWay.USBBootrom
				&& transferWay != TransferWay.USBNonNude && transferWay != TransferWay.JTAGAndNet && transferWay != TransferWay.JTAG && transferWay != TransferWay.JTAGAndSerial) {

			IStatus check = validSerialPort();
			if (!isOK(check)) {
				return check;
			}
		}

		if (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet) {
			IStatus check = validNetConfig();
			if (!isOK(check)) {
				return check;
			}
		}

		List<PartitionItem> parts = getChildren();

		boolean hasEmmcFlash = false;
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		for (FlashType flashType : hasFlashTypes) {
			if (flashType == FlashType.emmc) {
				hasEmmcFlash = true;
				break;
			}
		}
		// Uart2Compress needs at least one eMMC row, while the I2C ways forbid eMMC. For example,
		// an SPI-only table over Uart2Compress fails, and an eMMC row over Usb2I2c fails.
		if (!hasEmmcFlash && transferWay == TransferWay.Uart2Compress) {
			return error(NLS.bind(Messages.CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission, FlashType.emmc.name(), Messages.FastbootView_TransferWay_Uart2Compress));
		}

		if (hasEmmcFlash && (transferWay == TransferWay.I2CBootrom || transferWay == TransferWay.Usb2I2c)) {
			return error(NLS.bind(Messages.CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission, FlashType.emmc.name(), Messages.FastbootView_TransferWay_I2cBootrom));
		}

		return Status.OK_STATUS;
	}

	/**
	 * The file system must appear in this burner's list. The flash type must appear in its list
	 * too, except on chip series 8. The pairing rules still apply on every chip: yaffs and ubiFs
	 * need NAND, and sparse file systems need eMMC, UFS or SSD. The yaffs file check runs last.
	 */
	private IStatus checkFlashAndFileSystem(int i, FlashType[] flashTypes, FileSystem[] fileSystems, PartitionItem part) {

		// The file system must be one this burner supports
		boolean valid = false;
		for (FileSystem fileSystem : fileSystems) {
			if (fileSystem == part.getFileSystem()) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, i + 1));
		}

		// The flash type must be one this burner supports
		valid = false;
		for (FlashType flashType : flashTypes) {
			if (flashType == part.getFlashType()) {
				valid = true;
				break;
			}
		}

		if (FastbootView.isChipBranchSeries8()) {
			valid = true;
		}

		if (!valid) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, i + 1));
		}

		FlashType flashType = part.getFlashType();
		FileSystem fileSystem = part.getFileSystem();

		// yaffs requires nand flash
		boolean invaildFlashForYaffs = (fileSystem == FileSystem.yaffs && flashType != FlashType.nand);
		if (invaildFlashForYaffs) {
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_, i + 1));
		}

		boolean invaildFlashForUbifs = (fileSystem == FileSystem.ubiFs && flashType != FlashType.nand);
		if (invaildFlashForUbifs) {
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_UBI_only_support_Nand_flash, i + 1));
		}

		boolean invaildFlashForExt3 = (SparseFileAgent.isSparse(fileSystem) && flashType != FlashType.emmc && flashType != FlashType.ufs && flashType != FlashType.ssd);
		if (invaildFlashForExt3) {
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_EXT3_only_support_Emmc_flash, i + 1));
		}

		IStatus result = checkYaffsFile(i, part, fileSystem);
		if (result != Status.OK_STATUS) {
			return result;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Checks the row's start against the running end for its flash type, then advances that end to
	 * start + length even when the check failed. SSD and other flash types are neither checked nor
	 * tracked.
	 */
	private IStatus checkAddressOverlap(int index, PartitionItem part) {
		long start = part.getStart();
		long length = part.getLength();
		FlashType flashType = part.getFlashType();

		IStatus result = Status.OK_STATUS;
		if (FlashType.spi == flashType) {
			result = checkFlashTotalLen(index, part, spiTotalLen, start);
			spiTotalLen = start + length;
		} else if (FlashType.nand == flashType) {
			result = checkFlashTotalLen(index, part, nandTotalLen, start);
			nandTotalLen = start + length;
		} else if (FlashType.emmc == flashType) {
			result = checkFlashTotalLen(index, part, emmcTotalLen, start);
			emmcTotalLen = start + length;
		}
		if (!isOK(result)) {
			return result;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Always passes on chip series 8. Otherwise a start of 0 is rejected once the flash type
	 * already has a total, and a start below the total counts as overlap. For example, with a
	 * total of 0x200000, a start of 0x1F0000 overlaps while 0x200000 passes.
	 */
	private IStatus checkFlashTotalLen(int index, PartitionItem part, long totalLength, long start) {

		if (FastbootView.isChipBranchSeries8()) {
			return Status.OK_STATUS;
		}

		if (0 == start && 0 != totalLength) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, index + 1));
		}

		if (0 != totalLength && start < totalLength) {
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, index + 1));
		}
		return Status.OK_STATUS;
	}

	/**
	 * Same wiring as closeEraseJob: dialog, then listener, then schedule.
	 */
	private void closeEraseAllJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker, final Job fastbootJob) {

		showProgressDialog(fastbootJob);

		fastbootJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		});

		fastbootJob.schedule();
	}

	/**
	 * Differs from the erase job only in calling worker.eraseAll on the children field directly.
	 */
	private Job startEraseAllJob(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		Job fastbootJob = new Job("Erase By Partition") {//$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				try {
					boolean erase = worker.eraseAll(monitor, children);
					fastbootMonitor.getEvent().setSuccess(erase);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				} finally {
					worker.close();
				}

				return Status.OK_STATUS;
			}
		};

		return fastbootJob;
	}

	private TransferWay getCurTransferWay() {
		return getBurnContext().getTransferWay();
	}

	// ============nand image============================
	private NandIPCommon chooseNandSet(UnknownDevice device, int nandIPVer, int spinandIPVer) {

		NandIPCommon nandSet = null;

		if (nandIPVer != -1 && spinandIPVer != -1) {
			SelectNandImageDialog selectNandImageDialog = new SelectNandImageDialog(Display.getCurrent().getActiveShell());
			int open = selectNandImageDialog.open();

			if (open != Window.OK) {
				return null;
			}

			String selectedNandWay = selectNandImageDialog.getSelectNandImageWay();

			if (selectedNandWay.equals("Nand")) {
				nandSet = NandIPCommon.chooseNandVersion(device);
			} else if (selectedNandWay.equals("SPINand")) {
				nandSet = NandIPCommon.chooseSPINandVersion(device);
			}

			if (nandSet != null) {
				nandSet.setCurSelectedNandWay(selectedNandWay);
			}
		} else if (spinandIPVer != -1) {
			nandSet = NandIPCommon.chooseSPINandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("SPINand");
		} else {
			nandSet = NandIPCommon.chooseNandVersion(device);
			if (nandSet != null)
				nandSet.setCurSelectedNandWay("Nand");
		}
		return nandSet;
	}

	/**
	 * Shows the not-supported message and returns false only when neither version is one of the
	 * listed values. For example, nandIPVer 610 with spinandIPVer -1 passes, while -1 and -1 fail.
	 */
	private boolean checkCurChipSupport(int nandIPVer, int spinandIPVer) {
		boolean supportNand = nandIPVer != 500 && nandIPVer != 600 && nandIPVer != 610 && nandIPVer != 611 && nandIPVer != 620;
		boolean supportSpi = spinandIPVer != 500 && spinandIPVer != 600 && spinandIPVer != 610 && spinandIPVer != 611 && spinandIPVer != 620;
		if (supportNand && supportSpi) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "BurnTool", Messages.NandImage_DoNotSupport);
			return false;
		}
		return true;
	}

	/**
	 * Each way out of this method before the job is scheduled finishes the monitor: no device
	 * setting, an unsupported chip, no NAND set, a cancelled option dialog or a cancelled folder
	 * dialog. Once scheduled, the job's done listener shows a completion message on the UI thread
	 * but does not call finish on the monitor.
	 */
	private void createNandImage(final IFastbootProgressMonitor fastbootMonitor, final List<PartitionItem> parts) {
		IDeviceSetting deviceSetting = getBurnContext().getDeviceSetting();

		if (deviceSetting == null) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "BurnTool", Messages.PartitionComposite_MakeNandImage_DoNotSupport);
			fastbootMonitor.finish();
			return;
		}

		// The cast assumes the device setting is an UnknownDevice; any other implementation throws
		// ClassCastException here.
		UnknownDevice device = (UnknownDevice) deviceSetting;
		int nandIPVer = device.getNandIPVer();
		int spinandIPVer = device.getSpinandIPVer();
		if (!checkCurChipSupport(nandIPVer, spinandIPVer)) {
			fastbootMonitor.finish();
			return;
		}

		final NandIPCommon nandSet = chooseNandSet(device, nandIPVer, spinandIPVer);

		if (nandSet == null) {
			fastbootMonitor.finish();
			return;
		}

		int mode = SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE;
		NandImageDialog dialog = new NandImageDialog(Display.getCurrent().getActiveShell(), mode, nandSet, CommonBurner.this);
		dialog.open();
		final FlashOption option = dialog.getSelectedFlashOption();
		// Dialog values are copied into final locals before the dialog is left behind, so the
		// job's anonymous class can capture them.
		final NandIPCommon nandSetting = nandSet;
		final int blockSize = dialog.getBlockSize();
		if (option == null) {
			fastbootMonitor.finish();
			return;
		}

		final boolean isSelectRandom = dialog.isSelectRandom();

		DirectoryDialog outputSelectDialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
		outputSelectDialog.setText(Messages.NandImageDialog_DstFolder);
		outputSelectDialog.setMessage(Messages.NandImageDialog_DstFolderSelect);
		if (saveNandImgPath != null) {
			outputSelectDialog.setFilterPath(saveNandImgPath);
		}

		final String path = outputSelectDialog.open();
		if (path == null) {
			fastbootMonitor.finish();
			return;
		}
		saveNandImgPath = path;

		Job job = new Job("Create Nand Burner Image...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				nandSetting.make(path, option, parts, blockSize, isSelectRandom, fastbootMonitor, monitor);
				return Status.OK_STATUS;
			}
		};

		showProgressDialog(job);

		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						MessageDialog.openInformation(null, "BurnTool", Messages.PartitionComposite_MakeNandImage_Finish);
					}
				});

			}

		});

		job.schedule();
	}

	/**
	 * A save dialog picks the output file; a cancel or a directory finishes the monitor and stops.
	 * The job writes the image from the current children and records success on the event, and its
	 * done listener finishes the monitor.
	 */
	private void makeEmmcBurnImage(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker, final FastbootEvent event) {
		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		String open = dialog.open();
		if (open == null) {
			fastbootMonitor.finish();
			return;
		}
		File file = new File(open);
		if (file.isDirectory()) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, "Can not be a Directory!");
			fastbootMonitor.finish();
			return;
		}

		Job job = new Job("Making Image...") {//$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					boolean createImage = worker.createImage(monitor, file, getChildren(), false);
					event.setSuccess(createImage);
				} catch (Throwable e) {
					monitor.setCanceled(true);
					fastbootMonitor.getEvent().setMessage(e.getMessage());
					return Status.CANCEL_STATUS;
				} finally {
					worker.close();
				}

				return Status.OK_STATUS;
			}
		};

		showProgressDialog(job);

		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
			}

		});

		job.schedule();
	}

	/**
	 * Mirrors commonBurn step for step, but the command-line path calls burnZipByTransferWay. The
	 * UI path schedules the same burn job as commonBurn and returns BURN_PARTITION_FAILED for the
	 * same reason.
	 */
	public int burnZip(final IFastbootProgressMonitor fastbootMonitor, final CommonBurnerWorker worker) {
		boolean result = false;
		final int[] errorCode = new int[1];
		errorCode[0] = BurnStatus.SUCCESS.getErrorCode();
		try {
			final FastbootEvent event = fastbootMonitor.getEvent();
			if (!ToolUtils.isCmdLine()) {
				Job fastbootJob = startBurnJob(fastbootMonitor, worker);
				closeBurnJobThread(fastbootMonitor, fastbootJob);
			} else {

				boolean flag = initFastbootMonitor(fastbootMonitor, EventType.BURN);

				if (!flag) {
					return BurnStatus.NULL_POINTER_ERROR.getErrorCode();
				}

				boolean initTransferway = initTransferway(fastbootMonitor, getBurnContext(), worker);

				if (!initTransferway) {
					return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
				}

				CmdMonitor cmdMonitor = new CmdMonitor();
				int selectedPartCount = worker.getSelectedPartCount(children);
				result = worker.burnZipByTransferWay(cmdMonitor, children, selectedPartCount, errorCode);
				event.setSuccess(result);
			}
		} catch (IOException e) {
			errorCode[0] = BurnStatus.IOEXCEPTION_ERROR.getErrorCode();
		} catch (ReceiveTimeOutException e) {
			errorCode[0] = BurnStatus.RECEIVE_TIMEOUT_ERROR.getErrorCode();
		} catch (Throwable e) {
			errorCode[0] = BurnStatus.THROWABLE_ERROR.getErrorCode();
			fastbootMonitor.getEvent().setMessage(e.getMessage());
		} finally {
			if (!result && errorCode[0] == BurnStatus.SUCCESS.getErrorCode()) {
				errorCode[0] = BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
			}
			if (ToolUtils.isCmdLine()) {
				closeByTrans();
			}
			if (ToolUtils.isCmdLine() && fastbootMonitor != null) {
				fastbootMonitor.finish();
			}
		}
		return errorCode[0];
	}
}
