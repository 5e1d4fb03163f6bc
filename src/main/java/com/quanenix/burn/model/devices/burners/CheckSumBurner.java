/*
 * Computes a file checksum with a chosen algorithm in a background job, and validates the
 * partition table before burning. checkSum passes the file, the algorithm and an SWT text widget
 * to the worker, records the outcome on the monitor's event, and calls finish when the job is
 * done. Validation runs from checkBeforeBurn through checkTable, which needs at least one checked
 * row, to checkOtherPart. That method asks the user to confirm gaps between rows. It then checks
 * each checked row's address, file system, length, file, alignment and name length, stopping at
 * the first error. Failing rows are highlighted unless running from the command line.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.AlgorithmType;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.ICheckSumBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.serial.workers.CheckSumBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.CheckSumTab;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class CheckSumBurner extends PartitionBurner implements ICheckSumBurner {

	public CheckSumBurner(BurnContext burnContext) {
		super(burnContext);
		// The inherited partition list is emptied at construction, so the burner starts with no
		// rows.
		getChildren().clear();
	}

	@Override
	public void checkSum(final IFastbootProgressMonitor fastbootMonitor, final File file,
			final Text checkSumResultText, final AlgorithmType algorithmType) {
		// The monitor and its event are used with no null check, so both must be non-null.
		final CheckSumBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);

		final FastbootEvent event = fastbootMonitor.getEvent();
		final Job job = new Job("Checking Sum...") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// The false flag and the text widget go straight to the worker; a false return
					// marks the event unsuccessful but still yields OK status.
					boolean merge = worker.checkSum(monitor, file, false, checkSumResultText, algorithmType);
					event.setSuccess(merge);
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
	public List<String> getSteps() {
		List<String> steps = new ArrayList<String>();
		steps.add(Messages.MergeBurner_Step_1);
		steps.add(Messages.MergeBurner_Step_2);
		steps.add(Messages.MergeBurner_Step_3);
		return steps;
	}

	@Override
	public CheckSumBurnerWorker getBurnerWorker() {
		return new CheckSumBurnerWorker(this);
	}

	@Override
	public IStatus checkBeforeBurn() {
		// Validates against the BURN event type; a non-OK result is returned unchanged, and null
		// signals that validation passed.
		IStatus check = checkTable(EventType.BURN);
		if (!isOK(check)) {
			return check;
		}
		return null;
	}

	@Override
	public ITab getTab() {
		return new CheckSumTab();
	}

	@Override
	protected IStatus checkTable(EventType event) {
		List<PartitionItem> items = getChildren();
		int size = items.size();
		int index = 0;
		int selection = 0;
		// Stops at the first checked row, because all that matters is whether any row is checked;
		// selection ends at 0 or 1.
		for (index = 0; index < size; index++) {
			if (items.get(index).isChecked()) {
				++selection;
				break;
			}
		}
		// With no rows at all the loop never runs and this error is returned.
		if (0 == selection) {
			return error(Messages.PartitionBurner_msg_no_burning_partition);
		}
		IStatus check = checkOtherPart(items, event);
		if (!isOK(check)) {
			return check;
		}
		return null;
	}

	@Override
	protected IStatus checkOtherPart(List<PartitionItem> parts, EventType event) {
		int size = parts.size();
		int index = 0;
		long spiTotalLength = 0l;
		long nandTotalLength = 0l;
		long emmcTotalLength = 0l;
		boolean isContinuous = false;

		// Gaps between consecutive partitions need the user's confirmation
		for (index = 0; index < size - 1; index++) {
			// Each row is compared with the next, whether checked or not. A row at 0 with length
			// 1024 followed by one at 2048 leaves a gap and is highlighted; a next row at 1024
			// touches it and passes.
			long thisStart = parts.get(index).getStart();
			long thisLen = parts.get(index).getLength();
			long nextStart = parts.get(index + 1).getStart();
			if ((thisStart + thisLen) < nextStart) {
				highLight(parts, index);
				isContinuous = true;
			}
		}
		// One confirmation covers all gaps found; declining stops validation with CANCEL status.
		if (isContinuous) {
			boolean isConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
					Messages.FASTBOOT_WARNING_Title, Messages.MergeComposite_MergeImage_Must_Connection);
			if (!isConfirm) {
				return Status.CANCEL_STATUS;
			}
		}

		// Check other entries
		FileSystem[] fileSystems = FileSystem.getFileSystems(this);
		// The allowed file systems are fetched once and reused for every row's file-system check.
		IStatus result = Status.OK_STATUS;
		for (index = 0; index < size; index++) {
			PartitionItem part = parts.get(index);
			FileSystem fileSystem = part.getFileSystem();

			FlashType flashType = part.getFlashType();
			// Unchecked rows skip all per-row checks, though they took part in the gap scan above.
			if (!part.isChecked()) {
				continue;
			}
			long start = part.getStart();
			long length = part.getLength();
			result = checkAddressOverlap(parts, part, flashType, spiTotalLength, nandTotalLength, emmcTotalLength,
					index);
			if (result != Status.OK_STATUS) {
				return result;
			}
			result = checkFileType(index, fileSystems, part, fileSystem);
			if (result != Status.OK_STATUS) {
				return result;
			}

			// Every row except the last needs a nonzero length; a zero length on the last row
			// passes.
			boolean checkLen = (index != size - 1) && (0l == length);
			if (checkLen) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
						(index + 1)));
			}

			File file = part.getFile();
			// Rows with no file skip the existence, size, yaffs, alignment and name checks.
			if (null != file) {
				boolean fileInvild = (!file.exists()) || (file.isDirectory());
				if (fileInvild) {
					return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, (index + 1)));
				}

				long fileSize = file.length();
				if (fileSize == 0) {
					highLight(part);
					return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_, (index + 1)));
				}

				// Check the partition can contain this file
				if (index != size - 1) {
					// A non-last row must hold its file, so a 4096-byte file in a 2048-byte
					// partition fails; negative lengths and starts are rejected too.
					if (length < fileSize) {
						highLight(part);
						return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_,
								part.getFile().getName()));
					}
					if (0l == length) {
						highLight(part);
						return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
								(index + 1)));
					}
					if (length < 0l) {
						highLight(part);
						return error(NLS.bind(
								Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_,
								(index + 1)));
					}
					if (start < 0l) {
						highLight(part);
						return error(NLS.bind(
								Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
								(index + 1)));
					}
				} else {
					// The last row also accepts a length of -1; only lengths below -1 fail, along
					// with a negative start.
					if (length < -1l) {
						highLight(part);
						return error(NLS.bind(
								Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_,
								(index + 1)));
					}
					if (start < 0l) {
						highLight(part);
						return error(NLS.bind(
								Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
								(index + 1)));
					}

				}
				// Check yaffs file system
				boolean yaffsFile = false;
				try {
					// An I/O failure while reading the file for yaffs detection is reported as a
					// file-open error for the row.
					yaffsFile = FileSystem.isYaffsFile(this, file);
				} catch (IOException e) {
					highLight(part);
					return error(NLS.bind(Messages.PartitionBurner_msg_failed_to_open_the_file_in_row_, (index + 1)));
				}

				// A yaffs image is accepted only when the row's file system is yaffs; a non-yaffs
				// file passes whatever the file system.
				boolean isVaildYaffs = yaffsFile && (FileSystem.yaffs != fileSystem);
				if (isVaildYaffs) {
					highLight(part);
					return error(NLS.bind(Messages.PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_,
							(index + 1)));
				}

				// Check Address and Length
				int alignLen = 512;
				// ufs rows align to 4096 bytes and all other types to 512; start 1024 passes on
				// emmc but fails on ufs, since 1024 % 4096 = 1024.
				if (flashType == FlashType.ufs) {
					alignLen = 4096;
				}
				if (start % alignLen != 0l) {
					highLight(part);
					return error(
							NLS.bind(Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
									alignLen, index + 1));
				}

				// The last row skips length alignment.
				boolean needAlign = (index != size - 1) && (length % alignLen != 0l);
				if (needAlign) {
					highLight(part);
					return error(NLS.bind(
							Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
							alignLen, (index + 1)));
				}
				// Check file name length
				try {
					// For the three network transfer ways, the file name in the platform's default
					// file encoding may be at most 100 bytes; other transfer ways have no limit.
					boolean checkTftpFileNameInvaild = ((getBurnContext().getTransferWay() == TransferWay.Net) || (getBurnContext().getTransferWay() == TransferWay.UsbTransNet) || (getBurnContext().getTransferWay() == TransferWay.JTAGAndNet)) && (file.getName().getBytes(System.getProperty("file.encoding")).length) > 100; //$NON-NLS-1$
					if (checkTftpFileNameInvaild) {
						return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead,
								(index + 1)));
					}
				} catch (UnsupportedEncodingException e) {
					// An unsupported encoding skips the name-length check instead of failing
					// validation.
					; // do nothing
				}

			}
		}
		return Status.OK_STATUS;
	}

	private void highLight(List<PartitionItem> parts, int index) {
		// No UI call is made when running from the command line.
		if (!ToolUtils.isCmdLine()) {
			getBurnContext().getUIAdapter().highLight(parts.get(index));
		}
	}

	/**
	 * Matches the row's file system against the allowed ones by identity; on a miss it highlights
	 * the row and reports its one-based row number.
	 */
	private IStatus checkFileType(int index, FileSystem[] fileSystems, PartitionItem part, FileSystem fileSystem) {
		boolean validFileType = false;
		for (FileSystem req : fileSystems) {
			if (req == fileSystem) {
				validFileType = true;
				break;
			}
		}
		if (!validFileType) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, (index + 1)));
		}
		return Status.OK_STATUS;
	}

	/**
	 * The previous row is compared only when it is checked and has the same flash type: a previous
	 * nand row at 0 with length 4096 and this row at 2048 overlaps, since 2048 < 4096. For spi and
	 * nand, a nonzero running total also rejects a zero start or a start below it. emmc applies
	 * only the zero-start rule, eeprom passes, and any other type is invalid.
	 */
	protected IStatus checkAddressOverlap(List<PartitionItem> parts, PartitionItem part, FlashType flashType,
			long spiTotalLength, long nandTotalLength, long emmcTotalLength, int index) {
		long start = part.getStart();
		PartitionItem lastPart = null;
		boolean isSelectNextPart = false;
		FlashType lastFlashType = null;
		long lastStart = 0l;
		long lastLength = 0l;
		long lastTotalLength = 0l;
		// The first row has no predecessor, so lastTotalLength stays 0 and the previous-row test
		// cannot fire.
		if (index - 1 >= 0) {
			lastPart = parts.get(index - 1);
			lastFlashType = lastPart.getFlashType();
			if (lastPart.isChecked() && flashType == lastFlashType) {
				isSelectNextPart = true;
				lastStart = lastPart.getStart();
				lastLength = lastPart.getLength();
				lastTotalLength = lastStart + lastLength;
			}
		}

		if (FlashType.spi == flashType) {
			if ((0l == start) && (0l != spiTotalLength)) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
						(index + 1)));
			} else if ((0l != spiTotalLength) && (start < spiTotalLength)) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (index + 1)));
			} else if (isSelectNextPart && (start < lastTotalLength)) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (index + 1)));
			}
		} else if (FlashType.nand == flashType) {
			if ((0l == start) && (0l != nandTotalLength)) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
						(index + 1)));
			} else if ((0l != nandTotalLength) && (start < nandTotalLength)) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (index + 1)));
			} else if (isSelectNextPart && (start < lastTotalLength)) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (index + 1)));
			}
		} else if (FlashType.emmc == flashType) {
			if ((0l == start) && 0l != emmcTotalLength) {
				highLight(part);
				return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
						(index + 1)));
			} else if (isSelectNextPart && (start < lastTotalLength)) {
				highLight(part);
				return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, (index + 1)));
			}
		} else if (FlashType.eeprom != flashType) {
			highLight(part);
			return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, (index + 1)));
		}
		return Status.OK_STATUS;
	}

	@Override
	protected void highLight(PartitionItem part) {
		// Skipped in command-line mode, so no UI call is made there.
		if (!ToolUtils.isCmdLine()) {
			getBurnContext().getUIAdapter().highLight(part);
		}
	}
}
