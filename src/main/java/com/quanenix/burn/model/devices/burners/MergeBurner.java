/*
 * Validates a partition table and merges the files of its checked rows into one image file that
 * the user picks. The constructor empties the inherited row list, so a new merge burner starts
 * with no rows. mergeImage asks for a target path in a save dialog, then runs the worker's merge
 * on a background Eclipse job and records the outcome on the shared event. The progress monitor is
 * finished when the job ends, or at once if the dialog is cancelled or a directory is chosen.
 * checkBeforeBurn runs checkTable, then checkOtherPart, which calls checkAddressOverlap and
 * checkFileType for each checked row, and stops at the first failing status.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.serial.workers.MergeBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.MergeTab;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * <ul>
 * <li><b>file:</b>MergeBurner.java</li>
 * <li><b>description:</b>Script Merge</li>
 * </ul>
 */
public class MergeBurner extends PartitionBurner implements IMergeBurner {

    public MergeBurner(BurnContext burnContext) {
        super(burnContext);
        // Drops the rows the parent constructor put in the children list, so the table begins
        // empty.
        getChildren().clear();
    }

    @Override
    public void mergeImage(IFastbootProgressMonitor fastbootMonitor) {
        // getBurnerWorker builds a new worker on every call, so this worker serves only this merge
        // run and is closed in the job's finally block.
        final MergeBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        final FastbootEvent event = fastbootMonitor.getEvent();
        // The dialog runs on the UI thread before any job exists, and SWT.SAVE lets the user type
        // a file name that does not exist yet.
        FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
        String open = dialog.open();
        // A null path means the dialog was cancelled; the monitor must be finished here because no
        // job will be scheduled to finish it.
        if (null == open) {
            fastbootMonitor.finish();
            return;
        }
        final File file = new File(open);
        // A directory can't be the merge target, so the run ends with a warning and the monitor is
        // finished directly.
        if (file.isDirectory()) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title,
                    "Can not be a Directory!");
            fastbootMonitor.finish();
            return;
        }
        Job job = new Job("Merging Image...") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // getChildren() is read when the job runs, not when mergeImage is called, so
                    // table edits made before the job starts are merged.
                    boolean merge = worker.mergeImage(monitor, file, getChildren(), false);
                    event.setSuccess(merge);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    fastbootMonitor.getEvent().setMessage(e.getMessage());
                    return Status.CANCEL_STATUS;
                } finally {
                    // Closing in finally releases the worker whether the merge returned true or
                    // false, or threw.
                    worker.close();
                }
                return Status.OK_STATUS;
            }
        };
        showProgressDialog(job);
        // The listener is attached before schedule() so its done callback finishes the monitor on
        // success, failure and cancel alike.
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
        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        List<String> steps = new ArrayList<String>();
        steps.add(Messages.MergeBurner_Step_1);
        steps.add(Messages.MergeBurner_Step_2);
        steps.add(Messages.MergeBurner_Step_3);
        return steps;
    }

    @Override
    public MergeBurnerWorker getBurnerWorker() {
        return new MergeBurnerWorker(this);
    }

    @Override
    public IStatus checkBeforeBurn() {
        IStatus check = checkTable(EventType.BURN);
        if (!isOK(check)) {
            return check;
        }
        return null;
    }

    @Override
    public ITab getTab() {
        return new MergeTab();
    }

    @Override
    protected IStatus checkTable(EventType event) {
        List<PartitionItem> items = getChildren();
        final int size = items.size();
        int index = 0;
        int selection = 0;

        // The loop stops at the first checked row, so selection ends as 0 or 1 and only records
        // whether any row is checked.
        for (index = 0; index < size; index++) {
            if (items.get(index).isChecked()) {
                selection++;
                break;
            }
        }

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
        final int size = parts.size();
        int index = 0;

        long spiTotalLength = 0;
        long nandTotalLength = 0;
        long emmcTotalLength = 0;

        PartitionItem part;
        FileSystem fileSystem;
        FlashType flashType;
        long start;
        long length;
        long thisStart;
        long thisLen;
        long nextStart;
        boolean isContinuous = false;

        // Every adjacent pair is scanned, checked or not: with row 1 at start 0x0 and length
        // 0x1000 and row 2 at 0x2000, 0x0 + 0x1000 < 0x2000 marks row 1. It calls the UI adapter
        // directly rather than the highLight override, and it keeps going so every gap gets
        // marked.
        for (index = 0; index < size - 1; index++) {
            thisStart = parts.get(index).getStart();
            thisLen = parts.get(index).getLength();
            nextStart = parts.get(index + 1).getStart();

            if (thisStart + thisLen < nextStart) {
                getBurnContext().getUIAdapter().highLight(parts.get(index));
                isContinuous = true;
            }
        }

        if (isContinuous) {
            // One confirmation covers all gaps; declining returns CANCEL_STATUS, and accepting
            // goes on to the per-row checks.
            boolean isConfirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                    Messages.FASTBOOT_WARNING_Title, Messages.MergeComposite_MergeImage_Must_Connection);
            if (!isConfirm) {
                return Status.CANCEL_STATUS;
            }
        }

        // The file systems this burner accepts, fetched once and reused by checkFileType for every
        // row.
        FileSystem[] fileSystems = FileSystem.getFileSystems(this);
        IStatus result = Status.OK_STATUS;

        for (index = 0; index < size; index++) {
            part = parts.get(index);
            fileSystem = part.getFileSystem();
            flashType = part.getFlashType();

            if (part.isChecked()) {
                start = part.getStart();
                length = part.getLength();

                // Overlap is checked before the totals are updated, so the totals still describe
                // only earlier rows.
                result = checkAddressOverlap(parts, part, flashType, spiTotalLength, nandTotalLength, emmcTotalLength,
                        index);
                // The identity comparison holds because both helpers return the OK_STATUS constant
                // itself on success.
                if (result != Status.OK_STATUS) {
                    return result;
                }
                // The total is overwritten, not kept as a maximum: after SPI rows at 0x0 with
                // length 0x10000 and at 0x20000 with length 0x8000, spiTotalLength is 0x28000. Any
                // flash type whose name contains the emmc name shares the one eMMC total.
                if (FlashType.spi == flashType) {
                    spiTotalLength = start + length;
                } else if (FlashType.nand == flashType) {
                    nandTotalLength = start + length;
                } else if (flashType.toString().indexOf(FlashType.emmc.toString()) != -1) {
                    emmcTotalLength = start + length;
                }

                result = checkFileType(index, fileSystems, part, fileSystem);
                if (result != Status.OK_STATUS) {
                    return result;
                }

                // A zero length is rejected on every row except the last, even when the row has no
                // file.
                boolean checkLen = (index != size - 1) && (0 == length);
                if (checkLen) {
                    highLight(part);
                    return error(NLS.bind(
                            Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_, index + 1));
                }

                File file = part.getFile();

                // Rows without a file skip every check below, alignment included.
                if (null != file) {
                    boolean fileInvild = !file.exists() || file.isDirectory();
                    if (fileInvild) {
                        return error(NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, index + 1));
                    }

                    long fileSize = file.length();
                    if (fileSize == 0) {
                        highLight(part);
                        return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_,
                                index + 1));
                    }

                    // A row other than the last must be large enough to hold its file: a
                    // 0x1000-byte partition with a 0x1800-byte file fails here, and this message
                    // names the file instead of the row number.
                    if (index != size - 1) {
                        if (length < fileSize) {
                            highLight(part);
                            return error(NLS.bind(Messages.PartitionBurner_msg_invalid_partition_size_in_row_, part
                                    .getFile().getName()));
                        } else if (0 == length) {
                            highLight(part);
                            return error(NLS.bind(
                                    Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_,
                                    index + 1));
                        } else if (length < 0) {
                            highLight(part);
                            return error(NLS.bind(
                                    Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_,
                                    index + 1));
                        } else if (start < 0) {
                            highLight(part);
                            return error(NLS.bind(
                                    Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
                                    index + 1));
                        }
                    } else if ((index == size - 1)) {
                        if (length < -1) {
                            // last line can be set as -1 means full.
                            highLight(part);
                            return error(NLS.bind(
                                    Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_,
                                    index + 1));
                        } else if (start < 0) {
                            highLight(part);
                            return error(NLS.bind(
                                    Messages.AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_,
                                    index + 1));
                        }
                    }

                    boolean yaffsFile = false;
                    try {
                        // Detecting a yaffs image reads the file, and a read failure is reported
                        // as an open failure on the row.
                        yaffsFile = FileSystem.isYaffsFile(this, file);
                    } catch (IOException e) {
                        highLight(part);
                        return error(NLS.bind(Messages.PartitionBurner_msg_failed_to_open_the_file_in_row_, index + 1));
                    }

                    // Only a yaffs file under a non-yaffs file system is rejected; a yaffs file
                    // system with a non-yaffs file passes.
                    boolean isVaildYaffs = yaffsFile && !(FileSystem.yaffs == fileSystem);
                    if (isVaildYaffs) {
                        highLight(part);
                        return error(NLS.bind(
                                Messages.PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_, index + 1));
                    }

                    // Start must be a multiple of 512 bytes, or of 4096 for UFS: a start of 0x300
                    // (768) leaves 768 % 512 = 256 and fails, while 0x400 passes.
                    int align_len = 512;
                    if (flashType == FlashType.ufs) {
                        align_len = 4096;
                    }
                    if ((start % (align_len)) != 0) {
                        highLight(part);
                        return error(NLS.bind(
                                Messages.PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times,
                                align_len, index + 1));
                    }

                    // Length alignment is not checked on the last row, which leaves -1 usable
                    // there.
                    boolean needAlign = (index != size - 1) && (length % align_len != 0);
                    if (needAlign) {
                        highLight(part);
                        return error(NLS.bind(
                                Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_,
                                align_len, index + 1));
                    }

                    try {
                        // For the three network transfer ways, the file name's byte length in the
                        // JVM default encoding (file.encoding) may not exceed 100; other transfer
                        // ways skip this check, and if the encoding is unsupported the check is
                        // skipped and validation goes on.
                        boolean checkTftpFileNameInvaild = ((getBurnContext().getTransferWay() == TransferWay.Net)
                                || (getBurnContext().getTransferWay() == TransferWay.UsbTransNet) || (getBurnContext()
                                .getTransferWay() == TransferWay.JTAGAndNet))
                                && (file.getName().getBytes(System.getProperty("file.encoding")).length > 100);
                        if (checkTftpFileNameInvaild) {
                            return error(NLS.bind(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead,
                                    index + 1));
                        }
                    } catch (UnsupportedEncodingException e) {

                    }
                }
            }
        }
        // Reached only when every checked row has passed every check.
        return Status.OK_STATUS;
    }

    /**
     * Compares the row's file system by identity with each accepted one; if none matches, the row
     * is highlighted and its 1-based row number reported.
     */
    private IStatus checkFileType(int index, final FileSystem[] fileSystems, PartitionItem part, FileSystem fileSystem) {
        boolean validFileType = false;
        for (FileSystem req : fileSystems) {
            if (req == fileSystem) {
                validFileType = true;
                break;
            }
        }

        if (!validFileType) {
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_file_system_in_row_, index + 1));
        }

        return Status.OK_STATUS;
    }

    /**
     * Check partition overlap
     */
    protected IStatus checkAddressOverlap(List<PartitionItem> parts, PartitionItem part, FlashType flashType,
            long spiTotalLength, long nandTotalLength, long emmcTotalLength, int index) {
        // Compares the row's start with the total passed for its flash family, and with the end of
        // the row directly above when that row is checked and has the same flash type. Only the
        // immediate predecessor is looked at, not the nearest checked row.
        long start = part.getStart();
        PartitionItem lastPart = null;
        boolean isSelectNextPart = false;
        FlashType lastFlashType = null;
        long lastStart = 0;
        long lastLength = 0;
        long lastTotalLength = 0;
        // find the previous partition selected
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
        // SPI: a start of 0 after an earlier SPI row is reported as a zero-address error, and
        // otherwise a start below the total is an overlap, for example a total of 0x20000 with a
        // start of 0x18000.
        if (FlashType.spi == flashType) {
            if ((0 == start) && (0 != spiTotalLength)) {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
                        index + 1));
            }

            if ((0 != spiTotalLength) && (start < spiTotalLength)) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, index + 1));
            }
            // higher check
            if (isSelectNextPart && start < lastTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, index + 1));
            }
        } else if (FlashType.nand == flashType) {

            // NAND goes through the same three checks as SPI, against its own total.
            if ((0 == start) && (0 != nandTotalLength)) {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
                        index + 1));
            }

            if ((0 != nandTotalLength) && (start < nandTotalLength)) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, index + 1));
            }
            // higher check
            if (isSelectNextPart && start < lastTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, index + 1));
            }
        } else if (flashType.toString().indexOf(FlashType.emmc.toString()) != -1) {

            // eMMC-family types get only the zero-start check and the check against the row
            // directly above; emmcTotalLength is not compared with the start.
            if ((0 == start) && (0 != emmcTotalLength)) {
                highLight(part);
                return error(NLS.bind(Messages.AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_,
                        index + 1));
            }

            // higher check
            if (isSelectNextPart && start < lastTotalLength) {
                highLight(part);
                return error(NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, index + 1));
            }
        } else if (FlashType.eeprom == flashType) {
            // for eeprom, we don't care about anything.
        } else {
            // Any flash type outside SPI, NAND, the eMMC family and EEPROM is rejected.
            highLight(part);
            return error(NLS.bind(Messages.AbstractBurner_msg_invalid_flash_type_in_row_, index + 1));
        }

        return Status.OK_STATUS;
    }

    @Override
    protected void highLight(PartitionItem part) {
        // Highlighting needs the UI, so it is skipped in command-line mode.
        if (!ToolUtils.isCmdLine()) {
            getBurnContext().getUIAdapter().highLight(part);
        }
    }
}
