/*
 * Validates and drives partition-table burn, erase, erase-all and image-creation operations over a
 * list of partition rows whose row 0 is always seeded as the fastboot image. Each public operation
 * first runs a check chain (checkTable, then checkFastbootPart for row 0 and checkOtherPart for
 * the remaining rows) that stops at the first failing row, highlights it in the UI unless running
 * from the command line, and returns an error status. The actual work runs in an Eclipse Job on a
 * freshly created PartitionBurnerWorker, which is closed in a finally block. A job-done listener
 * then finishes the progress monitor or shuts down TFTP, and releases the transport. Burns over
 * network transports also start a shared TFTP service rooted at the directory of the first checked
 * partition file.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IErasable;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IPartitionBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.PartitionBurnerWorker;
import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.ui.burners.tabs.PartitionTab;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Partition rows live in children, which is lazily filled from info; validation methods index rows
 * by position, so row 0 is treated as the fastboot image.
 */
public class PartitionBurner extends AbstractBurner implements IPartitionBurner,IErasable {
	/**
	 * Row name given to the seeded first partition; checkOtherPart compares it case-insensitively
	 * before treating row 0 as fastboot.
	 */
	static final String FASTBOOT = "fastboot";
	private File partitionFile;

	protected List<PartitionItem> children;

	/**
	 * Holds the last-partition length computed inside the UI-thread Runnable of
	 * getLastPartitionLength, because an anonymous class cannot assign a local variable.
	 */
	private long lestLen = 0;

	/**
	 * Sentinel returned by getLastPartitionLength when no usable length was entered; negative so
	 * it cannot be a valid size.
	 */
	private final int IS_CANCEL = -10;

	private PartitionInfo info = new PartitionInfo();

	/**
	 * Adds the fastboot row through getChildren, so the list obtained from info always starts with
	 * it.
	 */
	public PartitionBurner(BurnContext burnContext) {
		super(burnContext);

		PartitionItem fastboot = new PartitionItem();
		fastboot.setName(FASTBOOT);
		getChildren().add(fastboot);
	}

