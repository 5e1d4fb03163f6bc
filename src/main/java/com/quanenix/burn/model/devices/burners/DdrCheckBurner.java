/*
 * Runs a DDR check burn of a single selected file using a DdrCheckBurnerWorker inside an Eclipse
 * Job. Callers set the flash type and file, and checkBeforeBurn validates the serial port, the
 * flash type and the file. burn(IFastbootProgressMonitor) then starts the job, which passes both
 * values to the worker. When the job ends, a listener finishes the monitor and calls closeByTrans.
 * The directory-based burn and setFlashId have empty bodies, and getChipID returns null.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IBootBurner;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.AbstractBurnerWorker;
import com.quanenix.burn.serial.workers.DdrCheckBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.DdrCheckTab;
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
 *
 */
public class DdrCheckBurner extends AbstractBurner implements IBootBurner{

	/**
	 * Chosen flash type; it must be non-null for checkBeforeBurn to pass.
	 */
	private FlashType flashType;

	/**
	 * Path of the file to burn; checkBeforeBurn rejects null, blank, missing, directory and empty
	 * paths.
	 */
	private String file;


	public DdrCheckBurner(BurnContext burnContext) {
		super(burnContext);
	}

	@Override
	protected IFrameSetting getFrameSetting() {
		return this.getBurnContext().getDeviceSetting().getFrameSetting();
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
	public ITab getTab() {
		return new DdrCheckTab();
	}

	/**
	 * Only starts the fastboot monitor when one is given and always returns OK_STATUS, so the
	 * cancel check in the job does not stop it; the progress monitor and worker arguments are not
	 * used.
	 */
	public IStatus OpenPort(IFastbootProgressMonitor fastbootMonitor, IProgressMonitor monitor,
							DdrCheckBurnerWorker worker) {

		if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}
		return Status.OK_STATUS;
	}


	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor) {
		DdrCheckBurnerWorker ddrWorker = null;
		// getBurnerWorker builds a new worker on each call, so the cast takes a second instance;
		// if the type check fails, worker stays null and no job is scheduled.
		if (getBurnerWorker() instanceof DdrCheckBurnerWorker) {
			ddrWorker = (DdrCheckBurnerWorker)getBurnerWorker();
		}
		final DdrCheckBurnerWorker worker = ddrWorker;
		if (null != worker) {
			worker.setProgressMonitor(fastbootMonitor);
			final Job fastbootJob = new Job("Burn Fastboot") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {

					if (OpenPort(fastbootMonitor, monitor, worker) == Status.CANCEL_STATUS) {
						return Status.CANCEL_STATUS;
					}
					// IOException and ReceiveTimeOutException cancel the job and put their message
					// on the event when both monitor and event exist; the finally block closes the
					// worker on every path.
					try {
						worker.burn(monitor, getFlashType(), getFile());
					} catch (IOException e) {
						monitor.setCanceled(true);
						if (fastbootMonitor != null && fastbootMonitor.getEvent() != null) {
							fastbootMonitor.getEvent().setMessage(e.getMessage());
						}
						return Status.CANCEL_STATUS;
					} catch (ReceiveTimeOutException e) {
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
			fastbootJob.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event) {
					fastbootMonitor.finish();
					closeByTrans();
				}
			});
			fastbootJob.schedule();
		}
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
		// Outside the 6-series chip branch the file may be at most 1048576 bytes (1024 × 1024), so
		// a 1048577-byte file is rejected there; a 6-series chip skips this limit.
		if (!FastbootView.isChipBranchSeries6Series() && theFile.length() > 1048576L) {
			return error(Messages.AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m);
		}

		// Returns the serial port status, which is OK at this point because it passed the isOK
		// check above.
		return validSerialPort;
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {


	}

	/**
	 * @return the flashType
	 */
	@Override
	public FlashType getFlashType() {
		return flashType;
	}

	/**
	 * @return the file
	 */
	@Override
	public String getFile() {
		return file;
	}

	@Override
	public void setFlashType(FlashType ddr) {
		this.flashType = ddr;
	}

	@Override
	public ChipID getChipID() {
		return null;
	}

	@Override
	public void setFlashId(ChipID chipId) {

	}

	@Override
	public void setFile(String file) {
		this.file = file;

	}

	@Override
	protected AbstractBurnerWorker getBurnerWorker() {
		return new DdrCheckBurnerWorker(getFrameSetting(), this);
	}

}
