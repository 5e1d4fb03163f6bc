/*
 * Builds one flat image file from an ordered partition list. Each checked partition is placed at
 * its start offset. The gap before it and its own span are prefilled with fill data, then its file
 * content is written over the span. Android sparse images are unsparsed into a temporary file
 * first, and that file is removed after use. When the last partition's length is -1, a total size
 * is requested in a UI-thread dialog. The derived length is validated, then stored in the
 * partition.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class MergeBurnerWorker extends PartitionBurnerWorker {
	public MergeBurnerWorker(IBurner burner) {
		super(burner);
		this.burner = burner;
	}

	/**
	 * Carries the result out of the dialog runnable: -1 when cancelled, 0 when the input does not
	 * exceed the partition start, otherwise the derived length.
	 */
	private long lestLen = 0;

	/**
	 * Set by getPartfile when the current partfile is a temporary unsparsed copy to delete after
	 * writing.
	 */
	private boolean isDelete = false;

	/**
	 * Returns false on cancel or IOException. The monitor gets 100 units per partition plus 3.
	 */
	public boolean mergeImage(IProgressMonitor uiMonitor, File file, List<PartitionItem> parts, boolean call) {
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Merge Image", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");

		String version = getVersionInfo("Merge Image");
		CallLibJTAGWorker.printDebugInfo(version);
		String fillData = getFillData();
		monitor.getEvent().init(EventType.CREATE_IMAGE);
		if (uiMonitor.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}

		uiMonitor.beginTask("Creating Image", 100 * parts.size() + 3);
		RandomAccessFile imagefile = null;
		try {
			imagefile = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			final int size = parts.size();
			long currentPos = 0;
			// currentPos advances only for checked partitions, so gaps left by unchecked ones are
			// filled with fill data. For example, one partition at 0 with length 0x1000 followed
			// by one at 0x3000 fills 0x2000 bytes between them.
			for (int i = 0; i < size; i++) {
				if (uiMonitor.isCanceled()) {
					monitor.getEvent().setUserCanceled(true);
					return false;
				}
				PartitionItem part = parts.get(i);
				if (part.isChecked()) {
					final long partitionLen = part.getLength();

					final File partitionItemfile = part.getFile();
					final File partfile = getPartfile(part, partitionItemfile);

					long tmpCurrentPos = part.getStart();
					long tmpLen = 0;
					// Only a forward gap is filled, and the partition is always written at
					// currentPos.
					if (tmpCurrentPos > currentPos) {
						tmpLen = tmpCurrentPos - currentPos;

						imagefile.seek(currentPos);
						fillDataToEmptyPart(fillData, imagefile, tmpLen);

						currentPos = currentPos + tmpLen;
					}
					if (partfile != null && partfile.exists()) {
						imagefile.seek(currentPos);
						// Pre-filling the whole span means any bytes past the end of the partition
						// file keep the fill data.
						fillDataToEmptyPart(fillData, imagefile, partitionLen);
						writeToFile(SubMonitor.convert(uiMonitor, "", 100), imagefile, currentPos, partfile); //$NON-NLS-1$
						currentPos += partitionLen;
					} else {
						imagefile.seek(currentPos);
						fillDataToEmptyPart(fillData, imagefile, partitionLen);
						currentPos += partitionLen;
					}

					if (isDelete) {
						FileUtils.deleteFile(partfile);
					}

					uiMonitor.worked(100);
				}
			}
			infoln("The merged image generated successfully!");
			infoln(file.getCanonicalPath());
			return true;
		} catch (final IOException e) {
			infoln("Failed to generate the merged image: " + e.getMessage());
			return false;
		} finally {
			if (imagefile != null) {
				try {
					imagefile.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Unsparses only when the file system is a sparse type and the file has the Android sparse
	 * format. If unsparse returns null, mergeImage writes fill data only.
	 */
	private File getPartfile(PartitionItem part, File partitionItemfile) {
		File partfile;
		boolean isSparse = SparseFileAgent.isSparse(part.getFileSystem()) && SparseFileAgent.isAndroidSparseFile(partitionItemfile);
		if (isSparse) {
			partfile = SparseFileAgent.unsparse(partitionItemfile);
			if (partfile != null) {
				try {
					infoln(partitionItemfile.getCanonicalPath() + " unsparse image successfully!");
				} catch (final IOException e) {
				}
				isDelete = true;
			}
		} else {
			partfile = partitionItemfile;
			isDelete = false;
		}
		return partfile;
	}

	/**
	 * Checks only a last partition whose length is -1. It rejects a cancelled dialog, a length
	 * that is not a multiple of 1024, zero and negative values. Errors are shown with syncExec on
	 * the display thread. For example, 4194304 passes and is stored as the partition length.
	 */
	@Override
	public boolean checkLastPartition(final List<PartitionItem> parts) {
		final long lastParitionLen = getLastPartitionLength(parts);
		final int size = parts.size();
		final PartitionItem partition = parts.get(size - 1);
		if (partition.getLength() == -1) {
			if (lastParitionLen == -1) {
				return false;
			}
			if (lastParitionLen % 1024 != 0) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", //$NON-NLS-1$
								NLS.bind(
										Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen,
										1024));
					}
				});
				return false;
			}
			if (0 == lastParitionLen) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", //$NON-NLS-1$
								Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
					}
				});

				return false;
			}
			if (lastParitionLen < 0) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", //$NON-NLS-1$
								Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
					}
				});

				return false;
			}
			partition.setLength(lastParitionLen);
		}

		return true;
	}

	@Override
	public long getLastPartitionLength(final List<PartitionItem> parts) {
		final int emmcType = ((UnknownDevice) (UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
		final int size = parts.size();
		final PartitionItem partition = parts.get(size - 1);
		final long partitionLength = partition.getLength();
		final long start = partition.getStart();
		if (partitionLength == -1) {
			// ask the user for the total length to derive the last partition length
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), //$NON-NLS-1$
							Messages.Get_LastPartition_Length_In_MakeImage, Messages.Set_All_board_Length, "", null); //$NON-NLS-1$
					// syncExec blocks until the dialog closes, so lestLen is set before the return
					// below.
					int code = dialog.open();
					String retStr = null;
					if (code == Window.OK) {
						retStr = dialog.getValue();
					} else if (code == Window.CANCEL) {
						lestLen = -1;
						return;
					}
					//Number of SparseFile
					int nExtFormatCount = 0;
					for (int i = 0; i < size; i++) {
						PartitionItem par = parts.get(i);
						FileSystem fileSystem = par.getFileSystem();
						if (SparseFileAgent.isSparse(fileSystem)) {
							nExtFormatCount++;
						}
					}
					long inputLen = WorkerUtility.ReceiveHelper.convertToNumber(retStr);
					lestLen = 0;
					if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal() && (inputLen - start - nExtFormatCount * 512) > 0) {
						//According to the EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE type  
						lestLen = inputLen - start - nExtFormatCount * 512;
					} else if ((inputLen - start) > 0) {
						lestLen = inputLen - start;
					}
				}
			});
		}
		return lestLen;
	}

}
