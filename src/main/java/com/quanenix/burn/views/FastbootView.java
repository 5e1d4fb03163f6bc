package com.quanenix.burn.views;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.consoles.FastbootConsoleFactory;
import com.quanenix.burn.jna.LibJTAGByJNA.EJtagChipType;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PCNetworkInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IBurnerContext;
import com.quanenix.burn.model.devices.IDeviceListener;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.ISaveable;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.devices.IUIAdapter;
import com.quanenix.burn.model.devices.IUIAdapterable;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.devices.burners.BadCheckBurner;
import com.quanenix.burn.model.devices.burners.BoardCheckBurner;
import com.quanenix.burn.model.devices.burners.Reseter;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.perspectives.FastbootPerspective;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.preferences.JTAGPreferencePage;
import com.quanenix.burn.serial.workers.CallLibJTAGWorker;
import com.quanenix.burn.serial.workers.CallLibUSBWorker;
import com.quanenix.burn.serial.workers.SerialHelper;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.burn.ui.IpAddressEditor;
import com.quanenix.burn.ui.MacAddressEditor;
import com.quanenix.burn.ui.UIAdapter;
import com.quanenix.burn.ui.burners.AddressComposite;
import com.quanenix.burn.ui.burners.PartitionComposite;
import com.quanenix.burn.ui.dialog.ConfigDialog;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.StringUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.quanenix.preferences.BurnState;
import org.quanenix.tftp.tool.TFTPService;

/**
 * <p/>
 * View-burn
 *
 */
