/*
 * Resets the device by running the one-image worker's reset on a background job with a progress
 * dialog. However the job ends, it clears the view's resetting flag and closes the worker, and its
 * completion listener finishes the progress monitor.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.define.IResetable;
import com.quanenix.burn.serial.workers.OneImageBurnerWorker;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class Reseter extends FastbootBurner implements IResetable {

    public Reseter(BurnContext burnContext) {
        super(burnContext);
    }

    @Override
    public void reset(final IFastbootProgressMonitor monitor) {

        // Reuses the one-image worker type, with a new instance for each reset.
        final OneImageBurnerWorker worker = new OneImageBurnerWorker(this.getFrameSetting(), this);
        // Progress goes to the shared PROGRESSMONITORCOMPOSITE instance rather than the monitor
        // passed to reset, and that same instance is finished when the job ends.
        IFastbootProgressMonitor fastbootMonitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
        worker.setProgressMonitor(fastbootMonitor);
        Job job = new Job("Reset") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    worker.reset(monitor);
                } catch (Throwable ex) {
                    monitor.setCanceled(true);
                    setMessage(fastbootMonitor, ex);
                    return Status.CANCEL_STATUS;
                } finally {
                    // Cleared in finally so the view's resetting state is reset whether the reset
                    // succeeded or threw.
                    FastbootView.setResetting(false);
                    worker.close();
                }
                return Status.OK_STATUS;
            }

            private void setMessage(final IFastbootProgressMonitor fastbootMonitor, Throwable exception) {
                if (null != fastbootMonitor) {
                    if (null != fastbootMonitor.getEvent()) {
                        fastbootMonitor.getEvent().setMessage(exception.getMessage());
                    }
                }
            }
        };

        this.showProgressDialog(job);

        job.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(IJobChangeEvent jobEvent) {
                // Runs for every outcome, including cancel, so the shared monitor is always
                // finished.
                fastbootMonitor.finish();
            }
        });

        job.schedule();
    }

}
