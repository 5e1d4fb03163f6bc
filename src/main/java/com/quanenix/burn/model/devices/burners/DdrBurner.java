/*
 * Burns a DDR image by running a DdrBurnerWorker inside an Eclipse Job. burn builds a fresh worker
 * and hands it the fastboot monitor. The job records success, or the exception message, on the
 * monitor's event and then closes the worker. A job listener then finishes the monitor and, for
 * USB transfer ways, closes the USB channels.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IDdrBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.serial.workers.CallLibUSBWorker;
import com.quanenix.burn.serial.workers.DdrBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.DdrTab;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class DdrBurner extends PartitionBurner implements IDdrBurner {

	public DdrBurner(BurnContext burnContext) {
		super(burnContext);
		// Starts with no child entries, whatever the PartitionBurner constructor added.
		getChildren().clear();// remove all children
	}

	@Override
	public void burn(final IFastbootProgressMonitor fastbootMonitor, final String directory) {
		final DdrBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		final FastbootEvent event = fastbootMonitor.getEvent();
		final BurnContext context = getBurnContext();
		final Job job = new Job("Ddr Burn...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (fastbootMonitor != null) {
						fastbootMonitor.begin();
					}
					// The worker's boolean result is stored on the event captured before the job
					// was created; any Throwable instead cancels the job and puts the exception
					// message on the event.
					boolean result = worker.burn(monitor, directory);
					event.setSuccess(result);
				} catch (final Throwable e) {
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
		// The listener is registered before schedule(), so done() is sure to run once the job
		// ends, whatever its status.
		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				fastbootMonitor.finish();

				TransferWay transferWay = context.getTransferWay();
				// Only these two USB transfer ways need their channels closed here.
				boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude;
				if (isUsb) {
					CallLibUSBWorker.closeUsb(transferWay);
					worker.infoln("\nUSB channels were closed successfully.");
				}

			}
		});
		job.schedule();
	}

	@Override
	public ITab getTab() {
		return new DdrTab();
	}

	@Override
	public DdrBurnerWorker getBurnerWorker() {
		return new DdrBurnerWorker(this);
	}

	@Override
	protected IStatus checkTable(EventType event) {
		return null;
	}

}
