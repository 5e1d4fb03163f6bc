/*
 * Shows saved board network settings in a four-column table and lets the user pick one or delete
 * one. createDialogArea loads the list through BoardConfig.load, keeps it in boardConfigs and
 * feeds it to the table viewer, then preselects the first row. OK or a double-click stores the
 * selected row for getBoardConfig and closes the dialog. Delete removes the row from the shared
 * list, refreshes the table and writes the remaining list back to the preferences, and the dialog
 * stays open.
 */
package com.quanenix.burn.ui.dialog;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.preferences.FastbootPreferences;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ConfigDialog extends Dialog {
    /**
     * Header texts in display order; getColumnText uses the same order, with index 0 to 3 giving
     * MAC, IP, subnet mask and gateway.
     */
    static String[] columnNames = { Messages.FastbootView_MacAddress, Messages.FastbootView_IPAddress,
            Messages.FastbootView_SubnetMask, Messages.FastbootView_Gateway };

    private TableViewer tableViewer;
    private Table table;

    private List<BoardConfig> boardConfigs;

    /**
     * Custom button id one above CLIENT_ID, so it cannot equal OK_ID or CANCEL_ID; the base
     * Dialog.buttonPressed acts only on those two, so this id never closes the dialog.
     */
    private final static int DELETED_ID = IDialogConstants.CLIENT_ID + 1;

    /**
     * Stays null unless OK or a double-click happens while a row is selected, so callers must
     * check for null after Cancel.
     */
    private BoardConfig boardConfig = null;

    public ConfigDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText(Messages.BoardConfig_Dialog);

        Composite area = (Composite) super.createDialogArea(parent);

        int style = SWT.BORDER | SWT.FULL_SELECTION;
        tableViewer = new TableViewer(area, style);

        table = tableViewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // Four columns of 150 pixels need 600 pixels, which fits inside the 650-pixel width set in
        // initializeBounds.
        for (int i = 0; i < columnNames.length; i++) {
            TableColumn columnName = new TableColumn(table, SWT.CENTER);
            columnName.setWidth(150);
            columnName.setAlignment(SWT.CENTER);
            columnName.setText(columnNames[i]);
        }

        tableViewer.setLabelProvider(new ITableLabelProvider() {

            @Override
            public void addListener(ILabelProviderListener listener) {

            }

            @Override
            public void dispose() {

            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void removeListener(ILabelProviderListener listener) {

            }

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                return null;
            }

            @Override
            public String getColumnText(Object element, int columnIndex) {
                // Any column index outside 0 to 3, or an element that is not a BoardConfig, falls
                // through to an empty string rather than null.
                if (element instanceof BoardConfig) {
                    BoardConfig boardConfig = (BoardConfig) element;
                    if (columnIndex == 0) {
                        return boardConfig.getMac();
                    }
                    if (columnIndex == 1) {
                        return boardConfig.getIp();
                    }
                    if (columnIndex == 2) {
                        return boardConfig.getSubnetMask();
                    }
                    if (columnIndex == 3) {
                        return boardConfig.getGateway();
                    }
                }
                return "";
            }
        });

        tableViewer.setContentProvider(new IStructuredContentProvider() {

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            }

            @Override
            public void dispose() {

            }

            @Override
            public Object[] getElements(Object inputElement) {
                // Only a Collection input produces rows; null or any other input gives an empty
                // table instead of an error.
                if (inputElement instanceof Collection<?>) {
                    @SuppressWarnings("unchecked")
                    Collection<Object> c = (Collection<Object>) inputElement;
                    return c.toArray(new Object[c.size()]);
                }
                return new Object[0];
            }
        });

        tableViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
                handleDoubleClick();
            }
        });

        tableViewer.setInput(createInput());
        // Selecting row 0 right away lets OK return the first entry without the user clicking a
        // row.
        if (table.getItemCount() > 0) {
            table.select(0);
        }
        return area;
    }

    /**
     * Routed through buttonPressed so a double-click stores the selection and then closes the
     * dialog the same way the OK button does.
     */
    protected void handleDoubleClick() {
        // do same thing with OK button
        buttonPressed(IDialogConstants.OK_ID);
    }

    private List<BoardConfig> createInput() {
        boardConfigs = BoardConfig.load();
        return boardConfigs;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();

        // The selection is read before delegating; OK with nothing selected still closes the
        // dialog but leaves the result unchanged.
        if (buttonId == IDialogConstants.OK_ID && !selection.isEmpty()) {
            setBoardConfig((BoardConfig) selection.getFirstElement());
        }

        // Delete is handled here; super.buttonPressed then does nothing for this id, so the user
        // can keep choosing or deleting.
        if (buttonId == DELETED_ID) {
            // perform delete
            handleDelete();
        }

        super.buttonPressed(buttonId);
    }

    private void handleDelete() {
        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
        BoardConfig firstElement = (BoardConfig) selection.getFirstElement();
        // boardConfigs is the viewer's own input, so removing from it and calling refresh is
        // enough to drop the row.
        boardConfigs.remove(firstElement);
        tableViewer.refresh();
        if (table != null && table.getItemCount() > 0) {
            table.select(0);
        }

        // The shortened list is saved at once, so a later Cancel does not bring the deleted entry
        // back.
        FastbootPreferences.CONFIG.setClientWholeConfig(BoardConfig.save(boardConfigs));
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // pack computes a natural size, which the fixed 650 by 400 size then overrides.
        this.getShell().pack();
        Point size = new Point(650, 400);
        this.getShell().setSize(size);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, Messages.ConfigDialog_OK, false);
        createButton(parent, DELETED_ID, Messages.ConfigDialog_Delete, false);
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.ConfigDialog_Cancel, false);
    }

    public BoardConfig getBoardConfig() {
        return boardConfig;
    }

    public void setBoardConfig(BoardConfig boardConfig) {
        this.boardConfig = boardConfig;
    }
}