	/**
	 * Returns at once without a monitor; otherwise the job is scheduled asynchronously and this
	 * method returns before any burning happens.
	 */
	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor == null) {
			return;
		}

		fastbootMonitor.getEvent().init(EventType.BURN);

		final BurnContext context = getBurnContext();
		final PartitionBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);

		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			Job fastbootJob = new Job("Burn By Partition") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						if (fastbootMonitor != null) {
							fastbootMonitor.begin();
						}
						// I2C bootrom burns open the channel only when there are rows to burn;
						// other transports set up the network only when the worker says so.
						TransferWay transferWay = getBurnContext().getTransferWay();
						if (transferWay == TransferWay.I2CBootrom) {
							if (null != children && children.size() > 0) {
								// Fixed device address passed to the bootrom channel and logged in
								// hexadecimal below.
								int devAddr = 0x34;
								boolean openSerialport = I2cCommand.I2cOpenChannelForBootrom(devAddr, fastbootMonitor);
								if (!openSerialport) {
									if (fastbootMonitor != null) {
										fastbootMonitor.finish();
									}
									return Status.CANCEL_STATUS;
								}
								worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 0x" + Integer.toHexString(devAddr));
							}
						} else if (worker.isNeedSetupNet(transferWay))
							openNet(fastbootMonitor, context);

						// The worker's boolean becomes the event's success flag; exceptions skip
						// this and are reported through dealWithException instead.
						boolean partBurn = worker.burn(monitor, children);

						event.setSuccess(partBurn);

					} catch (Throwable e) {

						dealWithException(fastbootMonitor, monitor, e);

						return Status.CANCEL_STATUS;
					} finally {
						// Runs on every exit path, including the early CANCEL return after a
						// failed I2C open.
						worker.close();
					}
					return Status.OK_STATUS;

				}
				
				// Starts the TFTP service only if it is not already running, serving the parent
				// directory of the first checked file that has one.
				public void openNet(IFastbootProgressMonitor fastbootMonitor,
						BurnContext context) {
					boolean start = false ;
					
					
					InetAddress address = null;
					try {
						address = InetAddress.getByName("x.x.x.x");
					} catch (UnknownHostException e1) {
					}
					try {
						// Port comes from the preference store; the command port comes from
						// ToolUtils.
						int port = FastbootPreferences.getInt("vendor.burn.tftp.port");
						if (!TFTPService.TFTPSERVICE.isStart()) {
							start = TFTPService.TFTPSERVICE.start(getParentFile(), address, ToolUtils.getPortCmd(),port);
						}
						getTftpPreferenceValue();
						// The occupied flag is the inverse of whether this call started the
						// service, so an already-running service also marks the context occupied.
						context.setTftpOccupied(!start);
					} catch (Exception e) {
						context.setTftpOccupied(true);
						handleTftpStartFailed();
					}finally{
							// Because start is only set on a successful start, the warning is
							// written whenever this call did not start the server, including after
							// an exception.
							if (!start) {
								fastbootMonitor
										.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
							}
						
					}
				}
			};
			// The listener is added before schedule, so done fires even if the job ends quickly;
			// it shuts down TFTP and then releases the transport.
			showProgressDialog(fastbootJob);
			fastbootJob.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					shutDownTFTP(fastbootMonitor);
					closeByTrans();
				}
			});
			fastbootJob.schedule();
		}
	}



	/**
	 * Returns the directory of the first checked row that has a file, or null for an empty list or
	 * when no checked row has a file; this becomes the TFTP root.
	 */
	private File getParentFile() {
		if (children==null||children.isEmpty()) {
			return null;
		} else {
			for (PartitionItem partition : children) {
				if (partition.isChecked() && partition.getFile() != null)
					return partition.getFile().getParentFile();
			}
		}
		return null;
	}

	/**
	 * Chain of checks: the base-class check, the table check for BURN, then a confirmation when
	 * checked rows lack files; returns null when everything passes.
	 */
	@Override
	public IStatus checkBeforeBurn() {
		IStatus commoncheck = super.checkBeforeBurn();
		if (!isOK(commoncheck))
			return commoncheck;

		IStatus tableCheck = checkTable(EventType.BURN);
		if (!isOK(tableCheck)) {
			return tableCheck;
		}
		// Declining the confirmation dialog turns into a plain CANCEL status with no error
		// message.
		if (!isOK(checkHasSelectNullFile())) {
			return Status.CANCEL_STATUS;
		}
		return null;
	}

	/**
	 * Reuses the base-class burn check, then validates the table for ERASE, which skips all file
	 * checks in checkOtherPart.
	 */
	@Override
	public IStatus checkBeforeErase() {
		IStatus commoncheck = super.checkBeforeBurn();
		if (!isOK(commoncheck))
			return commoncheck;

		IStatus tableCheck = checkTable(EventType.ERASE);
		if (!isOK(tableCheck)) {
			return tableCheck;
		}
		return null;
	}

	/**
	 * Only the table check is run for image creation; null means it passed.
	 */
	public IStatus checkBeforeMakePro() {
		IStatus tableCheck = checkTable(EventType.CREATE_IMAGE);
		if (!isOK(tableCheck)) {
			return tableCheck;
		}
		return null;
	}

	/**
	 * True for any non-null transfer way other than the seven listed I2C, USB bootrom, USB
	 * non-nude and JTAG variants.
	 */
	public boolean isOpenSerailPort(TransferWay transferWay) {
		if (transferWay == null)
			return false;

		return transferWay != TransferWay.Usb2I2c && transferWay != TransferWay.I2CBootrom
				&& transferWay != TransferWay.USBBootrom
				&& transferWay !=TransferWay.USBNonNude
				&& transferWay != TransferWay.JTAG
				&& transferWay != TransferWay.JTAGAndNet
				&& transferWay != TransferWay.JTAGAndSerial;

	}

	/**
	 * Same job structure as burn, but erases the rows from getChildren and, on completion,
	 * finishes the monitor instead of shutting down TFTP.
	 */
	@Override
	public void erase(final IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor == null) {
			return;
		}

		fastbootMonitor.getEvent().init(EventType.ERASE);

		final BurnContext context = getBurnContext();
		final PartitionBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		Job fastbootJob = new Job("Erase By Partition") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (fastbootMonitor != null) {
					fastbootMonitor.begin();
				}
				// A failed bootrom channel open returns CANCEL without touching the event; the
				// done listener still finishes the monitor.
				if (context.getTransferWay() == TransferWay.I2CBootrom) {
					int devAddr = 0x34;
					boolean openSerialport = I2cCommand.I2cOpenChannelForBootrom(devAddr, fastbootMonitor);
					if (!openSerialport)
						return Status.CANCEL_STATUS;
					worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is " + devAddr);
				}
				// For Usb2I2c only a log line is written; no channel is opened here.
				if (context.getTransferWay() == TransferWay.Usb2I2c) {
					worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is " + 0x34);
				}
				try {
					// Exceptions cancel the Eclipse monitor and copy the exception message into
					// the event, leaving success unset.
					boolean partBurn = worker.erase(monitor, getChildren());
					if (fastbootMonitor != null) {
						fastbootMonitor.getEvent().setSuccess(partBurn);
					}
				} catch (Throwable e) {
					monitor.setCanceled(true);
					if (fastbootMonitor != null) {
						fastbootMonitor.getEvent().setMessage(e.getMessage());
					}
					return Status.CANCEL_STATUS;
				} finally {
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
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
	 * Identical to erase except that it calls worker.eraseAll on the children field and has no
	 * Usb2I2c log line.
	 */
	@Override
	public void eraseAll(final IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor == null) {
			return;
		}
		fastbootMonitor.getEvent().init(EventType.ERASE);
		final BurnContext context = getBurnContext();
		final PartitionBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);

		Job fastbootJob = new Job("Erase By Partition") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (fastbootMonitor != null) {
					fastbootMonitor.begin();
				}
				if (context.getTransferWay() == TransferWay.I2CBootrom) {
					int devAddr = 0x34;
					boolean openSerialport = I2cCommand.I2cOpenChannelForBootrom(devAddr, fastbootMonitor);
					if (!openSerialport)
						return Status.CANCEL_STATUS;
					worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is " + devAddr);
				}
				try {
					boolean partBurn = worker.eraseAll(monitor, children);
					if (fastbootMonitor != null) {
						fastbootMonitor.getEvent().setSuccess(partBurn);
					}
				} catch (Throwable e) {
					monitor.setCanceled(true);
					if (fastbootMonitor != null) {
						fastbootMonitor.getEvent().setMessage(e.getMessage());
					}
					return Status.CANCEL_STATUS;
				} finally {
					worker.close();
				}
				return Status.OK_STATUS;
			}
		};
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
	 * Requires at least one checked row, then validates row 0 as fastboot and the rest as ordinary
	 * partitions; returns null on success, matching checkBeforeBurn.
	 */
	protected IStatus checkTable(EventType event) {
		List<PartitionItem> parts = getChildren();
		int partSize = parts.size();
		int partIndex = 0;
		int checkSize = 0;
		// The loop breaks at the first checked row, so checkSize is only ever 0 or 1.
		for (partIndex = 0; partIndex < partSize; partIndex++) {
			PartitionItem part = parts.get(partIndex);
			if (part.isChecked()) {
				checkSize++;
				break;
			}
		}

		if (0 == checkSize) {
			return error(Messages.PartitionBurner_msg_no_burning_partition);
		}

		// Row 0 is passed as fastboot regardless of its name; on failure row 0 is highlighted.
		IStatus status = checkFastbootPart(parts.get(0), event);
		if (!isOK(status)) {
			highLight(parts);
			return status;
		}

		status = checkOtherPart(parts, event);

		if (!isOK(status)) {
			return status;
		}

		return null;
	}

	/**
	 * Cancels the Eclipse monitor and records a message on the event; a message equal to "Java
	 * heap space" in any case is replaced with a localized heap-error text.
	 */
	private void dealWithException(IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor, Throwable e) {
		monitor.setCanceled(true);
		String messages = e.getMessage();
		if (fastbootMonitor != null && fastbootMonitor.getEvent() != null) {
			if ("Java heap space".equalsIgnoreCase(messages)) {
				fastbootMonitor.getEvent().setMessage(Messages.MESSAGE_JAVAHEASPACE_ERROR);
			} else
				fastbootMonitor.getEvent().setMessage(e.getMessage());
		}
	}

	/**
	 * Highlights only row 0; skipped in command-line mode, where there is no UI adapter to use.
	 */
	private void highLight(List<PartitionItem> parts) {
		if (!ToolUtils.isCmdLine()) {
			getBurnContext().getUIAdapter().highLight(parts.get(0));
		}
	}

	/**
	 * Row 0 is read first to seed the SPI or NAND end address that later rows must not start
	 * below; then rows 1..n-1 are checked in order and the first failure is returned.
	 */
	protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event) {
		IStatus status = Status.OK_STATUS;
		int partSize = parts.size();
		int partIndex = 0;

		PartitionItem fastboot = parts.get(partIndex++);
		long spiTotalLength = 0;
		long nandTotalLength = 0;
		// Row 0 contributes a length only when it is checked and named fastboot; otherwise both
		// totals stay 0, which disables the overlap checks.
		if (fastboot.isChecked() && FASTBOOT.equalsIgnoreCase(fastboot.getName())) {
			File file = fastboot.getFile();
			if (file == null) {
				highLight(fastboot);
				return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, partIndex++));
			}
			// 2 check the file exists
			if (!file.exists()) {
				highLight(fastboot);
				return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, partIndex + 1));
			}
			// Only SPI and NAND fastboot lengths are tracked. Example: a fastboot on SPI with
			// length 0x100000 makes any later SPI row starting below 0x100000 an overlap.
			if (FlashType.spi == fastboot.getFlashType()) {
				spiTotalLength = fastboot.getLength();
			} else if (FlashType.nand == fastboot.getFlashType()) {
				nandTotalLength = fastboot.getLength();
			}
		}
		// Allowed file systems are computed once for this burner and reused for every row.
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);

		// Unchecked rows are skipped entirely, so their address, length and file are never
		// validated.
		for (partIndex = 1; partIndex < partSize; partIndex++) {
			PartitionItem part = parts.get(partIndex);
			FlashType flashType = part.getFlashType();
			FileSystem fileSystem = part.getFileSystem();
			if (!part.isChecked()) {
				continue;
			}

			// Per row the order is: overlap, flash/file-system pairing, start/length sign, then
			// (except erase) file-dependent checks.
			status = checkAddressOverlap(part, flashType, spiTotalLength, nandTotalLength, partIndex);

			if (status != Status.OK_STATUS) {
				return status;
			}

			status = checkFlashAndFileSystem(partIndex, part, flashType, fileSystem, fileSystems);

			if (status != Status.OK_STATUS) {
				return status;
			}
			status = checkStartAddressAndLen(part, partSize, partIndex);

			if (status != Status.OK_STATUS) {
				highLight(part);
				return status;
			}
			// Erasing needs no file, so checks stop after the address and length rules.
			if (EventType.ERASE == event) {
				continue;
			}
			File file = part.getFile();

			// For burning, a row without a file is allowed and skipped here
			// (checkHasSelectNullFile asks about it later); image creation requires an existing
			// file.
			if (EventType.CREATE_IMAGE != event) {
				if (file == null) {
					continue;
				}
			} else {
				if (file == null) {
					highLight(part);
					return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, partIndex + 1));
				}
				if (!file.exists()) {
					highLight(part);
					return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, partIndex + 1));
				}
			}

			// The size passed here is the row count, so the last row gets the relaxed length
			// rules.
			status = checkStartAndLen(part, partIndex, partSize);

			if (status != Status.OK_STATUS) {
				return status;
			}

			// Name-length check runs last and only matters for network transfer ways.
			status = checkYaffsFile(partIndex, part, fileSystem);
			if (status != Status.OK_STATUS) {
				return status;
			}
			status = checkNetFileNameLen(partIndex, file);
			if (status != Status.OK_STATUS) {
				return status;
			}
		}

		return Status.OK_STATUS;
	}

	/**
	 * Rejects a zero or negative length and a negative start for every row except the last. The
	 * last row may use -1 (or 0) as its length, but not anything below -1.
	 */
	protected IStatus checkStartAddressAndLen(PartitionItem part, int partSize, int partIndex) {
		long start = part.getStart();
		long length = part.getLength();

		if (partIndex != partSize - 1) {
			/* Length */
			if (0 == length) {
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
						partIndex + 1));
			} else if (length < 0) {
				return error(NLS.bind(
						Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_,
						partIndex + 1));
			}

			if (start < 0) {
				return error(NLS.bind(
						Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
						partIndex + 1));
			}
		} else {

			if (length < -1) {
				return error(NLS.bind(
						Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_,
						partIndex + 1));
			}

			if (start < 0) {
				return error(NLS.bind(
						Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
						partIndex + 1));
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * 检查起始地址和长度是否合理
	 * 
	 * 
	 * @param part
	 * @param index
	 * @param size
	 * @return
	 */
	protected IStatus checkStartAndLen(PartitionItem part, int index, long size) {
		// Checks the file is a non-empty regular file that fits in the partition, then checks
		// 512-byte alignment (4096 for UFS). Example: start 0x100100 leaves 256 after division by
		// 512 and is rejected.
		long start = part.getStart();
		long length = part.getLength();

		File file = part.getFile();
		FlashType flashType = part.getFlashType();

		// 先判断文件是否存在,存在才能获取长度进行比对
		if (file != null && (!file.exists() || file.isDirectory())) {
			return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, index + 1));
		}

		if (file != null) {
			long fileSize = file.length();
			// 文件不允许为空
			if (fileSize == 0) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, index + 1));
			}

			// Non-last rows must be at least as long as their file; the last row may instead use
			// -1 to take whatever space remains.
			if (index != size - 1) {
				if (length < fileSize) {
					highLight(part);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_,
							part.getFile().getName()));
				}
			} else {
				if (length != -1 && length < fileSize) {
					highLight(part);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, index + 1));
				}
			}
		}
		// UFS rows use 4 KiB alignment; every other flash type uses 512 bytes.
		int alignLen = 512;
		if (flashType == FlashType.ufs) {
			alignLen = 0x1000;
		}

		if (start % alignLen != 0) {
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
					alignLen, index + 1));
		}
		// Length alignment is not enforced on the last row, whose length may be -1.
		if (index != size - 1 && length % alignLen != 0) {
			highLight(part);
			return error(
					NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
							alignLen, index + 1));
		}

		return Status.OK_STATUS;
	}

	/**
	 * Compares a row's start against the fastboot end address for its flash type. Any flash type
	 * other than SPI, NAND or EEPROM is rejected here as invalid.
	 */
	private IStatus checkAddressOverlap(PartitionItem part, FlashType flashType, long spiTotalLength,
			long nandTotalLength, int partIndex) {
		long start = part.getStart();
		if (FlashType.spi == flashType) {
			ChipID chipID = part.getChipID();
			// SPI rows on chip1 are exempt from both the non-zero start and the overlap rule; a
			// null chip ID is treated as not chip1.
			if (0 == start && 0 != spiTotalLength && (chipID == null || chipID != ChipID.chip1)) {
				highLight(part);
				return error(NLS.bind(
						Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_, partIndex + 1));
			} else if (0 != spiTotalLength && start < spiTotalLength && (chipID == null || chipID != ChipID.chip1)) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, partIndex + 1));
			}
		} else if (FlashType.nand == flashType) {

			// With a NAND fastboot of length L, a NAND row must start at or after L; a start of 0
			// gets a dedicated message.
			if (0 == start && 0 != nandTotalLength) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
						partIndex + 1));
			} else if (0 != nandTotalLength && start < nandTotalLength) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, partIndex + 1));
			}
		} else if (FlashType.eeprom != flashType) {
			// Reached only for flash types other than SPI, NAND and EEPROM.
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, partIndex + 1));
		}
		return Status.OK_STATUS;
	}

	protected void highLight(PartitionItem part) {
		if (!ToolUtils.isCmdLine()) {
			getBurnContext().getUIAdapter().highLight(part);
		}
	}

	/**
	 * The file system must be one the burner allows, and must suit the flash type: no YAFFS on
	 * SPI, UBI only on NAND, sparse formats only on eMMC.
	 */
	private IStatus checkFlashAndFileSystem(int partIndex, PartitionItem part, FlashType flashType,
			FileSystem fileSystem, FileSystem[] fileSystems) {
		boolean validFileType = false;
		/* file system */
		for (FileSystem req : fileSystems) {
			if (req == fileSystem) {
				validFileType = true;
			}
		}

		if (!validFileType) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, partIndex + 1));
		}

		if (FlashType.spi == flashType && FileSystem.yaffs == fileSystem) {
			highLight(part);
			return error(
					NLS.bind(
							Messages.PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_,
							partIndex + 1));
		}
		if (FileSystem.ubiFs == fileSystem && FlashType.nand != flashType) {
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_UBI_only_support_Nand_flash, partIndex + 1));
		}
		// Whether a file system counts as sparse is decided by SparseFileAgent, not by this class.
		if (SparseFileAgent.isSparse(fileSystem) && FlashType.emmc != flashType) {
			highLight(part);
			return error(NLS.bind(Messages.PartitionBurner_EXT3_only_support_Emmc_flash, partIndex + 1));
		}
		return Status.OK_STATUS;
	}

	/**
	 * Inspects the file's contents only when it exists and is not a directory; an I/O error while
	 * reading is reported as a failed open for that row.
	 */
	protected IStatus checkYaffsFile(int partIndex, PartitionItem part, FileSystem fileSystem) {
		File file = part.getFile();
		if (file != null && file.exists() && !file.isDirectory()) {
			boolean yaffsFile = false;
			try {
				yaffsFile = FileSystem.isYaffsFile(this, file);
			} catch (IOException e) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_failed_to_open_the_file_in_row_, partIndex + 1));
			}
			// Content detected as YAFFS requires the YAFFS file system. Otherwise only file
			// systems outside the listed set are rejected, and YAFFS itself is in that set.
			if (yaffsFile) {
				if (FileSystem.yaffs != fileSystem) {
					highLight(part);
					return error(NLS.bind(
							Messages.PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_,
							partIndex + 1));
				}
			} else {
				if (FileSystem.none != fileSystem && FileSystem.ubiFs != fileSystem && 
						FileSystem.squashFs != fileSystem && FileSystem.f2fs != fileSystem &&
						FileSystem.ext3 != fileSystem && FileSystem.erofs != fileSystem && 
						FileSystem.TAT32 != fileSystem && FileSystem.yaffs != fileSystem) {
					highLight(part);
					return error(NLS.bind(
							Messages.PartitionBurner_msg_file_is_not_yaffs_but_file_system_is_yaffs_in_row_,
							partIndex + 1));
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * A null file passes; any other is checked only on the three network transfer ways.
	 */
	protected IStatus checkNetFileNameLen(int partIndex, File file) {
		if (file == null) {
			return Status.OK_STATUS;
		}

		boolean checkFileNameLen = false;
		try {
		
			

				// Length is counted in bytes of the platform encoding, not characters. Example: 40
				// CJK characters in UTF-8 take 120 bytes, which is over the limit of 100. An
				// unsupported encoding leaves the check passing.
				if ((getBurnContext().getTransferWay() == TransferWay.Net
						|| getBurnContext().getTransferWay() == TransferWay.UsbTransNet
						|| getBurnContext().getTransferWay() == TransferWay.JTAGAndNet)
						&&file.getName().getBytes(System.getProperty("file.encoding")).length > 100) {
					checkFileNameLen = true;

				}
		} catch (UnsupportedEncodingException e) {
		}
		if (checkFileNameLen)
			return error(
					NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, partIndex + 1));

		else
			return Status.OK_STATUS;
	}

	/**
	 * Returns null, not OK, when row 0 is unchecked, so isOK must treat null as success. For
	 * UPLOAD, a missing target file also returns null early.
	 */
	protected IStatus checkFastbootPart(PartitionItem fastboot, EventType event) {
		if (!fastboot.isChecked()) {
			return null;
		}

		File file = fastboot.getFile();
		if (event == EventType.UPLOAD) {
			if (file == null || !file.exists()) {
				return null;
			}
			// For UPLOAD an existing file needs overwrite confirmation; after confirming, the
			// remaining checks still run. A failure resolving the canonical path cancels.
			boolean openConfirm = false;
			try {
				openConfirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
						Messages.FASTBOOT_CONFIRM_Title, NLS.bind(
						Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it,
								file.getCanonicalPath()));
			} catch (IOException e) {
				return Status.CANCEL_STATUS;
			}
			if (!openConfirm) {
				getBurnContext().getUIAdapter().highLight(fastboot);
				return error(Messages.AbstractBurner_msg_file_exists_please_check_file);
			}
		}

		FileSystem fileSystem = fastboot.getFileSystem();
		long start = fastboot.getStart();
		long length = fastboot.getLength();

		int partIndex = 0;
		// 1 check the file exists
		if (file == null) {
			highLight(fastboot);
			return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, partIndex + 1));
		}

		if (!file.exists()) {
			highLight(fastboot);
			return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, partIndex + 1));
		}

		long fileSize = file.length();
		// 3 check the file system
		if (fileSystem != FileSystem.none) {
			// A fastboot row must use no file system and must start at address 0.
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_fastboot_fileSystem, partIndex + 1));
		}
		// 4 fastboot must start at address 0
		if (start != 0) {
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_fastboot_start, partIndex + 1));
		}
		if (fileSize == 0) {
			return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, partIndex + 1));
		}
		if (0 == length) {
			return error(
					NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, partIndex + 1));
		}
		if (length < fileSize) {
			return error(NLS.bind(Messages.PartitionBurner_msg_invalid_fastboot_length, fastboot.getFile().getName()));
		}
		// Fastboot length must be a multiple of 1 KiB (4 KiB on UFS). Example: 0x80400 passes,
		// while 0x80200 leaves 512 and fails.
		int alignLen = 1024;
		if (fastboot.getFlashType() == FlashType.ufs) {
			alignLen = 0x1000;
		}
		if (length % alignLen != 0) {
			return error(
					NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
							alignLen, partIndex + 1));
		}

		boolean checkFileNameLen = false;
		try {

			// Same 100-byte name rule as checkNetFileNameLen, applied to row 0.
			if ((getBurnContext().getTransferWay() == TransferWay.Net
					|| getBurnContext().getTransferWay() == TransferWay.UsbTransNet
					|| getBurnContext().getTransferWay() == TransferWay.JTAGAndNet)) {
				if (file.getName().getBytes(System.getProperty("file.encoding")).length > 100) {
					checkFileNameLen = true;
				}
				
			}
		} catch (UnsupportedEncodingException e) {
		}
		
		if (checkFileNameLen)
			return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, partIndex + 1));

		return Status.OK_STATUS;
	}

	/**
	 * Lazily takes the list from info on first use; setChildren or checkHasSelectNullFile can
	 * later replace it.
	 */
	public List<PartitionItem> getChildren() {
		if (children == null) {
			children = info.getChildren();
		}
		return children;
	}

	/**
	 * Returns a new list of the six step messages in order on each call.
	 */
	@Override
	public List<String> getSteps() {
		List<String> steps = new ArrayList<String>();
		steps.add(Messages.PartitionBurner_Step_1);
		steps.add(Messages.PartitionBurner_Step_2);
		steps.add(Messages.PartitionBurner_Step_3);
		steps.add(Messages.PartitionBurner_Step_4);
		steps.add(Messages.PartitionBurner_Step_5);
		steps.add(Messages.PartitionBurner_Step_6);
		return steps;
	}

	@Override
	public void remove(PartitionItem child) {
		getChildren().remove(child);
	}

	public void setChildren(List<PartitionItem> children) {
		this.children = children;
	}

	@Override
	public void setTableFile(File tableFile) {
		this.setPartitionFile(tableFile);
	}

	@Override
	public File getPartitionFile() {
		return partitionFile;
	}

	@Override
	public void setPartitionFile(File partitionFile) {
		this.partitionFile = partitionFile;
	}

	@Override
	public ITab getTab() {
		return new PartitionTab();
	}

	/**
	 * Builds a new worker on every call, so each operation and helper gets its own instance.
	 */
	@Override
	protected PartitionBurnerWorker getBurnerWorker() {
		return new PartitionBurnerWorker(this);
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {
	}

	/**
	 * Asks for a save path on the UI thread; cancelling the dialog returns null and nothing is
	 * scheduled.
	 */
	@Override
	public void createImage(final IFastbootProgressMonitor fastbootMonitor) {
		final PartitionBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		// 选取镜像路径弹框
		FileDialog d = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		String open = d.open();
		if (null == open)
			return;

		File file = new File(open);
		// A directory cannot be the image target; a warning is shown and no job runs.
		if (file.isDirectory()) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title, "Can not be a Directory!");
			return;
		}

		// The job only closes the worker; its done listener finishes the monitor.
		Job job = new Job("Making Image...") {
			protected IStatus run(IProgressMonitor progressMonitor) {
					worker.close();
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
	 * Walks checked rows in order, tracking where the previous checked partition ended, and
	 * returns the first error or null when all rows pass (also for an empty table).
	 */
	@Override
	public IStatus checkCreateImage() {
		List<PartitionItem> children = getChildren();
		int size = children.size();
		if (0 == size && children.isEmpty())
			return null;

		// End address of the previous checked row; each start must be at or beyond it.
		long lastAddress = 0;
		FlashType[] flashTypes = FlashType.getFlashTypes(this);
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);
		for (int i = 0; i < size; i++) {
			long start;
			PartitionItem partition = children.get(i);
			start = partition.getStart();

			if (!partition.isChecked()) {
				continue;
			}
			// SPI rows cannot go into an image.
			if (partition.getFlashType() == FlashType.spi) {
				highLight(partition);
				return error(NLS.bind(Messages.PartitionBurner_msg_invalid_flash_type, (i + 1)));
			}
			// Only index 0 must start at 0; this applies only when row 0 is checked.
			boolean flag = 0 == i && start != 0;
			if (flag) {
				highLight(partition);
				return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
			}
			if (0 == partition.getLength()) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
						(i + 1)));
			}

			// Example: a row at 0 with length 0x100000 sets lastAddress to 0x100000, so a
			// following row starting at 0x80000 is rejected.
			if (start < lastAddress) {
				highLight(partition);
				return error(
						NLS.bind(
								Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
								(i + 1)));
			}

			boolean valid = false;
			for (FileSystem fileSystem : fileSystems) {
				if (fileSystem == partition.getFileSystem()) {
					valid = true;
					break;
				}
			}
			if (!valid) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, (i + 1)));
			}

			valid = false;
			for (FlashType flashType : flashTypes) {
				if (flashType == partition.getFlashType()) {
					valid = true;
					break;
				}
			}
			if (!valid) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, (i + 1)));
			}

			// A length of -1 adds nothing, so the row after it only has to start at or beyond this
			// start. This is updated before the alignment and file checks below.
			lastAddress = start + (partition.getLength() == -1 ? 0 : partition.getLength());

			/* 如果是最后一个分区，则不验证 */
			int alignLen = 512;
			if (partition.getFlashType() == FlashType.ufs) {
				alignLen = 0x1000;
			}

			// Length alignment is skipped for -1 lengths and for the last row.
			boolean partitionFlag = partition.getLength() != -1 && partition.getLength() % alignLen != 0
					&& i != size - 1;
			if (partitionFlag) {
				highLight(partition);
				return error(
						NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
								alignLen, (i + 1)));
			}

			if (!partition.isChecked()) {
				continue;
			}

			// A missing file is reported without highlighting the row.
			File file = partition.getFile();
			if (null == file) {
				return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, i + 1));
			}

			if (start % alignLen != 0) {
				highLight(partition);
				return error(NLS.bind(
						Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times, alignLen,
						(i + 1)));
			}
			if (!file.exists()) {
				return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (i + 1)));
			}

			if (file.isDirectory()) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, (i + 1)));
			}

			// Opens and immediately closes the file only to prove it is readable; errors on close
			// are ignored.
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
			} catch (Exception e) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_opened_in_row_, (i + 1)));
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (Exception e) {
						//Close the stream, and the exception do not do anything
						//关闭流，异常不做任何处理
					}
				}
			}

			if (0 == file.length()) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, (i + 1)));
			}
			// A -1 length is exempt, since the real size is not known yet.
			if (partition.getLength() != -1 && partition.getLength() < file.length()) {
				highLight(partition);
				return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, partition));
			}

		}
		return null;
	}
	/**
	 * Only when the last row's length is -1, prompts for its real size, validates it and writes it
	 * back; returns false on cancel or on any error shown.
	 */
	public boolean checkLastPartition(List<PartitionItem> parts) {

		long lastLen = getLastPartitionLength(parts);
		int size = parts.size();
		PartitionItem partition = parts.get(size - 1);
		final long start = partition.getStart();
		// Rows with an explicit length pass without any prompt.
		if (partition.getLength() == -1) {

			if (lastLen == IS_CANCEL) {
				return false;
			}
			// The sentinel was already handled, so here the entered size must be a multiple of
			// 1024. Error dialogs run through syncExec, so this may be called off the UI thread.
			if (lastLen % 1024 != 0) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", NLS.bind(
								Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen,
								1024));
					}
				});

				return false;
			} else if (0 == lastLen) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
					}
				});
				return false;
			} else if (start > lastLen) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {

						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
								Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_lastPartition);
					}
				});

				return false;
			} else {
				// Replaces -1 with the concrete length, so later steps see a real size.
				partition.setLength(lastLen);
			}
		}
		return true;
	}
	/**
	 * Prompts for the total board size and returns it minus the last row's start. Example: input
	 * 0x4000000 with start 0x3000000 gives 0x1000000.
	 */
	public long getLastPartitionLength(List<PartitionItem> parts) {
		int size = parts.size();
		PartitionItem partition = parts.get(size - 1);
		long partitionLength = partition.getLength();
		final long start = partition.getStart();

		if (partitionLength == -1) {
			// Reset before prompting, so a cancelled or too-small entry leaves 0 and yields
			// IS_CANCEL. When the last row already has a length, no prompt runs and the value left
			// by an earlier prompt is returned.
			lestLen = 0;
			// syncExec blocks until the dialog closes, so lestLen is set before it is read below.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					InputDialog inputDialog = new InputDialog(Display.getDefault().getActiveShell(),
							Messages.Get_LastPartition_Length_In_MakeImage, Messages.Set_All_board_Length, "", null); //$NON-NLS-1$
					int open = inputDialog.open();
					String inputValue = null;
					if (open == InputDialog.OK) {
						inputValue = inputDialog.getValue();
					} else if (open == InputDialog.CANCEL) {
						return;
					}
					// The text is parsed by WorkerUtility's converter, so its accepted formats
					// apply.
					long inputLen = WorkerUtility.ReceiveHelper.convertToNumber(inputValue);
					// Entries not greater than start leave lestLen at 0.
					if (inputLen - start > 0) {
						lestLen = inputLen - start;
					}
					getBurnerWorker().warningln("All Parttition remain space" + lestLen + " Bytes allotted to last partition!");
				}
			});
		}
		
		// Zero means cancelled or not enough space; both are reported as IS_CANCEL.
		if (0 == lestLen) 
			return IS_CANCEL;

		return lestLen;
	}
	/**
	 * Lists checked rows without a file and asks the user to confirm; returns CANCEL if they
	 * decline. It uses Display.getCurrent, so it must run on the UI thread.
	 */
	protected IStatus checkHasSelectNullFile() {
		boolean checkPartitionFileHasNull = false;
		StringBuilder nullFilePartNames = new StringBuilder();
		// Replaces the children field with ToolUtils' filtered list before scanning, so the change
		// outlives this check.
		children = ToolUtils.removeNoEarsePart(children);
		for (PartitionItem partitionItem : children) {
			if (!partitionItem.isChecked()) {
				continue;
			}
			File file = partitionItem.getFile();
			if (null != file) {

				continue;
			}
			checkPartitionFileHasNull = true;
			String partitionName = "";
			// An empty name is shown as a space; a null name is concatenated as the text "null".
			if (null != partitionItem.getName() && partitionItem.getName().isEmpty()) {
				partitionName = " ";
			} else {
				partitionName = partitionItem.getName();
			}
			nullFilePartNames.append(partitionName + ",");
		}

		if (checkPartitionFileHasNull) {
			// Names are comma-separated with a trailing comma inside brackets, such as
			// "[boot,rootfs,]".
			boolean questionResult = MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), Messages.FASTBOOT_MessageDialog_Title, Messages.EmmcBurner_CheckHasSelectNullFile
					+ "[" + nullFilePartNames.toString() + "]");
			if (!questionResult) {
				return Status.CANCEL_STATUS;
			}
		}
		return Status.OK_STATUS;
	}

		
	
	
	
	@Override
	public PartitionInfo getPratitionInfo() {
		return info;
	}

	
	
}
