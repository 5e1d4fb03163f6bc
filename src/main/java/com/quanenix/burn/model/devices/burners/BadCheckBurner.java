/*
 * Runs NAND bad-block checking and bad-block erasing as background Eclipse jobs. Each operation
 * checks the monitor, marks the monitor's event with the operation type, and binds a new NAND
 * worker to the monitor. It then calls begin and schedules a job that runs the worker and stores
 * either success or the failure message on the shared event. A job-change listener calls finish
 * once the job is done. Both burn methods do nothing.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.BadCheckBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.BadCheckTab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class BadCheckBurner extends AbstractBurner implements IChecker {
	public BadCheckBurner(BurnContext burnContext) {
		super(burnContext);
	}

	/**
	 * Read from the burn context's device setting on each call; nothing is cached here.
	 */
	protected IFrameSetting getFrameSetting() {
		return getBurnContext().getDeviceSetting().getFrameSetting();
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor) {
	}

	@Override
	public void burn(IFastbootProgressMonitor monitor, String directory) {
	}

	@Override
	public void check(IFastbootProgressMonitor fastbootMonitor) {
		// A null monitor, or one without an event, ends the call silently, because the event is
		// where the outcome and any error message are stored.
		if (null == fastbootMonitor || null == fastbootMonitor.getEvent()) {
			return;
		}
		// Marks the event as a CHECK event before any work starts.
		fastbootMonitor.getEvent().init(EventType.CHECK);
		// A new worker is created per call and closed in the job's finally block, so it must not
		// be used after the job ends.
		final BadCheckBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		worker.setFlashType(FlashType.nand);
		if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}

		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			final Job job = new Job("Check Bad Blocks") { //$NON-NLS-1$

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// The worker's boolean result becomes the event's success flag; a false
						// result still ends the job with OK status.
						boolean burn = worker.check(monitor);
						event.setSuccess(burn);
					} catch (IOException e) {
						// Every failure path cancels the progress monitor, copies the exception
						// message onto the event and returns CANCEL status, so the error text is
						// read from the event.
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
						// Runs on every path, so the worker is closed whether the check succeeded,
						// failed or threw.
						worker.close();
					}
					return Status.OK_STATUS;
				}
			};
			showProgressDialog(job);
			// done fires after run returns on any path, so finish always pairs the begin call made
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
	public IStatus checkBeforeCheck() {
		// Returns the serial-port status when it is not OK; otherwise returns null instead of an
		// OK status.
		IStatus validSerialPort = validSerialPort();
		if (!isOK(validSerialPort)) {
			return validSerialPort;
		}
		return null;
	}

	@Override
	public List<String> getSteps() {
		// A new list of five localized step texts is built on each call, in step order.
		List<String> steps = new ArrayList<String>();
		steps.add(Messages.CheckerBurner_Step_1);
		steps.add(Messages.CheckerBurner_Step_2);
		steps.add(Messages.CheckerBurner_Step_3);
		steps.add(Messages.CheckerBurner_Step_4);
		steps.add(Messages.CheckerBurner_Step_5);
		return steps;
	}

	@Override
	public ITab getTab() {
		return new BadCheckTab();
	}

	/**
	 * Every call returns a new worker, so check and eraseBad never share one.
	 */
	@Override
	protected BadCheckBurnerWorker getBurnerWorker() {
		return new BadCheckBurnerWorker(this);
	}

	@Override
	public void eraseBad(IFastbootProgressMonitor fastbootMonitor) {
		if (null == fastbootMonitor || null == fastbootMonitor.getEvent()) {
			return;
		}
		// Marks the event as an ERASE event; the rest follows check but runs the worker's
		// eraseBad.
		fastbootMonitor.getEvent().init(EventType.ERASE);
		final BadCheckBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		worker.setFlashType(FlashType.nand);
		if (fastbootMonitor != null) {
			fastbootMonitor.begin();
		}

		if (fastbootMonitor != null) {
			final FastbootEvent event = fastbootMonitor.getEvent();
			final Job job = new Job("Check nand scrub") { //$NON-NLS-1$

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// The worker's boolean result is stored as the event's success flag.
						boolean burn = worker.eraseBad(monitor);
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
						fastbootMonitor.finish();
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
	}

}
