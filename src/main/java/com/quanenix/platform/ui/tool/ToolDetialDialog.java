/*
 * Shows a resizable, read-only summary of one ToolDescriptor: a four-column group of labeled,
 * non-editable text fields for name, version, provider and release date, and a table listing the
 * tool's plugins. createDialogArea builds both groups first and only then calls initData, which
 * fills the fields from the descriptor's props and hands the plugin list to the table viewer. The
 * only button is OK, centered in the button bar.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.ControlFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ToolDetialDialog extends Dialog {

    private Text nameField;
    private Text versionField;
    private Text providerField;
    private Text releaseDateField;
    private ToolDescriptor toolDesc;
    private TableViewer pluginDetailViewer;

    public ToolDetialDialog(Shell parentShell, ToolDescriptor tool) {
        super(parentShell);

        setShellStyle(getShellStyle() | SWT.RESIZE);

        this.toolDesc = tool;

    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setText(Messages.ToolDetialDialog_0);
        // Sets an initial size of 480 by 400 pixels; the RESIZE style still lets the user change
        // it.
        newShell.setSize(480, 400);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        parent.setLayoutData(data);
        Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        GridData okGD = (GridData) okButton.getLayoutData();
        okGD.horizontalAlignment = SWT.CENTER;
        okGD.grabExcessHorizontalSpace = true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);

        createOverviewGroup(comp);
        createDetailGroup(comp);

        initData();

        return comp;
    }

    /**
     * Must run after both create methods, because it writes to the text fields and the viewer they
     * create.
     */
    private void initData() {

        ToolDescriptor.ToolProperties props = toolDesc.props;
        nameField.setText(trim(props.getName()));
        versionField.setText(trim(props.getVersion()));
        providerField.setText(trim(props.getProvider()));
        releaseDateField.setText(trim(props.getReleaseDate()));

        // The list content provider turns the plugin list into rows, and the PluginDetail label
        // provider fills the four columns.
        pluginDetailViewer.setInput(toolDesc.getPlugins());
    }

    private void createDetailGroup(Composite comp) {

        Group detailGroup = ControlFactory
                .createGroup(comp, Messages.ToolDetialDialog_1, 1, GridData.FILL_BOTH);

        // The values 20, 30, 30 and 20 are given one per column alongside the four names from
        // getColumnNames, so both arrays must keep the same length.
        pluginDetailViewer = ControlFactory
                .createTableViewer(detailGroup, -1, -1, SWT.BORDER | SWT.FULL_SELECTION,
                        getColumnNames(), new int[] { 20, 30, 30, 20 });
        pluginDetailViewer.setLabelProvider(ViewerProviderFactory.getLabelProvider(ToolDescriptor.PluginDetail.class));
        pluginDetailViewer
                .setContentProvider(ViewerProviderFactory.getListContentProvider());
    }

    private void createOverviewGroup(Composite comp) {

        Group group = ControlFactory.createGroup(comp, Messages.ToolDetialDialog_2, 4);

        nameField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_3, SWT.BORDER, null);
        versionField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_4, SWT.BORDER, null);
        providerField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_5, SWT.BORDER, null);
        releaseDateField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_6, SWT.BORDER, null);

        // All four fields are made read-only so the dialog only displays data.
        ControlFactory.setEditable(false, nameField, versionField, providerField, releaseDateField);
    }

    private String[] getColumnNames() {
        return new String[] { Messages.ToolDetialDialog_7, Messages.ToolDetialDialog_8, Messages.ToolDetialDialog_9, Messages.ToolDetialDialog_10 };
    }

    /**
     * A null value shows as "N/A"; any other value loses leading and trailing whitespace, so " 1.0
     * " becomes "1.0".
     */
    public String trim(String str) {

        return str == null ? "N/A" : str.trim();
    }
}
