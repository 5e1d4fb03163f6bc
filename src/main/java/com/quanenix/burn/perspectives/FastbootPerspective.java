/*
 * Builds the Eclipse perspective layout for the fastboot tool with the editor area hidden. The
 * main view fills a folder to the left of the editor area, and the console sits below it. A
 * light-debug view is added on the right only when the chip's light-debug setting is on. The same
 * setting then decides which views are made non-closeable, so it must be loaded before either step
 * reads it.
 */
package com.quanenix.burn.perspectives;

import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.burn.views.LightView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class FastbootPerspective implements IPerspectiveFactory
{
    public static final String FASTBOOT_PERSPECTIVE_ID = FastbootPerspective.class.getName();

    String editorArea = null;
    String topFolderId = "topFolderId";
    String leftFolderId = "leftFolder";
    String rightFolderId = "rightFolder";
    String bottomFolderId = "bottomFolderId";

    @Override
    public void createInitialLayout(IPageLayout layout)
    {
        // The editor area id is captured before it is hidden because the top and right folders are
        // placed relative to it.
        editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(false);
        addViews(layout);
        // This must run after addViews, because getViewLayout only describes views that have
        // already been added.
        updateCloseAble(layout);
    }

    private void addViews(IPageLayout layout)
    {
        // top
        IFolderLayout topFolder = layout.createFolder(topFolderId, IPageLayout.LEFT, 0.85f, editorArea);
        topFolder.addView(FastbootView.ID);

        // bottom
        IFolderLayout bottomFolder = layout.createFolder(bottomFolderId, IPageLayout.BOTTOM, 0.7f, topFolderId);
        bottomFolder.addView("org.eclipse.ui.console.ConsoleView");

        // right (only when light debug is enabled for the chip)
        UnknownDevice.loadLightDebug(ToolUtils.getChipName());
        if (UnknownDevice.isOpenLightDebug())
        {
            IFolderLayout rightFolder = layout.createFolder(rightFolderId, IPageLayout.RIGHT, 0.12f, editorArea);
            rightFolder.addView(LightView.ID);
        }

    }

    private void updateCloseAble(IPageLayout layout)
    {
        layout.getViewLayout(FastbootView.ID).setCloseable(false);
        layout.getViewLayout("org.eclipse.ui.console.ConsoleView").setCloseable(false);
        // This is the same check as in addViews, so the light view's layout is asked for only when
        // that view was actually added.
        if (UnknownDevice.isOpenLightDebug())
            layout.getViewLayout(LightView.ID).setCloseable(false);
    }

}
