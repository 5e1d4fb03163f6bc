/*
 * Burns a boot file using a FastbootBurnerWorker, first opening an I2C channel when the transfer
 * way is I2C bootrom. Each entry point gets a fresh worker, attaches the fastboot monitor and
 * calls initTransferWay. burn runs the worker in an Eclipse Job with a progress dialog.
 * burnCmdLine and burnMacCmdLine instead run it on the calling thread with a CmdMonitor and return
 * a BurnStatus error code. Callers set the flash type and file first, and checkBeforeBurn
 * validates them.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IBootBurner;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.monitor.CmdMonitor;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.AbstractBurnerWorker;
import com.quanenix.burn.serial.workers.FastbootBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.BootTab;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;

/**
 * the burners for flash setting.
 */
public class FastbootBurner extends AbstractBurner implements IBootBurner {

	private FlashType flashType;

	private String file;

	public FastbootBurner(BurnContext burnContext) {
		super(burnContext);
	}

	@Override
	protected IFrameSetting getFrameSetting() {
		return getBurnContext().getDeviceSetting().getFrameSetting();
	}

	/**
	 * Begins the monitor; then, only for I2CBootrom, opens the I2C channel at device address 52
	 * and logs the bit rate and the address in hex. Returns false only when that open fails, and
	 * callers then stop before burning.
	 */
	private boolean initTransferWay(IFastbootProgressMonitor fastbootMonitor, FastbootBurnerWorker worker) {
		if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}
		BurnContext context = getBurnContext();
		if (context.getTransferWay() == TransferWay.I2CBootrom) {
			boolean flag = I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor);
			if (!flag) {
				worker.infoln("I2C channels open failed");
				return false;
			} else {
				worker.infoln(
						"\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 0x"
								+ Integer.toHexString(52));
			}
		}
		
		return true;
	}
	
	/**
	 * Same flow as burnCmdLine but calls worker.burnMac with no file; it returns SUCCESS's code
	 * only when burnMac returns true without throwing.
	 */
	public int burnMacCmdLine(final IFastbootProgressMonitor fastbootMonitor){
		final FastbootBurnerWorker worker = (FastbootBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		if(!initTransferWay(fastbootMonitor, worker)){
			return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
		}
		
		boolean isUse = false;
		int errorCode = BurnStatus.SUCCESS.getErrorCode();
		CmdMonitor monitor = new CmdMonitor();
		try {
			// A false result closes the transfer and returns BURN_BOOT_FAILED at once; the finally
			// block still runs and, when a monitor is present, finishes it and calls closeByTrans.
			isUse = worker.burnMac(monitor, getFlashType(), null);
			if (!isUse) {
				closeByTrans();
				return BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			}
		} catch (IOException e) {
			// reported through the error code set below
		} catch (ReceiveTimeOutException e) {
			// reported through the error code set below
		} finally {
			// isUse stays false after an exception, so errorCode becomes BURN_BOOT_FAILED; for
			// example, a ReceiveTimeOutException leaves isUse false and the method returns the
			// failure code.
			if (!isUse) {
				if(errorCode == BurnStatus.SUCCESS.getErrorCode()){
					errorCode = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
				}
			}
			// Without a fastboot monitor, the transfer is not closed in this block.
			if (fastbootMonitor != null) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		}
		return errorCode;
		
	}
	
	/**
	 * Synchronous burn for command-line use: the worker's boolean result from burning the selected
	 * file decides between SUCCESS and BURN_BOOT_FAILED. INIT_TRANSFER_WAY_FAILED is returned
	 * before any burn when the I2C channel cannot be opened.
	 */
	public int burnCmdLine(final IFastbootProgressMonitor fastbootMonitor){
		final FastbootBurnerWorker worker = (FastbootBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		if(!initTransferWay(fastbootMonitor, worker)){
			return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
		}
		
		boolean isUse = false;
		int errorCode = BurnStatus.SUCCESS.getErrorCode();
		CmdMonitor monitor = new CmdMonitor();
		try {
			isUse = worker.burn(monitor, getFlashType(), getFile());
			if (!isUse) {
				closeByTrans();
				return BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			}
		} catch (IOException e) {
			// reported through the error code set below
		} catch (ReceiveTimeOutException e) {
			// reported through the error code set below
		} finally {
			if (!isUse) {
				if(errorCode == BurnStatus.SUCCESS.getErrorCode()){
					errorCode = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
				}
			}
			if (fastbootMonitor != null) {
				fastbootMonitor.finish();
				closeByTrans();
			}
		}
		return errorCode;
		
	}

	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {
		final FastbootBurnerWorker worker = (FastbootBurnerWorker) getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		
		// If the I2C channel fails to open, burn returns before any job is created; the failure is
		// only logged by initTransferWay.
		if(!initTransferWay(fastbootMonitor, worker)){
			return;
		}
		
		final Job fastbootJob = new Job("Burn Fastboot") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Any Throwable cancels the job and copies its message to the monitor's event when
				// both exist; the worker is closed whatever happens.
				try {
					worker.burn(monitor, getFlashType(), getFile());
				} catch (final Throwable e) {
					monitor.setCanceled(true);
					if (fastbootMonitor != null && fastbootMonitor.getEvent() != null) {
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
		// Registered before schedule(), so done() runs once the job finishes; it finishes the
		// monitor if present and closes the transfer.
		fastbootJob.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				if (fastbootMonitor != null) {
					fastbootMonitor.finish();
				}
				closeByTrans();
			}
		});
		fastbootJob.schedule();
	}

	@Override
	public IStatus checkBeforeBurn() {
		IStatus validSerialPort = validSerialPort();
		if (!isOK(validSerialPort)) {
			return validSerialPort;
		}
		// check device config.
		if (flashType == null) {
			return error(Messages.AbstractBurner_msg_falshType_is_null);
		}
		// check file
		if (file == null || file.trim().length() == 0) {
			return error(Messages.AbstractBurner_msg_file_path_does_not_select);
		}
		File theFile = new File(file);
		if (!theFile.exists()) {
			return error(Messages.AbstractBurner_msg_the_file_does_not_exist);
		}
		if (theFile.isDirectory()) {
			return error(Messages.AbstractBurner_msg_the_file_can_not_be_a_directory);
		}
		if (0 == theFile.length()) {
			return error(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero, 1));
		}
		// Files over 1048576 bytes (1024 × 1024) are rejected unless the chip branch is the 6
		// series.
		if (!FastbootView.isChipBranchSeries6Series() && theFile.length() > 1048576L) {
			return error(Messages.AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m);
		}

		// Returns null rather than a status when every check passes.
		return null;

	}

	/**
	 * @return the file
	 */
	@Override
	public String getFile() {
		return file;
	}

	/**
	 * @return the flashType
	 */
	@Override
	public FlashType getFlashType() {
		return flashType;
	}

	@Override
	public List<String> getSteps() {
		final List<String> steps = new ArrayList<String>();
		steps.add(Messages.FastbootBurner_Step_1);
		steps.add(Messages.FastbootBurner_Step_2);
		steps.add(Messages.FastbootBurner_Step_3);
		steps.add(Messages.FastbootBurner_Step_4);
		return steps;
	}

	@Override
	public void setFile(String file) {
		this.file = file;

	}

	/**
	 * @param flashType
	 *            the flashType to set
	 */
	@Override
	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	@Override
	public ITab getTab() {
		return new BootTab();
	}

	@Override
	protected AbstractBurnerWorker getBurnerWorker() {
		// A new worker is built on every call, tied to the current frame setting.
		return new FastbootBurnerWorker(getFrameSetting(), this);
	}

	@Override
	public ChipID getChipID() {
		return null;
	}

	@Override
	public void setFlashId(ChipID chipId) {
		
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {
		
	}

}
