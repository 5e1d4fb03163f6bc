/*
 * Runs the worker's upload with a length, an address and a path held in this object's fields, on a
 * background Eclipse job with a progress dialog. checkBeforeUpload requires a valid serial port
 * and a non-empty loader path before upload is called. The fields are read when the job runs, so
 * they must be set before upload. The shared event is marked as an UPLOAD by this burner and then
 * gets either the worker's success flag or the failure message.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.define.IBurnable;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.define.IUploadable;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.serial.workers.OneImageBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.UploadTab;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class Uploader extends FastbootBurner implements IUploadable, IBurnable {
    /**
     * Length, address and path of the upload, set through the setters and read only inside the
     * job.
     */
    private long length;
    private long address;
    private String path;

    public Uploader(BurnContext burnContext) {
        super(burnContext);
    }

    @Override
    public IStatus checkBeforeUpload() {
        IStatus validLocalConfig = this.validSerialPort();
        if (!this.isOK(validLocalConfig)) {
            return validLocalConfig;
        }
        String loaderPath = this.getBurnContext().getLocalConfig().getLoaderPath();

        // An empty loader path blocks the upload; success is returned as null, not OK_STATUS.
        if (loaderPath.isEmpty()) {
            return this.error(Messages.pleaseImportLoader);
        }
        return null;
    }

    @Override
    protected OneImageBurnerWorker getBurnerWorker() {
        return new OneImageBurnerWorker(getFrameSetting(), this);
    }

    @Override
    public void upload(final IFastbootProgressMonitor fastbootMonitor) {
        final OneImageBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);

        final FastbootEvent event = fastbootMonitor.getEvent();
        // The event is set up for an UPLOAD and tied to this burner before the job starts, so it
        // describes this run.
        event.init(EventType.UPLOAD);
        event.setBurner(this);
        Job job = new Job("Upload") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // The worker's boolean result becomes the event's success flag; a throw skips
                    // setSuccess and records the message instead.
                    boolean isSucceed = worker.upload(monitor, length, address, path);
                    event.setSuccess(isSucceed);
                } catch (Throwable exception) {

                    monitor.setCanceled(true);

                    setMessage(fastbootMonitor, exception);
                    return Status.CANCEL_STATUS;
                } finally {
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
        // Attached before schedule() so finish() runs however the job ends.
        job.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(IJobChangeEvent event) {
                fastbootMonitor.finish();
            }
        });

        job.schedule();
    }

    @Override
    public ITab getTab() {
        return new UploadTab();
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getAddress() {
        return address;
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
