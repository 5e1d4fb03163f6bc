/*
 * Shows a small, modal, centered message window while an update check or installation runs on
 * another thread. open() runs its own event loop and closes the window once UpdateFileChecker or
 * UpdateFileInstaller, chosen by isCheck, reports isOK, so it blocks its caller until then.
 */
package com.quanenix.platform.ui.update;

import com.quanenix.platform.ui.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class UpdateTipsWindow {
    protected boolean isCheck;
    protected Shell shell;

    public UpdateTipsWindow(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public void open() {
        Display display = Display.getDefault();
        createContents();
        shell.open();
        shell.layout();

        // The flag is polled each time the loop wakes; readAndDispatch keeps the window painted,
        // and sleep waits for the next event.
        while (!shell.isDisposed()) {
            boolean isOK = false;
            if (isCheck) {
                isOK = UpdateFileChecker.INSTANCE.isOK();
            } else {
                isOK = UpdateFileInstaller.INSTANCE.isOK();
            }
            if (isOK) {
                shell.close();
            }
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Schedules close on the UI thread, so it can be called from another thread.
     */
    protected void asyncClose() {
        Display display = Display.getDefault();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                shell.close();
            }
        });
    }

    protected void createContents() {
        // Without SWT.CLOSE the window has no close button, so only code closes it.
        shell = new Shell(SWT.TITLE | SWT.APPLICATION_MODAL);
        shell.setSize(400, 150);
        shell.setText("ToolPlatform");
        shell.setLayout(new GridLayout(1, false));

        Monitor primary = Display.getCurrent().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();
        // Centers on the primary monitor; for a 1920x1080 monitor at 0,0 and this 400x150 shell, x
        // is 760 and y is 465.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);

        Label lblTips = new Label(shell, SWT.NONE);
        lblTips.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

        if (isCheck) {
            lblTips.setText(Messages.UpdateTipsWindow_0);
        } else {
            lblTips.setText(Messages.UpdateTipsWindow_1);
        }
    }
}