public class FastbootView extends ViewPart implements ISaveablePart2,
        IDeviceListener, IDeviceChangedListener, IPerspectiveListener4, IExpansionListener, ControlListener {
    /**
     * Identifier equal to the fully qualified class name.
     */
    public static final String ID = FastbootView.class.getName();
    /**
     * Return values of getDepartmentNumber; CAM maps to one, the 0x200..0x300 chip-type range to
     * four, CHIPTYPE_THREE_DEPARTMENT to three, anything else to two.
     */
    private static final int CHIP_PART_ONE = 1;
    private static final int CHIP_PART_TWO = 2;
    private static final int CHIP_PART_THREE = 3;
    private static final int CHIP_PART_FOUR = 4;
    /**
     * Width hint for the board group's Load and Save buttons.
     */
    private static final int BUTTON_WIDTH = 70;
    private static final int LABEL_WIDTH_LOCAL_GROUP = 70;
    /**
     * Serial and server-IP combo widths, passed to ToolUtils.setWidthForOS which picks one of the
     * two for the running OS.
     */
    private static final int SERIAL_WIDTH = 115;
    private static final int SERIAL_WIDTH_LINUX = 130;
    /**
     * The single chip type that getDepartmentNumber maps to CHIP_PART_THREE.
     */
    private static final int CHIPTYPE_THREE_DEPARTMENT = 0x100;
    /**
     * Longer JTAG frequency title list, index-aligned with STBUSB2JTAG_VERA_VALUE_ITEMS: title i
     * maps to value i, so index 1 "10M" gives 10000.
     */
    private static final String[] STBUSB2JTAG_VERA_TITLE_ITEMS = {"15M", "10M", "6M", "4M",
            "2M", "1M"};
    private static final int[] STBUSB2JTAG_VERA_VALUE_ITEMS = {15000, 10000, 6000, 4000,
            2000, 1000};
    /**
     * Shorter title and value pair, chosen by both setJtagRate and getJtagFrequencyValueByIndex
     * under the same conditions so that a combo index maps to the value of the title it shows.
     */
    private static final String[] STBUSB2JTAG_VERB_TITLE_ITEMS = {"6M", "4M", "2M", "1M"};
    private static final int[] STBUSB2JTAG_VERB_VALUE_ITEMS = {6000, 4000, 2000, 1000};
    /**
     * Read by createBurnTab, which skips AddressBurner tabs while it is true; static, so it holds
     * one value for every instance of the view.
     */
    private static boolean isSelectGpt;
    /**
     * Flags exposed through static accessors for other classes; this class only stores them.
     */
    private static boolean isStartNetwork;
    private static boolean isFastbootStart;
    /**
     * Name of the chip last loaded; deviceChanged(Chip) and perspectiveActivated compare against
     * it to skip reloading the same chip.
     */
    private static String currentChip;
    /**
     * Value of the device's TYPE property, stored by deviceChanged(String).
     */
    private static String currentChipType;
    private static String currentChipNameType;
    /**
     * Set by reset() before the Reseter starts; the reset button refuses a second reset while it
     * is true. Because the field is private, it can be cleared only through setResetting.
     */
    private static boolean isResetting = false;
    /**
     * Items of the compact layout's baud combo; each is parsed with Integer.parseInt when chosen,
     * so every entry must be a plain integer. The first entry is the preselected default.
     */
    private static final String[] BAUD_LIST = {"115200", "460800", "230400", "921600", "57600", "38400", "19200", "9600", "4800", "2400",
            "1200"};
    /**
     * Column headers that updatePart4UI writes as the first line of the partition, start and size
     * labels.
     */
    private String[] flashInfoHead = {Messages.flashPartName, Messages.partitionStartAddress, Messages.tableColumnSizeByte};

    public static String getCurrentChipNameType() {
        return currentChipNameType;
    }

    public static void setCurrentChipNameType(String currentChipNameType) {
        FastbootView.currentChipNameType = currentChipNameType;
    }

    /**
     * Also called by deviceChanged(Chip) and perspectiveActivated before the device is loaded, so
     * nested calls already see the new name.
     */
    public static void setCurrentChip(String currentChip) {
        FastbootView.currentChip = currentChip;
    }

    public static boolean isSelectGpt() {
        return isSelectGpt;
    }

    public static void setCurrentChipType(String currentChipType) {
        FastbootView.currentChipType = currentChipType;
    }

    public static String getCurrentChipType() {
        return currentChipType;
    }

    public static String getCurrentChip() {
        return currentChip;
    }


    public static boolean isFastbootStart() {
        return isFastbootStart;
    }

    public static boolean isStartNetwork() {
        return isStartNetwork;
    }

    public static void setStartNetwork(boolean isStartNetwork) {
        FastbootView.isStartNetwork = isStartNetwork;
    }

    public static void setFastbootStart(boolean isFastbootStart) {
        FastbootView.isFastbootStart = isFastbootStart;
    }

    /**
     * UI adapter that createBurnTab hands to every tab control implementing IUIAdapterable, so a
     * burner tab can lock and unlock the view's controls. Each method checks disposal first, so
     * calls made after a widget is gone do nothing.
     */
    private final IUIAdapter enableAdapter = new UIAdapter() {
        public void disableReloadButton() {
            if (reloadButton.isDisposed()) {
                return;
            }
            reloadButton.setEnabled(false);
        }

        public void enableReloadButton() {
            if (reloadButton.isDisposed()) {
                return;
            }
            reloadButton.setEnabled(true);
        }

        public void disableServerIPSelection() {
            if (serverIpCombo.isDisposed()) {
                return;
            }
            serverIpCombo.setEnabled(false);
        }

        public void enableServerIPSelection() {
            if (serverIpCombo.isDisposed()) {
                return;
            }
            serverIpCombo.setEnabled(true);
        }

        // Disables every transfer-way radio, the JTAG and serial parameter combos and the serial
        // port combo; setEnable skips controls that were never created for the current device.
        public void disableSerialSelection() {
            setEnable(netWay, false);
            setEnable(netWayNonNude, false);
            setEnable(serialWay, false);
            setEnable(btnSerialRate, false);
            setEnable(btnStopRate, false);
            setEnable(btnParity, false);
            setEnable(usb2ethWay, false);
            setEnable(uart2Compress, false);
            setEnable(usb2I2c, false);
            setEnable(serialPortCombo, false);
            setEnable(i2cBootrom, false);
            setEnable(usbBootrom, false);
            setEnable(usbNonNude, false);
            setEnable(btnJtagAndNet, false);
            setEnable(usb2EtherNet, false);
            setEnable(btnJtagAndSerial, false);
            setEnable(btnJtag, false);
            setEnable(btnJtagRate, false);
            setEnable(btnUsbAndSerial, false);
            setEnable(btnGpt, false);
        }

        // Re-enables only the serial port combo, and leaves it disabled for JTAG and JTAGAndNet;
        // radios are re-enabled through enableBoradChange instead.
        public void enableSerialSelection() {
            TransferWay transferWay = getBurnContext().getTransferWay();
            if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet) {
                return;
            }
            setEnable(serialPortCombo, true);
        }

        // Null and disposal guard shared by the methods above, since most of these buttons exist
        // only for some devices.
        private void setEnable(Control control, boolean enbled) {
            if (control == null || control.isDisposed()) {
                return;
            }
            control.setEnabled(enbled);
        }

        // Pairs of enable and disable calls that lock or unlock both the port selection and the
        // server IP combo.
        public void disableLocalChange() {
            disableSerialSelection();
            disableServerIPSelection();
        }

        public void enableLocalChange() {
            enableSerialSelection();
            enableServerIPSelection();
        }

        // Re-evaluates radio enablement for the current burner, then recomputes the serial port
        // combo and board editor state from the selected radio and transfer way.
        public void enableBoradChange() {
            enableTransferWaySelection();
            refreshTransferConfig();
        }

        // Radios are still re-enabled through enableTransferWaySelection; only the board network
        // editors, the server IP combo and the USB-to-Ethernet checkbox are disabled.
        public void disableBoradChange() {
            enableTransferWaySelection();
            enableBoardConfig(false);
        }

        // Forwards the highlight to the selected tab's progress monitor, and only when that tab is
        // a PartitionComposite; otherwise the call has no effect.
        public void highLight(PartitionItem part) {
            TabItem[] selection = tabFolder.getSelection();
            if (selection.length > 0) {
                Control control = selection[0].getControl();
                if (control instanceof PartitionComposite) {
                    PartitionComposite p = (PartitionComposite) control;
                    p.getProgressMonitor().highlight(part);
                }
            }
        }
    };

    /**
     * Form toolkit used to create labels and buttons; adapt() applies its look to the whole widget
     * tree once it has been built.
     */
    private FormToolkit toolkit;
    /**
     * Burner of the selected tab. createBurnTab sets it to the first burner and handleTabSwitched
     * to the tab's burner; isSerialSupportOnly tests its type.
     */
    private IBurner currentBurn;
    private MacAddressEditor macAddressEditor;
    private IpAddressEditor ipAddressEditor;
    private Combo serialPortCombo;
    private Combo serverIpCombo;
    private Button usb2EtherNet;
    private IpAddressEditor subnetMaskEditor;
    private IpAddressEditor gatewayEditor;
    /**
     * Device last applied; deviceChanged(IDeviceSetting) returns at once when handed the same
     * instance.
     */
    private IDeviceSetting deviceSetting = null;
    /**
     * Context shared through static accessors and replaced on each device change. Static helpers
     * such as isSupportUfsSeries and isUsbNonNude read it, so it must be set before they are
     * called.
     */
    private static BurnContext burnContext;
    private TabFolder tabFolder;
    private Composite control;
    private Button reloadButton;
    /**
     * When non-null, deviceChanged writes the new device's name into it.
     */
    private Combo devices;
    private IDeviceManager deviceManager;
    // supports transfer via net
    private Button netWay;
    private Button netWayNonNude;
    private Button serialWay;
    private Button usb2ethWay;
    private Button uart2Compress;
    private Button usb2I2c;
    private Button i2cBootrom;
    private Button usbBootrom;
    private Button usbNonNude;

    private Button btnJtagAndNet;
    private Button btnJtagAndSerial;
    private Button btnUsbAndSerial;
    private Button btnGpt;
    /**
     * Static so that the static setJtagRate can reach the JTAG combo; the serial parameter combos
     * are static in the same way.
     */
    private static Combo btnJtagRate;
    private static Combo btnSerialRate;
    private static Combo btnStopRate;
    private static Combo btnParity;
    private Button btnJtag;
    private ScrolledComposite scrolledComposite;
    private Group boardGroup;
    private Group localGroup;
    private Group transferWayGroup;
    private Group JtagRateGroup;
    private Group serialRateGroup;
    private Section section;
    private Composite client;
    private Label chipNamelabel;
    private Button refreshBtn;
    private Combo baudRateCombo;
    /**
     * Titles of the common layout's serial rate combo; the context stores the selected index
     * rather than the value, as with the stop-bit and parity arrays below.
     */
    private final String[] baudRateArray = {"115200", "230400", "380400", "460800", "921600", "2M", "3M", "4M"};
    private final String[] stopRateArray = {"1bit", "2bit"};
    private final String[] parityArray = {"no parity check", "odd", "even"};
    private Label partLabel;
    private Label startLabel;
    private Label sizeLabel;
    /**
     * Created only in the compact layout, so deviceChanged uses its existence to tell which layout
     * is currently built.
     */
    private Text loadFilePath;

    /**
     * Builds one of the two layouts depending on the current context's ChipType and logs a tool
     * start under the matching name.
     */
    @Override
    public void createPartControl(Composite parent) {
        // Sets the log directory as a system property before any widget is built.
        System.setProperty("logFileParentPath", Log.getLogFileDir().toString());
        if (!isChipBranchSeries5ByUI()) {
            ToolStatistics.INSTANCE.logToolStart("BurnTool");
            createCommPartControl(parent);
        } else {
            createPart4Control(parent);
        }
    }

    @SuppressWarnings("restriction")
    private void createCommPartControl(Composite parent) {
        // The shell and the parent both report resizes to controlResized, which recomputes the
        // scroller's minimum size.
        parent.getShell().addControlListener(this);
        toolkit = new FormToolkit(parent.getDisplay());

        scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData scrollableLayoutData = new GridData(GridData.FILL_BOTH);
        scrolledComposite.setLayoutData(scrollableLayoutData);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // Minimum height and permanent scrollbars; the real minimum size is set later by
        // refreshScollBar.
        scrolledComposite.setMinHeight(50);
        scrolledComposite.setAlwaysShowScrollBars(true);
        final ScrollBar verticalBar = scrolledComposite.getVerticalBar();
        verticalBar.setIncrement(10);

        // Content composite inside the scroller; every group and the tab folder are its
        // descendants.
        control = new Composite(scrolledComposite, SWT.NONE);
        parent.addControlListener(this);

        scrolledComposite.setContent(control);
        control.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridLayout layout = new GridLayout();
        control.setLayout(layout);
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.numColumns = 4;
        layout.makeColumnsEqualWidth = false;

        control.setLayout(layout);

        GridData layoutData = null;

        // Collapsible section; expanding or collapsing it calls expansionStateChanged, which
        // recomputes the scroll area.
        section = toolkit.createSection(control, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
        section.setText(Messages.FastbootView_PcAndBoradConfig);

        client = toolkit.createComposite(section, SWT.NONE);
        layout = new GridLayout(4, false);
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginWidth = 0;
        client.setLayout(layout);

        section.setClient(client);
        layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        section.setLayoutData(layoutData);

        section.addExpansionListener(this);

        // create content
        localGroup = createLocalGroup(client);
        // Groups are added to the four-column client in creation order: local PC, board, transfer
        // way, then the optional JTAG and serial groups.
        createBoardGroup(client);
        transferWayGroup = createTransferWayGroup(client);
        // The JTAG group exists only for chip name types accepted by isSupportJTag, and the serial
        // parameter group only for "33".
        if (isSupportJTag()) {
            JtagRateGroup = createJtagRateGroup(client);
        }
        if (isSupportSerial()) {
            // The argument's static type is Composite, so this calls the overload that builds the
            // rate group, not the compact layout's serial group.
            serialRateGroup = createSerialGroup(client);
        }

        tabFolder = createBurnTab(control);
        // Always shows the groups on this path, since createPartControl takes it only when
        // isChipBranchSeries5ByUI is false.
        setUIVisible(!(isChipBranchSeries5ByUI()));
        // Syncs the radios, the port and server IP combos and the board editors with the context
        // just created.
        refreshAll();

        refreshScollBar();

        // Runs last so that every widget built so far gets the toolkit's look; widgets added later
        // by updateUiButton are not adapted.
        adapt(toolkit, control);
    }

    /**
     * Compact layout on a five-column grid: the common group spans two columns and the tab folder
     * three columns and two rows, with a height hint of 430.
     */
    private void createPart4Control(Composite parent) {
        ToolStatistics.INSTANCE.logToolStart("Flasher");
        parent.getShell().addControlListener(this);
        toolkit = new FormToolkit(parent.getDisplay());
        scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData scrollableLayoutData = new GridData(GridData.FILL_BOTH);
        scrolledComposite.setLayoutData(scrollableLayoutData);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // Larger minimum height than the common layout, so the chip info and tab folder are not
        // squeezed.
        scrolledComposite.setMinHeight(500);
        scrolledComposite.setAlwaysShowScrollBars(true);
        final ScrollBar verticalBar = scrolledComposite.getVerticalBar();
        verticalBar.setIncrement(10);

        control = new Composite(scrolledComposite, SWT.NONE);
        parent.addControlListener(this);
        scrolledComposite.setContent(control);

        GridLayout layout = new GridLayout();
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.numColumns = 5;
        layout.makeColumnsEqualWidth = false;
        control.setLayout(layout);

        // Built before the tab folder so that the common group takes the first grid cells and the
        // folder sits beside it.
        createCommonGroup();

        tabFolder = createBurnTab(control);
        // Replaces the layout data that createBurnTab already set with the same span and height
        // values.
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, true, 3, 2);
        data.heightHint = 430;
        tabFolder.setLayoutData(data);
        // Fills in the loader path, the flash partition labels and the chip name from the device.
        updatePart4UI();
        adapt(toolkit, control);
    }

    /**
     * Stacks the chip group, the serial group and the reset group in one column inside a common
     * group.
     */
    private void createCommonGroup() {
        Group commonGroup = new Group(control, SWT.NONE);
        GridData commonData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        commonGroup.setLayoutData(commonData);
        GridLayout commonLayout = new GridLayout();
        commonLayout.numColumns = 1;
        commonLayout.marginHeight = 5;
        commonLayout.marginWidth = 20;
        commonGroup.setLayout(commonLayout);

        // Grabs extra vertical space so that the three sub-groups share the column height.
        GridData gridData = new GridData(GridData.FILL, SWT.CENTER, false, true, 1, 1);
        Group chipGroup = new Group(commonGroup, SWT.NONE);
        chipGroup.setLayoutData(gridData);
        GridLayout chipLayout = new GridLayout();
        chipLayout.marginHeight = 5;
        chipLayout.marginWidth = 20;
        chipLayout.numColumns = 1;
        chipLayout.makeColumnsEqualWidth = true;
        chipGroup.setLayout(chipLayout);
        createChipGroup(chipGroup);

        gridData = new GridData(GridData.FILL, SWT.CENTER, false, true, 1, 2);
        Group serialGroup = new Group(commonGroup, SWT.NONE);
        serialGroup.setLayoutData(gridData);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 5;
        layout.marginHeight = 20;
        layout.numColumns = 13;
        layout.makeColumnsEqualWidth = true;
        serialGroup.setLayout(layout);
        // The argument's static type is Group, so Java picks the overload that builds the port and
        // baud widgets and forces the Serial transfer way.
        createSerialGroup(serialGroup);

        gridData = new GridData(GridData.FILL, SWT.CENTER, false, true, 1, 3);
        Group resetGroup = new Group(commonGroup, SWT.NONE);
        resetGroup.setLayoutData(gridData);
        layout = new GridLayout();
        layout.marginWidth = 5;
        layout.marginHeight = 20;
        layout.numColumns = 13;
        layout.makeColumnsEqualWidth = true;
        resetGroup.setLayout(layout);
        createResetGroup(resetGroup);
    }

    /**
     * Spacer label followed by a reset button that spans ten of the group's thirteen columns.
     */
    private void createResetGroup(Group resetGroup) {

        Label spaceLabel = new Label(resetGroup, SWT.NONE);
        spaceLabel.setText("      ");
        GridData gridData = new GridData(SWT.END, SWT.CENTER, false, true, 3, 1);

        spaceLabel.setLayoutData(gridData);

        Button resetBtn = new Button(resetGroup, SWT.CENTER);
        resetBtn.setText(Messages.resetBoard);
        gridData = new GridData(GridData.FILL, SWT.CENTER, false, true, 10, 2);

        resetBtn.setLayoutData(gridData);
        // Refuses to reset while a reset is in progress or before a loader path is set; otherwise
        // starts the reset.
        resetBtn.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                if (isResetting()) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "tips", "Restarting target board, please wait...");
                    return;
                }
                LocalConfig localConfig = getBurnContext().getLocalConfig();
                // The loader path comes from handleLoadEvent or from the device's default loader
                // in updatePart4UI.
                if (localConfig.getLoaderPath().isEmpty()) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", Messages.pleaseImportLoader);
                    return;
                }

                reset();
            }
        });
    }

    /**
     * Marks the reset as started before creating the Reseter, so a second click during the reset
     * is refused.
     */
    private void reset() {
        setResetting(true);
        Reseter reseter = new Reseter(burnContext);
        // Progress and errors are reported to the shared progress monitor composite.
        reseter.reset(IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE);
    }

    /**
     * Builds the compact layout's serial controls and forces the Serial transfer way, since this
     * layout offers no other. The port and baud combos are preselected programmatically, which
     * does not fire SWT.Selection, so LocalConfig and BurnConfig change only when the user picks
     * an item or presses refresh.
     */
    private void createSerialGroup(Group serialGroup) {
        burnContext.setTransferWay(TransferWay.Serial);
        Label serialLabel = new Label(serialGroup, SWT.NONE);
        serialLabel.setText(Messages.FastbootView_SerialPort);
        GridData gridData = new GridData(SWT.END, SWT.BOTTOM, false, true, 1, 1);

        serialLabel.setLayoutData(gridData);

        // Filled from the current list of serial ports; the first is preselected when any exist.
        serialPortCombo = new Combo(serialGroup, SWT.READ_ONLY | SWT.BORDER);
        gridData = new GridData(GridData.FILL, SWT.BOTTOM, false, true, 3, 2);
        ToolUtils.setWidthForOS(gridData, SERIAL_WIDTH, SERIAL_WIDTH_LINUX);
        serialPortCombo.setLayoutData(gridData);
        serialPortCombo.setItems(SerialHelper.arraySerialPortsByStr());
        if (serialPortCombo.getItemCount() > 0) {
            serialPortCombo.select(0);
        }
        serialPortCombo.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                handleSerialChangeEvent();
            }
        });
        refreshBtn = new Button(serialGroup, SWT.CENTER);
        refreshBtn.setText(Messages.FastbootView_Reload);
        gridData = new GridData(GridData.FILL, SWT.BOTTOM, false, true, 1, 3);

        refreshBtn.setLayoutData(gridData);
        refreshBtn.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                handleRefreshEvent();
            }
        });
        Label spaceLabel = new Label(serialGroup, SWT.CENTER);
        gridData = new GridData(GridData.FILL, SWT.CENTER, false, true, 4, 4);

        spaceLabel.setLayoutData(gridData);

        Label baudLabel = new Label(serialGroup, SWT.NONE);
        baudLabel.setText(Messages.baudRate);
        gridData = new GridData(SWT.END, SWT.CENTER, false, true, 1, 5);

        baudLabel.setLayoutData(gridData);

        baudRateCombo = new Combo(serialGroup, SWT.READ_ONLY | SWT.BORDER);
        gridData = new GridData(GridData.FILL, SWT.CENTER, false, true, 3, 6);

        baudRateCombo.setLayoutData(gridData);
        baudRateCombo.setItems(BAUD_LIST);
        // Default is BAUD_LIST[0].
        baudRateCombo.select(0);
        baudRateCombo.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                handleBaudRateChangeEvent();
            }
        });

    }

    /**
     * Stores the chosen port in the context and in the persisted preferences. An index of -1 falls
     * back to the first item.
     */
    private void handleSerialChangeEvent() {
        int index = serialPortCombo.getSelectionIndex();
        if (index == -1) {
            serialPortCombo.select(0);
            index = 0;
        }
        String item = serialPortCombo.getItem(index);
        final LocalConfig localConfig = getBurnContext().getLocalConfig();

        if (localConfig != null) {
            localConfig.setComPort(item);
        }
        // Persisted as well, so the choice carries over to the next session.
        FastbootPreferences.CONFIG.setSerial(item);

        if (ToolUtils.isDebugOn()) {
            getProgressMonitor().infoln("Current Serial port selection: " + item);
        }
    }

    /**
     * Re-lists the serial ports and keeps the previous index if it is still in range. For example,
     * index 3 with only two ports left falls back to 0. When no ports are found, the combo stays
     * empty and LocalConfig keeps its old port. The index, not the port name, is kept, so a
     * reordered list can select a different port.
     */
    private void handleRefreshEvent() {
        if (serialPortCombo == null || serialPortCombo.isDisposed()) {
        } else {
            int lastSelectIndex = serialPortCombo.getSelectionIndex();
            serialPortCombo.setItems(SerialHelper.arraySerialPortsByStr());
            if (serialPortCombo.getItemCount() == 0) {
                return;
            }
            // An index of -1 (nothing selected) or one beyond the new list falls back to the first
            // port.
            if (lastSelectIndex < 0 || lastSelectIndex >= serialPortCombo.getItemCount()) {
                lastSelectIndex = 0;
            }
            serialPortCombo.select(lastSelectIndex);
            String item = serialPortCombo.getItem(lastSelectIndex);
            getBurnContext().getLocalConfig().setComPort(item);
            // refresh the serial port in the ui && write the selected serial in
            // runtime
            FastbootPreferences.CONFIG.setSerial(item);
            if (ToolUtils.isDebugOn()) {
                getProgressMonitor().infoln("Current Serial port selection: " + item);
            }
        }
    }

    /**
     * Parses the chosen title into an int for BurnConfig, so "460800" becomes 460800; -1 falls
     * back to the first item.
     */
    private void handleBaudRateChangeEvent() {
        int index = baudRateCombo.getSelectionIndex();
        if (index == -1) {
            baudRateCombo.select(0);
            index = 0;
        }
        String item = baudRateCombo.getItem(index);
        BurnConfig.setBaud(Integer.parseInt(item));

        if (ToolUtils.isDebugOn()) {
            getProgressMonitor().infoln("Current Baud Rate selection: " + item);
        }
    }

    /**
     * Builds the chip name label, the flash info group, the loader row with a file button, and the
     * default-loader checkbox.
     */
    private void createChipGroup(Group chipGroup) {

        GridData gridData = new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1);
        chipNamelabel = new Label(chipGroup, SWT.NONE);
        // Style 1 is SWT.BOLD.
        Font font = new Font(chipNamelabel.getDisplay(), new FontData("Croble", 16, 1));

        chipNamelabel.setFont(font);
        chipNamelabel.setLayoutData(gridData);

        // Flash info labels are created here and filled by updatePart4UI.
        createInfoGroup(chipGroup);

        Composite loaderComposite = new Composite(chipGroup, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.numColumns = 13;
        layout.makeColumnsEqualWidth = true;
        loaderComposite.setLayout(layout);

        Label loadLabel = new Label(loaderComposite, SWT.NONE);
        loadLabel.setText(Messages.chipLoaderProcedure);

        gridData = new GridData(GridData.FILL, SWT.CENTER, false, false, 2, 1);
        loadLabel.setLayoutData(gridData);

        loadFilePath = new Text(loaderComposite, SWT.BORDER);
        gridData = new GridData(GridData.FILL, SWT.CENTER, false, false, 10, 2);

        loadFilePath.setLayoutData(gridData);

        Button loadBtn = new Button(loaderComposite, SWT.NONE);

        loadBtn.setImage(Activator.getImage("icons/selfile.ico"));
        gridData = new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 3);

        loadBtn.setLayoutData(gridData);
        loadBtn.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                handleLoadEvent();
            }
        });

        // Checkbox mirrored into LocalConfig's default all-in-one loader flag on each click.
        final Button userImageLoad = new Button(chipGroup, SWT.CHECK);
        userImageLoad.setText(Messages.isCheckDefaultLoader);
        userImageLoad.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                LocalConfig localConfig = getBurnContext().getLocalConfig();
                localConfig.setDefaultAllinoneLoader(userImageLoad.getSelection());
            }
        });
        // setSelection does not fire SWT.Selection, so the model is set to match the widget
        // explicitly.
        userImageLoad.setSelection(true);
        getBurnContext().getLocalConfig().setDefaultAllinoneLoader(true);
    }

    /**
     * Lets the user pick a .bin loader, preseeding the dialog with the current path.
     */
    private void handleLoadEvent() {
        FileDialog dialog = new FileDialog(control.getShell(), SWT.OPEN);
        dialog.setFilterExtensions(new String[]{"*.bin"});
        String text = loadFilePath.getText();
        if (!text.isEmpty()) {
            dialog.setFileName(text);
        }
        String filePath = dialog.open();
        // A null result means the dialog was cancelled; the model and the text then stay
        // unchanged.
        if (filePath != null) {
            final LocalConfig localConfig = getBurnContext().getLocalConfig();

            localConfig.setLoaderPath(filePath);

            loadFilePath.setText(filePath);
        }
    }

    /**
     * Four-column group with partition, start and size labels. The first two are given a width
     * hint of 200 so the columns line up.
     */
    private void createInfoGroup(Group chipGroup) {

        GridData gridData = new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 2);
        Group chipInfoGroup = new Group(chipGroup, SWT.NONE);

        chipInfoGroup.setLayoutData(gridData);

        GridLayout chipInfoLayout = new GridLayout();

        chipInfoLayout.numColumns = 4;
        chipInfoGroup.setLayout(chipInfoLayout);

        partLabel = new Label(chipInfoGroup, SWT.NONE);
        gridData = new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1);
        gridData.widthHint = 200;
        partLabel.setLayoutData(gridData);

        startLabel = new Label(chipInfoGroup, SWT.NONE);
        gridData = new GridData(GridData.FILL, GridData.FILL, false, false, 1, 2);
        gridData.widthHint = 200;
        startLabel.setLayoutData(gridData);

        sizeLabel = new Label(chipInfoGroup, SWT.NONE);
        gridData = new GridData(GridData.FILL, GridData.FILL, false, false, 1, 3);
        sizeLabel.setLayoutData(gridData);

    }

    /**
     * Sets the scroller's minimum size from the content's preferred size. The width is capped by
     * the sum of the top groups' preferred widths, with the transfer group plus 120. The height is
     * capped by the content's current height, minus 20 after an expand, or by the scroller's
     * height minus 22 after a collapse. For example, preferred 900x700, groups summing to 850 and
     * a current height of 600 give a minimum of 850x600 without an expansion change.
     */
    public void refreshScollBar(boolean expansionStateChanged, boolean expanded) {
        if (control == null || control.isDisposed()) {
            return;
        }
        Point computeSize = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // Groups that do not exist in the current layout add nothing, so in the compact layout the
        // width can be 0.
        int width = 0;
        if (boardGroup != null && !boardGroup.isDisposed()) {
            width += boardGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        }
        if (localGroup != null && !localGroup.isDisposed()) {
            width += localGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        }
        if (transferWayGroup != null && !transferWayGroup.isDisposed()) {
            width += transferWayGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 120;
        }
        if (JtagRateGroup != null && !JtagRateGroup.isDisposed()) {
            width += JtagRateGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        }

        Point size = scrolledComposite.getSize();
        // Both branches cap the width the same way; only the height rule depends on the expansion
        // event.
        if (expansionStateChanged) {
            computeSize.x = Math.min(width, computeSize.x);
            if (expanded) {
                computeSize.y = Math.min(computeSize.y, control.getBounds().height) - 20;
            } else {
                computeSize.y = Math.min(computeSize.y, size.y) - 20 - 2;
            }
        } else {
            computeSize.x = Math.min(width, computeSize.x);
            computeSize.y = Math.min(computeSize.y, control.getBounds().height);
        }
        // Scrollbars appear once the scroller is smaller than this size.
        scrolledComposite.setMinSize(computeSize);
        control.redraw();
    }

    @SuppressWarnings("restriction")
    public void refreshScollBar() {
        refreshScollBar(false, false);
    }

    @SuppressWarnings("restriction")
    private Group createTransferWayGroup(Composite client) {
        Group transferWayGroup = new Group(client, SWT.NONE);
        transferWayGroup.setText(Messages.FastbootView_TransferWay);
        GridLayout localLayout = new GridLayout(1, false);
        transferWayGroup.setLayout(localLayout);
        transferWayGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridData layoutData = new GridData(GridData.BEGINNING);
        layoutData.minimumWidth = 55;
        // Without a context no radio is created, and serialWay stays null.
        if (burnContext == null) {
        } else {

            // Always present in the common layout once a context exists.
            serialWay = new Button(transferWayGroup, SWT.RADIO);
            serialWay.setText(Messages.FastbootView_TransferWay_Serial);
            serialWay.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // SWT also sends Selection to the radio that loses the selection, so each
                    // listener writes the transfer way only when its button is now selected, and
                    // refreshes the enablement either way.
                    if (((Button) event.widget).getSelection() && burnContext != null) {
                        burnContext.setTransferWay(TransferWay.Serial);
                    }
                    refreshTransferConfig();
                }
            });

            serialWay.setLayoutData(layoutData);

            // Each of these methods also disposes its button when the new device lacks the
            // capability, so they are safe to call again on a device change.
            updateNetBtn(transferWayGroup);

            updateNetWayNonNude(transferWayGroup);

            updateUsb2ethBtn(transferWayGroup);

            updateUart2Compress(transferWayGroup);

            updateUsb2I2c(transferWayGroup);

            updateI2cBootrom(transferWayGroup);

            updateUsbBootrom(transferWayGroup);

            updateUsbNonNude(transferWayGroup);

            updateUsbAndSerial(transferWayGroup);

            updateJTAG(transferWayGroup);

            updateJTAGAndSerial(transferWayGroup);

            updateJTAGAndNet(transferWayGroup);
        }

        return transferWayGroup;
    }

    @SuppressWarnings("restriction")
    private Group createSerialGroup(Composite client) {

        Group rateGroup = new Group(client, SWT.NONE);
        rateGroup.setText(Messages.fastbootViewSerialConfig);
        GridLayout localLayout = new GridLayout(2, true);
        rateGroup.setLayout(localLayout);
        rateGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridData layoutData = new GridData(GridData.BEGINNING);
        layoutData.minimumWidth = 85;
        if (burnContext == null) {
        } else {

            updateSerialRateBtn(rateGroup);
        }

        return rateGroup;
    }

    @SuppressWarnings("restriction")
    private Group createJtagRateGroup(Composite client) {
        Group jtagRateGroup = new Group(client, SWT.NONE);
        jtagRateGroup.setText(Messages.FastbootView_JTAGConfig);
        GridLayout localLayout = new GridLayout(2, true);
        jtagRateGroup.setLayout(localLayout);
        jtagRateGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridData layoutData = new GridData(GridData.BEGINNING);
        layoutData.minimumWidth = 85;
        if (burnContext == null) {
        } else {

            updateJtagRateBtn(jtagRateGroup);
        }

        return jtagRateGroup;
    }

    /**
     * Removes the Net radio and falls back to Serial when the device's isNotSupportNet flag is set
     * or the compact layout is active; otherwise creates or reuses the radio.
     */
    @SuppressWarnings("restriction")
    private void updateNetBtn(Group transferWayGroup) {
        // The flag read here is isNotSupportNet.
        final boolean isSupportUsb2eth = ((UnknownDevice) burnContext.getDeviceSetting()).isNotSupportNet();
        if (isSupportUsb2eth || isChipBranchSeries5ByUI()) {
            if (netWay != null && !netWay.isDisposed()) {
                netWay.dispose();
                transferWayGroup.layout();
            }
            burnContext.setTransferWay(TransferWay.Serial);
        } else {
            if (netWay == null || netWay.isDisposed()) {
                netWay = new Button(transferWayGroup, SWT.RADIO);
            }
            netWay.setText(Messages.FastbootView_TransferWay_Net);
            netWay.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection() && burnContext != null) {
                        burnContext.setTransferWay(TransferWay.Net);
                    }
                    refreshTransferConfig();
                }
            });
            netWay.setLayoutData(new GridData(GridData.BEGINNING));
        }
    }

    /**
     * Adds or reuses the NetNonNude radio for devices that report it and refreshes the dependent
     * enablement; otherwise disposes it.
     */
    private void updateNetWayNonNude(Group transferWayGroup) {
        boolean isSupportNETNonNude = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportNETNonNude();
        if (isSupportNETNonNude) {
            if (netWayNonNude == null || netWayNonNude.isDisposed()) {
                netWayNonNude = new Button(transferWayGroup, SWT.RADIO);
            }

            netWayNonNude.setText(Messages.FastbootView_TransferWay_NetNonNude);

            netWayNonNude.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.NetNonNude);
                    }
                    refreshTransferConfig();
                }
            });

            netWayNonNude.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (netWayNonNude != null && !netWayNonNude.isDisposed()) {
                netWayNonNude.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Adds the USB-to-net radio and preselects it whenever the device has a name, so UsbTransNet
     * becomes the transfer way.
     */
    @SuppressWarnings("restriction")
    private void updateUsb2ethBtn(Group transferWayGroup) {
        final boolean isSupportUsb2eth = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsb2eth();
        if (isSupportUsb2eth) {
            if (usb2ethWay != null && !usb2ethWay.isDisposed()) {
            } else {
                usb2ethWay = new Button(transferWayGroup, SWT.RADIO);
            }
            usb2ethWay.setText(Messages.FastbootView_TransferWay_UsbTransNet);

            // Also toggles TFTPService's USB-to-Ethernet mode with the selection state; because
            // deselecting a radio fires Selection too, leaving this way turns the mode off.
            usb2ethWay.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    boolean selection = ((Button) event.widget).getSelection();
                    if (selection) {
                        burnContext.setTransferWay(TransferWay.UsbTransNet);
                    }
                    TFTPService.setUsb2EtherNet(selection);
                    refreshTransferConfig();
                }
            });
            usb2ethWay.setLayoutData(new GridData(GridData.BEGINNING));

            String chipName = ((UnknownDevice) burnContext.getDeviceSetting()).getName();
            if (chipName != null) {
                usb2ethWay.setSelection(true);
                burnContext.setTransferWay(TransferWay.UsbTransNet);
            }
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (usb2ethWay != null && !usb2ethWay.isDisposed()) {
                usb2ethWay.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Adds the Uart2Compress radio, clearing the selection of a reused button;
     * updateUIStateForDeviceChanged later forces Serial whenever this radio exists.
     */
    private void updateUart2Compress(Group transferWayGroup) {
        final boolean isSupportUart2Compress = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUart2Compress();
        if (isSupportUart2Compress) {
            if (uart2Compress == null || uart2Compress.isDisposed()) {
                uart2Compress = new Button(transferWayGroup, SWT.RADIO);
            } else {
                uart2Compress.setSelection(false);
            }
            uart2Compress.setText(Messages.FastbootView_TransferWay_Uart2Compress);
            uart2Compress.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.Uart2Compress);
                    }
                    refreshTransferConfig();
                }
            });
            uart2Compress.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (uart2Compress != null && !uart2Compress.isDisposed()) {
                uart2Compress.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Same pattern for the USB-to-I2C transfer way.
     */
    private void updateUsb2I2c(Group transferWayGroup) {
        final boolean isSupportUsb2I2c = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsb2I2c();
        if (isSupportUsb2I2c) {
            if (usb2I2c == null || usb2I2c.isDisposed()) {
                usb2I2c = new Button(transferWayGroup, SWT.RADIO);

            } else {
                usb2I2c.setSelection(false);
            }
            usb2I2c.setText(Messages.FastbootView_TransferWay_Usb2I2c);
            usb2I2c.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.Usb2I2c);
                    }
                    refreshTransferConfig();
                }
            });
            usb2I2c.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (usb2I2c != null && !usb2I2c.isDisposed()) {
                usb2I2c.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Same pattern for the I2C bootrom transfer way.
     */
    private void updateI2cBootrom(Group transferWayGroup) {
        final boolean isSupportI2cbootrom = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportI2CBootrom();
        if (isSupportI2cbootrom) {
            if (i2cBootrom == null || i2cBootrom.isDisposed()) {
                i2cBootrom = new Button(transferWayGroup, SWT.RADIO);
            } else {
                i2cBootrom.setSelection(false);
            }
            i2cBootrom.setText(Messages.FastbootView_TransferWay_I2cBootrom);

            i2cBootrom.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.I2CBootrom);
                    }
                    refreshTransferConfig();
                }
            });
            i2cBootrom.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (i2cBootrom != null && !i2cBootrom.isDisposed()) {
                i2cBootrom.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Adds the USB bootrom radio and selects it together with the USBBootrom transfer way. Its
     * label reads as non-nude USB when the device reports the USB non-nude flag.
     */
    private void updateUsbBootrom(Group transferWayGroup) {
        boolean isSupportUsbBootrom = ((UnknownDevice) burnContext.getDeviceSetting())
                .isSupportUSBBootrom();
        if (isSupportUsbBootrom) {
            if (usbBootrom == null || usbBootrom.isDisposed()) {
                usbBootrom = new Button(transferWayGroup, SWT.RADIO);
            }
            if (isUsbNonNude(burnContext)) {
                usbBootrom.setText(Messages.FastbootView_TransferWay_UsbNonNude);
            } else {
                usbBootrom.setText(Messages.FastbootView_TransferWay_UsbBootrom);
            }
            usbBootrom.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.USBBootrom);
                    }
                    refreshTransferConfig();
                }
            });
            usbBootrom.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
            // setSelection on an SWT radio does not clear its siblings or fire an event, so the
            // transfer way is written to the context explicitly.
            usbBootrom.setSelection(true);
            burnContext.setTransferWay(TransferWay.USBBootrom);
        } else {
            if (usbBootrom != null && !usbBootrom.isDisposed()) {
                usbBootrom.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Adds the USB non-nude radio without selecting it; otherwise disposes it.
     */
    private void updateUsbNonNude(Group transferWayGroup) {
        boolean isSupportUsbNonNude = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUSBNonNude();
        if (isSupportUsbNonNude) {
            if (usbNonNude == null || usbNonNude.isDisposed()) {
                usbNonNude = new Button(transferWayGroup, SWT.RADIO);
            }
            usbNonNude.setText(Messages.FastbootView_TransferWay_UsbNonNude);
            usbNonNude.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.USBNonNude);
                    }
                    refreshTransferConfig();
                }
            });
            usbNonNude.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (checkControlVaild(usbNonNude)) {
                usbNonNude.dispose();
                transferWayGroup.layout();
            }
        }

    }

    /**
     * Fills the JTAG combo with the frequency list for the current board and chip, selects a
     * default and writes the matching frequency into the context. The shorter list is used for the
     * first small-board model type on the STB product line or for series-4 chips, and series 4
     * defaults to index 1. For example, a series-4 chip shows "4M" and stores 4000.
     */
    public static void setJtagRate() {
        if (btnJtagRate == null || btnJtagRate.isDisposed()) {
            return;
        }
        final ProductLine.PRODUCTLINE productLine = ToolUtils.getProductLine();
        String jtagSmallBoradModel = FastbootPreferences.getJtagSmallBoradModel();
        // The long list is the default for every other board and product line.
        String[] jtagRateItems = STBUSB2JTAG_VERA_TITLE_ITEMS;
        if (jtagSmallBoradModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0])
                && productLine == ProductLine.PRODUCTLINE.STB) {
            jtagRateItems = STBUSB2JTAG_VERB_TITLE_ITEMS;
        }
        if (isChipBranchSeries4()) {
            jtagRateItems = STBUSB2JTAG_VERB_TITLE_ITEMS;
        }
        btnJtagRate.setItems(jtagRateItems);
        // select() does not fire SWT.Selection, so the frequency is written to the context
        // directly below.
        int jtagFrequencyIndex = 0;
        if (isChipBranchSeries4()) {
            jtagFrequencyIndex = 1;
        }
        btnJtagRate.select(jtagFrequencyIndex);

        burnContext.setJtagFrequency(getJtagFrequencyValueByIndex(jtagFrequencyIndex));
        btnJtagRate.layout();
    }

    /**
     * Resets the rate, stop-bit and parity combos to their first item and writes index 0 for each
     * into the context. It stops at the first missing combo, so layout runs only when all three
     * exist.
     */
    private void setSerialParameters() {

        if (btnSerialRate == null || btnSerialRate.isDisposed()) {
            return;
        }
        // The context stores the selected index, here 0 for "115200".
        btnSerialRate.setItems(baudRateArray);
        btnSerialRate.select(0);
        burnContext.setSerialBaudRate(0);
        if (btnStopRate == null || btnStopRate.isDisposed()) {
            return;
        }
        btnStopRate.setItems(stopRateArray);
        btnStopRate.select(0);
        burnContext.setStopBit(0);

        if (btnParity == null || btnParity.isDisposed()) {
            return;
        }
        btnParity.setItems(parityArray);
        btnParity.select(0);
        burnContext.setParity(0);
        btnSerialRate.layout();
        btnStopRate.layout();
        btnParity.layout();
    }

    /**
     * Creates the label and combo pairs of the two-column rate group when missing, attaches
     * listeners that store the selected index, and then resets all three to defaults.
     */
    @SuppressWarnings("restriction")
    private void updateSerialRateBtn(Group serialRateGroup) {
        // The combos are static and outlive a disposed group, so each one is recreated only when
        // null or disposed.
        if (btnSerialRate == null || btnSerialRate.isDisposed()) {
            Label btnSerialRateLabel = new Label(serialRateGroup, SWT.NONE);
            btnSerialRateLabel.setText(Messages.fastbootViewBaudRate);
            btnSerialRate = new Combo(serialRateGroup, SWT.READ_ONLY | SWT.BORDER);
        }
        btnSerialRate.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                burnContext.setSerialBaudRate(btnSerialRate.getSelectionIndex());
            }
        });
        btnSerialRate.setLayoutData(new GridData(GridData.BEGINNING));

        if (btnStopRate == null || btnStopRate.isDisposed()) {
            Label btnSerialRateLabel = new Label(serialRateGroup, SWT.NONE);
            btnSerialRateLabel.setText(Messages.fastbootViewStopBit);
            btnStopRate = new Combo(serialRateGroup, SWT.READ_ONLY | SWT.BORDER);
        }
        btnStopRate.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                burnContext.setStopBit(btnStopRate.getSelectionIndex());
            }
        });
        btnStopRate.setLayoutData(new GridData(GridData.BEGINNING));

        if (btnParity == null || btnParity.isDisposed()) {
            Label btnSerialRateLabel = new Label(serialRateGroup, SWT.NONE);
            btnSerialRateLabel.setText(Messages.fastbootViewParity);
            btnParity = new Combo(serialRateGroup, SWT.READ_ONLY | SWT.BORDER);
        }
        btnParity.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                burnContext.setParity(btnParity.getSelectionIndex());
            }
        });
        btnParity.setLayoutData(new GridData(GridData.BEGINNING));

        // Defaults are applied after the listeners are attached; select() fires no events, so
        // setSerialParameters writes the context itself.
        setSerialParameters();
        serialRateGroup.layout();
    }

    /**
     * Creates the frequency combo if needed, fills it and writes the default frequency. The
     * listener then maps each later selection back through getJtagFrequencyValueByIndex.
     */
    @SuppressWarnings("restriction")
    private void updateJtagRateBtn(Group jtagRateGroup) {

        if (isSupportJTag()) {
            if (btnJtagRate == null || btnJtagRate.isDisposed()) {
                Label btnJtagRateLabel = new Label(jtagRateGroup, SWT.NONE);
                btnJtagRateLabel.setText(Messages.FastbootView_Frequency);
                btnJtagRate = new Combo(jtagRateGroup, SWT.READ_ONLY | SWT.BORDER);
            }

            setJtagRate();
            btnJtagRate.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // The context receives the numeric value, not the index, unlike the serial
                    // parameters.
                    burnContext.setJtagFrequency(getJtagFrequencyValueByIndex(btnJtagRate.getSelectionIndex()));
                }
            });
            btnJtagRate.setLayoutData(new GridData(GridData.BEGINNING));
            jtagRateGroup.layout();
        } else {
            if (checkControlVaild(btnJtagRate)) {
                btnJtagRate.dispose();
                jtagRateGroup.layout();
            }
        }
    }

    /**
     * Maps a combo index to a frequency value using the same list choice as setJtagRate. With the
     * long list, index 2 gives 6000.
     */
    private static int getJtagFrequencyValueByIndex(int selectRate) {
        final ProductLine.PRODUCTLINE productLine = ToolUtils.getProductLine();
        String jtagSmallBoradModel = FastbootPreferences.getJtagSmallBoradModel();
        int[] jtagRateItemsValue = STBUSB2JTAG_VERA_VALUE_ITEMS;
        if (jtagSmallBoradModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0])
                && productLine == ProductLine.PRODUCTLINE.STB) {
            jtagRateItemsValue = STBUSB2JTAG_VERB_VALUE_ITEMS;
        }
        // keep the values in step with the titles shown by setJtagRate
        if (isChipBranchSeries4()) {
            jtagRateItemsValue = STBUSB2JTAG_VERB_VALUE_ITEMS;
        }
        // The index must be within the chosen list; the combo is read-only with a preset
        // selection.
        return jtagRateItemsValue[selectRate];
    }

    /**
     * Adds the JTAGAndSerial radio without selecting it and makes the serial radio visible. When a
     * Net or NetNonNude radio exists and the JTAG chip type is k1, w1 or k2, it is left
     * unselected.
     */
    @SuppressWarnings("restriction")
    private void updateJTAGAndSerial(Group transferWayGroup) {
        boolean isSupportJTAGAndSerial = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAGAndSerial();
        if (isSupportJTAGAndSerial) {
            if (btnJtagAndSerial == null || btnJtagAndSerial.isDisposed()) {
                btnJtagAndSerial = new Button(transferWayGroup, SWT.RADIO);
            }
            btnJtagAndSerial.setText(Messages.FastbootView_TransferWay_JTAGANDSerial);
            btnJtagAndSerial.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
            btnJtagAndSerial.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.JTAGAndSerial);
                    }
                    refreshTransferConfig();
                }
            });
            btnJtagAndSerial.setLayoutData(new GridData(GridData.BEGINNING));
            transferWayGroup.layout();
            if (checkControlVaild(serialWay)) {
                serialWay.setVisible(true);
            }

            // getJtagChipTypeByChipName maps "18" to k1, "16" and "17" to w1, and "19" to k2.
            if ((checkControlVaild(netWay) || checkControlVaild(netWayNonNude))
                    && (EJtagChipType.k1 == getJtagChipTypeByChipName() || EJtagChipType.w1 == getJtagChipTypeByChipName() || EJtagChipType.k2 == getJtagChipTypeByChipName())) {
                btnJtagAndSerial.setSelection(false);
            }
        } else {
            if (checkControlVaild(btnJtagAndSerial)) {
                btnJtagAndSerial.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Only this update method checks that the setting is an UnknownDevice before reading its flag;
     * the others cast directly and need that type.
     */
    @SuppressWarnings("restriction")
    private void updateUsbAndSerial(Group transferWayGroup) {
        boolean isSupportUsbAndSerial = false;
        if (burnContext.getDeviceSetting() instanceof UnknownDevice) {
            isSupportUsbAndSerial = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsbAndSerial();
        }
        if (isSupportUsbAndSerial) {
            if (btnUsbAndSerial == null || btnUsbAndSerial.isDisposed()) {
                btnUsbAndSerial = new Button(transferWayGroup, SWT.RADIO);
            }
            btnUsbAndSerial.setText(Messages.FastbootView_TransferWay_UsbANDSerial);
            btnUsbAndSerial.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.UsbAndSerial);
                    }
                    refreshTransferConfig();
                }
            });
            btnUsbAndSerial.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (checkControlVaild(btnUsbAndSerial)) {
                btnUsbAndSerial.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Adds and selects JTAGAndNet, clearing the JTAGAndSerial and serial radios itself, since
     * programmatic radio selection does not clear siblings. Net then takes over for k1, w1 or k2
     * chips, and NetNonNude for k1. For example, chip name type "18" with both net radios ends on
     * NetNonNude, while "31" with a Net radio stays on JTAGAndNet.
     */
    @SuppressWarnings("restriction")
    private void updateJTAGAndNet(Group transferWayGroup) {
        boolean isSupportJTAGAndNet = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAGAndNet();
        if (isSupportJTAGAndNet) {
            if (btnJtagAndNet == null || btnJtagAndNet.isDisposed()) {
                btnJtagAndNet = new Button(transferWayGroup, SWT.RADIO);
            }
            btnJtagAndNet.setText(Messages.FastbootView_TransferWay_JTAGANDNET);
            btnJtagAndNet.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
            btnJtagAndNet.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.JTAGAndNet);
                    }
                    refreshTransferConfig();
                }
            });
            btnJtagAndNet.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
            // The JTAGAndSerial radio may have been selected by an earlier update call.
            if (btnJtagAndSerial != null && !btnJtagAndSerial.isDisposed()) {
                boolean selection = btnJtagAndSerial.getSelection();
                if (selection) {
                    btnJtagAndSerial.setSelection(false);
                }
            }
            // Set last among the selections in this method, so this radio and its transfer way win
            // over earlier update calls unless the chip-type checks below apply.
            btnJtagAndNet.setSelection(true);
            burnContext.setTransferWay(TransferWay.JTAGAndNet);
            if (checkControlVaild(serialWay)) {
                serialWay.setSelection(false);
                serialWay.setVisible(true);
            }
            // Switches to plain Net for k1, w1 and k2 chips whenever a Net radio exists.
            if (checkControlVaild(netWay)
                    && (EJtagChipType.k1 == getJtagChipTypeByChipName() || EJtagChipType.w1 == getJtagChipTypeByChipName() || EJtagChipType.k2 == getJtagChipTypeByChipName())) {
                btnJtagAndNet.setSelection(false);
                netWay.setSelection(true);
                burnContext.setTransferWay(TransferWay.Net);
            }

            if (checkControlVaild(netWayNonNude) && EJtagChipType.k1 == getJtagChipTypeByChipName()) {
                btnJtagAndNet.setSelection(false);
                netWayNonNude.setSelection(true);
                burnContext.setTransferWay(TransferWay.NetNonNude);
            }
        } else {
            if (checkControlVaild(btnJtagAndNet)) {
                btnJtagAndNet.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Adds and selects JTAG, then yields to Net whenever a Net radio exists, and to NetNonNude
     * unless the chip is w1 or k2. For example, "16" (w1) with a Net radio ends on Net, and "18"
     * (k1) with a NetNonNude radio ends on NetNonNude.
     */
    @SuppressWarnings("restriction")
    private void updateJTAG(Group transferWayGroup) {
        boolean isSupportJTAG = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAG();
        if (isSupportJTAG) {
            if (btnJtag == null || btnJtag.isDisposed()) {
                btnJtag = new Button(transferWayGroup, SWT.RADIO);
            }
            btnJtag.setText(Messages.FastbootView_TransferWay_JTAG);
            btnJtag.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
            btnJtag.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.JTAG);
                    }
                    refreshTransferConfig();
                }
            });
            btnJtag.setLayoutData(new GridData(GridData.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
            // Programmatic selection does not clear siblings, so serialWay is deselected
            // explicitly below.
            btnJtag.setSelection(true);
            burnContext.setTransferWay(TransferWay.JTAG);
            if (checkControlVaild(serialWay)) {
                serialWay.setSelection(false);
                serialWay.setVisible(true);
            }
            if (checkControlVaild(netWay)) {
                btnJtag.setSelection(false);
                netWay.setSelection(true);
                burnContext.setTransferWay(TransferWay.Net);
            }

            if (checkControlVaild(netWayNonNude) && (EJtagChipType.w1 != getJtagChipTypeByChipName() && EJtagChipType.k2 != getJtagChipTypeByChipName())) {

                btnJtag.setSelection(false);
                netWayNonNude.setSelection(true);
                burnContext.setTransferWay(TransferWay.NetNonNude);
            }
        } else {
            if (checkControlVaild(btnJtag)) {
                btnJtag.dispose();
                transferWayGroup.layout();
            }
        }
    }

    /**
     * Looks up the device manager through OSGi, registers for device changes and loads the
     * manager's current device. This runs before createPartControl, so deviceChanged only installs
     * the context, and the widgets are built from it later.
     */
    @SuppressWarnings("restriction")
    @Override
    public void init(IViewSite site) throws PartInitException {
        // super.init comes first so getSite() is available if deviceChanged(String) has to show an
        // error dialog.
        super.init(site);
        long start = System.currentTimeMillis();
        BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
        ServiceReference<?> serviceReference = bundleContext.getServiceReference(IDeviceManager.class);
        // Without the service, an empty-named device is applied and the method returns before
        // registering the perspective listener.
        if (serviceReference == null) {
            deviceChanged(new UnknownDevice(""));
            return;
        }
        deviceManager = (IDeviceManager) bundleContext.getService(serviceReference);

        deviceManager.addDeviceChangedListener(this);
        String currentDevice = deviceManager.getCurrentDevice();
        // With no current device, the method also returns before registering the perspective
        // listener.
        if (currentDevice == null || currentDevice.trim().length() == 0) {
            return;
        } else {
            // findChipByName may return null; deviceChanged(Chip) then does nothing.
            deviceChanged(deviceManager.findChipByName(currentDevice));
        }

        getViewSite().getPage().getWorkbenchWindow().addPerspectiveListener(this);
        if (ToolUtils.isCmdLine()) {
            System.out.println("------init() Time=\t" + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Recursively applies the toolkit's colours to the control and all its descendants.
     */
    private void adapt(FormToolkit toolkit, Control control) {
        toolkit.adapt(control, false, false);
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (Control child : children) {
                adapt(toolkit, child);
            }
        }
    }

    /**
     * Five-column board group: IP, subnet mask and Load on the first row, gateway, MAC and Save on
     * the second, plus the optional USB-to-Ethernet checkbox. Each editor's Modify listener writes
     * its value into BoardConfig and the persisted preferences immediately.
     */
    @SuppressWarnings("restriction")
    protected void createBoardGroup(Composite client) {
        boardGroup = new Group(client, SWT.NONE);
        boardGroup.setText(Messages.FastbootView_BoardConfig);
        GridLayout localLayout = new GridLayout(5, false);
        boardGroup.setLayout(localLayout);
        GridData localGD = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        boardGroup.setLayoutData(localGD);

        Label label = toolkit.createLabel(boardGroup, Messages.FastbootView_IPAddress);
        GridData layoutData = new GridData();
        label.setLayoutData(layoutData);

        ipAddressEditor = new IpAddressEditor(boardGroup, SWT.BORDER);

        GridData griddata = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);

        ipAddressEditor.setLayoutData(griddata);
        ipAddressEditor.addListener(SWT.Modify, new Listener() {

            @Override
            public void handleEvent(Event event) {
                updateModelIpAddress(ipAddressEditor);
            }
        });

        label = toolkit.createLabel(boardGroup, Messages.FastbootView_SubnetMask);
        layoutData = new GridData(GridData.END, GridData.BEGINNING, true, false);
        layoutData.horizontalIndent = 20;
        label.setLayoutData(layoutData);

        subnetMaskEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
        griddata = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);

        subnetMaskEditor.setLayoutData(griddata);
        subnetMaskEditor.addListener(SWT.Modify, new Listener() {

            @Override
            public void handleEvent(Event event) {
                updateModelSubnetMaskAddress(subnetMaskEditor);
            }
        });

        // Load opens ConfigDialog to pick a saved board configuration.
        Button loadButton = new Button(boardGroup, SWT.PUSH);
        loadButton.setText(Messages.FastbootView_Load);
        loadButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                handLoadCongig();
            }
        });

        griddata = new GridData();
        griddata.widthHint = BUTTON_WIDTH;

        loadButton.setLayoutData(griddata);

        label = toolkit.createLabel(boardGroup, Messages.FastbootView_Gateway);
        layoutData = new GridData();
        label.setLayoutData(layoutData);

        gatewayEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
        griddata = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);

        gatewayEditor.setLayoutData(griddata);
        gatewayEditor.addListener(SWT.Modify, new Listener() {

            public void handleEvent(Event event) {
                updateModelGatewayAddress(gatewayEditor);
            }
        });

        label = toolkit.createLabel(boardGroup, Messages.FastbootView_MacAddress);
        layoutData = new GridData(GridData.END, GridData.BEGINNING, true, false);
        label.setLayoutData(layoutData);
        layoutData.horizontalIndent = 20;

        macAddressEditor = new MacAddressEditor(boardGroup, SWT.BORDER);
        griddata = new GridData();

        macAddressEditor.setLayoutData(griddata);
        macAddressEditor.addListener(SWT.Modify, new Listener() {

            public void handleEvent(Event event) {
                updateModelMacAddress(macAddressEditor);
            }
        });

        // Save appends the current board configuration to the persisted list.
        Button saveButton = new Button(boardGroup, SWT.PUSH);
        saveButton.setText(Messages.FastbootView_Save);
        saveButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                handSaveCongig();
            }
        });

        griddata = new GridData();
        griddata.widthHint = BUTTON_WIDTH;

        saveButton.setLayoutData(griddata);

        // Adds the USB-to-Ethernet checkbox for series-1 and series-2 chips.
        updateUsb2EtherNet();
    }


    /**
     * Keeps the USB-to-Ethernet checkbox in step with the chip. For series 1 or 2, it reapplies an
     * existing checkbox's state or creates one. For other chips, it turns TFTPService's mode off
     * and then disposes the checkbox.
     */
    @SuppressWarnings("restriction")
    private void updateUsb2EtherNet() {
        if (isChipBranchSeries2() || isChipBranchSeries1()) {

            if (usb2EtherNet != null && !usb2EtherNet.isDisposed()) {
                // Reapplies the existing checkbox's state to the new context and to TFTPService.
                handUsb2EtherNet(usb2EtherNet.getSelection());
            } else {

                usb2EtherNet = new Button(boardGroup, SWT.CHECK);
                usb2EtherNet.setText(Messages.FastbootView_Usb2EtherNet);
                usb2EtherNet.addListener(SWT.Selection, new Listener() {

                    public void handleEvent(Event event) {
                        handUsb2EtherNet(usb2EtherNet.getSelection());
                    }
                });
                // initialise whether usb2ethernet is selected or not.
                TFTPService.setUsb2EtherNet(usb2EtherNet.getSelection());

                GridData layoutData = new GridData();
                usb2EtherNet.setLayoutData(layoutData);

                boardGroup.layout();

            }
        } else {
            // The mode is cleared before the checkbox goes away, so it cannot stay on with no
            // control left to turn it off.
            if (usb2EtherNet != null && !usb2EtherNet.isDisposed()) {
                TFTPService.setUsb2EtherNet(false);
                usb2EtherNet.dispose();
                boardGroup.layout();
            }
        }
    }

    /**
     * Copies the checkbox state into the context and TFTPService; ignored until a context exists.
     */
    private void handUsb2EtherNet(boolean selection) {
        if (burnContext == null) {
            return;
        }
        burnContext.setUsbToEthernet(selection);
        TFTPService.setUsb2EtherNet(selection);
    }

    /**
     * MAC, gateway, mask and IP updates each write both the context's BoardConfig and the
     * persisted client preference.
     */
    protected void updateModelMacAddress(MacAddressEditor macText) {
        String displayText = macText.getDisplayText();
        getBurnContext().getBoardConfig().setMac(displayText);
        FastbootPreferences.CONFIG.setClientMac(displayText);
    }

    protected void updateModelGatewayAddress(IpAddressEditor gateway) {
        getBurnContext().getBoardConfig().setGateway(gateway.getDisplayAddress());
        FastbootPreferences.CONFIG.setClientGateway(gateway.getDisplayAddress());
    }

    protected void updateModelSubnetMaskAddress(IpAddressEditor editor) {
        getBurnContext().getBoardConfig().setSubnetMask(editor.getDisplayAddress());
        FastbootPreferences.CONFIG.setClientNetmask(editor.getDisplayAddress());
    }

    protected void updateModelIpAddress(IpAddressEditor editor) {
        getBurnContext().getBoardConfig().setIp(editor.getDisplayAddress());
        FastbootPreferences.CONFIG.setClientIP(editor.getDisplayAddress());
    }

    /**
     * Applies a board configuration picked in ConfigDialog to the editors and the model; cancel or
     * a null configuration changes nothing.
     */
    protected void handLoadCongig() {
        ConfigDialog dialog = new ConfigDialog(Display.getDefault().getActiveShell());
        if (dialog.open() == Dialog.OK) {
            BoardConfig boardConfig = dialog.getBoardConfig();
            if (boardConfig == null) {
                return;
            }
            macAddressEditor.setText(boardConfig.getMac());
            subnetMaskEditor.setAddress(boardConfig.getSubnetMask());
            ipAddressEditor.setAddress(boardConfig.getIp());
            gatewayEditor.setAddress(boardConfig.getGateway());

            // The update calls write the model and preferences whether or not the editors' setters
            // raise Modify events.
            updateModelMacAddress(macAddressEditor);
            updateModelIpAddress(ipAddressEditor);
            updateModelSubnetMaskAddress(subnetMaskEditor);
            updateModelGatewayAddress(gatewayEditor);
        }
    }

    /**
     * Appends the current board configuration's string form to the ';'-separated persisted list
     * unless it is already there. For example, saved "A;B" plus current "B" is unchanged, and plus
     * "C" gives "A;B;C".
     */
    protected void handSaveCongig() {
        if (burnContext == null) {
            return;
        }

        String string = burnContext.getBoardConfig().toString();
        String wholeCongfig = FastbootPreferences.CONFIG.getClientWholeConfig();
        // Uses a substring test, so a configuration string contained inside a longer saved entry
        // also counts as saved.
        if (wholeCongfig.contains(string)) {
            return;
        }
        FastbootPreferences.CONFIG.setClientWholeConfig(wholeCongfig + ";" + string);
    }

    /**
     * Creates one tab per burner of the device's burner context, except a BadCheckBurner on the CA
     * platform and an AddressBurner while GPT is selected. It logs the tool versions, remembers
     * the first burner and appends the folder to the given composite. With no context the folder
     * has no tabs.
     */
    protected TabFolder createBurnTab(Composite control) {
        TabFolder tabFolder = new TabFolder(control, SWT.NONE);
        if (burnContext != null) {
            IBurnerContext burnerContext = burnContext.getDeviceSetting()
                    .getBurnerContext();
            IBurner[] burners = burnerContext.getBurners();
            for (IBurner iBurner : burners) {
                if (iBurner instanceof BadCheckBurner
                        && iBurner.getBurnContext().getPlatformType() == PlatformType.CA) {
                    continue;
                }
                // isSelectGpt is static, so the choice applies to every view instance.
                if (iBurner instanceof AddressBurner && isSelectGpt()) {
                    continue;
                }
                TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
                ITab tab = iBurner.getTab();
                tabItem.setText(tab.getTitle());
                tab.bindTabItem(tabItem);
                Control tabControl = tab.createControl(tabFolder, SWT.NONE,
                        iBurner);
                // Address tabs also listen to tab switches in the folder.
                if (tabControl instanceof AddressComposite) {
                    tabFolder.addSelectionListener((AddressComposite) tabControl);
                }
                tabItem.setControl(tabControl);
                // Gives the tab the adapter it uses to lock and unlock the view's controls.
                if (tabControl instanceof IUIAdapterable) {
                    ((IUIAdapterable) tabControl).setUIAdapter(enableAdapter);
                }

            }
            // Version lines go to the shared progress monitor, labelled by which layout is in use.
            IFastbootProgressMonitor iFastbootProgressMonitor = getProgressMonitor();
            String toolVersion = "";
            IProduct iProduct = Platform.getProduct();
            if (iProduct != null) {
                toolVersion = iProduct.getDefiningBundle().getVersion().toString();
            }
            String burnVersion = Activator.getDefault().getBundle().getVersion().toString();
            if (!isChipBranchSeries5ByUI()) {
                iFastbootProgressMonitor.infoln("Platform Version: " + toolVersion);
                iFastbootProgressMonitor.infoln("BurnTool Version: " + burnVersion);
            } else {
                iFastbootProgressMonitor.infoln("Flasher Version: " + toolVersion);
            }
            // currentBurn names burners[0] even if that burner's tab was skipped or disposed
            // below, until the user switches tabs.
            if (burners.length > 0) {
                this.currentBurn = burners[0];
            }
        }

        if (tabFolder != null && !tabFolder.isDisposed() && tabFolder.getItemCount() > 0) {
            tabFolder.getItem(0).dispose(); // the first tab is not shown
        }
        // Tab switches update currentBurn and the enablement of the radios and board editors.
        tabFolder.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleTabSwitched(event);
            }
        });

        tabFolder.setFocus();

        GridData layoutData;
        // Matches the layout the folder is placed in: three columns by two rows in the compact
        // grid, or full width across the four common columns.
        if (isChipBranchSeries5ByUI()) {
            layoutData = new GridData(SWT.FILL, SWT.TOP, true, true, 3, 2);
            layoutData.heightHint = 430;
        } else {
            layoutData = new GridData(GridData.FILL_BOTH);
            layoutData.horizontalSpan = 4;
        }
        tabFolder.setLayoutData(layoutData);

        return tabFolder;
    }

    /**
     * Makes the selected tab's burner current, toggles the LightView TFTP label when light
     * debugging is on, then re-evaluates which radios and editors are enabled.
     */
    protected void handleTabSwitched(Event event) {
        TabItem[] selection = tabFolder.getSelection();
        // Every tab control must be a BurnComposite for this cast to succeed.
        BurnComposite control = (BurnComposite) selection[0].getControl();
        currentBurn = control.getBurner();
        // The TFTP label is hidden for BoardCheckBurner tabs and shown for any other burner.
        if (UnknownDevice.isOpenLightDebug()) {
            if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID) != null) {
                IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID);
                if (view != null) {
                    LightView lightView = (LightView) view;
                    if (currentBurn instanceof BoardCheckBurner) {
                        lightView.getTftplbl().setVisible(false);
                    } else {
                        lightView.getTftplbl().setVisible(true);
                    }
                }
            }
        }
        // Serial-only burners lock most radios, so enablement changes with the tab.
        updateUIEnableAndSelections();
        control.setFocus();
    }

    /**
     * Chooses the serial-only enablement when the current burner is a checker, board checker or
     * merge burner and no Uart2Compress radio exists; otherwise enables all radios and serial
     * combos. It then recomputes the board editors. Selections are not changed.
     */
    private void updateUIEnableAndSelections() {
        boolean isSerial = isSerialSupportOnly() && (uart2Compress == null || uart2Compress.isDisposed());
        if (isSerial) {
            updateUIEnableSerial();
        } else {
            updateUIEnable();
            updateSerialEnable();
        }
        refreshBoardConfigEnable();
    }

    /**
     * Enables every transfer-way radio and the JTAG frequency combo that currently exists.
     */
    private void updateUIEnable() {
        if (checkControlVaild(serialWay)) {
            serialWay.setEnabled(true);
        }

        if (checkControlVaild(netWay)) {
            netWay.setEnabled(true);
        }
        if (checkControlVaild(netWayNonNude)) {
            netWayNonNude.setEnabled(true);
        }
        if (checkControlVaild(usb2ethWay)) {
            usb2ethWay.setEnabled(true);
        }
        if (checkControlVaild(uart2Compress)) {
            uart2Compress.setEnabled(true);
        }
        if (checkControlVaild(usb2I2c)) {
            usb2I2c.setEnabled(true);
        }
        if (checkControlVaild(i2cBootrom)) {
            i2cBootrom.setEnabled(true);
        }
        if (checkControlVaild(usbBootrom)) {
            usbBootrom.setEnabled(true);
        }
        if (checkControlVaild(usbNonNude)) {
            usbNonNude.setEnabled(true);
        }
        if (checkControlVaild(btnJtagAndNet)) {
            btnJtagAndNet.setEnabled(true);
        }
        if (checkControlVaild(btnJtagAndSerial)) {
            btnJtagAndSerial.setEnabled(true);
        }
        if (checkControlVaild(btnJtag)) {
            btnJtag.setEnabled(true);
        }
        if (checkControlVaild(btnJtagRate)) {
            btnJtagRate.setEnabled(true);
        }
        if (checkControlVaild(btnUsbAndSerial)) {
            btnUsbAndSerial.setEnabled(true);
        }
        if (checkControlVaild(btnGpt)) {
            btnGpt.setEnabled(true);
        }
    }

    /**
     * Enables the serial rate, stop-bit and parity combos that exist.
     */
    private void updateSerialEnable() {
        if (checkControlVaild(btnSerialRate)) {
            btnSerialRate.setEnabled(true);
        }
        if (checkControlVaild(btnStopRate)) {
            btnStopRate.setEnabled(true);
        }
        if (checkControlVaild(btnParity)) {
            btnParity.setEnabled(true);
        }

    }

    /**
     * Disables the net, USB-to-net, Uart2Compress and I2C radios, then re-enables serial and both
     * net radios whenever a USB bootrom, USB non-nude or any JTAG radio exists. For example, a
     * device with a JTAG radio ends with serial, Net, NetNonNude and JTAG enabled while USB-to-net
     * stays disabled.
     */
    private void updateUIEnableSerial() {
        // serialWay must exist; it does in the common layout once a context was present at
        // creation.
        serialWay.setEnabled(false);
        if (checkControlVaild(netWay)) {
            netWay.setEnabled(false);
        }
        if (checkControlVaild(netWayNonNude)) {
            netWayNonNude.setEnabled(false);
        }

        if (checkControlVaild(usb2ethWay)) {
            usb2ethWay.setEnabled(false);
        }

        if (checkControlVaild(uart2Compress)) {
            uart2Compress.setEnabled(false);
        }
        if (checkControlVaild(usb2I2c)) {
            usb2I2c.setEnabled(false);
        }
        if (checkControlVaild(i2cBootrom)) {
            i2cBootrom.setEnabled(false);
        }
        if (checkControlVaild(usbBootrom)) {
            serialWay.setEnabled(true);
            if (checkControlVaild(netWay)) {
                netWay.setEnabled(true);
            }
            if (checkControlVaild(netWayNonNude)) {
                netWayNonNude.setEnabled(true);
            }
            usbBootrom.setEnabled(true);
        }
        if (checkControlVaild(usbNonNude)) {
            serialWay.setEnabled(true);
            if (checkControlVaild(netWay)) {
                netWay.setEnabled(true);
            }
            if (checkControlVaild(netWayNonNude)) {
                netWayNonNude.setEnabled(true);
            }
            usbNonNude.setEnabled(true);
        }
        if (checkControlVaild(btnJtagAndNet)) {
            serialWay.setEnabled(true);
            if (checkControlVaild(netWay)) {
                netWay.setEnabled(true);
            }
            if (checkControlVaild(netWayNonNude)) {
                netWayNonNude.setEnabled(true);
            }
            btnJtagAndNet.setEnabled(true);
        }
        if (checkControlVaild(btnJtagAndSerial)) {
            serialWay.setEnabled(true);
            if (checkControlVaild(netWay)) {
                netWay.setEnabled(true);
            }
            if (checkControlVaild(netWayNonNude)) {
                netWayNonNude.setEnabled(true);
            }
            btnJtagAndSerial.setEnabled(true);
        }
        if (checkControlVaild(btnJtag)) {
            serialWay.setEnabled(true);
            if (checkControlVaild(netWay)) {
                netWay.setEnabled(true);
            }
            if (checkControlVaild(netWayNonNude)) {
                netWayNonNude.setEnabled(true);
            }
            btnJtag.setEnabled(true);
        }
        // The frequency combo, the USB-and-serial radio and the GPT radio stay enabled in this
        // mode.
        if (checkControlVaild(btnJtagRate)) {
            btnJtagRate.setEnabled(true);
        }
        if (checkControlVaild(btnUsbAndSerial)) {
            btnUsbAndSerial.setEnabled(true);
        }
        if (checkControlVaild(btnGpt)) {
            btnGpt.setEnabled(true);
        }
    }


    /**
     * True when the control exists and has not been disposed.
     */
    private boolean checkControlVaild(Control control) {
        if (control == null || control.isDisposed()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the shared progress monitor composite constant on every call.
     */
    private IFastbootProgressMonitor getProgressMonitor() {
        IFastbootProgressMonitor progressMonitor = null;
        if (progressMonitor == null) {
            progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
        }
        return progressMonitor;
    }

    /**
     * Builds the three-column local PC group: a serial port label with a combo spanning two
     * columns, then a server IP label, the server IP combo and the reload button. The combos are
     * filled but not selected here; refreshLocalConfig selects them from the context.
     */
    @SuppressWarnings("restriction")
    protected Group createLocalGroup(Composite client) {
        final Group localGroup = new Group(client, SWT.NONE);
        localGroup.setText(Messages.FastbootView_LocalPCConfig);
        GridLayout localLayout = new GridLayout(3, false);
        localGroup.setLayout(localLayout);
        GridData localGD = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        localGD.minimumWidth = 200;
        localGroup.setLayoutData(localGD);

        Label label = toolkit.createLabel(localGroup, Messages.FastbootView_SerialPort);
        GridData gdData = new GridData();
        gdData.widthHint = LABEL_WIDTH_LOCAL_GROUP;
        label.setLayoutData(gdData);

        // Its selection listener runs the same steps as handleSerialChangeEvent: -1 falls back to
        // the first port, which is then stored in LocalConfig and the preferences.
        serialPortCombo = new Combo(localGroup, SWT.READ_ONLY | SWT.BORDER);
        GridData griddata = new GridData();
        griddata.grabExcessVerticalSpace = false;
        griddata.horizontalAlignment = SWT.BEGINNING;
        griddata.minimumWidth = 100;
        griddata.horizontalSpan = 2;
        ToolUtils.setWidthForOS(griddata, SERIAL_WIDTH, SERIAL_WIDTH_LINUX);
        serialPortCombo.setLayoutData(griddata);

        serialPortCombo.setItems(SerialHelper.arraySerialPortsByStr());
        serialPortCombo.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {

                int index = serialPortCombo.getSelectionIndex();
                if (index == -1) {
                    serialPortCombo.select(0);
                    index = 0;
                }
                String item = serialPortCombo.getItem(index);
                final LocalConfig localConfig = getBurnContext().getLocalConfig();

                if (localConfig != null) {
                    localConfig.setComPort(item);
                }
                FastbootPreferences.CONFIG.setSerial(item);

                if (ToolUtils.isDebugOn()) {
                    getProgressMonitor().infoln("Current Serial port selection: " + item);

                }
            }
        });

        toolkit.adapt(serialPortCombo);
        label = toolkit.createLabel(localGroup, Messages.FastbootView_ServerIP);

        griddata = new GridData();
        griddata.widthHint = LABEL_WIDTH_LOCAL_GROUP;

        label.setLayoutData(griddata);

        // Picking a server IP recomputes the board's IP and gateway in handleReloadBoardConfig.
        serverIpCombo = new Combo(localGroup, SWT.READ_ONLY);
        serverIpCombo.setItems(IPUtils.getServerIps());
        griddata = new GridData();
        griddata.grabExcessHorizontalSpace = true;
        griddata.grabExcessVerticalSpace = false;
        griddata.horizontalAlignment = SWT.BEGINNING;
        griddata.horizontalSpan = 1;
        ToolUtils.setWidthForOS(griddata, SERIAL_WIDTH, SERIAL_WIDTH_LINUX);
        serverIpCombo.setLayoutData(griddata);
        serverIpCombo.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                handleReloadBoardConfig();
            }
        });

        toolkit.adapt(serverIpCombo);

        reloadButton = toolkit.createButton(localGroup, Messages.FastbootView_Reload, SWT.PUSH);
        // Re-lists server IPs when the server combo is enabled, then re-lists serial ports and
        // recomputes the board addresses.
        reloadButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                if ((serverIpCombo == null) || serverIpCombo.isDisposed() || !serverIpCombo.isEnabled()) {
                    // Serial only, skip doing server check
                } else {
                    handleReloadServerIP();
                }
                handleRefreshEvent();
                handleReloadBoardConfig();
            }
        });

        griddata = new GridData();
        griddata.widthHint = LABEL_WIDTH_LOCAL_GROUP;

        reloadButton.setLayoutData(griddata);

        return localGroup;
    }

    /**
     * Replaces the server IP list and selects and stores the first entry; with no addresses the
     * combo is emptied and the model keeps its old server IP.
     */
    protected void handleReloadServerIP() {
        String[] serverIps = IPUtils.getServerIps();
        serverIpCombo.setItems(serverIps);
        if (serverIps.length > 0) {
            serverIpCombo.select(0);
            getBurnContext().getLocalConfig().setServerIp(serverIps[0]);
            FastbootPreferences.CONFIG.setServerIP(serverIps[0]);
        }
    }

    /**
     * Derives the board's network settings from the selected server IP. An IP a.b.c.d gives board
     * IP a.b.c.0 and, by default, gateway a.b.c.1. When the IP belongs to one of the PC's
     * interfaces, that interface's gateway and subnet mask are used instead. The result goes to
     * both the editors and the persisted client settings. Nothing happens when no server IP is
     * selected.
     */
    protected void handleReloadBoardConfig() {
        int index = serverIpCombo.getSelectionIndex();
        if (index < 0) {
            return;
        }
        String item = serverIpCombo.getItem(index);

        // Corresponding to the selected ip, calculate out the proper ip/gateway
        // address, assume the local ip and target ip are in a same sub network
        getBurnContext().getLocalConfig().setServerIp(item);
        FastbootPreferences.CONFIG.setServerIP(item);

        // Placeholders kept when the selected item contains no '.' after its first character.
        String ip = "x.x.x.x";
        String gateway = "x.x.x.x";
        if (item.lastIndexOf(".") > 0) {
            ip = item.substring(0, item.lastIndexOf(".")) + ".0";
            gateway = item.substring(0, item.lastIndexOf(".")) + ".1";
        }

        // The cached interface list is used first, with a fresh query when it is null or empty.
        List<PCNetworkInfo> pcNetworkInfoList = IPUtils.getPcNetworkInfoList();
        if (pcNetworkInfoList == null || pcNetworkInfoList.size() <= 0) {
            pcNetworkInfoList = IPUtils.getPCNetworkInfo();
        }
        boolean isEquals = false;
        if (pcNetworkInfoList != null) {
            for (int i = 0; i < pcNetworkInfoList.size(); i++) {
                PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
                String localIp = pcNetworkInfo.getIp();
                String localGateway = pcNetworkInfo.getGateway();
                String subnetMask = pcNetworkInfo.getSubnetMask();
                // The loop does not stop at a match, so the last matching interface wins.
                if (item.equalsIgnoreCase(localIp)) {
                    isEquals = true;
                    ipAddressEditor.setAddress(ip);
                    subnetMaskEditor.setAddress(subnetMask);
                    gatewayEditor.setAddress(localGateway);
                    getBurnContext().getBoardConfig().setIp(ip);
                    getBurnContext().getBoardConfig().setGateway(localGateway);
                    getBurnContext().getBoardConfig().setSubnetMask(subnetMask);

                    FastbootPreferences.CONFIG.setClientIP(ip);
                    FastbootPreferences.CONFIG.setClientGateway(localGateway);
                    FastbootPreferences.CONFIG.setClientNetmask(subnetMask);

                }
            }
        }
        // Without a match the subnet mask is left as it was, and only the IP and gateway are
        // written.
        if (!isEquals) {
            ipAddressEditor.setAddress(ip);
            gatewayEditor.setAddress(gateway);
            getBurnContext().getBoardConfig().setIp(ip);
            getBurnContext().getBoardConfig().setGateway(gateway);

            FastbootPreferences.CONFIG.setClientIP(ip);
            FastbootPreferences.CONFIG.setClientGateway(gateway);
        }
    }

    /**
     * Does nothing in the compact layout, where serialWay is never created.
     */
    private void enableTransferWaySelection() {

        if (serialWay == null || serialWay.isDisposed()) {
            return;
        }
        updateUIEnableAndSelections();
    }

    /**
     * Switches the board editors, the server IP combo and the USB-to-Ethernet checkbox on or off
     * together. It returns at once when the MAC editor is missing, as in the compact layout.
     */
    private void enableBoardConfig(boolean enabled) {
        if (macAddressEditor == null || macAddressEditor.isDisposed()) {
            return;
        }
        macAddressEditor.setEnabled(enabled);
        ipAddressEditor.setEnabled(enabled);
        subnetMaskEditor.setEnabled(enabled);
        gatewayEditor.setEnabled(enabled);

        serverIpCombo.setEnabled(enabled);

        if (usb2EtherNet == null || usb2EtherNet.isDisposed()) {
            return;
        }
        usb2EtherNet.setEnabled(enabled);
    }

    /**
     * May be null before any device has been applied.
     */
    public static BurnContext getBurnContext() {
        return burnContext;
    }

    /**
     * Syncs the Net, Serial and USB-to-net radios with the context's transfer way, then the local,
     * transfer and board widgets.
     */
    private void refreshAll() {
        if (burnContext != null) {

            if (netWay != null && !netWay.isDisposed()) {
                netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
            }

            // Guarded only by the context check: serialWay is created whenever a context existed
            // when the transfer group was built.
            serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);

            if (usb2ethWay != null && !usb2ethWay.isDisposed()) {
                usb2ethWay.setSelection(burnContext.getTransferWay() == TransferWay.UsbTransNet);
            }
        }
        refreshLocalConfig();
        refreshTransferConfig();
        refreshBoardConfig();

    }

    /**
     * Disables the serial port combo while a USB bootrom, USB non-nude, JTAGAndNet or JTAG radio
     * is selected, and enables it otherwise; for example, JTAGAndSerial keeps it enabled. It then
     * updates the board editors.
     */
    private void refreshTransferConfig() {
        if (serialPortCombo != null && !serialPortCombo.isDisposed()) {
            serialPortCombo.setEnabled(!(usbBootrom != null && !usbBootrom.isDisposed() && usbBootrom.getSelection())
                    && !(usbNonNude != null && !usbNonNude.isDisposed() && usbNonNude.getSelection())
                    && !(btnJtagAndNet != null && !btnJtagAndNet.isDisposed() && btnJtagAndNet.getSelection())
                    && !(btnJtag != null && !btnJtag.isDisposed() && btnJtag.getSelection()));
        }
        if (burnContext == null) {
            return;
        }
        refreshBoardConfigEnable();
    }

    /**
     * Checker, board-checker and merge burners count as serial-only, which locks most transfer
     * ways and the board network editors.
     */
    private boolean isSerialSupportOnly() {
        return (currentBurn instanceof IChecker || currentBurn instanceof ICheckerBoard || currentBurn instanceof IMergeBurner);
    }

    /**
     * Enables the board editors only for a transfer way that needs network setup (NetNonNude, Net,
     * UsbTransNet or JTAGAndNet) and a burner that is not serial-only. For example, Net with a
     * normal burner enables them, while Net with an IChecker or any Serial way disables them.
     */
    private void refreshBoardConfigEnable() {
        boolean enabled = !isSerialSupportOnly();
        BurnContext burnContext = getBurnContext();
        if (burnContext != null) {
            final TransferWay transferWay = burnContext.getTransferWay();
            boolean needSetupNetWork = transferWay == TransferWay.NetNonNude || transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet;
            enableBoardConfig(enabled && needSetupNetWork);
        }
    }

    /**
     * Copies the context's board configuration into whichever editors exist; a null MAC is shown
     * as an empty string.
     */
    private void refreshBoardConfig() {
        if (burnContext == null) {
            return;
        }

        BoardConfig boardConfig = burnContext.getBoardConfig();
        if (boardConfig == null)
            return;

        if (macAddressEditor != null && !macAddressEditor.isDisposed()) {
            final String mac = boardConfig.getMac();
            macAddressEditor.setText(mac == null ? "" : mac);
        }
        if (ipAddressEditor != null && !ipAddressEditor.isDisposed()) {
            ipAddressEditor.setAddress(boardConfig.getIp());
        }
        if (subnetMaskEditor != null && !subnetMaskEditor.isDisposed()) {
            subnetMaskEditor.setAddress(boardConfig.getSubnetMask());
        }
        if (gatewayEditor != null && !gatewayEditor.isDisposed()) {
            gatewayEditor.setAddress(boardConfig.getGateway());
        }
    }

    /**
     * Selects the context's serial port and server IP in their combos. A missing or blank port
     * selects the first item and stores it. A stored port absent from the list leaves the combo
     * unselected and the model unchanged. Only a null server IP counts as missing.
     */
    private void refreshLocalConfig() {
        if (burnContext == null) {
            return;
        }

        LocalConfig localConfig = burnContext.getLocalConfig();
        if (localConfig == null)
            return;

        if (serialPortCombo != null && !serialPortCombo.isDisposed()) {
            final String serialPort = localConfig.getComPort();
            if (serialPort == null || serialPort.trim().length() == 0) {
                if (serialPortCombo.getItemCount() > 0) {
                    serialPortCombo.select(0);
                    localConfig.setComPort(serialPortCombo.getText());
                }
            } else {
                final int index = serialPortCombo.indexOf(serialPort);
                if (index > -1 && serialPortCombo.getItemCount() > index) {
                    serialPortCombo.select(index);
                }
            }
        }
        if (serverIpCombo != null && !serverIpCombo.isDisposed()) {

            final String serverIp = localConfig.getServerIp();
            if (serverIp == null) {
                if (serverIpCombo.getItemCount() > 0) {
                    serverIpCombo.select(0);
                    localConfig.setServerIp(serverIpCombo.getItem(0));
                }
            } else {
                final int index = serverIpCombo.indexOf(serverIp);
                if (index > -1 && index < serverIpCombo.getItemCount()) {
                    serverIpCombo.select(index);
                    // A server IP found in the list is persisted again as the current choice.
                    FastbootPreferences.CONFIG.setServerIP(serverIp);
                }
            }
        }

    }

    public void setFocus() {
        control.setFocus();
    }

    /**
     * Asks each registered saveable to prompt; the first CANCEL aborts at once. Otherwise it
     * returns the last answer in HashSet iteration order, or 3 (ISaveablePart2.DEFAULT) when none
     * are registered.
     */
    @SuppressWarnings("restriction")
    public int handleSave(boolean canCancel) {
        HashSet<ISaveable> saveables = Activator.getDefault().getSaveables();
        int promptToSave = 3;
        for (ISaveable iSaveable : saveables) {
            promptToSave = iSaveable.promptToSave(canCancel);
            if (promptToSave == CANCEL) {
                return CANCEL;
            }
        }
        // Fired only when no saveable cancelled.
        firePropertyChange(PROP_DIRTY);
        return promptToSave;
    }

    /**
     * Unregisters the listeners, then releases the hardware channel the current transfer way
     * holds: the I2C channel, the USB device or the JTAG adapter. Serial and net ways release
     * nothing here.
     */
    @SuppressWarnings("restriction")
    @Override
    public void dispose() {
        if (deviceManager != null) {
            deviceManager.removeDeviceChangedListener(this);
        }

        IWorkbenchWindow workbenchWindow = getViewSite().getPage().getWorkbenchWindow();
        if (workbenchWindow != null) {
            workbenchWindow.removePerspectiveListener(this);
            workbenchWindow.getShell().removeControlListener(this);
        }

        BurnContext burnContext = getBurnContext();
        if (burnContext != null) {
            final TransferWay transferWay = burnContext.getTransferWay();
            boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
            boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
            boolean isJtag = transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial;

            if (isI2C) {
                I2cCommand.I2cCloseChannel();
            } else if (isUsb) {
                CallLibUSBWorker.closeUsb(transferWay);
            } else if (isJtag) {
                CallLibJTAGWorker.releaseJtag();
            }
        }
        // Logged under "BurnTool" in both layouts.
        ToolStatistics.INSTANCE.logToolFinish("BurnTool");
        super.dispose();
    }

    /**
     * The view keeps no dirty state of its own; isDirty and isSaveOnCloseNeeded report false, so
     * the workbench does not ask to save it.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public boolean isSaveOnCloseNeeded() {
        return false;
    }

    /**
     * Returning CANCEL keeps the view open while the activator holds a pending event.
     */
    @Override
    public int promptToSaveOnClose() {
        FastbootEvent event = Activator.getDefault().getEvent();
        if (event != null) {
            return ISaveablePart2.CANCEL;
        }
        return ISaveablePart2.DEFAULT;
    }

    /**
     * Applies a new device setting. It prompts pending saves, disposes the old tab folder,
     * installs the device's context and, when widgets exist, either rebuilds the whole view or
     * recreates the tabs and transfer-way radios. Before createPartControl it only installs the
     * context. A null device leaves the view without a tab folder.
     */
    @SuppressWarnings("restriction")
    public void deviceChanged(IDeviceSetting device) {
        // Identity comparison: the same setting instance is ignored, but an equal new instance is
        // applied again.
        if (device == deviceSetting) {
            return;
        }
        // Saves are prompted before the old tabs are disposed.
        handleSave(false);
        BurnState.INSTANCE.promptToSave(false);
        boolean devMode = ToolUtils.isCmdLine();
        if (devMode) {
            System.out.println("==============" + FastbootView.class.getSimpleName() + ".deviceChanged(IDeviceSetting)============");
            System.out.println(device.getName());
        }

        if (tabFolder != null && !tabFolder.isDisposed()) {
            Control[] tabList = tabFolder.getTabList();

            for (int i = 0; i < tabList.length; i++) {
                tabList[i].dispose();
            }
            tabFolder.dispose();
        }

        deviceSetting = device;
        // The tab folder is already gone at this point, so a null device leaves the view without
        // tabs.
        if (deviceSetting == null) {
            return;
        } else {
            setBurnContext(deviceSetting.getBurnContext());
        }
        // Reached from init before any widget exists; createPartControl later builds everything
        // from the context set above.
        if (control == null) {
            return;
        }
        // loadFilePath exists only in the compact layout, so a mismatch means the new device needs
        // the other layout. For example, going from a ChipType in 0x200..0x300 to a device without
        // one rebuilds the whole view.
        if (isChipBranchSeries5ByUI() != (loadFilePath != null && !loadFilePath.isDisposed())) {
            Composite parent = scrolledComposite.getParent(); // the other layout: build the view anew
            scrolledComposite.dispose();
            createPartControl(parent);
            parent.layout();
            return;
        }

        // The new folder is appended after the groups, so it returns to its place below them.
        tabFolder = createBurnTab(control);
        control.layout();
        control.getParent().layout();
        if (devices != null) {
            devices.setText(deviceSetting.getName());
        }

        if (burnContext != null) {
            if (netWay != null && !netWay.isDisposed()) {
                netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
            }
            if (netWayNonNude != null && !netWayNonNude.isDisposed()) {
                netWayNonNude.setSelection(burnContext.getTransferWay() == TransferWay.NetNonNude);
            }
            // Recreates or disposes the transfer-way radios for the new device, then syncs the
            // selected radio with the context.
            updateUiButton();
            setSelectionTransferWay();
        } else {
            if (usb2ethWay != null) {
                usb2ethWay.setVisible(false);
            }
        }
        // Hides the transfer and board groups in the compact layout and shows them otherwise.
        setUIVisible(!isChipBranchSeries5ByUI());
        // Rebuilds the JTAG and serial groups for the new chip and carries the current widget
        // values over into the new context.
        updateUIStateForDeviceChanged();
    }

    /**
     * Fills the compact layout: the device's default loader if the file exists under the install
     * path, the flash partition table, and the chip name label.
     */
    private void updatePart4UI() {
        if (burnContext.getDeviceSetting() instanceof UnknownDevice) {
            UnknownDevice device = (UnknownDevice) burnContext.getDeviceSetting();
            // The device's loader path is relative to the tool's install path.
            File file = new File(ToolUtils.getInstallPath() + device.getLoaderFilePath());
            if (file.exists()) {
                try {
                    String filePath = file.getCanonicalPath();
                    loadFilePath.setText(filePath);
                    getBurnContext().getLocalConfig().setLoaderPath(filePath);
                } catch (IOException e) {
                    return;
                }
            } else {
                loadFilePath.setText("");
            }

            // Each entry is split on commas into name, start and size. Missing columns still get a
            // line break so the three labels stay row-aligned. For example, entries "boot,0,1024"
            // and "env" give the lines header/boot/env, header/0/blank and header/1024/blank.
            String[] falshInfoList = device.getFlashInfo();
            String partInfo = "";
            String startInfo = "";
            String sizeInfo = "";
            // Clears the labels before the new text is built.
            partLabel.setText(partInfo);
            startLabel.setText(startInfo);
            sizeLabel.setText(sizeInfo);
            partInfo = partInfo + this.flashInfoHead[0] + System.lineSeparator();
            startInfo = startInfo + this.flashInfoHead[1] + System.lineSeparator();
            sizeInfo = sizeInfo + this.flashInfoHead[2] + System.lineSeparator();
            for (int i = 0; i < falshInfoList.length; i++) {
                String[] flashInfo = falshInfoList[i].split(",");

                partInfo = partInfo + flashInfo[0] + System.lineSeparator();
                if (flashInfo.length - 1 >= 1) {
                    startInfo = startInfo + flashInfo[1];
                }
                startInfo = startInfo + System.lineSeparator();
                if (flashInfo.length - 1 >= 2) {
                    sizeInfo = sizeInfo + flashInfo[2];
                }

                sizeInfo = sizeInfo + System.lineSeparator();
            }
            partLabel.setText(partInfo);
            startLabel.setText(startInfo);
            sizeLabel.setText(sizeInfo);
        }

        // Falls back to a device built from currentChip so the name label always has text.
        if (this.deviceSetting == null) {
            UnknownDevice ud = new UnknownDevice(currentChip);
            this.deviceSetting = ud;
        }
        this.chipNamelabel.setText(this.deviceSetting.getName());
        control.getLayout();
    }

    /**
     * Syncs only the first existing radio in this order: USB-to-net, USB bootrom, JTAGAndNet,
     * JTAGAndSerial, JTAG, serial. When none exist, as in the compact layout, Net is set and then
     * Serial is forced again below.
     */
    public void setSelectionTransferWay() {
        // Selection is set from the context's transfer way, so an unselected radio means a
        // different way is active.
        if (checkControlVaild(usb2ethWay)) {
            usb2ethWay.setSelection(burnContext.getTransferWay() == TransferWay.UsbTransNet);
        } else if (checkControlVaild(usbBootrom)) {
            usbBootrom.setSelection(burnContext.getTransferWay() == TransferWay.USBBootrom);
        } else if (checkControlVaild(btnJtagAndNet)) {
            btnJtagAndNet.setSelection(burnContext.getTransferWay() == TransferWay.JTAGAndNet);
        } else if (checkControlVaild(btnJtagAndSerial)) {
            btnJtagAndSerial.setSelection(burnContext.getTransferWay() == TransferWay.JTAGAndSerial);
        } else if (checkControlVaild(btnJtag)) {
            btnJtag.setSelection(burnContext.getTransferWay() == TransferWay.JTAG);
        } else if (checkControlVaild(serialWay)) {
            serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
        } else {
            burnContext.setTransferWay(TransferWay.Net);
            if (netWay != null && !netWay.isDisposed()) {
                netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
            }
        }

        if (checkControlVaild(btnUsbAndSerial)) {
            btnUsbAndSerial.setSelection(burnContext.getTransferWay() == TransferWay.UsbAndSerial);
        }

        if (checkControlVaild(btnGpt)) {
            btnGpt.setSelection(burnContext.getTransferWay() == TransferWay.GPT);
        }

        // The compact layout always ends on Serial, whatever the branches above chose.
        if (isChipBranchSeries5ByUI()) {
            burnContext.setTransferWay(TransferWay.Serial);
        }
    }

    /**
     * Recreates or disposes each transfer-way radio for the new device. The call order decides
     * which update method sets the transfer way last. It differs from createTransferWayGroup, but
     * JTAGAndNet is last in both.
     */
    public void updateUiButton() {
        if (serialWay != null) {
            serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
        }
        // The transfer group is reused, so new radios are appended after the ones still alive.
        updateNetBtn(transferWayGroup);
        updateNetWayNonNude(transferWayGroup);
        updateUsb2ethBtn(transferWayGroup);
        updateUart2Compress(transferWayGroup);
        updateI2cBootrom(transferWayGroup);
        updateUsb2I2c(transferWayGroup);
        updateUsbBootrom(transferWayGroup);
        updateUsbNonNude(transferWayGroup);
        updateJTAG(transferWayGroup);
        updateJTAGAndSerial(transferWayGroup);
        updateUsbAndSerial(transferWayGroup);
        updateJTAGAndNet(transferWayGroup);

        // Makes the serial radio visible when at least one of the two JTAG combination radios is
        // absent; it never hides it here.
        if ((!checkControlVaild(btnJtagAndNet) || !checkControlVaild(btnJtagAndSerial)) && checkControlVaild(serialWay)) {
            serialWay.setVisible(true);
        }
        // Refreshes the compact layout's loader and partition information as well.
        if (isChipBranchSeries5ByUI()) {
            updatePart4UI();
        }
    }

    /**
     * Disposes and recreates the JTAG group for chips that support JTAG, so the frequency list and
     * default match the new chip; otherwise removes it. It then updates the USB-to-Ethernet
     * checkbox.
     */
    @SuppressWarnings("restriction")
    private void updateUIJtagDeviceChanged() {
        if (isSupportJTag()) {
            if (JtagRateGroup == null || JtagRateGroup.isDisposed()) {
                JtagRateGroup = createJtagRateGroup(client);
                client.layout();
            } else {
                // Disposing the group also disposes the static frequency combo, so
                // updateJtagRateBtn creates a new one.
                JtagRateGroup.dispose();
                JtagRateGroup = createJtagRateGroup(client);
                client.layout();
            }
        } else {
            if (JtagRateGroup != null && !JtagRateGroup.isDisposed()) {
                JtagRateGroup.dispose();
                client.layout();
            }
        }
        updateUsb2EtherNet();
    }

    /**
     * Disposes the serial parameter group and recreates it only for chips accepted by
     * isSupportSerial; the static combos are recreated with it.
     */
    @SuppressWarnings("restriction")
    private void updateUISarilaDeviceChanged() {
        if (serialRateGroup != null && !serialRateGroup.isDisposed()) {
            serialRateGroup.dispose();
        }
        if (isSupportSerial()) {
            serialRateGroup = createSerialGroup(client);
        }
        client.layout();
    }

    /**
     * Rebuilds the per-chip groups, sets radio enablement for the current burner, restores the
     * selected radio and then copies the widget values into the new context. The widget values are
     * the port, server IP and the four board network settings, so the new device inherits the
     * settings on screen. Everything after the group rebuild is skipped in the compact layout.
     */
    private void updateUIStateForDeviceChanged() {
        updateUIJtagDeviceChanged();
        updateUISarilaDeviceChanged();
        // The gateway editor exists only in the common layout.
        boolean gateWay = gatewayEditor == null || gatewayEditor.isDisposed();
        if (gateWay) {
            return;
        }
        // Same test as updateUIEnableAndSelections: a serial-only burner without a Uart2Compress
        // radio.
        boolean isUart2Compress = isSerialSupportOnly() && (uart2Compress == null || uart2Compress.isDisposed());
        if (isUart2Compress) {
            serialWay.setEnabled(false);
            if (checkControlVaild(netWay)) {
                netWay.setEnabled(false);
            }
            if (checkControlVaild(netWayNonNude)) {
                netWayNonNude.setEnabled(false);
            }
            if (checkControlVaild(usb2ethWay)) {
                usb2ethWay.setEnabled(false);
            }
            if (checkControlVaild(uart2Compress)) {
                uart2Compress.setEnabled(false);
            }
            if (checkControlVaild(usb2I2c)) {
                usb2I2c.setEnabled(false);
            }
            if (checkControlVaild(i2cBootrom)) {
                i2cBootrom.setEnabled(false);
            }

            if (checkControlVaild(usbBootrom)) {
                serialWay.setEnabled(true);
                boolean isNetWay = netWay == null || netWay.isDisposed();
                if (!isNetWay) {
                    netWay.setEnabled(true);
                }
                usbBootrom.setEnabled(true);
            }
            if (checkControlVaild(usbNonNude)) {
                serialWay.setEnabled(true);
                if (checkControlVaild(netWay)) {
                    netWay.setEnabled(true);
                }
                usbNonNude.setEnabled(true);
            }
            if (checkControlVaild(btnJtagAndNet)) {
                serialWay.setEnabled(true);
                if (checkControlVaild(netWay)) {
                    netWay.setEnabled(true);
                }
                btnJtagAndNet.setEnabled(true);
            }
            if (checkControlVaild(btnJtagAndSerial)) {
                serialWay.setEnabled(true);
                if (checkControlVaild(netWay)) {
                    netWay.setEnabled(true);
                }
                btnJtagAndSerial.setEnabled(true);
            }

            if (checkControlVaild(btnJtag)) {
                serialWay.setEnabled(true);
                if (checkControlVaild(netWay)) {
                    netWay.setEnabled(true);
                }
                btnJtag.setEnabled(true);
                // The frequency combo must exist whenever a JTAG radio does.
                btnJtagRate.setEnabled(true);
            }
        } else {
            if (checkControlVaild(netWay)) {
                netWay.setEnabled(true);
            }
            if (checkControlVaild(netWayNonNude)) {
                netWayNonNude.setEnabled(true);
            }
            serialWay.setEnabled(true);
            if (checkControlVaild(usb2ethWay)) {
                usb2ethWay.setEnabled(true);
            }
            if (checkControlVaild(uart2Compress)) {
                uart2Compress.setEnabled(true);
            }
            if (checkControlVaild(usb2I2c)) {
                usb2I2c.setEnabled(true);
            }
            if (checkControlVaild(i2cBootrom)) {
                i2cBootrom.setEnabled(true);
            }
            if (checkControlVaild(usbBootrom)) {
                usbBootrom.setEnabled(true);
            }
            if (checkControlVaild(usbNonNude)) {
                usbNonNude.setEnabled(true);
            }
            if (checkControlVaild(btnJtagAndNet)) {
                btnJtagAndNet.setEnabled(true);
            }
            if (checkControlVaild(btnJtagAndSerial)) {
                btnJtagAndSerial.setEnabled(true);
            }
            if (checkControlVaild(btnJtag)) {
                btnJtag.setEnabled(true);
            }
            if (checkControlVaild(btnJtagRate)) {
                btnJtagRate.setEnabled(true);
            }
        }
        // Board editors follow the transfer way and burner chosen above.
        refreshBoardConfigEnable();

        // Recovering checked status
        if (burnContext == null) {
            return;
        }
        // Restores the radio selection from the context; when a Uart2Compress radio exists, Serial
        // is forced in both the radio and the context.
        final TransferWay transferWay = burnContext.getTransferWay();
        serialWay.setSelection(transferWay == TransferWay.Serial);
        if (checkControlVaild(uart2Compress)) {
            serialWay.setSelection(true);
            burnContext.setTransferWay(TransferWay.Serial);
        }
        if (checkControlVaild(netWay)) {
            netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
        }
        if (checkControlVaild(usb2ethWay)) {
            usb2ethWay.setSelection(burnContext.getTransferWay() == TransferWay.UsbTransNet);
        }

        // local config
        LocalConfig localConfig = burnContext.getLocalConfig();
        // Values come from the widgets, not from the old context, so settings on screen carry over
        // to the new device.
        localConfig.setComPort(serialPortCombo.getText());
        localConfig.setServerIp(serverIpCombo.getText());

        // board config
        BoardConfig boardConfig = burnContext.getBoardConfig();
        boardConfig.setIp(ipAddressEditor.getDisplayAddress());
        boardConfig.setMac(macAddressEditor.getDisplayText());
        boardConfig.setSubnetMask(subnetMaskEditor.getDisplayAddress());
        boardConfig.setGateway(gatewayEditor.getDisplayAddress());
    }

    /**
     * Loads a device by name: blank names are ignored, an invalid device raises an error dialog
     * but is still applied, the TYPE property is stored, the light-debug console is shown or
     * hidden, and the setting is handed to deviceChanged(IDeviceSetting).
     */
    @SuppressWarnings("restriction")
    public void deviceChanged(String deviceName) {
        if (deviceName == null || deviceName.trim().length() == 0) {
            return;
        }
        UnknownDevice ud = new UnknownDevice(deviceName);
        // The device is applied after the error dialog closes.
        if (!ud.isValid()) {
            MessageDialog.openError(getSite().getShell(), Messages.FASTBOOT_ERROR_Title, Messages.FastbootView_Unsupported_Device);
        }
        setCurrentChipType(ud.queryForString("TYPE"));

        if (ToolUtils.isDebugOn()) {
            IFastbootProgressMonitor monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
            monitor.println("chip Name: " + deviceName + "\n");
            monitor.println("chip Type: " + currentChipType + "\n");

        }
        // Light-debug state is loaded for this device name before the console is shown or hidden.
        UnknownDevice.loadLightDebug(deviceName);
        if (UnknownDevice.isOpenLightDebug()) {
            IWorkbench iWorkbench = PlatformUI.getWorkbench();
            IWorkbenchWindow window = iWorkbench.getActiveWorkbenchWindow();
            showConsole(window);
        } else {
            IWorkbench iWorkbench = PlatformUI.getWorkbench();
            IWorkbenchWindow window = iWorkbench.getActiveWorkbenchWindow();
            hideConsole(window);
        }
        deviceChanged(ud);
    }

    /**
     * Hides the LightView on the active page of the given window, or of the active window when
     * null. The hide is deferred with asyncExec.
     */
    public static void hideConsole(IWorkbenchWindow window) {
        if (window == null) {
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }
        if (window != null) {
            final IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                final IViewPart console = page.findView("com.quanenix.burn.views.LightView");
                window.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        page.hideView(console);
                    }
                });
            }
        }
    }

    /**
     * Opens the LightView only when the page shows the fastboot perspective, deferred with
     * asyncExec; a PartInitException is ignored.
     */
    public static void showConsole(IWorkbenchWindow window) {
        if (window == null) {
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }
        if (window != null) {
            final IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                IPerspectiveDescriptor perspective = page.getPerspective();
                boolean isNeedShow = perspective.getId().equals(FastbootPerspective.FASTBOOT_PERSPECTIVE_ID);
                if (isNeedShow) {
                    window.getWorkbench().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            try {
                                page.showView(LightView.ID);

                            } catch (PartInitException e) {
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * When the fastboot perspective becomes active, displays its console and reloads the device if
     * the device manager's current device differs from currentChip.
     */
    @SuppressWarnings("restriction")
    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        // Perspectives other than the fastboot one are ignored.
        if (!FastbootPerspective.class.getName().equals(perspective.getId())) {
            return;
        }
        FastbootConsoleFactory.displayConsole();
        // Nothing more happens before the service is bound or the widgets are built.
        if (deviceManager == null || control == null) {
            return;
        }

        boolean devMode = ToolUtils.isCmdLine();
        if (devMode) {
            System.out.println("=============" + FastbootView.class.getSimpleName() + ".perspectiveActivated()=============");
        }
        String currentDevice = deviceManager.getCurrentDevice();

        // The same chip is not reloaded.
        if (currentChip.equals(currentDevice)) {
            return;
        }

        setCurrentChip(currentDevice);
        deviceChanged(deviceManager.findChipByName(currentChip));
    }

    /**
     * Chip listener entry point: a null chip or the chip already loaded is ignored. The new name
     * is stored before loading so that nested callbacks see it. In command-line mode the load time
     * is printed.
     */
    @SuppressWarnings("restriction")
    public void deviceChanged(Chip chip) {
        boolean devMode = ToolUtils.isCmdLine();
        if (devMode) {
            System.out.println("==========" + FastbootView.class.getSimpleName() + ".deviceChanged(Chip)==============");
        }
        if (chip == null) {
            return;
        }
        if (devMode) {
            System.out.println("currentChip =" + currentChip + "\tnewChip=" + chip.getName());
        }
        // Names are compared, so the same chip reported again causes no reload.
        if (currentChip != null && currentChip.equals(chip.getName())) {
            return;
        }

        long start = System.currentTimeMillis();
        try {
            setCurrentChip(chip.getName());
            deviceChanged(chip.getName());
        } finally {
            if (ToolUtils.isCmdLine()) {
                System.out.println("---BurnTool---" + "deviceChanged(Chip) Time=\t" + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    /**
     * Closing the fastboot perspective and, through perspectivePreDeactivate, leaving it both run
     * the save prompts.
     */
    public void perspectiveClosed(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        if (perspective.getId().equals(FastbootPerspective.class.getName())) {
            BurnState.INSTANCE.promptToSave(false);
        }
    }

    public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective, IPerspectiveDescriptor newPerspective) {
    }

    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef, String changeId) {

    }

    public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        if (perspective.getId().equals(FastbootPerspective.class.getName())) {
            handleSave(false);
        }
    }

    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {

    }

    public void expansionStateChanging(ExpansionEvent e) {

    }

    /**
     * Passes the new expansion state so refreshScollBar picks the matching height rule.
     */
    public void expansionStateChanged(ExpansionEvent e) {
        refreshScollBar(true, e.getState());
    }

    public void controlMoved(ControlEvent e) {
    }

    /**
     * Deferred with asyncExec, so the minimum size is measured after the resize event has been
     * handled.
     */
    public void controlResized(ControlEvent e) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                refreshScollBar();
            }
        });
    }

    public TabFolder getTabFolder() {
        return tabFolder;
    }

    /**
     * Each chip test below reads ToolUtils' chip name type and returns false for null. This one
     * accepts names starting with "30".
     */
    public static boolean isChipBranchSeries6Series() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        if (chipName.startsWith("30")) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same "30" prefix rule.
     */
    public static boolean isChipBranchSeries6() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        if (chipName.startsWith("30")) {
            return true;
        }
        return false;
    }

    /**
     * True for chip name types "24" through "29", compared ignoring case.
     */
    public static boolean isNeedDownLoadSBLSeries() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        boolean supportSBLChip = chipName.equalsIgnoreCase("24")
                || chipName.equalsIgnoreCase("25")
                || chipName.equalsIgnoreCase("26")
                || chipName.equalsIgnoreCase("27")
                || chipName.equalsIgnoreCase("28")
                || chipName.equalsIgnoreCase("29");
        if (supportSBLChip) {
            return true;
        }
        return false;
    }

    /**
     * Maps chip name types to JTAG chip types: "18" to k1, "16" and "17" to w1, "19" to k2, "31"
     * to s6 and "32" to s7. Null and any other name give k1.
     */
    public static EJtagChipType getJtagChipTypeByChipName() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return EJtagChipType.k1;
        }
        if (chipName.equalsIgnoreCase("18")) {
            return EJtagChipType.k1;
        } else if (chipName.equalsIgnoreCase("16") || chipName.equalsIgnoreCase("17")) {
            return EJtagChipType.w1;
        } else if (chipName.equalsIgnoreCase("19")) {
            return EJtagChipType.k2;
        } else if (chipName.equalsIgnoreCase("31")) {
            return EJtagChipType.s6;
        } else if (chipName.equalsIgnoreCase("32")) {
            return EJtagChipType.s7;
        }
        return EJtagChipType.k1;
    }

    /**
     * True only for "21".
     */
    public static boolean isChipBranchSeries1() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("21");
    }

    /**
     * True for "16", "17", "18" and "19".
     */
    public static boolean isChipBranchSeries2() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("18")
                || chipName.equalsIgnoreCase("16")
                || chipName.equalsIgnoreCase("19")
                || chipName.equalsIgnoreCase("17");
    }

    /**
     * True for "16", "17" and "18"; isChipBranchSeries0 accepts the same set.
     */
    public static boolean isChipBranchSeries3() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("18")
                || chipName.equalsIgnoreCase("16")
                || chipName.equalsIgnoreCase("17");
    }

    /**
     * True for "16", "17" and "34"; selects the shorter JTAG list and its default index 1.
     */
    public static boolean isChipBranchSeries4() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("16")
                || chipName.equalsIgnoreCase("17")
                || chipName.equalsIgnoreCase("34");
    }

    public static boolean isChipBranchSeries0() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("18")
                || chipName.equalsIgnoreCase("16")
                || chipName.equalsIgnoreCase("17");
    }

    /**
     * True only for "33"; controls whether the serial parameter group is created.
     */
    public static boolean isSupportSerial() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("33");
    }

    /**
     * True for "16" to "19", "31" and "32"; controls whether the JTAG frequency group is created.
     */
    public static boolean isSupportJTag() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("18")
                || chipName.equalsIgnoreCase("16")
                || chipName.equalsIgnoreCase("17")
                || chipName.equalsIgnoreCase("19")
                || chipName.equalsIgnoreCase("31")
                || chipName.equalsIgnoreCase("32");

    }

    /**
     * Reads the global BurnConfig chip type and accepts exactly 0x100 or 0x200.
     */
    public static boolean isChipBranchSeries5() {
        int chipType = BurnConfig.getChipType();
        if (chipType == 0x200 || chipType == 0x100) {
            return true;
        }
        return false;
    }

    /**
     * Reads the ChipType property of the current UnknownDevice setting and accepts parsed values
     * from 0x200 to 0x300 inclusive, so 0x280 gives true and 0x100 false. This check chooses
     * between the compact and common layouts.
     */
    public static boolean isChipBranchSeries5ByUI() {
        String chipType = null;
        if (burnContext != null && burnContext.getDeviceSetting() instanceof UnknownDevice) {
            chipType = ((UnknownDevice) burnContext.getDeviceSetting()).getProperties()
                    .queryForString("ChipType");
        }
        int chipId = StringUtils.str2Num(chipType);
        return (chipId <= 0x300 && chipId >= 0x200) ? true : false;
    }

    /**
     * True for "31" and "32".
     */
    public static boolean isChipBranchSeries7() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("31")
                || chipName.equalsIgnoreCase("32");
    }

    /**
     * True only for "34"; used by isSupportUsbBootrom.
     */
    public static boolean isChipBranchSeries8() {
        String chipName = ToolUtils.getChipNameType();
        if (chipName == null) {
            return false;
        }
        return chipName.equalsIgnoreCase("34");
    }

    /**
     * Requires a context whose setting is an UnknownDevice, since it casts without checking.
     */
    public static boolean isSupportUfsSeries() {
        return ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUfs();
    }

    /**
     * Returns false for settings that are not UnknownDevice, but still requires a non-null
     * context.
     */
    public static boolean isSupportSsdSeries() {
        if (burnContext.getDeviceSetting() instanceof UnknownDevice) {
            return ((UnknownDevice) burnContext.getDeviceSetting()).isSupportSsd();
        }
        return false;
    }

    public static void setBurnContext(BurnContext burnContext) {
        FastbootView.burnContext = burnContext;
    }

    /**
     * True only for a series-4 chip using the USB non-nude way.
     */
    public static boolean isSupportUsbNonNude(TransferWay transferWay) {
        boolean usbNonNude = isChipBranchSeries4() && transferWay == TransferWay.USBNonNude;
        return usbNonNude;
    }

    /**
     * Chip type of the burner's UnknownDevice setting, or 0 for any other setting.
     */
    public static int getChipType(IBurner burner) {
        if (burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
            return ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getChipType();
        }
        return 0;
    }

    /**
     * @return 1 for CAM; 4 for chip types 0x200 to 0x300; 3 for chip type 0x100; otherwise 2
     */
    public static int getDepartmentNumber(IBurner burner) {
        int chipType = getChipType(burner);
        // In command-line mode the global BurnConfig chip type replaces the device's, and the CAM
        // product line takes precedence over both. For example, chip type 0x100 outside CAM gives
        // CHIP_PART_THREE.
        if (ToolUtils.isCmdLine()) {
            chipType = BurnConfig.getChipType();
        }
        if (ToolUtils.getProductLine() == ProductLine.PRODUCTLINE.CAM) {
            return CHIP_PART_ONE;
        }
        if (chipType <= 0x300 && chipType >= 0x200) {
            return CHIP_PART_FOUR;
        }
        if (chipType == CHIPTYPE_THREE_DEPARTMENT) {
            return CHIP_PART_THREE;
        }
        return CHIP_PART_TWO;
    }

    /**
     * False unless the context's setting is an UnknownDevice reporting the USB non-nude flag.
     */
    public static boolean isUsbNonNude(BurnContext burnContext) {
        boolean isUsbNonNude = false;
        IDeviceSetting iDeviceSetting = burnContext.getDeviceSetting();
        if (iDeviceSetting instanceof UnknownDevice) {
            isUsbNonNude = ((UnknownDevice) iDeviceSetting).isUsbNonNude();
        }
        return isUsbNonNude;
    }

    /**
     * True only for a series-8 chip using the USB bootrom way.
     */
    public static boolean isSupportUsbBootrom(TransferWay transferWay) {
        return isChipBranchSeries8() && transferWay == TransferWay.USBBootrom;
    }

    /**
     * Shows or hides the transfer-way and board groups; the local group and the rate groups are
     * left as they are.
     */
    private void setUIVisible(boolean isVisible) {
        if (transferWayGroup != null && !transferWayGroup.isDisposed()) {
            transferWayGroup.setVisible(isVisible);
        }
        if (boardGroup != null && !boardGroup.isDisposed()) {
            boardGroup.setVisible(isVisible);
        }
    }

    /**
     * True from the start of a reset until setResetting(false) is called.
     */
    public static boolean isResetting() {
        return isResetting;
    }

    public static void setResetting(boolean isResetting) {
        FastbootView.isResetting = isResetting;
    }


}
