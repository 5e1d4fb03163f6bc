/*
 * Vetoes or allows workbench shutdown. When the shared event marks a burn, erase or upload as
 * running, it asks the user to confirm first. Next, the fastboot view may cancel over unsaved
 * changes. The event type is cleared only once both checks pass, so a refused shutdown leaves the
 * operation marked as running.
 */
package com.quanenix.burn;

import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Fastboot workbench listener
 *
 */
public class FastbootWorkbenchListener implements IWorkbenchListener {

    @Override
    public boolean preShutdown(IWorkbench workbench, boolean forced) {
        boolean exit = true;

        // Relies on Activator.start having set the shared instance.
        FastbootEvent event = Activator.getDefault().getEvent();

        EventType type = null;
        if (event == null) {
            exit = true;
        }
        else {
            type = event.getType();
        }

        // A null event or any other type skips the dialogs and leaves exit true.
        if (type == EventType.BURN) {
            exit = MessageDialog.openConfirm(workbench.getActiveWorkbenchWindow().getShell(),
                    Messages.FASTBOOT_CONFIRM_Title,
                    Messages.FastbootWorkbenchListener_fastboot_is_running_for_burning_are_you_sure_to_exit);
        }
        else if (type == EventType.ERASE) {
            exit = MessageDialog.openConfirm(workbench.getActiveWorkbenchWindow().getShell(),
                    Messages.FASTBOOT_CONFIRM_Title,
                    Messages.FastbootWorkbenchListener_fastboot_is_running_for_erasing_are_you_sure_to_exit);
        }
        else if (type == EventType.UPLOAD) {
            exit = MessageDialog.openConfirm(workbench.getActiveWorkbenchWindow().getShell(),
                    Messages.FASTBOOT_CONFIRM_Title,
                    Messages.FastbootWorkbenchListener_fastboot_is_running_for_uploading_are_you_sure_to_exit);
        }
        else {
            exit = true;
        }

        // The user declined, so shutdown is refused before the view or event are touched.
        if (!exit) {
            return exit;
        }

        // Without an active window or page there is no view to ask, so shutdown goes ahead.
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window == null) {
            return exit;
        }

        IWorkbenchPage activePage = window.getActivePage();
        if (activePage == null) {
            return exit;
        }

        IViewPart findView = activePage.findView("com.quanenix.burn.views.FastbootView");
        if (findView instanceof FastbootView) {
            FastbootView fastbootView = (FastbootView) findView;
            // With true, the view handles unsaved work; a CANCEL answer refuses shutdown and keeps
            // the event type.
            int handleSave = fastbootView.handleSave(true);
            if (handleSave == ISaveablePart2.CANCEL) {
                return false;
            }
        }

        if (event != null) {
            event.setType(null);
        }

        return exit;
    }

    @Override
    public void postShutdown(IWorkbench workbench) {
        // nothing
    }

}
