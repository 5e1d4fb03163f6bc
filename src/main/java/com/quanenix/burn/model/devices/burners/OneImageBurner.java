/*
 * Burns the checked rows of a partition list onto a device in one run, on a background Eclipse job
 * with a progress dialog. The rows live in a PartitionInfo owned by this burner, and the
 * all-in-one flag set through setHasAllinone is passed to the worker when the job runs. Several
 * interface methods for partition files, table files and image creation do nothing or return null
 * here.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IOneImageBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.serial.workers.OneImageBurnerWorker;
import com.quanenix.burn.ui.burners.tabs.OneImageTab;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class OneImageBurner extends FastbootBurner implements IBurner, IOneImageBurner {

    /**
     * Owns the rows; getChildren and getPratitionInfo both expose this one object.
     */
    private PartitionInfo info;
    /**
     * Passed to the worker's burn call, and false until setHasAllinone changes it.
     */
    private boolean isHasAllinone;

    public OneImageBurner(BurnContext burnContext) {
        super(burnContext);
        info = new PartitionInfo();
        isHasAllinone = false;
    }

    public List<PartitionItem> getChildren() {
        return this.info.getChildren();
    }

    @Override
    protected OneImageBurnerWorker getBurnerWorker() {
        return new OneImageBurnerWorker(getFrameSetting(), this);
    }

    @Override
    public void burn(final IFastbootProgressMonitor fastbootMonitor) {
        // A new worker for each burn, closed in the job's finally block whatever the outcome.
        final OneImageBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        Job fastbootJob = new Job("Burn Image") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // The rows and the flag are read when the job runs, not when burn is called.
                    worker.burn(monitor, getChildren(), isHasAllinone);
                } catch (Throwable e) {
                    monitor.setCanceled(true);
                    setMessage(fastbootMonitor, e);
                    return Status.CANCEL_STATUS;
                } finally {
                    worker.close();
                }
                return Status.OK_STATUS;
            }

            // The null checks stop the failure path from throwing again when the monitor or its
            // event is missing.
            private void setMessage(final IFastbootProgressMonitor fastbootMonitor, Throwable e) {
                if (null != fastbootMonitor) {
                    if (null != fastbootMonitor.getEvent()) {
                        fastbootMonitor.getEvent().setMessage(e.getMessage());
                    }
                }
            }
        };
        this.showProgressDialog(fastbootJob);
        // Added before schedule() so finish() runs after success, failure and cancel alike.
        fastbootJob.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(IJobChangeEvent event) {
                fastbootMonitor.finish();
            }
        });

        fastbootJob.schedule();
    }

    @Override
    public List<String> getSteps() {
        // Returns null rather than a list, so this burner offers no step text.
        return null;
    }

    @Override
    public ITab getTab() {
        return new OneImageTab();
    }

    @Override
    public IStatus checkBeforeBurn() {
        IStatus validLocalConfig = this.validSerialPort();
        if (!this.isOK(validLocalConfig)) {
            return validLocalConfig;
        } else {
            return checkHasSelectNullFile();
        }
    }

    private IStatus checkHasSelectNullFile() {
        // A null list, an empty list and a list with nothing checked all give the same error, and
        // one checked row is enough to pass.
        if (this.getChildren() != null && this.getChildren().size() > 0) {
            List<PartitionItem> parts = this.getChildren();
            for (PartitionItem item : parts) {
                if (item.isChecked()) {
                    return Status.OK_STATUS;
                }
            }

            return this.error(Messages.pleaseSelectBurnFile);
        } else {
            return this.error(Messages.pleaseSelectBurnFile);
        }
    }

    @Override
    public File getPartitionFile() {
        return null;
    }

    @Override
    public PartitionInfo getPratitionInfo() {
        return this.info;
    }

    @Override
    public void setPartitionFile(File partitionFile) {
    }

    @Override
    public void remove(PartitionItem partitionItem) {

    }

    @Override
    public void setTableFile(File tableFile) {

    }

    @Override
    public void createImage(IFastbootProgressMonitor monitor) {

    }

    @Override
    public IStatus checkCreateImage() {
        return null;
    }

    @Override
    public boolean isHasAllinone() {
        return this.isHasAllinone;
    }

    @Override
    public void setHasAllinone(boolean allinone) {
        this.isHasAllinone = allinone;
    }
}
