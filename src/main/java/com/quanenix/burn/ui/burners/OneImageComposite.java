/*
 * Shows and edits the partition list of a one-image burner. A path field and a browse button pick
 * a .bin file, and loadPartitionFile resolves it through the bootrom worker into PartitionItem
 * rows that it appends to the burner's partition info. A CheckboxTableViewer shows those rows
 * through the nested content and label providers, and a cell modifier lets the user rewrite a
 * row's target address in hex. The checked flag on each PartitionItem is the check state: the
 * check-state listener copies user clicks into the model, and updateSelection copies the model
 * back into the table. The burn button disables itself before calling burn(), and disableUI,
 * enableButtons and enableUI switch the burn and browse buttons off and on.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IOneImageBurner;
import com.quanenix.burn.model.devices.burners.OneImageBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.burn.serial.workers.CallLibBootromWorker;
import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.burn.utilitily.StringUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/*******************************************************************************
 * 
 * ClassName : OneImageComposite
 * 
 * Description : 多镜像合一的control，包括读取镜像的工具,table中显示的内容等该控件均有处理。
 * 
 */
public class OneImageComposite extends BurnComposite implements
		IFastbootEventListener {
	/**
	 * Column indexes; they must match the order in which addTableColumn creates the columns and
	 * the cases in ViewerLabelProvider.getColumnText.
	 */
	private static final int COL_SEL = 0;
	private static final int COL_FILE_PARTITION = 1;
	private static final int COL_SIZE = 2;
	private static final int COL_ADDRESS = 3;
	/**
	 * Header texts, also registered as the viewer's column properties, so the cell modifier
	 * identifies a column by comparing its property string with an entry here.
	 */
	private static final String[] COLUMNS = {
			Messages.PartitionComposite_TABLE_COLOMN_SEL,
			Messages.tableColumnFilePartition,
			Messages.tableColumnSizeByte,
			Messages.tableColumnTargetBurnAddress };

	/**
	 * Recovered in createContents from the data of the table composite; it holds the same viewer
	 * object as the viewer field, so both reach the same table.
	 */
	private CheckboxTableViewer itemViewer;
	private Button burnButton;
	private Text tableFileText;
	private Button browseButton;
	private TabItem tabItem;
	private Control tableControl;
	private Composite contentComposite;
	/**
	 * Assigned in createItemTable; modifyTable refreshes through it and the check-state listener
	 * is registered on it.
	 */
	private CheckboxTableViewer viewer;

	public OneImageComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
	}

	@Override
	protected void createContents(Composite parent) {
		parent.setLayout(new FillLayout());
		contentComposite = new Composite(parent, SWT.NONE);
		// With six grid columns, the label, the path text (span two) and the browse button fill
		// the first row. The table's span of six then puts it on its own row, and the button strip
		// follows.
		contentComposite.setLayout(new GridLayout(6, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		contentComposite.setLayoutData(gridData);
		// allinone file path
		Label label = new Label(contentComposite, SWT.NONE);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
				false);
		layoutData.horizontalIndent = 20;
		label.setLayoutData(layoutData);
		label.setText(Messages.imageFilePath);

		tableFileText = new Text(contentComposite, SWT.BORDER);
		GridData tableFileTextGD = new GridData(SWT.FILL, SWT.BEGINNING, true,
				false);
		tableFileTextGD.horizontalIndent = 5;
		tableFileTextGD.horizontalSpan = 2;
		tableFileText.setLayoutData(tableFileTextGD);
		// On a single-line Text, DefaultSelection fires when Enter is pressed, so Enter loads the
		// typed path.
		tableFileText.addListener(SWT.DefaultSelection, new Listener() {

			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}

		});

		browseButton = new Button(contentComposite, SWT.NONE);
		browseButton.setImage(Activator.getImage("icons/selfile.ico"));
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		ToolUtils.setWidthForOS(layoutData, 60, 70);
		browseButton.setLayoutData(layoutData);
		browseButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				handleBrowseFile();
			}

		});
		// 设置table及其外观，及table中编辑的一些内容
		tableControl = createItemTable(contentComposite);
		// createItemTable stores its viewer as the data of the composite it returns. itemViewer
		// must be recovered here before setInput, or the next call has no viewer to use.
		if (tableControl.getData() instanceof CheckboxTableViewer) {
			itemViewer = (CheckboxTableViewer) tableControl.getData();
		}
		// Rows come from ViewerContentProvider, which lists children only when the input is a
		// OneImageBurner.
		itemViewer.setInput(getBurner());
		createButtons(contentComposite);
		
		GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, false,
				6, 1);
		// The initial height of 100 stays until loadPartitionFile resizes the table to fit its
		// rows.
		layoutData2.heightHint = 100;
		tableControl.setLayoutData(layoutData2);
	}
	
	private void createButtons(Composite parent){
		Composite buttonComp = new Composite(parent, SWT.NONE);
		buttonComp.setLayout(new GridLayout(5, true));
		
		burnButton = new Button(buttonComp, SWT.NONE);
		burnButton.setText(Messages.startBurning);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
		layoutData.widthHint = 120;
		burnButton.setLayoutData(layoutData);
		burnButton.addListener(SWT.Selection, new Listener() {
			
			public void handleEvent(Event event) {
				// The button is disabled before burn() runs; enableButtons is what turns it on
				// again.
				burnButton.setEnabled(false);
				burn();
			}
		});
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,4,1));
	}

	private void handleEnterOnTableFileText() {
		if (tableFileText != null && !tableFileText.isDisposed()) {
			String text = tableFileText.getText().trim();
			File file = new File(text);
			// A path that does not exist opens the file dialog instead, and handleBrowseFile
			// pre-fills the dialog with the typed text.
			if (!file.exists()) {
				handleBrowseFile();
			} else {
				loadPartitionFile(text);
			}
		}
	}

	private void handleBrowseFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.bin" });
		String text = tableFileText.getText();
		// Only a non-empty field seeds the dialog's file name. A cancelled dialog returns null and
		// leaves both the table and the field unchanged.
		if (!text.equals("")) { //$NON-NLS-1$
			dialog.setFileName(text);
		}
		String filePath = dialog.open();
		if (filePath != null) {
			loadPartitionFile(filePath);
			tableFileText.setText(filePath);
		}
	}

	private void loadPartitionFile(String fileName) {
		// The worker's chip type is set from this burner immediately before the image is resolved.
		CallLibBootromWorker.setChipType(
				FastbootView.getDepartmentNumber(burner),
				FastbootView.getChipType(burner));
		// Each non-empty entry is a comma-separated record of name, length, start and file index.
		// An empty array is treated as a file that is not an all-in-one image.
		String[] fileInfo = CallLibBootromWorker.resolveAllinoneImage(fileName);
		PartitionInfo partitionInfo = getBurner().getPratitionInfo();
		List<PartitionItem> child = partitionInfo.getChildren();
		PartitionItem item;
		// A file that is not an all-in-one image becomes a single checked row at start 0 with the
		// file's byte length. It is appended after the existing rows, and none are removed.
		if (fileInfo.length <= 0) {
			// 非AllInOne文件处理
			item = new PartitionItem();
			item.setName(fileName);
			File file = new File(fileName);
			item.setLength(file.length());
			item.setStart(0);
			item.setChecked(true);
			child.add(item);
		} else {
			// allinone文件，则将partition中原有的allinone分区信息删除
			int len = child.size();
			for (int i = 0; i < len; i++) {
				if (child.get(i).isInAllinone()) {
					child.remove(i);
					len = len - 1;
					i = i - 1;
				}
			}
			String[] aloneInfo = null;
			// Records that are empty, or whose first field is "0", are skipped. Each remaining
			// record must have at least four fields, and convertToNumber parses fields 1 to 3 as
			// length, start and file index.
			for (int i = 0; i < fileInfo.length; i++) {
				if (fileInfo[i].isEmpty()) {
					continue;
				}
				aloneInfo = fileInfo[i].trim().split(",");
				if ("0".equals(aloneInfo[0])) {
					continue;
				}
				item = new PartitionItem();
				item.setName(aloneInfo[0]);
				item.setChecked(true);
				item.setLength(WorkerUtility.ReceiveHelper.convertToNumber(aloneInfo[1]));
				item.setStart(WorkerUtility.ReceiveHelper.convertToNumber(aloneInfo[2]));
				item.setInAllinone(true);
				item.setAllinoneFileIndex((int) WorkerUtility.ReceiveHelper.convertToNumber(aloneInfo[3]));
				child.add(item);
			}
			getBurner().setHasAllinone(true);
		}

		// 动态刷新table的大小
		if (child.size() <= 13) {
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false,
					6, 1);
			layoutData.heightHint = 25 + child.size() * 23;
			tableControl.setLayoutData(layoutData);
		}
		// refresh rebuilds the rows and layout applies the new height. updateSelection then copies
		// each item's checked flag onto its table row, so the newly added rows appear checked.
		itemViewer.refresh();
		contentComposite.layout();
		updateSelection();
	}

	// TableItem的选择状态依赖于PartitionItem中的checked属性
	private void updateSelection() {
		// A row whose data is not a PartitionItem keeps its current check mark.
		TableItem[] items = itemViewer.getTable().getItems();
		PartitionItem data;
		for (TableItem tableItem : items) {
			if (tableItem.getData() instanceof PartitionItem) {
				data = (PartitionItem) tableItem.getData();
				tableItem.setChecked(data.isChecked());
			}
		}
	}

	/**
	 * 设置table及其外观，及table中编辑的一些内容
	 */
	private Control createItemTable(Composite parent) {
		// The viewer is returned as the data of this bordered composite. TableColumnLayout sizes
		// the columns from the column data set in addTableColumn.
		Composite control = new Composite(parent, SWT.BORDER);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		control.setLayout(tableColumnLayout);

		viewer = CheckboxTableViewer.newCheckList(control, 66064);
		viewer.setContentProvider(createContentProvider());
		viewer.setLabelProvider(createLabelProvider());

		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		addTableColumn(tableColumnLayout, table);

		viewer.setColumnProperties(COLUMNS);
		viewer.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				return OneImageComposite.this.canBeModify(element, property);
			}

			public Object getValue(Object element, String property) {
				return OneImageComposite.this.getTableValue(element, property);
			}

			public void modify(Object element, String property, Object value) {
				OneImageComposite.this.modifyTable(element, property, value);
			}
		});
		// Editors are matched to columns by array position: none for the selection column, then
		// name, length and start. canBeModify allows edits only on the address and selection
		// properties.
		TextCellEditor nameEditor = new TextCellEditor(table);
		TextCellEditor startEditor = new TextCellEditor(table);
		TextCellEditor lengthEditor = new TextCellEditor(table);
		viewer.setCellEditors(new CellEditor[] { null, nameEditor, lengthEditor,
				startEditor });
		control.setData(viewer);
		return control;
	}

	private void addTableColumn(TableColumnLayout tableColumnLayout, Table table) {
		// check column
		TableColumn column = new TableColumn(table, SWT.CENTER, COL_SEL);
		column.setImage(Activator.getImage("icons/check.bmp"));
		column.setResizable(false);
		column.setMoveable(false);
		column.setAlignment(SWT.CENTER);

		tableColumnLayout.setColumnData(column, new ColumnPixelData(35, false));
		column.addListener(SWT.Selection, new Listener() {
			/*
			 * 单击Check图标的时候，对全选或全不选进行switch
			 */
			public void handleEvent(Event event) {
				// isAllChecked reads the table's check marks, which updateSelection changes only
				// after the loop. Every item therefore gets the same value: all unchecked if every
				// row was checked, otherwise all checked.
				List<PartitionItem> children = getBurner().getPratitionInfo()
						.getChildren();
				for (PartitionItem partitionItem : children) {
					partitionItem.setChecked(!isAllChecked());
				}
				updateSelection();
			}
		});
		// checkbox选择状态发生变化的listener。
		viewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				if (event.getElement() instanceof PartitionItem) {
					PartitionItem item = (PartitionItem) event.getElement();
					item.setChecked(event.getChecked());
				}
			}

		});
		// file and partition column
		int minWeidth = 35;
		column = new TableColumn(table, SWT.CENTER, COL_FILE_PARTITION);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(COLUMNS[COL_FILE_PARTITION]);
		column.setAlignment(SWT.CENTER);

		tableColumnLayout.setColumnData(column, new ColumnWeightData(4,
				minWeidth, false));

		// size column
		column = new TableColumn(table, SWT.LEFT, COL_SIZE);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(COLUMNS[COL_SIZE]);
		column.setAlignment(SWT.CENTER);
		tableColumnLayout.setColumnData(column, new ColumnWeightData(4,
				minWeidth, false));

		// burn address column
		column = new TableColumn(table, SWT.CENTER, COL_ADDRESS);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(COLUMNS[COL_ADDRESS]);
		column.setAlignment(SWT.CENTER);
		tableColumnLayout.setColumnData(column, new ColumnWeightData(3,
				minWeidth, false));
	}

	/**
	 * Accepts either a PartitionItem or a TableItem that holds one. It returns true only for the
	 * address or selection property.
	 */
	private boolean canBeModify(Object element, String property) {
		PartitionItem value = null;
		if (element instanceof PartitionItem) {
			value = (PartitionItem) element;
		} else if (element instanceof TableItem) {
			TableItem table = (TableItem) element;
			if (table.getData() instanceof PartitionItem) {
				value = (PartitionItem) table.getData();
			} else {
				return false;
			}
		} else {
			return false;
		}
		if (value != null
				&& (property.equals(COLUMNS[COL_ADDRESS]) || property
						.equals(COLUMNS[COL_SEL]))) {
			return true;
		}
		return false;
	}

	/**
	 * For the address property it returns hex text; for example, start 4096 gives "0x1000". Other
	 * properties return the item itself, and an element that is neither type returns an empty
	 * string.
	 */
	private Object getTableValue(Object element, String property) {
		PartitionItem value = null;
		if (element instanceof PartitionItem) {
			value = (PartitionItem) element;
		} else if (element instanceof TableItem) {
			TableItem table = (TableItem) element;
			if (table.getData() instanceof PartitionItem) {
				value = (PartitionItem) table.getData();
			}
		} else {
			return ""; //$NON-NLS-1$
		}
		if (value != null && property.equals(COLUMNS[COL_ADDRESS])) {
			return "0x" + Long.toHexString(value.getStart());
		}
		return value;
	}

	/**
	 * An edited address must begin with 0x or 0X; otherwise an error dialog opens and the start is
	 * left unchanged. Accepted text is parsed by convertToNumber, and start is written only when
	 * the value differs. The viewer is refreshed for any resolved item, whatever the property.
	 */
	private void modifyTable(Object element, String property, Object value) {
		PartitionItem item = null;
		if (element instanceof PartitionItem) {
			item = (PartitionItem) element;
		} else if (element instanceof TableItem) {
			TableItem table = (TableItem) element;
			if (table.getData() instanceof PartitionItem) {
				item = (PartitionItem) table.getData();
			} else {
				return;
			}
		} else {
			return;
		}

		if (item != null) {
			if (property.equals(COLUMNS[COL_ADDRESS])) {
				String valueStr = value.toString();
				if (!(valueStr.startsWith("0x") || valueStr.startsWith("0X"))) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), "Error",
							Messages.pleaseInput16BurnAddress);
					// 请输入16进制的烧写地址
					return;
				}
				long convertToNumber = WorkerUtility.ReceiveHelper.convertToNumber(valueStr);
				if (convertToNumber != item.getStart()) {
					item.setStart(convertToNumber);
				}
			}
			viewer.refresh();
		}
	}

	private IBaseLabelProvider createLabelProvider() {
		return new ViewerLabelProvider();
	}

	private IContentProvider createContentProvider() {
		return new ViewerContentProvider();
	}

	@Override
	protected Layout createLayout() {
		return new GridLayout(4, false);
	}

	/**
	 * Compares the number of checked table rows with the size of the model list; with no rows, it
	 * returns true.
	 */
	private boolean isAllChecked() {
		Object[] checkedElements = itemViewer.getCheckedElements();
		if (checkedElements.length == getBurner().getPratitionInfo()
				.getChildren().size()) {
			return true;
		}
		return false;
	}

	public void finished(FastbootEvent event) {
		super.finished(event);
	}

	@Override
	protected void disableUI() {
		if ((burnButton != null) && (!burnButton.isDisposed())) {
			burnButton.setEnabled(false);
		}
		if ((browseButton != null) && (!browseButton.isDisposed())) {
			browseButton.setEnabled(false);
		}

	}

	@Override
	protected void enableButtons() {
		if ((burnButton != null) && (!burnButton.isDisposed())) {
			burnButton.setEnabled(true);
		}
		if ((browseButton != null) && (!browseButton.isDisposed())) {
			browseButton.setEnabled(true);
		}

	}

	@Override
	protected void enableUI() {
		enableButtons();
	}

	/**
	 * Selects the given items and scrolls them into view, then gives focus to the table's parent
	 * composite. An empty list does nothing.
	 */
	public void hightLight(List<PartitionItem> parts) {

		if (parts.isEmpty()) {
			return;
		}
		if ((!isDisposed()) && (this.itemViewer != null)) {
			this.itemViewer.setSelection(new StructuredSelection(parts), true);
			this.itemViewer.getControl().getParent().setFocus();
		}

	}

	/**
	 * Returns null when the burner is not an IOneImageBurner. The methods here use the result
	 * without a null check, so they assume a one-image burner.
	 */
	public IOneImageBurner getBurner() {
		IBurner burner = super.getBurner();
		if (burner instanceof IOneImageBurner) {
			return (IOneImageBurner) burner;
		}
		return null;
	}

	public void setTabItem(TabItem tabItem) {
		this.tabItem = tabItem;
	}

	/*
	 * 为CheckboxViewer中的每一行设置内容
	 */
	private static class ViewerContentProvider implements
			IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Only a OneImageBurner input yields rows; any other input gives an empty table.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof OneImageBurner) {
				return ((OneImageBurner) inputElement).getChildren().toArray();
			}
			return new Object[0];
		}
	}

	/*
	 * 获得CheckboxViewer中每一行中对应每列的文字和图片
	 */
	private class ViewerLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 returns an empty string, leaving only its checkbox.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof PartitionItem) {
				PartitionItem item = (PartitionItem) element;
				switch (columnIndex) {
				case COL_FILE_PARTITION:
					IDeviceSetting deviceSetting = getBurner().getBurnContext().getDeviceSetting(); 
					if (deviceSetting instanceof UnknownDevice) {
						UnknownDevice device = (UnknownDevice) deviceSetting;
						String[] partInfo = device.getPartInfo();
						// With an UnknownDevice, a numeric name is used as an index into the
						// device's partition names; for example, name "2" shows partInfo[2]. Any
						// other name is shown as it is.
						return StringUtils.isLong(item.getName()) ? partInfo[Integer
								.parseInt(item.getName())] : item.getName();
					} else {
						return item.getName();
					}
				case COL_SIZE:
					// The size is shown as a decimal byte count; the address is shown in lowercase
					// hex with a 0x prefix.
					return item.getLength() + "";
				case COL_ADDRESS:
					long start = item.getStart();
					return "0x" + Long.toHexString(start);
				}
			}
			return "";
		}
	}
}
