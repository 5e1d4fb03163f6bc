/*
 * Runs eMMC partition jobs (burn, erase, upload, image creation) and validates the partition table
 * before each one. Each job attaches an IFastbootProgressMonitor to an EmmcPartitionBurnerWorker.
 * If the worker reports that the transfer way needs the network, the TFTP service is started
 * first. The worker then runs inside an Eclipse Job whose done listener finishes the monitor and
 * closes the transport. Validation runs checkBeforeBurn or checkBeforeUpload, which check the
 * serial port, then the net config, then checkTable and checkOtherPart row by row. The inherited
 * children list, the createPartitionTable flag and emmcImgOutPath are the state these methods
 * share.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.define.IUploadable;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.monitor.CmdMonitor;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.EmmcPartitionBurnerWorker;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.ui.burners.tabs.EmmcTab;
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.quanenix.tftp.tool.TFTPService;

public class EmmcBurner extends PartitionBurner implements IEmmcBurner, IUploadable {

	/**
	 * Defaults to true. When true, checkOtherPart skips unchecked rows for every event; when
	 * false, unchecked rows are also validated during a burn.
	 */
	private boolean createPartitionTable = true;
	/**
	 * EMMC IMG文件保存路径
	 */
	private String emmcImgOutPath;

	/**
	 * Alias of the message used when a length of -1 ("no size") appears on any row except the
	 * last.
	 */
	protected final static String msg_the_partition_size_can_not_be_null_in_row_ = Messages.PartitionBurner_msg_the_partition_size_can_not_be_null_in_row_;

	/**
	 * Built once in the constructor. Only createImageCmdLine uses it; burn, erase, upload and
	 * createImage each call getBurnerWorker again, which returns a new worker every time.
	 */
	protected final EmmcPartitionBurnerWorker worker;

	/**
	 * Replaces whatever children the parent constructor set up with a single "fastboot" row that
	 * has no file system and the emmc flash type. This row is row 0, and the start-address checks
	 * below require it to begin at address 0.
	 */
	public EmmcBurner(BurnContext burnContext) {
		super(burnContext);

		worker = (EmmcPartitionBurnerWorker) getBurnerWorker();
		getChildren().clear();
		PartitionItem fastboot = new PartitionItem();
		fastboot.setName("fastboot");
		fastboot.setFileSystem(FileSystem.none);
		fastboot.setFlashType(FlashType.emmc);
		getChildren().add(fastboot);

	}

	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {
		final BurnContext context = getBurnContext();
		final EmmcPartitionBurnerWorker worker = (EmmcPartitionBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);

		// The TFTP server is started before the job is scheduled, so the worker can serve files
		// from the first checked partition's directory.
		if (worker.isNeedSetupNet(getBurnContext().getTransferWay())) {
			boolean start = false;
			InetAddress address = null;
			try {
				address = InetAddress.getByName("x.x.x.x");
			} catch (UnknownHostException e1) {
			}
			int port = FastbootPreferences.getInt("vendor.burn.tftp.port");
			try {
				// Switching to USB-to-Ethernet mode must happen before start() so the service
				// binds in that mode.
				if (context.getTransferWay() == TransferWay.UsbTransNet) {
					TFTPService.setUsb2EtherNet(true);
				}
				// getParentFile can return null when no checked row has a file; that value is
				// passed through to the service as its root.
				start = TFTPService.TFTPSERVICE.start(getParentFile(), address, ToolUtils.getPortCmd(), port);
				getTftpPreferenceValue();
				// The occupied flag records the failure when start returns false without throwing.
				context.setTftpOccupied(!start);
			} catch (IOException e1) {
				context.setTftpOccupied(true);
				handleTftpStartFailed();
			} finally {
				// Whether start returned false or threw, a warning is written to the monitor.
				if (!start) {
					fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
				}
			}
		}

		// Without a monitor no job is created, but a TFTP server started above is still left
		// running.
		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();

			Job fastbootJob = new Job("Burn By Partition") {

				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					if (fastbootMonitor != null)
						fastbootMonitor.begin();
					try {
						// children is the inherited field, the same list getChildren returns and
						// checkTable validated.
						boolean partBurn = worker.burn(monitor, children);
						event.setSuccess(partBurn);
					} catch (Throwable e) {
						monitor.setCanceled(true);
						String messages = e.getMessage();
						if (fastbootMonitor != null) {
							if (fastbootMonitor.getEvent() != null) {
								// An OutOfMemoryError whose message is "Java heap space" gets a
								// localized explanation. Any other throwable's raw message is
								// stored on the event instead.
								if ("Java heap space".equalsIgnoreCase(messages)) {
									fastbootMonitor.getEvent().setMessage(Messages.MESSAGE_JAVAHEASPACE_ERROR);
								} else {
									fastbootMonitor.getEvent().setMessage(e.getMessage());
								}
							}
						}
						return Status.CANCEL_STATUS;
					} finally {
						// The worker is closed on success, on failure and on cancel alike.
						worker.close();
					}
					return Status.OK_STATUS;
				}
			};
			// The dialog is shown and the listener added before schedule(), so the done callback
			// cannot be missed.
			showProgressDialog(fastbootJob);
			fastbootJob.addJobChangeListener(new JobChangeAdapter() {

				public void done(IJobChangeEvent event) {
					// The monitor is finished before the TFTP server is stopped and the transport
					// is closed.
					fastbootMonitor.finish();
					// Stop the TFTP server off the job thread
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

	}

	/**
	 * Returns the parent directory of the first row in list order that is checked and has a file,
	 * or null if there is none. Example: rows fastboot (no file) and kernel (/img/k.bin, checked)
	 * give /img.
	 */
	private File getParentFile() {

		if (children != null && !children.isEmpty()) {
			for (PartitionItem partition : children) {
				if (partition.isChecked() && partition.getFile() != null) {
					// Directory of the first checked partition file
					return partition.getFile().getParentFile();
				}
			}
		}
		return null;
	}

	/**
	 * Runs an erase of every child through a fresh worker in a background job. Nothing happens
	 * when no monitor is given, because the event needs the monitor. Unlike burn and upload, no
	 * TFTP server is involved.
	 */
	@Override
	public void erase(final IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor == null) {
			return;
		}
		// The shared event is reset to ERASE before the job starts, so success and message refer
		// to this run.
		fastbootMonitor.getEvent().init(EventType.ERASE);
		final EmmcPartitionBurnerWorker worker = (EmmcPartitionBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		Job fastbootJob = new Job("Erase all devices") {

			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				if (fastbootMonitor != null) {
					fastbootMonitor.begin();
				}
				try {
					// All children are passed; which of them the worker actually erases is decided
					// by the worker.
					boolean erase = worker.erase(monitor, getChildren());
					if (fastbootMonitor != null) {
						fastbootMonitor.getEvent().setSuccess(erase);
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

			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		});
		fastbootJob.schedule();

	}

	/**
	 * Returns the six localized instruction steps in display order; a new list is built on every
	 * call.
	 */
	@Override
	public List<String> getSteps() {
		List<String> steps = new ArrayList<String>();
		steps.add(Messages.EmmcBurner_Step_1);
		steps.add(Messages.EmmcBurner_Step_2);
		steps.add(Messages.EmmcBurner_Step_3);
		steps.add(Messages.EmmcBurner_Step_4);
		steps.add(Messages.EmmcBurner_Step_5);
		steps.add(Messages.EmmcBurner_Step_6);
		return steps;
	}

	/**
	 * Validates each row in list order and returns at the first error, after highlighting the
	 * offending row. lastAddress holds the end of the previous validated row, so overlapping rows
	 * fail. Example: row 1 at start 0 with length 1048576 sets lastAddress to 1048576, so row 2 at
	 * start 524288 is rejected. A length of -1 adds nothing to lastAddress.
	 */
	@Override
	protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event) {

		// If the partition address segment overlapping
		FlashType[] flashTypes = FlashType.getFlashTypes(this);
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);
		boolean createTable = isCreatePartitionTable();
		long lastAddress = 0;
		final int size = parts.size();
		IStatus result = Status.OK_STATUS;
		for (int partIndex = 0; partIndex < size; partIndex++) {
			PartitionItem part = parts.get(partIndex);
			if (!part.isChecked()) {
				if (event != EventType.BURN || createTable) {
					// Unchecked partitions are only validated when burning without creating the partition table
					continue;
				}
			}
			// Flash type and file system are checked before addresses, so a bad type is reported
			// even when the addresses are also wrong.
			result = checkFlashAndFileSystem(flashTypes, fileSystems, partIndex, part);
			if (result != Status.OK_STATUS) {
				return result;
			}
			// For row 0, the override below requires a start of 0 before delegating to the
			// parent's rules.
			result = checkStartAddressAndLen(part, size, partIndex);
			if (result != Status.OK_STATUS) {
				highLight(part);
				return result;
			}

			long start = part.getStart();
			// The length must be nonzero; 0 would make the row and the next one share a start.
			if (0 == part.getLength()) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
						(partIndex + 1)));
			}
			if (start < lastAddress) {
				highLight(part);
				return error(NLS.bind(
						Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
						(partIndex + 1)));
			}

			boolean isLastLen = part.getLength() == -1;
			lastAddress = start + (isLastLen ? 0 : part.getLength());

			// Alignment and file checks apply only to checked rows. Unchecked rows that reach this
			// point are checked only for type, start, length and overlap.
			if (part.isChecked()) {

				File file = part.getFile();
				// Sector size: 512 bytes, or 4096 for ufs. Example: start 1536 passes for emmc
				// (1536 % 512 = 0) but fails for ufs (1536 % 4096 = 1536).
				int alignLen = 512;
				if (part.getFlashType() == FlashType.ufs) {
					alignLen = 4096;
				}
				if (start % alignLen != 0) { // should fill with unit K or M
					highLight(part);
					return error(
							NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
									alignLen, partIndex + 1));
				}
				// A length of -1 is exempt from the alignment check
				boolean vaildLen = false;
				if (part.getLength() != -1 && part.getLength() % alignLen != 0) {
					vaildLen = true;
				}
				if (vaildLen) {
					// Partition length must be a multiple of the alignment
					highLight(part);
					return error(NLS.bind(
							Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
							alignLen, partIndex + 1));
				}
				// Only BURN and UPLOAD get file checks here; any other event leaves result as
				// OK_STATUS.
				if (EventType.BURN == event) {

					result = checkBurn(size, partIndex, part, file);
				} else if (EventType.UPLOAD == event) {

					result = checkUpload(size, partIndex, part, file);
				}
				if (result != Status.OK_STATUS) {
					return result;
				}

				try {
					// Only transfer ways that go over the network check the name length. The name
					// is measured in bytes of the platform default encoding, so a name with
					// multi-byte characters can exceed 100 bytes with fewer than 100 characters.
					boolean checkTftpFileNameVaild = file != null
							&& (getBurnContext().getTransferWay() == TransferWay.Net
									|| getBurnContext().getTransferWay() == TransferWay.UsbTransNet
									|| getBurnContext().getTransferWay() == TransferWay.JTAGAndNet)
							&& file.getName().getBytes(System.getProperty("file.encoding")).length > 100;
					if (checkTftpFileNameVaild) {
						return error(
								NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead, (partIndex + 1)));
					}
				} catch (UnsupportedEncodingException e) {}
			}

		}
		return Status.OK_STATUS;
	}

	/**
	 * Upload writes to the row's file, so a file must be chosen. Only the last row may have length
	 * -1, and an existing file may be overwritten only after the user agrees in a dialog. This
	 * must run on the UI thread because it opens a dialog.
	 */
	protected IStatus checkUpload(final int size, int partIndex, PartitionItem part, File file) {
		File f = file;
		if (f == null) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_file_path_does_not_select_in_row_, (partIndex + 1)));
		}
		// Example: with 4 rows, a length of -1 on row index 2 fails and on index 3 passes.
		boolean checkLastPartLen = (size - 1) != partIndex && (part.getLength() == -1);
		if (checkLastPartLen) {
			highLight(part);
			return error(NLS.bind(msg_the_partition_size_can_not_be_null_in_row_, (partIndex + 1)));
		}
		if (f.exists()) {
			boolean openConfirm = false;
			try {
				openConfirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
						Messages.FASTBOOT_CONFIRM_Title, NLS.bind(
								Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it,
								f.getCanonicalPath()));
			} catch (IOException e) {
				// getCanonicalPath failing is reported as a cancel with no message, not as an
				// error.
				return Status.CANCEL_STATUS;
			}
			if (!openConfirm) {
				highLight(part);
				return error(Messages.AbstractBurner_msg_file_exists_please_check_file);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Checks the file that will be burned. A null file passes here, because checkBeforeBurn
	 * handles empty selections separately through checkHasSelectNullFile.
	 */
	protected IStatus checkBurn(final int size, int partIndex, PartitionItem part, File file) {
		boolean checkLastLen = (part.getLength() == -1) && (size - 1) != partIndex;
		if (checkLastLen) {
			highLight(part);
			return error(NLS.bind(msg_the_partition_size_can_not_be_null_in_row_, (partIndex + 1)));
		}
		if (file != null) {
			if (!file.exists()) {
				highLight(part);
				return error(
						NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (partIndex + 1)));
			}
			if (file.isDirectory()) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, partIndex + 1));
			}
			FileInputStream fileInputStream = null;
			// The stream is opened only to prove the file is readable and is closed right away.
			try {
				fileInputStream = new FileInputStream(file);
			} catch (Exception e) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_opened_in_row_, (partIndex + 1)));
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (Exception e) {
					}
				}
			}
			if (0 == file.length()) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, partIndex + 1));
			}
			// The file must fit in the partition unless the length is -1. Example: a partition of
			// 1048576 bytes rejects a 1048577-byte file.
			boolean vaildLen = part.getLength() != -1 && part.getLength() < file.length();
			if (vaildLen) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, part.getFile().getName()));
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	protected IStatus checkStartAddressAndLen(PartitionItem part, int partSize, int partIndex) {
		long start = part.getStart();
		if (0 == partIndex && start != 0) {
			return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
		}
		return super.checkStartAddressAndLen(part, partSize, partIndex);
	}

	/**
	 * The file system must match one of the allowed values exactly. The flash type passes if its
	 * string form contains any allowed type's string form as a substring.
	 */
	private IStatus checkFlashAndFileSystem(FlashType[] flashTypes, FileSystem[] fileSystems, int partIndex,
			PartitionItem part) {
		boolean valid;
		valid = false;
		for (FileSystem fileSystem : fileSystems) {
			if (fileSystem == part.getFileSystem()) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, partIndex + 1));
		}

		valid = false;
		for (FlashType flashType : flashTypes) {
			if (part.getFlashType().toString().indexOf(flashType.toString()) != -1) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, partIndex + 1));
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus checkBeforeUpload() {
		IStatus validLocalConfig = validSerialPort();
		if (!isOK(validLocalConfig)) {
			return validLocalConfig;
		}

		// 先校验网络参数
		IStatus check = validNetConfig();
		if (!isOK(check)) {
			return check;
		}

		TransferWay transferWay = getBurnContext().getTransferWay();
		// Upload can not be used USB to upload
		if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial) {
			return error(NLS.bind(Messages.AddressComposite_Current_NotSupport_Upload, "USB"));
		}

		// Upload can not be used I2C
		if (transferWay == TransferWay.I2CBootrom || transferWay == TransferWay.Usb2I2c) {
			return error(NLS.bind(Messages.AddressComposite_Current_NotSupport_Upload, "I2C"));
		}

		check = checkTable(EventType.UPLOAD);
		if (!isOK(check)) {
			return check;
		}

		return null;
	}

	@Override
	public IStatus checkBeforeBurn() {
		IStatus validLocalConfig = validSerialPort();
		if (!isOK(validLocalConfig)) {
			return validLocalConfig;
		}

		// 先校验网络参数
		IStatus check = validNetConfig();
		if (!isOK(check)) {
			return check;
		}

		check = checkTable(EventType.BURN);
		if (!isOK(check)) {
			return check;
		}
		if (!isOK(checkHasSelectNullFile()))
			return Status.CANCEL_STATUS;
		return Status.OK_STATUS;
	}

	@Override
	protected IStatus checkTable(EventType event) {
		boolean createTable = isCreatePartitionTable();
		List<PartitionItem> parts = getChildren();
		int selection = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selection++;
				break;
			}
		}
		if (0 == selection) {
			if (event == EventType.UPLOAD) {
				return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
			} else if (!createTable && event == EventType.BURN) {
				return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
			}
			return error(Messages.AbstractBurner_msg_emmc_no_createTable_and_non_partition);
		}
		IStatus check = checkOtherPart(parts, event);
		if (!isOK(check)) {
			return check;
		}
		return Status.OK_STATUS;
	}

	@Override
	public EmmcPartitionBurnerWorker getBurnerWorker() {
		return new EmmcPartitionBurnerWorker(this);
	}

	@Override
	public void upload(final IFastbootProgressMonitor fastbootMonitor) {

		final EmmcPartitionBurnerWorker worker = (EmmcPartitionBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		final TransferWay transferWay = getBurnContext().getTransferWay();
		if (fastbootMonitor != null)
			fastbootMonitor.begin();

		if (worker.isNeedSetupNet(transferWay)) {
			File home = worker.getHome(getChildren(), EventType.UPLOAD);

			boolean start = false;
			InetAddress address = null;
			try {
				address = InetAddress.getByName("x.x.x.x");
			} catch (UnknownHostException e1) {
			}
			int port = FastbootPreferences.getInt("vendor.burn.tftp.port");
			try {
				// Any exception counts as a start failure here, not only IOException. Unlike burn,
				// the tftp-occupied flag is not updated.
				start = TFTPService.TFTPSERVICE.start(home, address, ToolUtils.getPortCmd(), port);
				getTftpPreferenceValue();
			} catch (Exception e1) {
				handleTftpStartFailed();
			} finally {
				if (!start) {
					fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
				}
			}
		}

		if (fastbootMonitor != null) {
			FastbootEvent event = fastbootMonitor.getEvent();
			// The event is linked to this burner before the job runs.
			event.setBurner(this);
			Job job = new Job("Upload By Emmc Partition") {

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
			showProgressDialog(job);
			job.addJobChangeListener(new JobChangeAdapter() {

				public void done(IJobChangeEvent event) {
					// shutDownTFTP runs on the job-done thread, followed by closeByTrans.
					shutDownTFTP(fastbootMonitor);
					closeByTrans();

				}
			});
			job.schedule();
		}

	}

	@Override
	public boolean isCreatePartitionTable() {
		return createPartitionTable;
	}

	@Override
	public void setCreatePartitionTable(boolean createPartitionTable) {
		this.createPartitionTable = createPartitionTable;

	}

	@Override
	public ITab getTab() {
		return new EmmcTab();
	}

	/**
	 * A synchronous, command-line image build using the field worker and a CmdMonitor instead of a
	 * job. emmcImgOutPath must be set first; new File(null) throws NullPointerException. Returns 0
	 * on success, otherwise the MAKE_EMMC_IMAGE_FAILED error code.
	 */
	public int createImageCmdLine(IFastbootProgressMonitor fastbootMonitor) {

		worker.setProgressMonitor(fastbootMonitor);
		FastbootEvent event = fastbootMonitor.getEvent();
		File file = new File(emmcImgOutPath);
		boolean result = worker.createImage(new CmdMonitor(), file, getChildren(), false);
		event.setSuccess(result);
		// The monitor is finished whatever the result, before the error code is chosen.
		fastbootMonitor.finish();
		// 指定错误类型
		if (!result) {
			return BurnStatus.MAKE_EMMC_IMAGE_FAILED.getErrorCode();
		}
		return 0;

	}

	@Override
	public void createImage(final IFastbootProgressMonitor fastbootMonitor) {

		final EmmcPartitionBurnerWorker worker = (EmmcPartitionBurnerWorker) getBurnerWorker();

		worker.setProgressMonitor(fastbootMonitor);

		final FastbootEvent event = fastbootMonitor.getEvent();

		FileDialog d = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		String open = d.open();
		if (open == null) {
			fastbootMonitor.finish();
			return;
		}
		final File file = new File(open);
		if (file.isDirectory()) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title,
					"Can not be a Directory!");
			fastbootMonitor.finish();
			return;
		}
		Job job = new Job("Making Image...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					boolean upload = worker.createImage(monitor, file, getChildren(), false);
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
		showProgressDialog(job);
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();
			}
		});
		job.schedule();

	}

	@Override
	public IStatus checkCreateImage() {
		List<PartitionItem> children = getChildren();
		int size = children.size();
		if (children.isEmpty()) {
			return null;
		}
		long lastAddress = 0;
		FlashType[] flashTypes = FlashType.getFlashTypes(this);
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);
		IStatus result = Status.OK_STATUS;
		for (int i = 0; i < size; i++) {

			PartitionItem partition = children.get(i);

			long start = partition.getStart();
			if (0 == i && start != 0) {
				highLight(partition);
				return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
			}
			if (0 == partition.getLength()) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, i + 1));
			}
			if (start < lastAddress) {
				highLight(partition);
				return error(NLS.bind(
						Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
						i + 1));
			}

			result = checkFlashAndFileSystem(flashTypes, fileSystems, i, partition);
			if (result != Status.OK_STATUS) {
				return result;
			}

			boolean isLastLen = (partition.getLength() == -1);
			lastAddress = start + (isLastLen ? 0 : partition.getLength());
			int alignLen = 512;
			if (partition.getFlashType() == FlashType.ufs) {
				alignLen = 4096;
			}
			// Length alignment is not required on the last row. Example: with 3 rows, a 1000-byte
			// length fails on index 1 but passes on index 2.
			if (partition.getLength() != -1 && partition.getLength() % alignLen != 0 && i != (size - 1)) {
				highLight(partition);
				return error(NLS.bind(
						Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
						alignLen, i + 1));
			}
			// Partition capacity validation
			if (partition.isChecked()) {
				File file = partition.getFile();
				// A checked row with no file returns null right away, and later rows are not
				// examined.
				if (file == null) {
					return null;
				}
				if (start % alignLen != 0) { // should fill with unit K or M
					highLight(partition);
					return error(
							NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
									alignLen, i + 1));
				}
				if (!file.exists()) {
					highLight(partition);
					return error(
							NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, i + 1));
				}
				if (file.isDirectory()) {
					highLight(partition);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, i + 1));
				}
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(file);
				} catch (Exception e) {
					highLight(partition);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_opened_in_row_, i + 1));
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (Exception e) {
						}
					}
				}
				if (0 == file.length()) {
					highLight(partition);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, i + 1));
				}

				boolean vaildLen = partition.getLength() != -1 && partition.getLength() < file.length();
				if (vaildLen) {
					highLight(partition);
					return error(
							NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, partition.getFile().getName()));
				}
			}
		}
		return null;
	}

	/**
	 * Validates only checked rows, with a first pass requiring at least one checked row. Row 0
	 * must still start at 0 if checked. Sparse file systems and row 0 get an extra test that the
	 * file fits in the partition, made before the file is opened. The start alignment is checked
	 * last for each row.
	 */
	public IStatus checkCreateProImage() {
		List<PartitionItem> children = getChildren();
		int size = children.size();
		if (children.isEmpty()) {
			return null;
		}
		int index = 0;
		int selection = 0;
		for (index = 0; index < size; index++) {
			PartitionItem item = children.get(index);
			if (item.isChecked()) {
				selection++;
				break;
			}
		}
		if (0 == selection) {
			return error(Messages.PartitionBurner_msg_no_burning_partition);
		}
		long lastAddress = 0;
		FlashType[] flashTypes = FlashType.getFlashTypes(this);
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);
		IStatus result = Status.OK_STATUS;
		for (int i = 0; i < size; i++) {

			PartitionItem partition = children.get(i);

			long start = partition.getStart();
			if (!partition.isChecked()) {
				continue;
			}
			// isBoot is true only when row 0 has a nonzero start, which is rejected.
			boolean isBoot = 0 == i && start != 0;
			if (isBoot) {
				highLight(partition);
				return error(Messages.PartitionBurner_msg_invalid_fastboot_start);
			}
			if (0 == partition.getLength()) {
				highLight(partition);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, i + 1));
			}
			if (start < lastAddress) {
				highLight(partition);
				return error(NLS.bind(
						Messages.AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_,
						i + 1));
			}

			result = checkFlashAndFileSystem(flashTypes, fileSystems, i, partition);
			if (result != Status.OK_STATUS) {
				return result;
			}
			boolean isLastLen = (partition.getLength() == -1);
			lastAddress = start + (isLastLen ? 0 : partition.getLength());
			int alignLen = 512;
			if (partition.getFlashType() == FlashType.ufs) {
				alignLen = 4096;
			}

			boolean vaildLen = partition.isChecked() && partition.getLength() != -1
					&& partition.getLength() % alignLen != 0 && i != (size - 1);
			if (vaildLen) {
				highLight(partition);
				return error(NLS.bind(
						Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
						alignLen, i + 1));
			}

			if (!partition.isChecked() && !SparseFileAgent.isSparse(partition.getFileSystem())) {
				if (i != 0) {
					continue;
				}
			}
			File file = partition.getFile();
			if (file != null) {
				// Example: a sparse row with length 4194304 and a 5000000-byte file fails with the
				// insufficient-length message; the same row with length -1 passes this test.
				boolean checkFileLen = (SparseFileAgent.isSparse(partition.getFileSystem()) || i == 0)
						&& partition.getFile().length() > partition.getLength();
				checkFileLen = checkFileLen && partition.getLength() != -1;
				if (checkFileLen) {
					highLight(partition);
					return error(NLS.bind(Messages.EmmcBurner_Insufficient_Partition_Length, (i + 1)));
				}
				if (!file.exists()) {
					highLight(partition);
					return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (i + 1)));
				}
				if (file.isDirectory()) {
					highLight(partition);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory, (i + 1)));
				}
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
						}
					}
				}
				if (0 == file.length()) {
					highLight(partition);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, (i + 1)));
				}

				vaildLen = partition.getLength() != -1 && partition.getLength() < file.length();
				if (vaildLen) {
					highLight(partition);
					return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, partition.getFile().getName()));
				}
			}
			// Rows without a file still reach this start-alignment check.
			if (start % alignLen != 0) { // should fill with unit K or M
				highLight(partition);
				return error(
						NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
								alignLen, i + 1));
			}
		}
		return null;
	}

	/**
	 * Sets the output path read by createImageCmdLine; it must be called before that method.
	 */
	public void setEmmcImgOutPath(String emmcImgOutPath) {
		this.emmcImgOutPath = emmcImgOutPath;
	}

}
