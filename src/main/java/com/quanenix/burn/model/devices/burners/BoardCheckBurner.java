/*
 * Checks the status of a single board through a background Eclipse job that drives a board worker.
 * check marks the monitor's event as a CHECK event, binds a new worker to the monitor, calls begin
 * and schedules the job. The job stores the worker's result as the event's success flag. On any
 * exception it instead cancels the progress monitor, copies the message to the event and returns
 * CANCEL status, and the worker is closed in every case. A done listener then calls finish.
 * Burning does nothing, and the pre-check looks only at the serial port.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.BoardBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.BoradCheckTab;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class BoardCheckBurner extends AbstractBurner implements ICheckerBoard {

	public BoardCheckBurner(BurnContext burnContext) {
		super(burnContext);
	}

	@Override
	public IStatus checkBeforeCheck() {
		IStatus validSerialPort = validSerialPort();
		if (!isOK(validSerialPort)) {
			return validSerialPort;
		}
		return null;
	}
	
	@Override
	public List<String> getSteps() {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public ITab getTab() {
		return new BoradCheckTab();
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor) {
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {
	}

	@Override
	public void check(IFastbootProgressMonitor fastbootMonitor) {
		// Only a null monitor is rejected; the event is used directly next, so the monitor must
		// carry one.
		if (null == fastbootMonitor) {
			return;
		}

		fastbootMonitor.getEvent().init(EventType.CHECK);
		final BoardBurnerWorker worker = getBurnerWorker();
		// No flash type is set on this worker before the job runs.
		worker.setProgressMonitor(fastbootMonitor);

		if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}
		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			final Job job = new Job("Check Single Board Status") { //$NON-NLS-1$

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						boolean burn = worker.check(monitor);
						event.setSuccess(burn);
					} catch (IOException e) {
						monitor.setCanceled(true);
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} catch (ReceiveTimeOutException e) {
						monitor.setCanceled(true);
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} catch (Throwable e) {
						monitor.setCanceled(true);
						fastbootMonitor.getEvent().setMessage(e.getMessage());
						return Status.CANCEL_STATUS;
					} finally {
						// Closed on every path, including after a cancelled run.
						worker.close();
					}
					return Status.OK_STATUS;
				}
			};
			showProgressDialog(job);
			// finish runs from the done callback after run returns, pairing the begin call made
			// before scheduling.
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					fastbootMonitor.finish();
				}
			});
			job.schedule();
		}
	}

	@Override
	protected BoardBurnerWorker getBurnerWorker() {
		return new BoardBurnerWorker(this);
	}

}
