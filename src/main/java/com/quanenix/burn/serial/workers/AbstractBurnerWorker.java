/*
 * Drives command and data exchange with a target board over whichever transport the burner's
 * BurnContext names: a native bootrom library handle for serial, a Java socket to a serial server,
 * USB, I2C, UDP or JTAG. Framed sends retry until the board answers with byte 0xAA (ACK), resend
 * at once after 0x55 (NAK), and give up after a timeout. Text commands are judged by [EOT](OK) or
 * [EOT](ERROR) markers that build up in static receive buffers such as serialReceived. Output,
 * echoed board text and failures go to a static IFastbootProgressMonitor, and returnError and
 * handleCancel record them on its FastbootEvent. Board start-up text is also parsed into
 * lightCurrentStateMap and painted onto a LightView through the display thread. The burner and
 * uimonitor fields must be set before the send and receive methods run, and initLightState must
 * fill the light map before the parsing methods read it.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.commands.INFOCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.SerialCommand;
import com.quanenix.burn.commands.TFTPCommand;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileInfo;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.burn.views.LightView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TooManyListenersException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.quanenix.tftp.tool.TFTPService;

/**
 * The connection handles, receive buffers, monitor and light view are all static, so every
 * instance and subclass in the JVM shares them. Clearing a buffer in one worker clears it for all,
 * and closing one worker closes the shared port and socket.
 */
public abstract class AbstractBurnerWorker extends WorkerUtility implements IBurnerWorker {
    protected static final int OUTPUT_PARAM_SIZE = 1;
    protected static final String msg_BootFileNotFound = "Boot file not found!";
    protected static final String msg_FailedToReadBootFile = "Failed to read boot file!";
    /**
     * Prefix of the warning and of the ReceiveTimeOutException text that sendCommand builds when
     * no [EOT] arrives in time; the command and the timeout in seconds follow it.
     */
    protected static final String msg_TimeoutWhileReceiveCommandExecuteResult = Messages.ERROR_INFO_EXECUTE_COMMAND_TIME_OUT;
    /**
     * Passed as the prompt argument when getLastPartitionLength reads the last partition length
     * from the console.
     */
    private static final String GET_LAST_LENGTH = "Please enter the entire device length(K/M):";

    protected static final String msg_ResendCommand = "Resend command...";
    protected static final String msg_SendCommand = "Send command";
    protected static final String msg_UserCancelled = "User Cancelled!";
    /**
     * readBootInfo searches fastboot start-up output for the NO_* and HAVE_* texts here. A "no"
     * marker sets that flash light to warn and a "have" marker sets it to normal.
     * FASTBOOT_NO_CURRENT_START marks the flash/image match light abnormal.
     */
    protected static final String FASTBOOT_NO_CURRENT_START = "*** Not upport current start mode";
    protected static final String FASTBOOT_REG_NAME = "Reg Name:";
    protected static final String FASTBOOT_NO_NAND_FLASH = "No NAND device found!!!";
    protected static final String FASTBOOT_NO_EMMC_FLASH = "No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.";
    protected static final String FASTBOOT_START_OVER = "SDK Version:";
    protected static final String FASTBOOT_HAVE_NAND_FLASH_MFC = "NAND Check Flash Memory Controller";
    protected static final String FASTBOOT_HAVE_NAND_FLASH_OTHER = "Check nand flash controller";
    protected static final String FASTBOOT_HAVE_EMMC_FLASH = "MMC/SD Card:";

    /**
     * Radix for parseLong, which reads every DDR parameter as hexadecimal.
     */
    protected static final int HEX = 16;
    /**
     * Byte sizes written in hex: 0x01000000 is 16,777,216 (16 MiB), and further down 0x02000000 is
     * 32 MiB and 0x08000000 is 128 MiB. The series-7 block size is 4 * 1024 = 4096 bytes.
     */
    protected static final int FILE_BLOCK_SIZE_16 = 0x01000000;
    protected static final int CHIP_BRANCH_SERIES7_BLOCKSZIE = 4 * 1024;

    protected static final int FILE_BLOCK_SIZE_32 = 0x02000000;
    protected static final int FILE_BLOCK_SIZE_128 = 0x08000000;
    /**
     * Sector size that getLastPartitionLength subtracts once per sparse partition when it computes
     * the last partition of an eMMC that has an MBR.
     */
    protected static final int EMMC_BLOCKSZIE = 512;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; the serial buffer size below is 10 * 1024 = 10,240 bytes.
     */
    protected static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;
    protected static final int SERIAL_MAX_BUFFER_SIZE = 10 * 1024;

    // add for light
    protected static final String DDRTRINING_SWL = "SWL";
    /**
     * The DDRTRINING_* markers, SWL included, are for devices without library bootrom support.
     * notSupportLibBootrom and outDdrTrainingInfo treat any of them found anywhere in the received
     * text as a training failure.
     */
    protected static final String DDRTRINING_SGA = "SGA";
    protected static final String DDRTRINING_HGA = "HGA";
    protected static final String DDRTRINING_HRD = "HRD";
    protected static final String DDRTRINING_SRD = "SRD";
    protected static final String DDRTRINING_SWD = "SWD";
    protected static final String DDRTRINING_DDR_FAILED = "DDR training failed";
    /**
     * Bootrom progress texts that updateLightNACK and updateBootromACK look for. The "Boot from"
     * ones name the boot device on the light view, and the read errors turn the READ_EMMC or
     * READ_SD light red.
     */
    protected static final String BOOTROM_START = "Bootrom start";
    protected static final String BOOTROM_FROM_NAND = "Boot from NAND";
    protected static final String BOOTROM_FROM_EMMC = "Boot from eMMC";
    protected static final String BOOTROM_FROM_SD = "Boot from SD";
    protected static final String BOOTROM_READ_EMMC_ERROR = "Read eMMC error";
    protected static final String BOOTROM_READ_SD_ERROR = "Read SD error";
    /**
     * The "Boot Media" texts and the eMMC and SD error texts below are the library-bootrom
     * counterparts, and updateBootromForLib reads them.
     */
    protected static final String BOOTROM_MEDIA_SPI = "Boot Media: SPI";
    protected static final String BOOTROM_MEDIA_NAND = "Boot Media: NAND";
    protected static final String BOOTROM_MEDIA_SD = "Boot Media: SD";
    protected static final String BOOTROM_MEDIA_EMMC = "Boot Media: EMMC";
    protected static final String EMMC_INIT_ERR = "eMMC init error";
    protected static final String EMMC_READ_ERR = "eMMC read error";
    protected static final String EMMC_NORMAL_READ_ERR = "eMMC normal read error";
    protected static final String SD_INIT_ERR = "SD init error";
    protected static final String SD_READ_ERR = "SD read error";
    protected static final String SD_NORMAL_READ_ERR = "SD normal read error";
    /**
     * Image area errors that readAuxAreaForLibBootrom checks in this order; the first one present
     * decides which message is recorded.
     */
    protected static final String HEAD_AREA_FORMAT_ERR = "Head area format error";
    protected static final String VERIFY_KEY_AREA_FAILED = "Verify Key Area failed";
    protected static final String AUX_AREA_FORMAT_ERR = "Auxiliary area format error";
    protected static final String VERIFY_AUX_CODE_FAILED = "Verify Auxiliary Code failed";
    protected static final String VERIFY_AUX_AREA_FAILED = "Verify Auxiliary Area failed";
    protected static final String VERIFY_PARAM_AREA_FAILED = "Verify Param Area failed";
    protected static final String PARAM_LEN_ERR = "Param length error";
    protected static final String AUX_CODE_EXEC_FAILED = "Auxiliary code execution failed";
    /**
     * DDR_DDRE counts as a failure on its own, while DDR_DDRTR counts only when DDR_Err also
     * appears somewhere in the same text. The *_ERR markers are the library-bootrom training
     * failures.
     */
    protected static final String DDR_DDRE = "DDRE";
    protected static final String DDR_DDRTR = "DDRTR";
    protected static final String DDR_Err = "Err";
    protected static final String DDR_WL_ERR = "WL Err";
    protected static final String DDR_HWG_ERR = "HWG Err";
    protected static final String DDR_GATE_ERR = "Gate Err";
    protected static final String DDR_DDRT_ERR = "DDRT Err";
    protected static final String DDR_HWRD_ERR = "HWRD Err";
    protected static final String DDR_MPR_ERR = "MPR Err";
    protected static final String DDR_DATAEYE_ERR = "Dataeye Err";
    protected static final String FASTBOOT_START = "System startup";
    /**
     * When a command times out while this prompt is in the received text, sendCommand answers with
     * y and a carriage return instead of throwing.
     */
    protected static final String REALLY_SCRUB = "Really scrub this NAND flash?";
    /**
     * Light state per Light_E name, stored as Light_State_E ordinals 0 to 3, which
     * updateLightColor turns into white, green, red and yellow icons. Readers call
     * get(...).intValue(), so initLightState must have put every key first or they throw
     * NullPointerException.
     */
    protected static final Map<String, Integer> lightCurrentStateMap = new HashMap<>();

    /**
     * Gets each unexpected byte that sendOtherFrame receives while it waits for an ACK.
     */
    protected static StringBuilder serialRecvBuf = new StringBuilder();
    /**
     * Filled only by setDdrCheckSerialReceive, with chunks that mention PHY.
     */
    protected static StringBuilder ddrCheckSerialRecvBuffer = new StringBuilder();
    /**
     * Collects text containing SKIP_BAD_BLOCK; see setSkipBadBlockReceive.
     */
    protected static StringBuilder skipBadBlockRecvBuffer = new StringBuilder();
    /**
     * Collects text containing ERROR_INFO; printErrorLog prints its success tip only while this
     * buffer has none.
     */
    protected static StringBuilder errorRecvBuffer = new StringBuilder();

    private static LightView lightView = null;

    /**
     * Block and page sizes start at 0 and are set through their setters.
     */
    protected long spiBlockSize = 0;
    protected long nandBlockSize = 0;
    protected long pageSize = 0;
    /**
     * Keys that getDDRFreeParam searches for; passing BASE_ADDR selects the USB parse that reads
     * up to the next colon after the last closing parenthesis.
     */
    protected static final String BASE_SIZE = "size:";
    protected static final String SERIAL_LOG_FILE = "logs/BurnTool/serial_usb.log";

    protected static final String BASE_ADDR = "baseaddr:";

    /**
     * GSL_TAG, GSL_LENGTH and GSL_START_POSITION below are byte counts of 6144, 15360 and 65536.
     */
    protected static final long GSL_ADDRESS_TAG_VALUE = 510228540L;
    protected static final int GSL_TAG = 6 * 1024;
    protected static final int GSL_ADDRESS = 67242496;
    protected static final int GSL_LENGTH = 15 * 1024;
    protected static final int GSL_START_POSITION = 64 * 1024;

    /**
     * Failure text that setErrorReceive filters on and that printErrorLog tests for.
     */
    protected static final String ERROR_INFO = "connect device failed";

    /**
     * Filter text for setSkipBadBlockReceive; chunks without it are dropped.
     */
    protected static final String SKIP_BAD_BLOCK = "len_incl_bad is ";
    protected String strNandInfo = "";
    /**
     * The ordinal order is part of the contract: updateLightColor switches on the raw numbers 0
     * (init, white), 1 (normal, green), 2 (abnormal, red) and 3 (warn, yellow), so reordering
     * these constants repaints every light differently.
     */
    protected enum Light_State_E {
        init, normal, abnormal, warn,
    }

    /**
     * The names serve as keys in lightCurrentStateMap. updateLightState paints eleven of them;
     * TFTP is painted only by initLightState and the TFTP code paths.
     */
    protected enum Light_E {
        CPU, BOOTROM, READ_EMMC, READ_SD, DDR_INIT, DDR_TRAINING, FASTBOOT_START, FLASH_NAND, FLASH_EMMC, FLASH_AND_IMAGE_MATCH, SERIAL, TFTP
    }

    protected boolean isCaChipByLibBootrom=true;

    /**
     * Set by the constructor when a LightView is open; initLightState casts it to LightView.
     */
    private static IViewPart view = null;
    /**
     * Static, so setProgressMonitor on any worker redirects the output and event updates of all
     * workers. Every output helper falls back to the console while it is null.
     */
    protected static IFastbootProgressMonitor monitor;
    /**
     * Streams of the Java socket that createSocketConnection opens; the socket send and receive
     * paths read and write them.
     */
    private static InputStream SOCKET_IN;
    private static OutputStream SOCKET_OUT;

    /**
     * Shared port, set by createConnection, openSerialComm or setSerialPort, and closed and
     * cleared by close.
     */
    protected static SerialPort serialPort;
    private static Socket socket;

    // 发送中断的值
    private static final byte[] BREAK = new byte[] { 0x03 };
    public static final int LOOP = 1000;
    /**
     * Each login step waits up to 4000 ms for its prompt or reply.
     */
    private static final int RECEIVE_TIMEOUT = 4000;
    protected static final int TIME_FRAME_DATA = 500;
    protected static final int TIME_WAIT_FASTBOOT_INFO = 500;
    protected static final int TIMEOUT_PING = 5000;

    /**
     * On the command line this reads the serialCommandTimeout property and returns -1 when it is
     * absent; Integer.valueOf throws NumberFormatException on non-numeric text. The GUI reads the
     * preference instead. Used as a frame timeout, -1 makes sendOtherFrame read one byte per
     * attempt before it resends, because the elapsed time already exceeds it.
     */
    public static int getTimeFrameCommand() {
        if (ToolUtils.isCmdLine()) {
            String timeout = PropertiesUtility.queryForString("serialCommandTimeout");
            if (timeout == null) {
                Log.errorln(Messages.MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL);
                return -1;
            } else {
                return Integer.valueOf(timeout);
            }
        }
        return FastbootPreferences.getInt("vendor.burn.commands.serial_command_timeout");
    }

    /**
     * Reads the same property and preference key as getTimeFrameCommand, so the two always return
     * the same value.
     */
    public static int getTimeFrameHead() {
        if (ToolUtils.isCmdLine()) {
            String timeout = PropertiesUtility.queryForString("serialCommandTimeout");
            if (timeout == null) {
                Log.errorln(Messages.MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL);
                return -1;
            } else {
                return Integer.valueOf(timeout);
            }
        }
        return FastbootPreferences.getInt("vendor.burn.commands.serial_command_timeout");
    }

    /**
     * Total retry window for one frame, 10 s. It is also the minimum USB command timeout in
     * sendCmdByTrans and the library timeout for sendCommandNoReturnValue. Both fields are
     * package-visible and non-final.
     */
    static int TIMEOUT_SEND_FRAME = 10 * 1000;
    static int TIMEOUT_SEND_FRAME_BOARD = 15 * 1000;
    /**
     * Result slot for getLastPartitionLength. The GUI dialog writes it inside syncExec on the
     * display thread, and the caller reads it after syncExec returns; -1 means the dialog was
     * cancelled.
     */
    private long lastLen = 0;
    /**
     * Boot medium that getBootFrom parses during readBootInfo, such as NAND or EMMC, or null when
     * no Boot Media text was found.
     */
    protected static String fastbootFromFlash;

    /**
     * Adds text to serialReceived from outside the worker. The next command send clears
     * serialReceived, so text added before that is lost.
     */
    public static void setReceived(final String printInfo) {
        serialReceived.append(printInfo);
    }

    /**
     * Accumulates serial or socket output across the polls of one command, so marker searches such
     * as [EOT](OK) see the whole reply. Each send method clears it first.
     */
    protected static final StringBuilder serialReceived = new StringBuilder();
    /**
     * Read request size for serial and socket polls. UDP_RECEIVED_LENGTH (1024) is also the
     * request size for the I2C and USB polls in getCurReceived.
     */
    protected static final int SERIAL_RECEIVED_LENGTH = 4096;
    protected static final int UDP_RECEIVED_LENGTH = 1024;
    protected static final StringBuilder i2csReceived = new StringBuilder();

    protected static final StringBuilder usbsReceived = new StringBuilder();
    protected static StringBuilder udpReceived = new StringBuilder();

    /**
     * Holds the complete reply text that one blocking JTAG call returns; getCurReceived hands it
     * back without reading again.
     */
    protected static final StringBuilder jtagReceived = new StringBuilder();
    protected static final String NEW_LINE = "\n";
    private static final int TRUE = 1;
    private static final int FALSE = 0;

    /**
     * Must be set before calculateTotal, which walks it without a null check.
     */
    protected FileInfo[] fileList;
    /**
     * Several methods cast it to UDFrameSetting, so any other setting type raises
     * ClassCastException there.
     */
    protected IFrameSetting frameSetting;
    protected int RETY_TIMES = 5;
    protected int receiveTimeout = 5000;
    /**
     * downloadFile compares it with DDR and passes 1 for DDR or 0 for any other type to the
     * library download.
     */
    private FlashType flashType;
    protected IProgressMonitor uimonitor;
    protected IBurner burner;
    // CR LF
    private byte[] tmp = { 0x0d, 0x0a };

    /**
     * Picks up the LightView only when light debugging is on and the view is open in the active
     * page. Otherwise the static view and lightView keep whatever an earlier worker stored.
     */
    public AbstractBurnerWorker(IFrameSetting frameSetting) {
        this.frameSetting = frameSetting;
        // getActiveWorkbenchWindow can return null, so it is checked before getActivePage is
        // called on it.
        if (UnknownDevice.isOpenLightDebug()
                && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
                && PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                        .findView(LightView.ID) != null) {
            setView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID));
            if (view != null) {
                setLightView((LightView) view);
            }
        }
    }

    /**
     Boot Media: NAND
     Boot Media: SD
     Boot Media: EMMC
     */
    protected static String getBootFrom(String received) {
        // Takes the text after "Boot Media: " up to the next CRLF. For "...Boot Media:
        // NAND\r\n..." the start moves 12 characters past the key and the result is NAND. Returns
        // null when the key is absent or its CRLF has not arrived yet.
        final String KEY="Boot Media: ";
        int startIndex = received.indexOf(KEY);
        if (-1 == startIndex)
            return null;

        startIndex+=KEY.length();
        int endIndex = received.indexOf("\r\n", startIndex);
        if (-1 == endIndex)
            return null;

        String strCapacity = received.substring(startIndex, endIndex);

        return strCapacity.trim();
    }

    protected String getVersionInfo(final String operation) {
        // Without a product (Platform.getProduct() null) the result is just a newline. Otherwise
        // it lists the platform and tool versions, OS data, the operation, the chip name and the
        // transfer way, plus the JTAG frequency for the three JTAG ways.
        StringBuffer buffer = new StringBuffer("\n");
        IProduct product = Platform.getProduct();
        if (product != null) {
            String platformVersion = product.getDefiningBundle().getVersion().toString();
            String burnVersion = Activator.getDefault().getBundle().getVersion().toString();
            buffer.append("Platform Version: " + platformVersion).append("\n");
            // Drops the last dotted segment of the bundle version, so 1.2.3.q is shown as 1.2.3.
            buffer.append("BurnTool Version: " + burnVersion.substring(0, burnVersion.lastIndexOf("."))).append("\n");
            String osName = System.getProperties().getProperty("os.name");
            buffer.append("OS Name: ").append(osName).append("\n");
            String osArch = System.getProperty("os.arch");
            buffer.append("OS Arch: ").append(osArch).append("\n");
            String osVersion = System.getProperty("os.version").toLowerCase(Locale.US);
            buffer.append("OS Version: ").append(osVersion).append("\n");
            buffer.append("Operation: ").append(operation).append("\n");

           buffer.append("ChipName: ").append(burner.getBurnContext().getDeviceSetting().getName()).append("\n");
           TransferWay transferWay = burner.getBurnContext().getTransferWay();
           buffer.append("TransferWay: ").append(transferWay.toString())
           .append("\n");
           if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet ||
                   transferWay == TransferWay.JTAGAndSerial) {
                int jtagFrequency = burner.getBurnContext().getJtagFrequency();
                buffer.append("JtagFrequency: ").append(jtagFrequency).append("\n");
            }
        }
        return buffer.toString();
    }

    /**
     * Returns lowercase hex without a prefix: a DDR init address of 0x80000000 gives 80000000.
     */
    protected String getHexStartAddress() {
        return Long.toHexString(((UDFrameSetting) frameSetting).getDdrInitAddrByLibBootrom());
    }
    /**
     * Narrows to int and keeps the low 32 bits, so 0x80000000 becomes -2147483648.
     */
    protected int getHexStartAddressForInt() {
        return (int) ((UDFrameSetting) frameSetting).getDdrInitAddrByLibBootrom();
    }

    /**
     * Opens the named port at BurnConfig.getBaud(). On failure it records the error on the monitor
     * event and returns null instead of throwing; on success it replaces the shared static
     * serialPort.
     */
    @Override
    public SerialPort createConnection(String portName) throws IOException, TooManyListenersException {
        SerialPort currentSerialPort = new SerialPort();
        boolean isOpen = currentSerialPort.openPort(portName, BurnConfig.getBaud());
        if (!isOpen) {
            returnError(NLS.bind(Messages.PartitionBurner_msg_start_serial_failed_on_port, portName));
            return null;
        } else {
            setSerialPort(currentSerialPort);
            return currentSerialPort;
        }
    }

    /**
     * Does nothing without a monitor or event, or after the user cancelled, so a cancel message is
     * not overwritten by later errors. Errors accumulate one per line: message A followed by error
     * B gives A, a newline, then B. The event is marked failed each time.
     */
    public static void returnError(final String error) {
        if (monitor == null) {
            return;
        }
        FastbootEvent event = monitor.getEvent();
        if (event != null && !event.isUserCanceled()) {
            warningln(error);
            String message = event.getMessage();
            if (message != null) {
                message = message + "\n" + error;
            } else {
                message = error;
            }
            event.setSuccess(false);
            event.setMessage(message);
        }
    }

    /**
     * In the GUI with reset-before-burn enabled, the hint asks for the reset frame. The command
     * line and every other case ask for power-on.
     */
    protected String getStartMessage() {
        if (!ToolUtils.isCmdLine()) {
            if (FastbootPreferences.isResetBeforeBurn()) {
                return "\n" + Messages.ERROR_INFO_To_Send_ResetAndReboot_Frame;
            }
        }
        return "\n" + Messages.ERROR_INFO_Start_PowerOn;
    }

    /**
     * Closes the serial port and clears it, then closes the socket streams and the socket,
     * ignoring their IOExceptions. The stream and socket fields keep their closed objects, and the
     * result is always true.
     */
    @Override
    public boolean close() {
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
        if (SOCKET_IN != null) {
            try {
                SOCKET_IN.close();
            } catch (IOException e) {
            }
        }
        if (SOCKET_OUT != null) {
            try {
                SOCKET_OUT.close();
            } catch (IOException e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Does no work and reports success.
     */
    @Override
    public boolean burn(IBurner burner, LocalConfig localConfig, BoardConfig boardConfig) {

        return true;
    }

    /**
     * Stores the monitor statically, so it applies to all workers.
     */
    @Override
    public void setProgressMonitor(IFastbootProgressMonitor monitor) {
        setMonitor(monitor);
    }

    /**
     * Per-instance cancel source that the send and receive loops poll. Most of them call
     * isCanceled() without a null check, so it must be set before they run.
     */
    public void setProgressMonitor(IProgressMonitor uimonitor) {
        this.uimonitor = uimonitor;
    }

    public IProgressMonitor getUimonitor() {
        return uimonitor;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public static void setSerialPort(SerialPort port) {
        serialPort = port;
    }

    /**
     * Goes through sendBytes, so it uses the socket when CommonBurner.isSocketTransfer is set and
     * the library com handle otherwise.
     */
    public void sendBreak() throws IOException {
        sendBytes(BREAK);
    }

    /**
     * Keeps the low 8 bits of each value: 0xDA (218) becomes byte -38 and 0x1FF becomes 0xFF.
     */
    protected byte[] convertToByte(final int[] buffer) {
        byte[] bytes = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            bytes[i] = (byte) (buffer[i] & 0xff);
        }
        return bytes;
    }

    /**
     * Shows the message on the monitor, or on stdout without one, and then also writes it to the
     * monitor log.
     */
    protected void print(String message) {

        if (monitor != null) {
            monitor.print(message);
        } else {
            System.out.print(message);
        }
        log(message);

    }

    /**
     * No-op without a monitor, so console-only runs keep no log.
     */
    private static void log(String str) {
        if (monitor != null) {
            monitor.log(str);
        }
    }

    public void debugPrintln(String message) {
        if (ToolUtils.isDebugOn()) {
            print(message + "\n");
        }
    }

    protected static void receivedln(String received) {
        received(received + "\n");
    }

    /**
     * Echoed board output goes to the monitor's error channel plus its log, or to stderr without a
     * monitor.
     */
    protected static void received(String received) {
        if (monitor != null) {
            monitor.error(received);
            monitor.log(received);
        } else {
            System.err.print(received);
        }
    }

    /**
     * Like received, but on the monitor's normal println channel and not logged.
     */
    protected void receivDebugInfo(String received) {
        if (monitor != null) {
            monitor.println(received);
        } else {
            System.out.print(received);
        }
    }

    /**
     * Warnings are shown and logged; without a monitor they go to stdout, not stderr.
     */
    protected static void warning(String warning) {
        if (monitor != null) {
            monitor.warn(warning);
        } else {
            System.out.print(warning);
        }
        log(warning);
    }

    public static void warningln(String warning) {
        warning(warning + "\n");
    }

    protected void info(String info) {
        if (monitor != null) {
            monitor.info(info);
        } else {
            System.out.print(info);
        }
        log(info);
    }

    /**
     * Null is ignored rather than printed as the word null.
     */
    public void infoln(String info) {
        if (info == null) {
            return;
        }
        info(info + "\n");
    }

    /**
     * Chooses the handshake by transfer way. I2CBootrom and Usb2I2c use I2C, USBBootrom and
     * USBNonNude use USB, and every other way uses sendOtherFrame over the socket or the library
     * com handle.
     */
    public boolean sendFrame(final byte[] data, final long timeout, final long frameTimeout) throws IOException {

        boolean isUSB = burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom
                || burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude;
        boolean isI2C = burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom
                || burner.getBurnContext().getTransferWay() == TransferWay.Usb2I2c;
        if (isI2C) {
            return sendI2cFrame(data, timeout, frameTimeout);
        } else if (isUSB) {
            return sendUsbFrame(data, timeout, frameTimeout, burner.getBurnContext().getTransferWay());
        } else {
            return sendOtherFrame(data, timeout, frameTimeout);
        }
    }

    /**
     * Retries the whole frame until timeout ms pass: drain pending input, send, then read single
     * bytes for up to frameTimeout ms. Byte 170 (0xAA, ACK) returns true, byte 85 (0x55, NAK) ends
     * the wait so the frame is sent again, and any other byte restarts the frame timer. With
     * timeout 10000 and frameTimeout 500, a silent board gets the frame about every 500 ms until
     * 10 s have passed.
     */
    private boolean sendOtherFrame(byte[] data, long timeout, long frameTimeout) throws IOException {
        StringBuilder temp = new StringBuilder();

        long startTime = System.currentTimeMillis();
        String hexdata = null;
        while (System.currentTimeMillis() - startTime < timeout) {
            // handleCancel always returns true, so a cancel ends the send with false.
            if (uimonitor != null && uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            // Moves bytes that arrived before the send, such as boot log text, into serialReceived
            // so they cannot be taken for the reply.
            onAdataAvailable(temp);

            if (temp != null && temp.length() > 0) {
                serialReceived.append(temp);
            }
            deleteContent(temp);
            int write = sendBytes(data);
            // sendBytes returns 0 when the library send fails, so any short write ends the whole
            // send without another attempt.
            if (write != data.length) {
                return false;
            }
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving) {
                // Only clears the flag, so one more read still happens after the frame timeout.
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }

                // In library mode a successful read returns 1 even when the byte was 0 and nothing
                // was appended, hence the length check.
                int receiveBytes = receiveBytes(temp, 1);
                if (receiveBytes == 1 && temp.length() > 0) {
                    char charAt = temp.charAt(0);
                    if (ToolUtils.isDebugOn()) {
                        String hexString = Integer.toHexString(0xff & charAt);
                        debugPrintln("Returned:" + hexString);
                    }
                    switch (charAt & 0xff) {

                    case 85: // NAK
                        // Drains the rest of the pending reply for the debug dump. Only the NAK
                        // itself is removed here; the trailing bytes are cleared at the start of
                        // the next attempt.
                        onAdataAvailable(temp);
                        hexdata = getHexdata(temp);
                        if (hexdata != null && hexdata.length() > 0) {
                            debugPrintln("NAK Returned:" + hexdata);
                        }
                        temp.deleteCharAt(0);
                        recieving = false;

                        // In light-debug mode a NAK turns the SERIAL light red.
                        if (UnknownDevice.isOpenLightDebug()) {
                            updateSerialLightToError();
                        }
                        break;
                    case 170: // ACK
                        temp.deleteCharAt(0);
                        return true;

                    default:
                        // Drains the pending input and accepts the frame if any byte in it is
                        // 0xAA: bytes 0x0d and 0xaa format as 0d,aa, which contains aa. Because
                        // each byte is two digits between commas, aa can only come from one whole
                        // byte.
                        onAdataAvailable(temp);
                        hexdata =  getHexdata(temp);
                        if (hexdata != null && hexdata.length() > 0) {
                            debugPrintln("Unknown Returned:" + hexdata);
                        }

                        if (hexdata.indexOf("aa")!= -1) {
                            return true;
                        }
                        if (temp.length() > 0) {
                            temp.deleteCharAt(0);
                            // The unexpected byte is kept in serialRecvBuf and the frame timer
                            // restarts, so a board that is still printing text extends the wait.
                            serialRecvBuf.append(charAt);
                            fTime = System.currentTimeMillis();
                        }
                        break;
                    }
                }
            }
            debugPrintln("serialCommandTimeout end:" + System.currentTimeMillis());
        }
        return false;
    }

    /**
     * Reads at most one byte: from SOCKET_IN only if bytes are available, otherwise through the
     * library com handle. Returns 0 when the socket has nothing pending.
     */
    public int receiveBySerialOrSocket(StringBuilder temp) throws IOException {
        int receiveBytes;
        if (CommonBurner.isSocketTransfer) {
            receiveBytes = socketReceiveBytes(temp, 1);
        } else {
            receiveBytes = receiveBytes(temp, 1);
        }
        return receiveBytes;
    }

    /**
     * Same ACK/NAK handshake as sendOtherFrame, but over I2C, and only a non-zero unexpected byte
     * restarts the frame timer. uimonitor must be non-null here.
     */
    public boolean sendI2cFrame(final byte[] data, long timeout, final long frameTimeout) throws IOException {
        StringBuilder temp = new StringBuilder();
        long startTime = System.currentTimeMillis();
        String hexdata = null;
        while (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) {
                    receiveBytesByI2c(temp, 10);
                    return false;
                }
            }
            deleteContent(temp);
            // The send result is not checked; whether the frame got through is decided only by the
            // ACK that follows.
            boolean sendI2cCmdForBootrom = I2cCommand.sendI2cCmdForBootrom(data.length, data, 0, null, 50, this);
            if (ToolUtils.isDebugOn()) {
                debugPrintln("Debug: Send data is :");
                outputHex(data);
            }
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            // The inner wait also ends as soon as the UI monitor reports a cancel.
            while (recieving && !uimonitor.isCanceled()) {
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }
                if (uimonitor.isCanceled()) {
                    boolean handleCancel = handleCancel();
                    if (handleCancel) {
                        receiveBytesByI2c(temp, 10);
                        return false;
                    }
                }
                // receiveBytesByI2c drops zero bytes, so temp only grows when real data arrives.
                boolean receiveResult = receiveBytesByI2c(temp, 1);
                if (receiveResult && temp.length() > 0) {
                    char charAt = temp.charAt(0);
                    if (ToolUtils.isDebugOn()) {
                        String hexString = Integer.toHexString(0xff & charAt);
                        if (!hexString.equalsIgnoreCase("0")) {
                            debugPrintln("Returned:" + hexString);
                        }
                    }
                    switch (charAt & 0xff) {

                    case 85: // NAK
                        hexdata = getHexdata(temp);
                        if (hexdata != null && hexdata.length() > 0) {
                            debugPrintln("NAK Returned:" + hexdata);
                        }
                        temp.deleteCharAt(0);
                        recieving = false;
                        break;
                    case 170: // ACK
                        temp.deleteCharAt(0);
                        return true;

                    default:
                        hexdata = getHexdata(temp);
                        if (hexdata != null && hexdata.length() > 0) {
                            debugPrintln("Unknown Returned:" + hexdata);
                        }
                        if (temp != null && temp.length() > 0) {
                            if (temp.charAt(0) != 0) {
                                fTime = System.currentTimeMillis();
                            }
                            temp.deleteCharAt(0);
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes a single send. The elapsed time is checked right after it is taken, so any positive
     * timeout lets the send through, no ACK is awaited, and the library's send result is returned.
     * A timeout of 0 or less returns false without sending.
     */
    public boolean sendUsbDataFrame(final byte[] data, long timeout, TransferWay transferWay) throws IOException {
        long startTime = System.currentTimeMillis();
        if (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data, data.length, transferWay);
            if (ToolUtils.isDebugOn()) {
                debugPrintln("Debug: Send data is :");
                outputHex(data);
            }
            return sendDataByUsb;
        }
        return false;
    }

    /**
     * Opens USB first, with the whole timeout as the open timeout, then runs the ACK/NAK handshake
     * and reads two bytes per poll. A failed send records ERROR_USB_SEND_DATA_FAILED and stops at
     * once; an empty poll sleeps 100 ms before the next.
     */
    public boolean sendUsbFrame(final byte[] data, final long timeout, final long frameTimeout, TransferWay transferWay)
            throws IOException {
        StringBuilder temp = new StringBuilder();
        String hexdata = null;
        boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, timeout, transferWay,
                BurnConfig.getUsbSerialNumber());
        if (!openUsbResult) {
            return false;
        }
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            deleteContent(temp);
            boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data, data.length, transferWay);
            if (!sendDataByUsb) {
                returnError(Messages.ERROR_USB_SEND_DATA_FAILED);
                return false;
            }
            if (ToolUtils.isDebugOn()) {
                debugPrintln("Debug: Send data is :");
                outputHex(data);
            }
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving && !uimonitor.isCanceled()) {
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }
                if (uimonitor.isCanceled()) {
                    boolean handleCancel = handleCancel();
                    if (handleCancel) {
                        return false;
                    }
                }
                // Zero bytes are dropped, so a successful read can still leave temp empty; the
                // next check skips that case.
                boolean receiveResult = receiveBytesByUsb(temp, 2, transferWay);
                if (receiveResult) {
                    if (temp.length() <= 0) {
                        continue;
                    }
                    char charAt = temp.charAt(0);
                    if (ToolUtils.isDebugOn()) {
                        String hexString = Integer.toHexString(0xff & charAt);
                        if (!hexString.equalsIgnoreCase("0")) {
                            debugPrintln("Returned:" + hexString);
                        }
                    }
                    switch (charAt & 0xff) {

                    case 85: // NAK
                        hexdata = getHexdata(temp);
                        if (hexdata != null && hexdata.length() > 0) {
                            debugPrintln("NAK Returned:" + hexdata);
                        }
                        temp.deleteCharAt(0);
                        recieving = false;
                        break;
                    case 170: // ACK
                        temp.deleteCharAt(0);
                        return true;

                    default:
                        if (temp.length() > 0) {
                            temp.deleteCharAt(0);
                            fTime = System.currentTimeMillis();
                        }
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return false;
    }

   /**
    * Encodes the command with the platform file.encoding and retries the library UDP send, without
    * pausing, until it succeeds or timeout ms pass. There is no reply handshake.
    */
   public boolean sendUdpCmd(String command, long timeout) throws IOException{
       byte[] commandBytes = command.getBytes(System.getProperty("file.encoding"));
       long startTime = System.currentTimeMillis();
       while (System.currentTimeMillis() - startTime < timeout) {
           if (uimonitor.isCanceled()) {
               boolean handleCancel = handleCancel();
               if (handleCancel) {
                   return false;
               }
           }
         boolean sendBytes = CallLibBootromWorker.sendBytes(CallLibBootromWorker.getUdpFd(), commandBytes, commandBytes.length);
         if (sendBytes) {
             return true;
         }
       }
       return false;
   }
    /**
     * The library call blocks for up to timeout and returns the whole reply, which replaces the
     * content of jtagReceived. The method reports true unless the user cancelled first.
     */
    public boolean sendJtagCmd(byte[] data, long timeout) throws IOException {
        if (uimonitor != null && uimonitor.isCanceled()) {
            boolean handleCancel = handleCancel();
            if (handleCancel) {
                return false;
            }
        }
        deleteContent(jtagReceived);
        if (ToolUtils.isDebugOn()) {
            debugPrintln("Debug: Send data is :");
            outputHex(data);
        }
        String cmdResult = CallLibJTAGWorker.sendCmdByJtag(data, data.length, timeout);
        jtagReceived.append(cmdResult);
        return true;
    }

    /**
     * Formats the low byte of each char as two hex digits joined by commas, such as 0d,aa; returns
     * null for empty input.
     */
    private String getHexdata(StringBuilder temp) {
        if (temp.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < temp.length(); i++) {
                String hexString = Integer.toHexString(0xff & temp.charAt(i));
                if (hexString.length() == 2) {
                    sb.append(hexString).append(",");
                } else {
                    sb.append("0").append(hexString).append(",");
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Same format for a byte array; it is printed only in debug mode because debugPrintln checks
     * the flag.
     */
    private void outputHex(final byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String hexString = Integer.toHexString(0xff & b);
            if (hexString.length() == 2) {
                sb.append(hexString).append(",");
            } else {
                sb.append("0").append(hexString).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        debugPrintln(sb.toString());
    }

    /**
     * Always returns true. Sends the break (its IOException is ignored), warns, and marks the
     * event as user-cancelled and failed; after that returnError ignores further errors, so the
     * cancel message stays.
     */
    public boolean handleCancel() {
        try {
            sendBreak();
        } catch (IOException e) {
        }
        warningln("\n" + msg_UserCancelled);
        if (monitor == null) {
            return true;
        }
        FastbootEvent event = monitor.getEvent();
        if (event == null) {
            return true;
        }
        event.setUserCanceled(true);
        event.setSuccess(false);
        event.setMessage(msg_UserCancelled);
        return true;
    }

    /**
     * Boots the board from filePath. It sets the library chip type and serial parameters, opens
     * the transport, runs the library boot download and stores the DDR init address it reports.
     * Then it connects the data channel: a socket for socket transfer, or a reopened USB device
     * otherwise.
     */
    public boolean downloadFile(String filePath) {
        UnknownDevice libBoorterChipEnum = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
        int department = libBoorterChipEnum.getChipType();
        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        infoln(getStartMessage());
        BurnContext burnContext = burner.getBurnContext();
        BoardConfig boardConfig = burnContext.getBoardConfig();
        boolean result = false;

        CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), department);
        CallLibBootromWorker.setSerialParam(burnContext.getStopBit(), burnContext.getParity());


        boolean openTransmissionMode = openTransmissionMode(transferWay, boardConfig);
        if (!openTransmissionMode) {
            return false;
        }
        // The library gets 1 when the flash type is DDR and 0 for every other type; initDdrAddr is
        // a one-element out-parameter that the call fills.
        int ddrOrFlash=getFlashType()==DDR?1:0;
        long[] initDdrAddr=new long[1];
        result = CallLibBootromWorker.bootDownloadByLib(CallLibBootromWorker.getFd(), ddrOrFlash,
                filePath, initDdrAddr);
        if (result) {
            ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
            // Only socket transfer with an AbstractBurner creates a socket, and a null socket
            // fails the download. Every other case reopens USB, which returns true without doing
            // anything for non-USB ways.
            if (CommonBurner.isSocketTransfer && burner instanceof AbstractBurner) {
                Socket socketConnection = ((AbstractBurner) burner).createSocket(getMonitor(), this);
                if (socketConnection == null) {
                    return false;
                }
            } else {
                result = openUsb(transferWay);
            }
            return result;
        }
        return false;
    }

    /**
     * Resets the lights when light debugging is on and clears serialReceived before the library
     * upload, so later parsing sees only output from this upload.
     */
    public boolean updateloadFile(int bootDdrAddr, int flashAddr, int lenght, String filePath) {
        if (UnknownDevice.isOpenLightDebug()) {
            initLightState();
        }
        deleteContent(serialReceived);
        return CallLibBootromWorker.uploadFile(CallLibBootromWorker.getComFd(), bootDdrAddr, flashAddr, lenght, filePath);
    }

    /**
     * Reads one line from System.in in file.encoding; returns null on an encoding or I/O error or
     * at end of input. The prompt argument is not printed here.
     */
    private static String readDataFromConsole(String prompt) {
        String str = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(System.in, System.getProperty("file.encoding")));
            str = br.readLine();
        } catch (UnsupportedEncodingException e) {
            // 不支持字符编码
        } catch (IOException e) {
            // 读取错误
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
        return str;
    }

    /**
     * Chunk size per send: 511 for the USB ways (UsbAndSerial included), 16 * 1024 = 16384 for
     * series-6 chips on other ways, and 1024 otherwise.
     */
    protected int getSendDataSize() {
        int sendDataSize = 1024;
        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isUSBTransWay = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude
                || transferWay == TransferWay.UsbAndSerial;
        if (isUSBTransWay) {
            sendDataSize = 511;
        } else {
            if (FastbootView.isChipBranchSeries6Series()) {
                sendDataSize = 16 * 1024;
            }
        }
        return sendDataSize;
    }

    /**
     * Boot download without a file path. A USB non-nude device on USBBootrom skips the library
     * download and only waits for the USB device in burnByUsbNonNude.
     */
    public boolean downloadFile() {
        CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), FastbootView.getChipType(burner));

        if (FastbootView.isUsbNonNude(burner.getBurnContext())) {
            if (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom) {
                boolean burnByUsbNonNude = burnByUsbNonNude();
                if (!burnByUsbNonNude) {
                    return false;
                }
                return true;
            }
        }

        int ddrOrFlash=getFlashType()==DDR?1:0;
        long[] initDdrAddr=new long[1];

        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        infoln(getStartMessage());
        BurnContext burnContext = burner.getBurnContext();
        BoardConfig boardConfig = burnContext.getBoardConfig();
        boolean result = false;
        CallLibBootromWorker.setSerialParam(burnContext.getStopBit(), burnContext.getParity());

        boolean openTransmissionMode = openTransmissionMode(transferWay, boardConfig);
        if (!openTransmissionMode) {
            return false;
        }

        // Same call as the file variant, but with a null file path. After success, only a
        // non-socket board reopens USB, and no Java socket is created here.
        result = CallLibBootromWorker.bootDownloadByLib(CallLibBootromWorker.getFd(), ddrOrFlash, null, initDdrAddr);
        if (result) {
            ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
            if (burner instanceof AbstractBurner && !boardConfig.isSocket()) {
                result = openUsb(transferWay);
            }
            return result;
        }
        return false;
    }

    /**
     * Only AbstractBurner burners can open a port. The result is stored in the shared serialPort,
     * and null means failure.
     */
    protected boolean openSerialComm(TransferWay transferWay) {
        if (burner instanceof AbstractBurner) {
            serialPort = ((AbstractBurner) burner).openSerailPort(getMonitor(), this,
                    burner.getBurnContext().getLocalConfig().getComPort());
            if (serialPort == null) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The USB ways close any open handle before opening again with a 3000 ms timeout and the
     * configured serial number. Other ways succeed without doing anything.
     */
    protected boolean openUsb(TransferWay transferWay) {
        if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            CallLibUSBWorker.closeUsb(transferWay);
            boolean isOpenSuccess = CallLibUSBWorker.openUsb(uimonitor, 3000, transferWay, BurnConfig.getUsbSerialNumber());
            if (!isOpenSuccess) {
                return false;
            }
        }
        return true;
    }

    /**
     * Socket boards get a library serial-port server connection plus a login. Otherwise the USB
     * ways open USB, and every other way opens the serial port through the burner.
     */
    protected boolean openTransmissionMode(TransferWay transferWay, BoardConfig boardConfig) {
        if (boardConfig.isSocket()) {
            boolean isCreateServer = CallLibBootromWorker.createSerialPortServer(boardConfig.getSerialServerIp(),
                    boardConfig.getSerialServerPort());
            if (!isCreateServer) {
                return false;
            }

            boolean sendUserNameAndPassWord = sendUserNameAndPassWord(boardConfig, false);
            if (!sendUserNameAndPassWord) {
                return false;
            }
        } else if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            boolean openUsb = openUsb(transferWay);
            if (!openUsb) {
                return false;
            }
        } else {
            boolean openSerialComm = openSerialComm(transferWay);
            if (!openSerialComm) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs in through a serial server when a non-empty user name and a non-null password are
     * configured; without them it returns true at once. It waits for login:, sends the name, waits
     * for password:, sends the password, then waits up to 4 s for # or "connect OK" (success) or
     * "Access denied" or "incorrect" (failure).
     */
    protected boolean sendUserNameAndPassWord(BoardConfig boardConfig, boolean isJavaSocket) {
        infoln("username:" + boardConfig.getUserName());
        String userName = boardConfig.getUserName();
        String passWord = boardConfig.getPassWord();
        if (userName != null && !userName.isEmpty() && passWord != null) {
            boolean sendUserNameOrPassword = sendUserNameOrPassword(userName, isJavaSocket, "login:");
            if (!sendUserNameOrPassword) {
                infoln("send userName failed");
                return false;
            }
            sendUserNameOrPassword = sendUserNameOrPassword(passWord, isJavaSocket, "password:");
            if (!sendUserNameOrPassword) {
                infoln("send password failed");
                return false;
            }

            int offset = 0;

            String temp = new String();

            // offset counts the characters already echoed, so each poll prints only the new part:
            // a 10-character buffer prints characters 0 to 10, and a later 25-character one prints
            // 10 to 25.
            long receiveTime = System.currentTimeMillis();
            // Clearing the buffer keeps prompts from the earlier steps from being matched again.
            deleteContent(serialReceived);
            while (System.currentTimeMillis() - receiveTime < RECEIVE_TIMEOUT) {
                if (uimonitor.isCanceled()) {
                    return false;
                }
                temp = getSocketReceivedBytes(isJavaSocket);
                if (temp.length() > offset) {
                    CharSequence subSequence = temp.subSequence(offset, temp.length());
                    offset += subSequence.length();
                    received(subSequence.toString());
                }

                // The search covers all text gathered since the clear, so a # anywhere in it
                // counts as success.
                if (temp.indexOf("#") != -1 || temp.indexOf("connect OK") != -1) {
                    infoln("socket telnet success");
                    return true;
                } else if (temp.indexOf("Access denied") != -1 || temp.indexOf("incorrect") != -1) {
                    infoln("userName and password is error");
                    return false;
                }
            }
            infoln("link socket failed");
            return false;
        }
        return true;
    }

    /**
     * Waits up to 4 s for flag in the accumulated output, then sends the value followed by CR LF;
     * an empty value sends only CR LF. Returns false on timeout, cancel, a send failure or an
     * IOException.
     */
    private boolean sendUserNameOrPassword(String userNameOrPassword, boolean isJavaSocket, String flag) {
        String temp = new String();
        long receiveTime = System.currentTimeMillis();
        int offset = 0;
        deleteContent(serialReceived);
        try {
            while (System.currentTimeMillis() - receiveTime < RECEIVE_TIMEOUT) {
                if (uimonitor.isCanceled()) {
                    return false;
                }
                temp = getSocketReceivedBytes(isJavaSocket);
                if (temp.length() > offset) {
                    CharSequence subSequence = temp.subSequence(offset, temp.length());
                    offset += subSequence.length();
                    received(subSequence.toString());
                }
                if (temp.indexOf(flag) != -1) {
                    byte[] pBuffer = userNameOrPassword.getBytes(System.getProperty("file.encoding"));
                    if (!userNameOrPassword.isEmpty()) {
                        boolean sendSocketBytes = sendSocketBytes(pBuffer, isJavaSocket);
                        if (!sendSocketBytes) {
                            return false;
                        }
                    }
                    if (!sendSocketBytes(tmp, isJavaSocket)) {
                        return false;
                    }
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Adds the lengths of every entry in fileList; fileList must be set and must hold no null
     * entries.
     */
    protected int calculateTotal() {
        int total = 0;
        for (int i = 0; i < fileList.length; i++) {
            FileInfo fileInfo = fileList[i];
            total += fileInfo.getLength();
        }
        return total;
    }

    /**
     * Sends a USB data frame: the frame header byte followed by the data.
     */
    public boolean sendUSBDataFrame(int seq, final byte[] pBuffer, TransferWay transferWay) {

        final int len = pBuffer.length;
        final int FRAME_HEADER = 0xda;
        int dwSendLength = len + 1;
        int[] pSendBuffer = new int[dwSendLength];

        // With pBuffer {0x01, 0x02} the frame is {0xDA, 0x01, 0x02}, sent once through
        // sendUsbDataFrame with the 10 s window. An IOException becomes a warning and false.
        pSendBuffer[0] = FRAME_HEADER;
        for (int i = 0; i < len; i++) {
            pSendBuffer[i + 1] = pBuffer[i] & 0xff;
        }

        try {
            byte[] convertToByte = convertToByte(pSendBuffer);
            boolean sendFrame = sendUsbDataFrame(convertToByte, TIMEOUT_SEND_FRAME, transferWay);
            if (ToolUtils.isDebugOn() && !sendFrame) {
                debugPrintln("Failed to send data frame");
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }
    }

    /**
     * Uses a 5000 ms reply timeout.
     */
    public boolean sendCommand(String command) throws IOException, ReceiveTimeOutException {
        return sendCommand(command, 5000);
    }

    /**
     * TFTP commands get the retry logic below, SF commands wait 800 ms before sending, and all
     * other commands go straight to sendCommand with their own timeout.
     */
    protected boolean sendCommand(SerialCommand command) throws IOException, ReceiveTimeOutException {
        if (command instanceof TFTPCommand) {
            boolean result = false;
            int totalTimeout = command.getTimeout();
            int receiveTimeout = 0;
            int retryCount = 0;
            if (!ToolUtils.isCmdLine()) {
                // The GUI preferences are in seconds and are converted to milliseconds; the
                // command line reads the same values from PreferenceConfig.
                receiveTimeout = FastbootPreferences.getInt("vendor.burn.tftp.timeout.noresponse") * 1000;
                retryCount = FastbootPreferences.getInt("vendor.burn.tftp.retry.count");
            } else {
                receiveTimeout = PreferenceConfig.getTftpTimeoutNoresponse() * 1000;
                retryCount = PreferenceConfig.getTftpRetryCount();
            }
            if (ToolUtils.isDebugOn()) {
                // Debug only: shows the command with its silence timeout, total timeout and retry
                // count.
                StringBuilder sb = new StringBuilder();
                sb.append("sending tftp command :" + command.getCommand() + "\t" + " no response timeout is "
                        + receiveTimeout + "ms");
                sb.append(" \t total timeout is " + totalTimeout + "ms");
                sb.append(" \t retry count is " + retryCount);
                debugPrintln(sb.toString());
            }

            try {
                result = sendTFTPCommand(command.getCommand(), totalTimeout, receiveTimeout);
            } catch (ReceiveTimeOutException e) {
                // Only a first attempt that times out enters retries, retryCount - 1 of them: with
                // retryCount 3, loop becomes 2 and then 1, and at 0 it stops. Each retry sends a
                // break, adjusts the TFTP window and scales both timeouts by retryCount - loop +
                // 1, so 60000 ms becomes 120000 and then 180000.
                int loop = retryCount;
                while (--loop > 0 && !result) {
                    if (monitor.getEvent().isUserCanceled()) {
                        return false;
                    }
                    sendBreak();
                    warningln("\n" + Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
                    warningln(msg_ResendCommand);

                    boolean isSupportTFTPWin = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
                            .isSupportTFTPWin();
                    boolean isCheck = false;
                    if (ToolUtils.isCmdLine()) {
                        isCheck = PreferenceConfig.isTftpWinSizeOpen();
                    } else {
                        isCheck = FastbootPreferences.isOpenTftpWindowSize();
                    }

                    // When the device and the setting allow windowed TFTP and the window is above
                    // 1 block, it shrinks by one per retry: 4 becomes 3, and the message shows 3 +
                    // 1 = 4. Otherwise the window is forced to 1.
                    boolean needReduceWinSize = isSupportTFTPWin && isCheck
                            && TFTPService.getWinSizeBlockCount() > 0 && TFTPService.getWinSizeBlockCount() > 1;
                    if (needReduceWinSize) {
                        TFTPService.setWinSizeBlockCount(TFTPService.getWinSizeBlockCount() - 1);
                        infoln("The current Window Size value is " + (TFTPService.getWinSizeBlockCount() + 1));
                    } else {
                        TFTPService.setWinSizeBlockCount(1);
                    }
                    try {
                        result = sendTFTPCommand(command.getCommand(), totalTimeout * (retryCount - loop + 1),
                                receiveTimeout * (retryCount - loop + 1));
                    } catch (ReceiveTimeOutException e1) {
                        // A timeout or a false result both lead to the next retry; only true ends
                        // the loop early.
                        continue;
                    }
                }
            }

            // After the last failure the error is recorded, the TFTP light turns red in
            // light-debug mode, and the failure is thrown as ReceiveTimeOutException rather than
            // returned.
            if (!result) {
                returnError(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);

                if (UnknownDevice.isOpenLightDebug()) {
                    lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.abnormal.ordinal());
                    if (getLightView() != null) {
                        updateLightColor(getLightView().getTftplbl(),
                                lightCurrentStateMap.get(Light_E.TFTP.name()).intValue());
                    }
                }

                throw new ReceiveTimeOutException(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
            }
            // Success clears the event message, dropping the error texts that returnError stored
            // for failed attempts.
            monitor.getEvent().setMessage(null);
            return result;
        } else if (command instanceof SFCommand) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
            }
            return sendCommand(command.getCommand(), command.getTimeout());
        } else {
            return sendCommand(command.getCommand(), command.getTimeout());
        }
    }

    /**
     * Sends without waiting for any reply. The library-served serial ways pass 0 as the fourth
     * argument and ignore the library result, so they always report true. The other ways go
     * through sendCmdByTrans and print a success line.
     */
    public boolean sendCommandNoReturnValue(String command) throws IOException, ReceiveTimeOutException {
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);
        infoln("\n" + msg_SendCommand + ":\t" + command);

        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerial = transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.Uart2Compress;
        if (isSerial&&!CommonBurner.isSocketTransfer) {
            CallLibBootromWorker.sendCmd(CallLibBootromWorker.getComFd(), command, command.length(), 0, TIMEOUT_SEND_FRAME);
            return true;
        }

        if (!sendCmdByTrans(command, TIMEOUT_SEND_FRAME)) {
            return false;
        }
        infoln(command + " success!");
        return true;
    }

    /**
     * Clears only serialReceived and does not wait for [EOT]; callers read the reply afterwards.
     * Here UsbAndSerial and UDP also use the library com handle, with 1 as the fourth argument and
     * the caller's timeout. Socket transfer and the other ways use the framed serialCommand.
     */
    protected boolean sendCommandDontCareEOTBySerial(String command, int timeout) throws IOException, ReceiveTimeOutException {
        deleteContent(serialReceived);
        infoln("\n" + msg_SendCommand + ":\t" + command);

        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerial =
                transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.Uart2Compress
                || transferWay==TransferWay.UsbAndSerial
                || transferWay==TransferWay.UDP;

        if (isSerial&&!CommonBurner.isSocketTransfer) {
            boolean isSuccess = CallLibBootromWorker.sendCmd(CallLibBootromWorker.getComFd(), command, command.length(), 1, timeout);
            if (!isSuccess) {
                if (ToolUtils.isDebugOn()) {
                    debugPrintln("Failed to send command frame");
                }
                return false;
            }
            return true;
        }

        if (!serialCommand(command, timeout)) {
            return false;
        }
        return true;
    }

    /**
     * Like sendCommandDontCareEOTBySerial, but it clears all four buffers, also sends UDP,
     * Uart2Compress and UsbTransNet through the library, and routes the other ways through
     * sendCmdByTrans.
     */
    protected boolean sendCommandDontCareEOT(String command, int timeout) throws IOException, ReceiveTimeOutException {
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);
        infoln("\n" + msg_SendCommand + ":\t" + command);

        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerialOne = transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude;
        boolean isSerialTwo = transferWay == TransferWay.UDP || transferWay == TransferWay.Uart2Compress
                || transferWay == TransferWay.UsbTransNet;

        boolean isSerial = (isSerialOne || isSerialTwo) && !CommonBurner.isSocketTransfer;
        if (isSerial) {
            boolean isSuccess = CallLibBootromWorker.sendCmd(CallLibBootromWorker.getComFd(), command, command.length(), 1, timeout);
            if (!isSuccess) {
                debugPrintln("Failed to send command frame");
                return false;
            }
            return true;
        }
        if (!sendCmdByTrans(command, timeout)) {
            return false;
        }
        return true;
    }

    /**
     * Sends a command and waits for its result. The library-served serial ways return as soon as
     * the library accepts the command. Other ways poll getCurReceived until [EOT] appears or
     * timeout ms pass, echo the new text, and decide from the [EOT](OK) or [EOT](ERROR) marker. A
     * late or partial marker gets 4 s more; after that, ERROR text fails the call and silence
     * throws ReceiveTimeOutException.
     */
    protected boolean sendCommand(String command, int timeout) throws IOException, ReceiveTimeOutException {

        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);
        infoln("\n" + msg_SendCommand + ":\t" + command);

        if (ToolUtils.isDebugOn()) {
            debugPrintln("\nIf your boot is not the lastest one, \n" + "there may be non-answer from board during executing command.\n"
                    + "Please be patient for waiting.\n" + "The time may be :\t" + (timeout / 1000) + "s.");
        }
        TransferWay transferWay = burner.getBurnContext().getTransferWay();

        boolean isSerial = transferWay == TransferWay.Net || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.Uart2Compress
                || transferWay == TransferWay.JTAGAndSerial
                || transferWay == TransferWay.UsbTransNet
                ;
        // Socket transfer always takes the framed path, whatever the transfer way.
        isSerial = isSerial && !CommonBurner.isSocketTransfer;
        if (isSerial) {
            if (transferWay == TransferWay.UsbTransNet && ToolUtils.getChipNameType().equals("24")) {
                // short pause before sending for chip type "24"
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
            boolean isSuccess = CallLibBootromWorker.sendCmd(CallLibBootromWorker.getComFd(), command, command.length(), 1, timeout);
            if (!isSuccess) {
                debugPrintln("Failed to send command frame");
                return false;
            }
            return true;
        }
        if (!sendCmdByTrans(command, timeout)) {
            return false;
        }
        boolean reading = true;
        long receiveTime = System.currentTimeMillis();

        String temp = getCurReceived();
        // The three usbtftp control commands skip the wait loop. They are judged from the single
        // snapshot just taken plus the 4 s follow-up poll.
        if (("usbtftp error".equals(command)) || ("usbtftp end".equals(command))
                || ("usbtftp start".equals(command))) {
            reading = false;
        }
        int offset = 0;
        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            // On timeout, load, uplo and nand bad commands count as done and return true. Others
            // warn and throw, unless the board is asking to confirm a NAND scrub; then y and a
            // carriage return are sent, and after 100 ms the marker checks below run.
            if (System.currentTimeMillis() - receiveTime > timeout) {
                boolean isLoadOrUplo = command.startsWith("load") || command.startsWith("uplo");
                if (!isLoadOrUplo && !command.startsWith("nand bad")) {
                    StringBuilder sb = new StringBuilder(msg_TimeoutWhileReceiveCommandExecuteResult);
                    sb.append("(").append(command);
                    sb.append("\ttimeout=").append((timeout / 1000)).append("s");
                    sb.append(")");
                    warningln(sb.toString());
                    if (!getCurReceived().contains(REALLY_SCRUB)) {
                        debugPrintln("\nSend command timeout : " + sb.toString());
                        throw new ReceiveTimeOutException(sb.toString());
                    }

                    String y = "y\r";
                    // sendBytes returns the byte count, 2 here, so a failed library send returns
                    // false.
                    if (sendBytes(y.getBytes(System.getProperty("file.encoding"))) != y.length()) {
                        return false;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    break;
                } else {
                    return true;
                }
            }
            // temp is refreshed only while it holds no [EOT]. Once one is seen, the rest after
            // offset is echoed and the loop ends.
            if (temp.indexOf("[EOT]") == -1) {
                temp = getCurReceived();
                if (temp.length() > offset) {
                    CharSequence subSequence = temp.subSequence(offset, temp.length());
                    offset += subSequence.length();
                    received(subSequence.toString());
                }
            } else {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
                break;
            }
        }

        // The OK marker is checked before the ERROR marker, so text holding both counts as
        // success.
        if (temp.indexOf("[EOT](OK)") != -1) {
            return true;
        } else if (temp.indexOf("[EOT](ERROR)") != -1) {
            returnError(getErrorInformation(temp));
            return false;
        }

        // Waits up to 4 s more, polling every 30 ms, for a marker that is still arriving.
        final long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 4000) {
            if (uimonitor.isCanceled()) {
                sendBreak();
                handleCancel();
                return false;
            }
            temp = getCurReceived();
            if (temp.indexOf("[EOT](OK)") != -1) {
                return true;
            } else if (temp.indexOf("[EOT](ERROR)") != -1) {
                break;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }

        if (temp.length() > offset) {
            CharSequence subSequence = temp.subSequence(offset, temp.length());

            received(subSequence.toString());
        }

        // Any ERROR text, or a marker cut off as [EOT](E, fails the command with a message chosen
        // by getErrorInformation. With neither, the command is treated as timed out.
        boolean hasError = (temp.indexOf("ERROR") != -1) || (temp.indexOf("[EOT](E") != -1);
        if (hasError) {
            returnError(getErrorInformation(temp));
            return false;
        }
        throw new ReceiveTimeOutException("Send command timeout : " + timeout);
    }

    /**
     * Routes a command by transfer way. The USB ways, GPT included, send one USB data frame:
     * UsbAndSerial, non-nude-capable ways and GPT send the raw command bytes, and the other USB
     * ways wrap them with getUSBCommandFrame. The JTAG ways use sendJtagCmd, and everything else
     * uses the framed serialCommand.
     */
    protected boolean sendCmdByTrans(String command, int timeout) throws IOException {
        TransferWay transferWay = burner.getBurnContext().getTransferWay();

        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude
                || transferWay == TransferWay.UsbAndSerial
                || (transferWay == TransferWay.GPT);
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet
                || transferWay == TransferWay.JTAG
                || transferWay==TransferWay.JTAGAndSerial;
        // UDP is chosen only on the command line with a UDP handle other than -1; otherwise UDP
        // falls through to serialCommand.
        boolean isUdp = (transferWay==TransferWay.UDP)&&(ToolUtils.isCmdLine())&&(CallLibBootromWorker.getUdpFd()!=-1L);
        if (isUSB) {
          byte[] cmdFrame = null;
            if (transferWay == TransferWay.UsbAndSerial
                    || FastbootView.isSupportUsbNonNude(transferWay)
                    || (transferWay == TransferWay.GPT)) {
                // Raw command bytes in the platform file.encoding.
                cmdFrame = command.getBytes(System.getProperty("file.encoding"));
            } else {
                cmdFrame = convertToByte(getUSBCommandFrame(command));
            }
            if (ToolUtils.isDebugOn()) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("To send command frame, send timeout=");
                sBuilder.append((TIMEOUT_SEND_FRAME / 1000));
                sBuilder.append("s, wait response timeout=" + getTimeFrameCommand());
                sBuilder.append("ms data is :");
                debugPrintln(sBuilder.toString());
                outputHex(cmdFrame);
            }
            // The USB send timeout is at least TIMEOUT_SEND_FRAME: 5000 becomes 10000, while 30000
            // stays 30000.
            long curTimeout = TIMEOUT_SEND_FRAME;
            if (timeout < TIMEOUT_SEND_FRAME) {
                curTimeout = TIMEOUT_SEND_FRAME;
            } else {
                curTimeout = timeout;
            }
            boolean commandResult = sendUsbDataFrame(cmdFrame, curTimeout, burner.getBurnContext().getTransferWay());
            if (!commandResult) {
                if (ToolUtils.isDebugOn()) {
                    debugPrintln("Failed to send command frame");
                }
                return false;
            }
        } else if (isJTAG) {
           deleteContent(jtagReceived);
           byte[] commandBytes = command.getBytes(System.getProperty("file.encoding"));
           boolean cmdResult = sendJtagCmd(commandBytes, timeout);
           if (!cmdResult) {
               debugPrintln("Failed to send jtag command.");
               return false;
            }
        } else if (isUdp) {
            boolean cmdResult = sendUdpCmd(command, timeout);
            if (!cmdResult) {
                if (ToolUtils.isDebugOn()) {
                    debugPrintln("Failed to send command frame");
                }
                return false;
            }
        } else {
            if (!serialCommand(command, timeout)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without socket transfer it clears the buffers and sends through the library, with 0 as the
     * fourth argument and the fixed 10 s TIMEOUT_SEND_FRAME instead of timeOut. With socket
     * transfer it uses the framed serialCommand and timeOut.
     */
    protected boolean serialCommandFastboot(String command, int timeOut) throws IOException {
        if (!CommonBurner.isSocketTransfer) {
            deleteContent(serialReceived);
            deleteContent(i2csReceived);
            deleteContent(usbsReceived);
            deleteContent(jtagReceived);
            deleteContent(serialReceived);
           boolean sendCmd = CallLibBootromWorker.sendCmd(CallLibBootromWorker.getComFd(), command, command.length(), 0,
                   TIMEOUT_SEND_FRAME);
           return sendCmd;
        }

        if (!serialCommand(command, timeOut)) {
            return false;
        }
        return true;
    }


    /**
     * Library-served serial ways (SOCKET true, which here means no socket transfer) send in one
     * library call. Otherwise the command goes as two handshaked frames, the head from
     * getCommandHeadFrame and then the body from getCommandFrame. Each has a 10 s retry window and
     * getTimeFrameCommand() per wait, and failure of either returns false.
     */
    protected boolean serialCommand(String command, int timeOut) throws IOException {
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerial =
                transferWay == TransferWay.Net
                || transferWay == TransferWay.Serial
                || transferWay == TransferWay.NetNonNude
                || transferWay == TransferWay.Uart2Compress
                || transferWay==TransferWay.UsbAndSerial;

        boolean SOCKET = isSerial&&!CommonBurner.isSocketTransfer;

        if(SOCKET) {
            boolean isSuccess = CallLibBootromWorker.sendCmd(CallLibBootromWorker.getComFd(), command, command.length(), 0, timeOut);
            if (!isSuccess) {
                debugPrintln("Failed to send command frame");
                return false;
            }
            return true;
        }
        byte[] headFrame = convertToByte(getCommandHeadFrame(command));
        if (ToolUtils.isDebugOn()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("To send command head frame, send timeout=");
            sBuilder.append((TIMEOUT_SEND_FRAME / 1000));
            sBuilder.append("s, wait response timeout=" + getTimeFrameCommand());
            sBuilder.append("ms data is :");
            debugPrintln(sBuilder.toString());
            outputHex(headFrame);
        }
        boolean commandHeadFrame = sendFrame(headFrame, TIMEOUT_SEND_FRAME, getTimeFrameCommand());
        if (!commandHeadFrame) {
            debugPrintln("Failed to send command head frame");
            return false;
        }
        // Clears what sendOtherFrame moved into serialReceived during the head frame, so the reply
        // to the body starts from an empty buffer.
        deleteContent(serialReceived);
        byte[] cmdFrame = convertToByte(getCommandFrame(command));
        if (ToolUtils.isDebugOn()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("To send command frame, send timeout=");
            sBuilder.append((TIMEOUT_SEND_FRAME / 1000));
            sBuilder.append("s, wait response timeout=" + getTimeFrameCommand());
            sBuilder.append("ms data is :");
            debugPrintln(sBuilder.toString());
            outputHex(cmdFrame);
        }

        boolean commandFrame = sendFrame(cmdFrame, TIMEOUT_SEND_FRAME, getTimeFrameCommand());
        if (!commandFrame) {
            debugPrintln("Failed to send command frame");
            return false;
        }
        return true;
    }

    /**
     * Returns the data received over USB, or null when the transfer is not over USB.
     *
     * @return
     */
    public String getCurUsbCommonReceived() {
        // Returns the accumulated usbsReceived text without reading from the device.
        TransferWay transferWay = burner.getBurnContext().getTransferWay();

        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude
                || transferWay == TransferWay.UsbAndSerial;

        if (isUSB) {
            return usbsReceived.toString();
        }
        return null;
    }

    /**
     * Pulls new data from the current transport and returns it as a string. I2C and USB append to
     * their buffers, so the result grows across calls until the next send clears them. JTAG
     * returns the stored reply without reading, serial and socket go through getCurSerialReceived,
     * and UDP clears udpReceived first, so it returns only this call's data.
     */
    public String getCurReceived() {
        StringBuilder temp = new StringBuilder();

        TransferWay transferWay = burner.getBurnContext().getTransferWay();

        boolean isI2C = transferWay == TransferWay.I2CBootrom;
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude
                || transferWay == TransferWay.UsbAndSerial;
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet
                || transferWay == TransferWay.JTAG
                || transferWay == TransferWay.JTAGAndSerial;
        // UDP counts only with a UDP handle other than -1; otherwise it is read like serial.
        boolean isUdp = (transferWay == TransferWay.UDP) && (CallLibBootromWorker.getUdpFd() != -1L);

        if (isI2C) {
            try {
                receiveBytesByI2c(i2csReceived, UDP_RECEIVED_LENGTH);
                if (i2csReceived.toString() != null && !i2csReceived.toString().isEmpty()) {
                    temp.append(i2csReceived.toString());
                }
            } catch (IOException e) {
            }
        } else if (isUSB) {
            try {
                receiveBytesByUsbIgnore(usbsReceived, UDP_RECEIVED_LENGTH, transferWay);
                if (usbsReceived.toString() != null && !usbsReceived.toString().isEmpty()) {
                    temp.append(usbsReceived.toString());

                    if (transferWay == TransferWay.USBBootrom ||
                            (transferWay == TransferWay.USBNonNude && !FastbootView.isChipBranchSeries4())) {
                        if (temp.length() > 0) {
                            // For USBBootrom, and for USBNonNude on chips outside series 4, the
                            // first character of the accumulated text is dropped from the copy
                            // only. The buffer keeps it, so each call drops the same character
                            // again: buffer Xabc gives abc.
                            temp.deleteCharAt(0);
                        }
                    }
                }

                // In debug mode UsbAndSerial also reads the serial side and logs it; that text
                // never enters the result.
                if (transferWay == TransferWay.UsbAndSerial) {
                    if (ToolUtils.isDebugOn()) {
                        StringBuilder serialTemp = new StringBuilder();
                        receiveBytes(serialTemp, SERIAL_RECEIVED_LENGTH);
                        log("UsbAndSerial Receive Datas: " + serialTemp.toString());
                    }
                }
            } catch (IOException e) {
            }
        } else if (isJTAG) {
            return jtagReceived.toString();
        } else if (!isUdp){
            return getCurSerialReceived();
        } else {
            deleteContent(udpReceived);
            receiveBytesByUdp(udpReceived, UDP_RECEIVED_LENGTH);
            if (udpReceived.toString() != null && !udpReceived.toString().isEmpty()) {
                temp.append(udpReceived.toString());
            }
        }
        return temp.toString();
    }

    /**
     * Socket transfer drains every available socket byte into serialReceived; otherwise one
     * library recvCmd read of up to 4096 bytes is appended. Returns the whole accumulated buffer.
     */
    private String getCurSerialReceived() {
        if (CommonBurner.isSocketTransfer) {
            onAdataAvailableStr();
        } else {
            try {
                receiveBytesBySerial(serialReceived, SERIAL_RECEIVED_LENGTH);
            } catch (IOException e) {
                if (ToolUtils.isDebugOn()) {
                    debugPrintln("io exception occurs while receiving data :" + e.getMessage());
                }
            }
        }
        if (ToolUtils.isDebugOn()) {
            log("Serial Receive Datas: " + serialReceived.toString());
        }
        return serialReceived.toString();
    }

    /**
     * Used during login. Reads from the Java socket or from the library socket handle, drops zero
     * bytes, and returns the whole accumulated serialReceived; a failed library read returns the
     * buffer unchanged.
     */
    private String getSocketReceivedBytes(boolean isJavaSocket) {
        assert serialReceived != null;
        if (isJavaSocket) {
            onAdataAvailableStr();
        } else {
            byte[] bytes = new byte[SERIAL_RECEIVED_LENGTH];
            boolean isSuccess = CallLibBootromWorker.recevieBytes(CallLibBootromWorker.getSocketFd(), bytes, SERIAL_RECEIVED_LENGTH);
            if (!isSuccess) {
                return serialReceived.toString();
            }
            for(int i=0; i<bytes.length; i++) {
                if (bytes[i] != 0) {
                    serialReceived.append((char)bytes[i]);
                }
            }
        }
        if (ToolUtils.isDebugOn()) {
            log("Serial Receive Datas: " + serialReceived.toString());
        }
        return serialReceived.toString();
    }

    /**
     * 该方法只用于发送TFTP命令
     *
     * @param tftpcommand
     * @param totalTimeout
     * @param receiveTime
     * @return
     */
    protected boolean sendTFTPCommand(String tftpcommand, int totalTimeout, int receiveTime)
            throws IOException, ReceiveTimeOutException {
        // When the TFTP lost-packet option is on, n repetitions of "T " are built, so n = 3 gives
        // "T T T "; the string is shown in debug output.
        String losingPackageCheck=null;
        boolean isTftpLostEnable=false;
        int n=0;
        if (ToolUtils.isCmdLine()) {
            isTftpLostEnable = PreferenceConfig.isTftpLostEnable();
            n = PreferenceConfig.getTftpLostCount();
        } else {
            isTftpLostEnable = FastbootPreferences.isTftpIgnoreBlockAck();
            n = FastbootPreferences.getInt("vendor.burn.tftp.losingpackage.count");
        }

        if (isTftpLostEnable) {
            StringBuilder sb = new StringBuilder();
            while (n > 0) {
                sb.append("T ");
                n--;
            }
            //模拟丢包的字符串
            losingPackageCheck = sb.toString();
            debugPrintln("losingPackageCheck=\t'"+losingPackageCheck+"'");
        }
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet
                || transferWay == TransferWay.JTAG
                || transferWay == TransferWay.JTAGAndSerial;
        // The JTAG ways send with the total timeout; the blocking call leaves the full reply in
        // jtagReceived for the polling loop below.
        if (isJTAG) {
            infoln("\n" + msg_SendCommand + ":\t" + tftpcommand);
            if (ToolUtils.isDebugOn()) {
                debugPrintln("\nIf your boot is not the lastest one, \n"
                        + "there may be non-answer from board during executing command.\n"
                        + "Please be patient for waiting.\n" + "The total time may be :\t" + (totalTimeout / 1000)
                        + "s, receiveTimeout is " + receiveTime / 1000 + "s");
            }
            deleteContent(jtagReceived);
            byte[] commandBytes = tftpcommand.getBytes(System.getProperty("file.encoding"));
            boolean cmdResult = sendJtagCmd(commandBytes, totalTimeout);
            if (!cmdResult) {
                debugPrintln("Failed to send jtag tftp command.");
                return false;
            }

        } else {
            deleteContent(serialReceived);
            deleteContent(i2csReceived);
            deleteContent(usbsReceived);
            deleteContent(jtagReceived);
            // Other ways reuse sendCommand with the total timeout. The listed library-served ways
            // return right after. For the rest the polling below reads again, and where the
            // receive buffer accumulates, an [EOT] that sendCommand already saw is found on the
            // first poll.
            boolean isCommand = sendCommand(tftpcommand, totalTimeout);
            if (!isCommand) {
                debugPrintln("Failed to send tftp command.");
                return false;
            }
            boolean isSerial = (transferWay == TransferWay.Net)
                    || (transferWay == TransferWay.NetNonNude)
                    || (transferWay == TransferWay.Uart2Compress)
                    || (transferWay == TransferWay.JTAGAndSerial)
                    || (transferWay == TransferWay.UsbTransNet);
            if (isSerial) {
                return true;
            }
        }

        String realReceived = null;
        String temp=null;
        CharSequence subSequence = null;
        boolean reading = true;
        long currentTimeMillis = System.currentTimeMillis();
        String curReceived = getCurReceived();
        temp = curReceived;
        int offset = 0;

        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) {
                    return false;
                }
            }
            // The timer restarts on every new chunk, so totalTimeout limits silence rather than
            // the whole transfer: with a 60 s total, progress marks every 2 s never time out.
            if (System.currentTimeMillis() - currentTimeMillis > totalTimeout) {
                return checkTimeout(tftpcommand, totalTimeout);
            }
            curReceived = getCurReceived();
            temp = curReceived;
            if (temp.length() > offset) {
                currentTimeMillis = System.currentTimeMillis();
                subSequence = temp.subSequence(offset, temp.length());
                realReceived = subSequence.toString();
                offset += realReceived.length();
                // A chunk starting with # turns the TFTP light green; one starting with T turns it
                // red, but only from green.
                if (realReceived.startsWith("#", 0)) {
                    received("#");

                    // UpdateTftpLightState
                    updateTftpLightToNormal();
                }

                if (realReceived.startsWith("T", 0)) {
                    // UpdateTftpLightState
                    updateTftpLightToAbnormal();
                }

                received(realReceived);

                if (realReceived.indexOf("#") != -1) {
                    currentTimeMillis = System.currentTimeMillis();
                }
                // Once "ARP Retry count exceeded" or ###### has appeared anywhere in the reply,
                // the silence limit drops to receiveTime. With a total of 300000 and a receiveTime
                // of 10000, 10 s without data then ends the wait.
                if (temp.indexOf("ARP Retry count exceeded") != -1) {
                    totalTimeout = receiveTime;
                }
                if (temp.indexOf("######") != -1) {
                    totalTimeout = receiveTime;
                }
            }
            if (temp.indexOf("[EOT]") != -1) {
                break;
            }
        }
        return checkSendTftpCmdReturn(temp, offset, totalTimeout);
    }

    /**
     * Maps known failure texts, matched case-insensitively, to specific messages. They are checked
     * in this order, so the first match wins; anything else gets the generic command failure
     * message.
     */
    private String getErrorInformation(String temp) {
        if (StringUtils.containsIgnoreCase(temp, "block number")
                && StringUtils.containsIgnoreCase(temp, "exceeds max")) {
            return Messages.imageExceedsMax;
        }
        if (StringUtils.containsIgnoreCase(temp, "up PHY not link")) {
            return Messages.phyNotLink;
        }
        if (StringUtils.containsIgnoreCase(temp, "No MMC device available")) {
            return Messages.noDeviceAvailable;
        }
        if (StringUtils.containsIgnoreCase(temp, "TFTP server died")
                || StringUtils.containsIgnoreCase(temp, "ARP Retry count exceeded")
                || StringUtils.containsIgnoreCase(temp, "TFTP error: First block is not block")) {
            return Messages.networkException;
        }
        if (StringUtils.containsIgnoreCase(temp, "File not found")) {
            return Messages.fileNotFound;
        }
        return Messages.ERROR_INFO_Failed_To_Execute_Command;
    }

    /**
     * Decides a TFTP result after the wait. A marker already present decides at once. Otherwise it
     * polls for 1 s, then up to 1 s more every 30 ms if a marker is only partly there, echoes the
     * rest and applies the same ERROR rule as sendCommand. A timeout here returns false, because
     * the ReceiveTimeOutException is caught locally.
     */
    private boolean checkSendTftpCmdReturn(String temp, int offset, long totalTimeout)
            throws IOException {
        if (temp.indexOf("[EOT](OK)") != -1) {
            return true;
        } else if (temp.indexOf("[EOT](ERROR)") != -1) {
            returnError(getErrorInformation(temp));
            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();
        while (System.currentTimeMillis() - currentTimeMillis < 1000) {
            if (uimonitor.isCanceled()) {
                sendBreak();
                handleCancel();
                return false;
            }
            temp = getCurReceived();
            if (temp.indexOf("[EOT](OK)") != -1) {
                return true;
            } else if (temp.indexOf("[EOT](ERROR)") != -1) {
                // An ERROR marker found during this poll uses the generic message, not
                // getErrorInformation.
                returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
                return false;
            }
        }

        boolean result = (temp.indexOf("[EOT](OK)") == -1 && temp.indexOf("[EOT](O") != -1)
                || (temp.indexOf("[EOT](ERROR)") == -1 && temp.indexOf("[EOT](E") != -1);

        if (result) {
            currentTimeMillis = System.currentTimeMillis();
            while (temp.indexOf("[EOT](OK)") == -1 && temp.indexOf("[EOT](ERROR)") == -1) {
                if (System.currentTimeMillis() - currentTimeMillis < 1000) {
                } else {
                    break;
                }
                if (uimonitor.isCanceled()) {
                    sendBreak();
                    handleCancel();
                    return false;
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
                temp = getCurReceived();
            }
        }

        temp = getCurReceived();
        if (temp.length() > offset) {
            CharSequence subSequence = temp.subSequence(offset, temp.length());
            String realReceived = subSequence.toString();

            received(realReceived);
        }
        boolean hasError = (temp.indexOf("ERROR") != -1) || (temp.indexOf("[EOT](E") != -1);
        if (hasError) {
            returnError(getErrorInformation(temp));
            return false;
        } else if (temp.indexOf("[EOT](OK)") != -1) {
            return true;
        } else {
            try {
                throw new ReceiveTimeOutException("Send command timeout : " + totalTimeout);
            } catch (ReceiveTimeOutException e) {
                return false;
            }
        }
    }

    /**
     * Load and upload commands count as finished when the silence limit runs out. Every other TFTP
     * command turns the light red and throws; the timeout in seconds is added to the text only in
     * debug mode.
     */
    private boolean checkTimeout(String tftpcommand, long totalTimeout) throws ReceiveTimeOutException {
        StringBuilder sb = new StringBuilder(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
        sb.append("(").append(tftpcommand);
        if (ToolUtils.isDebugOn()) {
            sb.append("\ttimeout=").append((totalTimeout / 1000)).append("s");
        }
        sb.append(")");
        if (ToolUtils.isDebugOn()) {
            debugPrintln(sb.toString());
        }
        boolean loadOrUplo = tftpcommand.startsWith("load") || tftpcommand.startsWith("uplo");
        if (loadOrUplo) {
            return true;
        } else {
            updateTftpLightToAbnormal();
            throw new ReceiveTimeOutException(sb.toString());
        }
    }

    /**
     * Changes only a green TFTP light to red; init and red stay as they are, so repeated T chunks
     * cause at most one repaint.
     */
    private void updateTftpLightToAbnormal() {
        if (UnknownDevice.isOpenLightDebug()) {
            // updateTftpLightToAbnormal
            if (Integer.valueOf(Light_State_E.normal.ordinal()).equals(lightCurrentStateMap.get(Light_E.TFTP.name()))) {
                lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.abnormal.ordinal());
                if (getLightView() != null) {
                    updateLightColor(getLightView().getTftplbl(),
                            lightCurrentStateMap.get(Light_E.TFTP.name()).intValue());
                }
            }
        }
    }

    /**
     * Repaints only when the light is not already green, so a stream of # chunks costs one
     * repaint.
     */
    private void updateTftpLightToNormal() {
        if (UnknownDevice.isOpenLightDebug()) {
            // UpdateTftpLightState
            if (!Integer.valueOf(Light_State_E.normal.ordinal()).equals(lightCurrentStateMap.get(Light_E.TFTP.name()))) {
                lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.normal.ordinal());
                if (getLightView() != null) {
                    updateLightColor(getLightView().getTftplbl(),
                            lightCurrentStateMap.get(Light_E.TFTP.name()).intValue());
                }
            }
        }
    }

    public int socketReceiveBytes(StringBuilder buffer, int length) throws IOException {
        assert buffer != null;
        byte[] bytes = new byte[length];
        if (SOCKET_IN != null && SOCKET_IN.available() > 0) {
            int read = SOCKET_IN.read(bytes, 0, length);

            for (int i = 0; i < read; i++) {
                buffer.append((char) bytes[i]);
            }
            return read;
        }
        return 0;
    }

    /**
     * Reads all available socket data into buffer, in chunks of at most length bytes.
     *
     * @param buffer
     * @param length
     * @throws IOException
     */
    public void receiveBytesStr(StringBuilder buffer, int length) throws IOException {
        // Drains every byte available now, length bytes at a time; it does nothing unless socket
        // transfer is on.
        assert buffer != null;
        byte[] bytes = new byte[length];
        if (CommonBurner.isSocketTransfer) {
            while (SOCKET_IN != null && SOCKET_IN.available() > 0) {
                int read = SOCKET_IN.read(bytes);
                for (int i = 0; i < read; i++) {
                    char data = (char) bytes[i];
                    if (buffer != null) {
                        buffer.append(data);
                    }
                }
            }
        }
    }

    /**
     * Socket path: one read of up to length bytes if any are available, returning the count.
     * Library path: zero bytes are dropped and success returns length whatever was appended, so
     * length 1 with a 0 byte returns 1 and adds nothing. A library failure returns 0 after a debug
     * dump.
     */
    public int receiveBytes(StringBuilder buffer, int length) throws IOException {
        assert buffer != null;
        byte[] bytes = new byte[length];
        if (CommonBurner.isSocketTransfer) {
            if (SOCKET_IN != null && SOCKET_IN.available() > 0) {
                int read = SOCKET_IN.read(bytes, 0, length);
                for (int i = 0; i < read; i++) {
                    buffer.append((char) bytes[i]);
                }
                return read;
            }
        } else {
            boolean isSuccess = CallLibBootromWorker.recevieBytes(CallLibBootromWorker.getComFd(), bytes, length);
            if (isSuccess) {
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] != 0) {
                        buffer.append((char) bytes[i]);
                    }
                }
                return length;
            }

            if (ToolUtils.isDebugOn()) {
                debugPrintln("serial receive datas:" + new String(bytes, Charset.defaultCharset()));
            }
        }

        return 0;
    }

    /**
     * Reads length bytes over I2C by calling the bootrom I2C helper with nothing to send; zero
     * bytes are dropped.
     */
    public boolean receiveBytesByI2c(StringBuilder buffer, int length) throws IOException {
        assert buffer != null;
        byte[] bytes = new byte[length];
        boolean result = I2cCommand.sendI2cCmdForBootrom(0, null, length, bytes, 0, this);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
        }
        return result;
    }

    /**
     * Appends the non-zero bytes of the array whatever the library result, then returns that
     * result.
     */
    private boolean receiveBytesByUdp(StringBuilder buffer, int length) {
        assert buffer != null;
        byte[] bytes = new byte[length];
        boolean isSuccess = CallLibBootromWorker.recevieBytes(CallLibBootromWorker.getUdpFd(), bytes, length);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                buffer.append((char) bytes[i]);
            }
        }
        return isSuccess;
    }

    /**
     * Appends the non-zero bytes only when the USB read succeeds.
     */
    public boolean receiveBytesByUsb(StringBuilder buffer, int length, TransferWay transferWay) throws IOException {
        assert buffer != null;
        byte[] bytes = new byte[length];
        boolean result = CallLibUSBWorker.recvDataUsb(bytes, length, transferWay);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
        }
        return result;
    }

    /**
     * Ignores the read result and appends whatever non-zero bytes the array holds.
     */
    public void receiveBytesByUsbIgnore(StringBuilder buffer, int length, TransferWay transferWay) throws IOException {
        assert buffer != null;
        byte[] bytes = new byte[length];
        CallLibUSBWorker.recvDataUsbIgnore(bytes, length, transferWay);

        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                buffer.append((char) bytes[i]);
            }
        }
    }

    /**
     * Sends the bytes over the socket or the serial library.
     *
     * @param pBuffer
     * @return the number of bytes sent, 0 on failure
     * @throws IOException
     */
    public int sendBytes(final byte[] pBuffer) throws IOException {
        // Socket transfer writes and flushes, lets IOException propagate, and reports the full
        // length. The library path reports 0 when the send fails.
        assert pBuffer != null;
        if (CommonBurner.isSocketTransfer) {
            SOCKET_OUT.write(pBuffer);
            SOCKET_OUT.flush();
        } else {
           boolean isSuccess = CallLibBootromWorker.sendBytes(CallLibBootromWorker.getComFd(), pBuffer, pBuffer.length);
           if (!isSuccess) {
               return 0;
           }
        }
        return pBuffer.length;
    }

    private boolean sendSocketBytes(final byte[] pBuffer, boolean isJavaSocket) throws IOException {
        // isJavaSocket chooses between SOCKET_OUT and the library socket handle; login uses
        // whichever side opened the connection.
        assert pBuffer != null;
        if (isJavaSocket) {
            SOCKET_OUT.write(pBuffer);
            SOCKET_OUT.flush();
        } else {
            boolean isSuccess = CallLibBootromWorker.sendBytes(CallLibBootromWorker.getSocketFd(), pBuffer, pBuffer.length);
            if (!isSuccess) {
                return false;
            }
        }
        return true;
    }

    public final void onSocketAdataAvailable(StringBuilder currrent) {
        // Drains all available socket bytes in 1024-byte chunks into currrent when it is non-null;
        // IOExceptions are shown only in debug mode.
        byte[] bytes = new byte[1024];
        try {
            while (SOCKET_IN.available() > 0) {
                int read = SOCKET_IN.read(bytes);
                for (int i = 0; i < read; i++) {
                    char c = (char) bytes[i];
                    if (currrent != null) {
                        currrent.append(c);
                    }
                }
            }
        } catch (IOException e) {
            if (ToolUtils.isDebugOn()) {
                debugPrintln("io exception occurs while receiving data :" + e.getMessage());
            }
        }
    }

    /**
     * Drains the socket into serialReceived and reports an IOException only in debug mode.
     */
    public final void onAdataAvailableStr() {
        try {
            receiveBytesStr(serialReceived, SERIAL_RECEIVED_LENGTH);
        } catch (IOException e) {
            if (ToolUtils.isDebugOn()) {
                debugPrintln("io exception occurs while receiving data :" + e.getMessage());
            }
        }
    }

    public final void onAdataAvailable(StringBuilder curReceived) {
      // One receiveBytes call of up to 4096 bytes into the given buffer.
      try {
        receiveBytes(curReceived, SERIAL_RECEIVED_LENGTH);
      } catch (IOException e) {
          if (ToolUtils.isDebugOn()) {
              debugPrintln("io exception occurs while receiving data :" + e.getMessage());
          }
      }
    }

    /**
     * Uses the library recvCmd call on the com handle, unlike receiveBytes, and appends the
     * non-zero bytes on success. Debug mode dumps the raw array, zeros included.
     */
    public boolean receiveBytesBySerial(StringBuilder buffer, int length) throws IOException {
        assert buffer != null;
        byte[] bytes = new byte[length];
        boolean isSuccess = CallLibBootromWorker.recvCmd(CallLibBootromWorker.getComFd(), bytes, length);
        if (isSuccess) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
        }
        if (ToolUtils.isDebugOn()) {
            debugPrintln("serial receive data :" + new String(bytes, Charset.defaultCharset()));
        }

        return isSuccess;
    }

    /**
     * 获取ddr的size大小
     *
     * @param received
     * @return
     */
    protected String getDDRFreeParam(String key, String received, TransferWay transferWay) {

        // Null or empty input gives null. On UsbAndSerial, and on USBNonNude with series-4 chips,
        // keys other than BASE_ADDR take everything after the last colon, so baseaddr:0x30000000
        // gives 0x30000000. Other ways take the text between the key and the next space or CRLF:
        // key DDRFree: on DDRFree:0x30000000 47159296 SYS_MEM gives 0x30000000.
        if (received == null || received.isEmpty()) {
            return null;
        }
        String strDDRFreeSize = null;

        int startIndex = 0;
        int endIndex = 0;
        if (transferWay == TransferWay.UsbAndSerial
                || (FastbootView.isChipBranchSeries4()
                        && transferWay == TransferWay.USBNonNude)) {
            // size:1575936 KB,address:(0x30000000),baseaddr:0x30000000
            if (key.equalsIgnoreCase(BASE_ADDR)) {
                startIndex = received.lastIndexOf(")") + 1;
                if (-1 == startIndex) {
                    return strDDRFreeSize;
                }
                endIndex = received.indexOf(":", startIndex);
            } else {
                // baseaddr:0x30000000
                startIndex = received.lastIndexOf(":") + 1;
                if (-1 == startIndex) {
                    return strDDRFreeSize;
                }
                endIndex = received.length();
            }
            if (-1 == endIndex) {
                return strDDRFreeSize;
            }
            strDDRFreeSize = received.substring(startIndex, endIndex);

        } else {
            startIndex = received.indexOf(key);
            //        DDRFree:0x30000000 47159296 SYS_MEM
             if (-1 == startIndex) {
                 return strDDRFreeSize;
            }

            endIndex = received.indexOf(" ", startIndex);
            if (-1 == endIndex) {

                endIndex = received.indexOf("\r\n", startIndex);
                if (-1 == endIndex) {
                    return strDDRFreeSize;
                }
            }
            // key.length() skips the key itself; null is returned above when the key is absent or
            // neither a space nor a CRLF follows it.
            strDDRFreeSize = received.substring(startIndex + key.length(), endIndex);
        }
        return strDDRFreeSize;
    }

    /**
     * Null gives 0. A leading 0x is stripped and the rest is always read as hex: 0x30000000 gives
     * 805306368, and a decimal-looking 47159296 is read as hex too. Text that is not hex throws
     * NumberFormatException.
     */
    protected long parseLong(String strDDRFreeSize) {
        if (strDDRFreeSize == null) {
            return 0;
        }
        if (strDDRFreeSize.startsWith("0x")) {
            strDDRFreeSize =  strDDRFreeSize.substring(strDDRFreeSize.indexOf("0x") + "0x".length());
        }
        return Long.parseLong(strDDRFreeSize, HEX);
    }

    /**
     * Returns null for the CAM product line without sending. Otherwise it sends the DDR
     * free-memory query over the serial library and collects the reply from the serial buffer
     * only.
     */
    protected String getDDRFreeParamBySerial() throws IOException, ReceiveTimeOutException {
        String chipType = FastbootView.getCurrentChipType();
        if (ProductLine.PRODUCTLINE.CAM.name().equalsIgnoreCase(chipType)) {
            return null;
        }

        INFOCommand ddrFreeCommand = INFOCommand.getDDRFree();
        if (sendCommandDontCareEOTBySerial(ddrFreeCommand.getCommand(), ddrFreeCommand.getTimeout())) {
            return getReceiveData(true);
        }
        return null;
    }

    /**
     * Polls for up to 4 s and returns the text as soon as it holds [EOT](OK) or [EOT](ERROR), or
     * whatever has arrived when time runs out; a cancel returns an empty string. Callers must
     * check the markers themselves.
     */
    protected String getReceiveData(boolean isOnlySerial) throws IOException, ReceiveTimeOutException {
        String temp = new String();
        long receiveTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - receiveTime < 4000) {
            if (uimonitor.isCanceled()) {
                handleCancel();
                return "";
            }
            if (isOnlySerial) {
                temp = getCurSerialReceived();
            } else {
                temp = getCurReceived();
            }

            if (temp.indexOf("[EOT](OK)") != -1) {
               return temp;
            } else if (temp.indexOf("[EOT](ERROR)") != -1) {
                return temp;
            }
        }
        return temp;
    }

    /**
     * Same as getDDRFreeParamBySerial, but it decides CAM from ToolUtils.getProductLine() and
     * reads through getCurReceived on the current transport.
     */
    protected String getDDRFreeParam() throws IOException, ReceiveTimeOutException {
        if (ProductLine.PRODUCTLINE.CAM == ToolUtils.getProductLine()) {
            return null;
        }

        INFOCommand ddrFreeCommand = INFOCommand.getDDRFree();
        if (sendCommandDontCareEOT(ddrFreeCommand.getCommand(), ddrFreeCommand.getTimeout())) {
            return getReceiveData(false);
        }
        return null;
    }

    /**
     * A last-partition length of -1 means fill to the end. The length is computed from the device
     * size the user enters and is accepted only if it is a positive multiple of 1024, then stored.
     * Cancel gives -1, which returns false before the checks. -1000 fails the multiple check,
     * since -1000 % 1024 is -1000, while -2048 passes it and fails the negative check.
     */
    public boolean checkLastPartition(final List<PartitionItem> parts) {
        long lastPartLen = getLastPartitionLength(parts);
        int size = parts.size();
        PartitionItem partition = parts.get(size - 1);

        if (partition.getLength() != -1) {
            return true;
        }

        if (lastPartLen == -1) {
            return false;
        }

        if (lastPartLen % 1024 != 0) {
            if (!ToolUtils.isCmdLine()) {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen, Integer.valueOf(1024)));
                    }
                });
            } else {
                Log.errorln(NLS.bind(
                        Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen,
                        Integer.valueOf(1024)));
            }
            return false;
        }
        if (0 == lastPartLen) {
            if (!ToolUtils.isCmdLine()) {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
                    }
                });
            } else {
                Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
            }
            return false;
        }
        if (lastPartLen < 0) {
            if (!ToolUtils.isCmdLine()) {
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
                    }
                });
            } else {
                Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
            }
            return false;
        }
        partition.setLength(lastPartLen);

        return true;
    }

    public long getLastPartitionLength(final List<PartitionItem> parts) {
        // Only a last partition of length -1 prompts; otherwise 0 is returned. The result is the
        // entered device size minus the partition's start, minus 512 per sparse partition on an
        // eMMC with an MBR. Size 8388608, start 4194304 and two sparse partitions give 8388608 -
        // 4194304 - 1024 = 4193280, or 4194304 without an MBR.
        lastLen = 0;
        int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
        final int size = parts.size();
        PartitionItem partition = parts.get(size - 1);
        long partitionLength = partition.getLength();
        final long start = partition.getStart();

        if (partitionLength == -1) {
            // The command line computes and returns the value directly; the GUI path below passes
            // it back through lastLen.
            if (ToolUtils.isCmdLine()) {

                System.out.println(Messages.Set_LastPartition_Length);
                String inputLenStr = readDataFromConsole(GET_LAST_LENGTH);
                long inputLen = WorkerUtility.ReceiveHelper.convertToNumber(inputLenStr);
                int nExtFormatCount = 0;
                // Counts the sparse partitions over the whole list, the last one included.
                for (int index = 0; index < size; index++) {
                    PartitionItem par = (PartitionItem) parts.get(index);
                    FileSystem fileSystem = par.getFileSystem();
                    if (SparseFileAgent.isSparse(fileSystem)) {
                        nExtFormatCount++;
                    }
                }
                long lastPartLen = 0;
                if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
                    lastPartLen = inputLen - start - nExtFormatCount * EMMC_BLOCKSZIE;
                } else {
                    lastPartLen = inputLen - start;
                }
                return lastPartLen;
            } else {

                // syncExec runs the dialog on the display thread and blocks this thread until it
                // closes, so lastLen is already set when it is read afterwards. Cancel sets it to
                // -1.
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        InputDialog inputDialog = new InputDialog(Display.getDefault().getActiveShell(),
                                Messages.Get_LastPartition_Length_In_MakeImage, Messages.Set_All_board_Length, "", null);
                        String inputValue = null;
                        int open = inputDialog.open();
                        if (open == Window.OK) {
                            inputValue = inputDialog.getValue();
                        } else if (open == Window.CANCEL) {
                            lastLen = -1;
                            return;
                        }
                        int nExtFormatCount = 0;
                        for (int index = 0; index < size; index++) {
                            PartitionItem par = (PartitionItem) parts.get(index);
                            FileSystem fileSystem = par.getFileSystem();
                            if (SparseFileAgent.isSparse(fileSystem)) {
                                nExtFormatCount++;
                            }
                        }
                        long inputLen = WorkerUtility.ReceiveHelper.convertToNumber(inputValue);
                        lastLen = 0;
                        if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
                            lastLen = inputLen - start - nExtFormatCount * EMMC_BLOCKSZIE;
                        } else {
                           lastLen = inputLen - start;
                        }
                    }
                });
           }
        }

        return lastLen;
    }

    protected void readAuxAreaForLibBootrom(String recieved) {
        // Only for library-bootrom devices and non-empty text other than (OK). The first error
        // marker found marks FLASH_AND_IMAGE_MATCH red and records its message; the view is not
        // repainted here.
        if (recieved.length() > 0 && !recieved.equalsIgnoreCase("(OK)")) {
             boolean supportBurnByLibBootrom = ((UnknownDevice) burner
                     .getBurnContext().getDeviceSetting())
.isSupportBurnByLibBootrom();
             if (supportBurnByLibBootrom) {
                 if (recieved.toString().contains(HEAD_AREA_FORMAT_ERR)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_HEAD_AREA_FORMAT_ERR);
                     return;
                 }
                 if (recieved.toString().contains(VERIFY_KEY_AREA_FAILED)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_VERIFY_KEY_AREA_FAILED);
                     return;
                 }
                 if (recieved.toString().contains(AUX_AREA_FORMAT_ERR)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_AUX_AREA_FORMAT_ERR);
                     return;
                 }
                 if (recieved.toString().contains(VERIFY_AUX_CODE_FAILED)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_VERIFY_AUX_CODE_FAILED);
                     return;
                 }
                 if (recieved.toString().contains(VERIFY_AUX_AREA_FAILED)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_VERIFY_AUX_AREA_FAILED);
                     return;
                 }
                 if (recieved.toString().contains(VERIFY_PARAM_AREA_FAILED)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_VERIFY_PARAM_AREA_FAILED);
                     return;
                 }
                 if (recieved.toString().contains(PARAM_LEN_ERR)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_PARAM_LEN_ERR);
                     return;
                 }
                 if (recieved.toString().contains(AUX_CODE_EXEC_FAILED)) {
                     lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                        Light_State_E.abnormal.ordinal());
                     returnError(Messages.ERROR_INFO_AUX_CODE_EXEC_FAILED);
                     return;
                 }
             }

         }
     }

    protected void readBootromInfoNACK(final String temp) {
        // Runs only in light-debug mode with text. CPU goes green if the bootrom start text is
        // seen, otherwise SERIAL goes red. Device-specific parsing follows, and BOOTROM always
        // ends red before all lights are repainted.
        boolean needUpdateLight = UnknownDevice.isOpenLightDebug() && (temp.length() > 0);
        if (needUpdateLight) {
            if (temp.contains(BOOTROM_START)) {
                received(BOOTROM_START);
                lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
            } else {
                lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());
            }

            boolean supportBurnByLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
                    .isSupportBurnByLibBootrom();
            if (supportBurnByLibBootrom) {
                updateBootromForLib(temp);
            } else {
                updateLightNACK(temp);
            }

            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.abnormal.ordinal());
            updateLightState();
        }
    }

    private static void updateLightNACK(String temp) {
        // When several boot sources appear, each one updates the label in turn, and the last match
        // in the order NAND, eMMC, SD stays shown. If none appears, BOOTROM is set red. A read
        // error sets READ_EMMC or READ_SD red, otherwise green.
        if (temp.contains(BOOTROM_FROM_NAND)) {
            received(BOOTROM_FROM_NAND);
            updateBootFromLbl("Nand");
        }
        if (temp.contains(BOOTROM_FROM_EMMC)) {
            received(BOOTROM_FROM_EMMC);
            updateBootFromLbl("eMMC");
        }
        if (temp.contains(BOOTROM_FROM_SD)) {
            received(BOOTROM_FROM_SD);
            updateBootFromLbl("SD");
        }

        boolean checkFlash = !temp.contains(BOOTROM_FROM_NAND) && !temp.contains(BOOTROM_FROM_EMMC)
                && !temp.contains(BOOTROM_FROM_SD);
        if (checkFlash) {
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.abnormal.ordinal());
        }

        if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
            received(BOOTROM_READ_EMMC_ERROR);
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(BOOTROM_READ_SD_ERROR)) {
            received(BOOTROM_READ_SD_ERROR);
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    private static void updateBootromForLib(String temp) {
        // Label updates run in the order SPI, NAND, SD, eMMC, so with several matches eMMC wins.
        // READ_EMMC is written three times and only the last, combined check counts: text with
        // only "eMMC normal read error" gets normal, normal, then abnormal. READ_SD follows the
        // same pattern.
        if (temp.contains(BOOTROM_START)) {
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(BOOTROM_MEDIA_SPI)) {
            updateBootFromLbl("SPI");
        }
        if (temp.contains(BOOTROM_MEDIA_NAND)) {
            updateBootFromLbl("NAND");
        }
        if (temp.contains(BOOTROM_MEDIA_SD)) {
            updateBootFromLbl("SD");
        }
        if (temp.contains(BOOTROM_MEDIA_EMMC)) {
            updateBootFromLbl("eMMC");
        }
        if (temp.contains(EMMC_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(EMMC_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(EMMC_NORMAL_READ_ERR) || temp.contains(EMMC_INIT_ERR) || temp.contains(EMMC_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(SD_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(SD_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(SD_NORMAL_READ_ERR) || temp.contains(SD_INIT_ERR) || temp.contains(SD_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    protected void readBootromInfoAck(final String temp) {
        // CPU and BOOTROM go green. Non-empty text is parsed and serialReceived is then cleared,
        // so the same boot output is not parsed twice; empty text sets both read lights green.
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());

            if (temp.length() > 0) {
                boolean supportBurnByLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
                        .isSupportBurnByLibBootrom();
                if (supportBurnByLibBootrom) {
                    updateBootromForLib(temp);
                } else {
                    updateBootromACK(temp);
                }
                deleteContent(serialReceived);
            } else {
                lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
                lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
            }
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());
            updateLightState();
        }
    }

    private static void updateBootromACK(String temp) {
        // Same checks as updateLightNACK without the no-source rule; each text found is echoed on
        // its own line with receivedln.
        if (temp.contains(BOOTROM_START)) {
            receivedln(BOOTROM_START);
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(BOOTROM_FROM_NAND)) {
            receivedln(BOOTROM_FROM_NAND);
            updateBootFromLbl("NAND");
        }
        if (temp.contains(BOOTROM_FROM_EMMC)) {
            receivedln(BOOTROM_FROM_EMMC);
            updateBootFromLbl("eMMC");
        }
        if (temp.contains(BOOTROM_FROM_SD)) {
            receivedln(BOOTROM_FROM_SD);
            updateBootFromLbl("SD");
        }
        if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
            receivedln(BOOTROM_READ_EMMC_ERROR);
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(BOOTROM_READ_SD_ERROR)) {
            receivedln(BOOTROM_READ_SD_ERROR);
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    protected void readBootromAndDDrNAck(final String temp) {
        // DDR_INIT turns red and is repainted at once, then the training text is parsed.
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.abnormal.ordinal());
            if (getLightView() != null) {
                updateLightColor(getLightView().getDdrInitLbl(),
                        lightCurrentStateMap.get(Light_E.DDR_INIT.name()).intValue());
            }

            readDdrTrainingInfo(temp);
        }
    }

    protected void readBootromAndDDrAck(final String temp) {
        if (UnknownDevice.isOpenLightDebug()) {
            // DDR_INIT turns green before the training text is parsed.
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.normal.ordinal());

            if (lightView != null) {
                updateLightColor(lightView.getDdrInitLbl(),
                        lightCurrentStateMap.get(Light_E.DDR_INIT.name()).intValue());
            }

            readDdrTrainingInfo(temp);
        }

    }

    protected void readDdrTrainingInfo(final String temp) {
        // Needs DDR_TRAINING in the map (see initLightState). Failure markers may set it red, and
        // any state other than red becomes green, so a red state from an earlier call stays red
        // even when later text is clean. Empty or (OK) text sets it green outright.
        if (temp.length() > 0 && !temp.equalsIgnoreCase("(OK)")) {
            boolean supportBurnByLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting())
                    .isSupportBurnByLibBootrom();
            if (supportBurnByLibBootrom) {
                supportLibBootrom(temp);
            } else {
                notSupportLibBootrom(temp);
            }
            if (lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()).intValue() != Light_State_E.abnormal.ordinal()) {
                lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
            }
        } else {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
        }
        updateLightState();
    }

    public static void notSupportLibBootrom(String temp) {

        if (temp.contains(DDRTRINING_SWL)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDRTRINING_SGA)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDRTRINING_HGA)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDRTRINING_HRD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDRTRINING_SRD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDRTRINING_SWD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDRTRINING_DDR_FAILED)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }

        if (temp.contains(DDR_DDRE)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_DDRTR) && temp.contains(DDR_Err)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
    }

    public static void supportLibBootrom(String temp) {
        // Library-bootrom counterpart: any *_ERR marker or DDRE sets DDR_TRAINING red.
        if (temp.contains(DDR_WL_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_HWG_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_GATE_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_DDRT_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_HWRD_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_MPR_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_DATAEYE_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }

        if (temp.contains(DDR_DDRE)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
    }

    protected void outDdrTrainingInfo(final String temp) {
        // Checks the same markers as the two methods above without touching the lights, and echoes
        // the whole text through received only when a failure marker is found.
        if (temp.length() > 0 && !temp.equalsIgnoreCase("(OK)")) {
            boolean isddrSuccess = true;
            boolean supportBurnByLibBootrom = ((UnknownDevice) burner
                    .getBurnContext().getDeviceSetting())
.isSupportBurnByLibBootrom();
            if (supportBurnByLibBootrom) {
                if (temp.contains(DDR_WL_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_HWG_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_GATE_ERR)) {
                    isddrSuccess = false;
                 }

                if (temp.contains(DDR_DDRT_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_HWRD_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_MPR_ERR)) {
                    isddrSuccess = false;
                }

                if (temp.contains(DDR_DATAEYE_ERR)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_DDRE)) {
                    isddrSuccess = false;
                }

            } else {
                if (temp.contains(DDRTRINING_SWL)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_SGA)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_HGA)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_HRD)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_SRD)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_SWD)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDRTRINING_DDR_FAILED)) {
                    isddrSuccess = false;
                }

                if (temp.contains(DDR_DDRE)) {
                    isddrSuccess = false;
                }
                if (temp.contains(DDR_DDRTR) && temp.contains(DDR_Err)) {
                    isddrSuccess = false;
                }
            }

            if (!isddrSuccess) {
                received(temp);
            }
        }
    }

    /**
     * Updates the light states from the fastboot start-up output.
     *
     * @param temp
     */
    protected static void readBootInfo(String temp) {
        // Empty text changes nothing. FLASH_AND_IMAGE_MATCH is decided in steps, and the eMMC step
        // can override the NAND step. Boot Media: EMMC with the nand controller text and "MMC/SD
        // Card:" is first set red, since NAND is present while booting from eMMC, then set normal
        // by the eMMC step. The download-process text marks a flash yellow only when neither its
        // present nor its absent marker is there.
        if (temp.length() > 0) {
            if (temp.contains(FASTBOOT_START)) {
                lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());
                lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.normal.ordinal());
            }

            if (temp.contains(FASTBOOT_NO_CURRENT_START)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
            } else {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
            }

            // Stored statically even when null, replacing the value from an earlier call.
            fastbootFromFlash = getBootFrom(temp);
            if (temp.contains(FASTBOOT_NO_NAND_FLASH)) {
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
                if (fastbootFromFlash != null) {
                    if (fastbootFromFlash.equalsIgnoreCase("nand")) {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                                Light_State_E.abnormal.ordinal());
                    } else {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                    }
                }
            }
            else if (temp.contains(FASTBOOT_HAVE_NAND_FLASH_MFC) || temp.contains(FASTBOOT_HAVE_NAND_FLASH_OTHER)) {
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.normal.ordinal());
                if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("emmc")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                }

            }
            else if (temp.contains("start download process.")) {
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
            }
            if (temp.contains(FASTBOOT_NO_EMMC_FLASH)) {
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
                if (fastbootFromFlash != null) {
                    if (fastbootFromFlash.equalsIgnoreCase("emmc")) {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                                Light_State_E.abnormal.ordinal());
                    } else {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                    }
                }
            } else if (temp.contains(FASTBOOT_HAVE_EMMC_FLASH)) {
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.normal.ordinal());
                if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("nand")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                }
            } else if (temp.contains("start download process.")) {
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
            }

            updateLightState();
        }
    }

    /**
     * Pushes all current light states to the light view.
     */
    protected static void updateLightState() {
        // Paints eleven lights, all but TFTP, each through its own blocking syncExec; every one of
        // those keys must already be in the map.
        if (ToolUtils.isCmdLine()) {
            return;
        }
        if (getLightView() != null) {
            updateLightColor(getLightView().getSerialLbl(),
                    lightCurrentStateMap.get(Light_E.SERIAL.name()).intValue());
            updateLightColor(getLightView().getCpuLbl(),
                    lightCurrentStateMap.get(Light_E.CPU.name()).intValue());
            updateLightColor(getLightView().getBootromLbl(),
                    lightCurrentStateMap.get(Light_E.BOOTROM.name()).intValue());
            updateLightColor(getLightView().getReadEmmcLbl(),
                    lightCurrentStateMap.get(Light_E.READ_EMMC.name()).intValue());
            updateLightColor(getLightView().getReadSDLbl(),
                    lightCurrentStateMap.get(Light_E.READ_SD.name()).intValue());
            updateLightColor(getLightView().getDdrInitLbl(),
                    lightCurrentStateMap.get(Light_E.DDR_INIT.name()).intValue());
            updateLightColor(getLightView().getDdrTrainingLbl(),
                    lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()).intValue());
            updateLightColor(getLightView().getFastbootStartLbl(),
                    lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()).intValue());
            updateLightColor(getLightView().getFlashTypeMatchLbl(),
                    lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()).intValue());
            updateLightColor(getLightView().getEmmcFlash(),
                    lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()).intValue());
            updateLightColor(getLightView().getNandFlash(),
                    lightCurrentStateMap.get(Light_E.FLASH_NAND.name()).intValue());
        }
    }

    protected static void updateSerialLightToError() {
        // The command line and runs without light debugging leave the map and the view unchanged.
        if (ToolUtils.isCmdLine()) {
            return;
        }
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());
            if (getLightView() != null) {
                updateLightColor(getLightView().getSerialLbl(),
                        lightCurrentStateMap.get(Light_E.SERIAL.name()).intValue());
            }
        }
    }

    protected static void updateSerialLightToRight() {
        if (ToolUtils.isCmdLine()) {
            return;
        }
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.normal.ordinal());
            if (getLightView() != null) {
                updateLightColor(getLightView().getSerialLbl(),
                        lightCurrentStateMap.get(Light_E.SERIAL.name()).intValue());
            }
        }
    }

    protected void initLightState() {
        // Requires the static view to be a LightView. It sets all twelve lights to init (white)
        // and paints each one, TFTP included. It does nothing on the command line or without the
        // view, leaving the map as it was.
        if (ToolUtils.isCmdLine()) {
            return;
        }
        if (view != null && view instanceof LightView) {
            LightView lightView = (LightView) view;
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.init.ordinal());
            lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.init.ordinal());

            updateLightColor(lightView.getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()).intValue());
            updateLightColor(lightView.getCpuLbl(), lightCurrentStateMap.get(Light_E.CPU.name()).intValue());
            updateLightColor(lightView.getBootromLbl(), lightCurrentStateMap.get(Light_E.BOOTROM.name()).intValue());
            updateLightColor(lightView.getReadEmmcLbl(),
                    lightCurrentStateMap.get(Light_E.READ_EMMC.name()).intValue());
            updateLightColor(lightView.getReadSDLbl(),
                    lightCurrentStateMap.get(Light_E.READ_SD.name()).intValue());
            updateLightColor(lightView.getDdrInitLbl(),
                    lightCurrentStateMap.get(Light_E.DDR_INIT.name()).intValue());
            updateLightColor(lightView.getDdrTrainingLbl(),
                    lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()).intValue());
            updateLightColor(lightView.getFastbootStartLbl(),
                    lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()).intValue());
            updateLightColor(lightView.getFlashTypeMatchLbl(),
                    lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()).intValue());
            updateLightColor(lightView.getEmmcFlash(),
                    lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()).intValue());
            updateLightColor(lightView.getNandFlash(),
                    lightCurrentStateMap.get(Light_E.FLASH_NAND.name()).intValue());

            // The TFTP light is painted here because updateLightState leaves it out.
            updateLightColor(lightView.getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()).intValue());
        }
    }

    protected static void setDdrCheckSerialReceive(String debugInfo) {
        // Keeps only chunks that mention PHY and are shorter than 30000 characters; the limit
        // applies to each chunk, not to the buffer total.
        if (debugInfo == null || !debugInfo.contains("PHY")) {
            return;
        }
        if (debugInfo.length() < 30000) {
            ddrCheckSerialRecvBuffer.append(debugInfo);
        }
    }

    protected static void updateBootFromLbl(final String bootFromFlash) {
        // Returns on the command line; otherwise it sets the Boot From label on the display
        // thread, blocks until that is done, and lays out the composite again.
        if (ToolUtils.isCmdLine()) {
            return;
        }
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if (getLightView() == null) {
                    return;
                }
                getLightView().getBootFromLbl().setText(Messages.LightView_BootFrom + " " + bootFromFlash);
                getLightView().getBootFromLbl().redraw();
                getLightView().getComposite().layout();
            }
        });
    }

    protected void updateCaTypeLbl(final String caType) {
        // Checks the composite for disposal before layout; the label itself is only checked for
        // null.
        if (ToolUtils.isCmdLine()) {
            return;
        }
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if (getLightView() == null) {
                    return;
                }
                if (getLightView().getCaTypeLbl() != null) {
                    getLightView().getCaTypeLbl().setText(Messages.LightView_CAType + " " + caType);
                    getLightView().getCaTypeLbl().redraw();
                }
                if (getLightView().getComposite() == null
                        || getLightView().getComposite().isDisposed()) {
                    return;
                }
                getLightView().getComposite().layout();
            }
        });
    }

    protected static void updateLightColor(final ImageHyperlink imageHyperlink, final int lightState) {
        // Maps Light_State_E ordinals to icons: 0 white, 1 green, 2 red, 3 yellow, and anything
        // else white. syncExec blocks the worker until the display thread has set the image.
        if (ToolUtils.isCmdLine()) {
            return;
        }
        switch (lightState) {
        case 0:
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    imageHyperlink.setImage(Activator.getImage("icons/white_light.png"));
                    imageHyperlink.redraw();
                }
            });
            break;
        case 1:
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    imageHyperlink.setImage(Activator.getImage("icons/green_light.png"));
                    imageHyperlink.redraw();
                }
            });
            break;
        case 2:
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    imageHyperlink.setImage(Activator.getImage("icons/red_light.png"));
                    imageHyperlink.redraw();
                }
            });
            break;
        case 3:
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    imageHyperlink.setImage(Activator.getImage("icons/yellow_light.png"));
                    imageHyperlink.redraw();
                }
            });
            break;
        default:
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    imageHyperlink.setImage(Activator.getImage("icons/white_light.png"));
                    imageHyperlink.redraw();
                }
            });
            break;
        }
    }

    protected boolean isPage() {
        // True only for an UnknownDevice whose NAND alignment type is PAGE, ignoring case; any
        // other device or a null type gives false.
        if (burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
            UnknownDevice unknownDevice = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
            String nandAlignmentType = unknownDevice.getNandAlignmentType();
            if (nandAlignmentType != null) {
                if (nandAlignmentType.equalsIgnoreCase("PAGE")) {
                    return true;
                }
            }
        }
        return false;
      }

    protected void registerJnaFunction(IProgressMonitor uimonitor, int totalWork) {
        // Creates the native-library worker for the transport, with a sub-monitor of totalWork
        // units. The JTAG ways also register print and cancel callbacks. UsbAndSerial and
        // non-nude-capable USB ways create a USB worker with no callbacks, and the remaining
        // USBBootrom and USBNonNude ways create a bootrom worker and register its callbacks. The
        // first matching branch wins, and other ways get nothing.
        SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", totalWork);
        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        if (ToolUtils.isJTagTransferMode(burner.getBurnContext().getTransferWay())) {
            new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor);
            LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
            LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
        } else if (transferWay == TransferWay.UsbAndSerial
                || FastbootView.isSupportUsbNonNude(transferWay)) {
            new CallLibUSBWorker(frameSetting, burner, subProgressMonitor);
        } else if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
            LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
            LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
        }
    }

    public FlashType getFlashType() {
        return flashType;
    }

    public void setFlashType(FlashType flashType) {
        this.flashType = flashType;
    }

    public static InputStream getSOCKET_IN() {
        return SOCKET_IN;
    }

    /**
     * The socket streams are static, so setting them switches every worker to the new connection.
     */
    public static void setSOCKET_IN(InputStream sOCKET_IN) {
        SOCKET_IN = sOCKET_IN;
    }

    public static OutputStream getSOCKET_OUT() {
        return SOCKET_OUT;
    }

    public static void setSOCKET_OUT(OutputStream sOCKET_OUT) {
        SOCKET_OUT = sOCKET_OUT;
    }

    public static IFastbootProgressMonitor getMonitor() {
        return monitor;
    }

    public static void setMonitor(IFastbootProgressMonitor monitor) {
        AbstractBurnerWorker.monitor = monitor;
    }

    public static LightView getLightView() {
        return lightView;
    }

    public static void setLightView(LightView lightView) {
        AbstractBurnerWorker.lightView = lightView;
    }

    public long getSpiBlockSize() {
        return spiBlockSize;
    }

    public void setSpiBlockSize(long spiBlockSize) {
        this.spiBlockSize = spiBlockSize;
    }

    public long getNandBlockSize() {
        return nandBlockSize;
    }

    public void setNandBlockSize(long nandBlockSize) {
        this.nandBlockSize = nandBlockSize;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public String getStrNandInfo() {
        return strNandInfo;
    }

    public void setStrNandInfo(String strNandInfo) {
        this.strNandInfo = strNandInfo;
    }

    public static IViewPart getView() {
        return view;
    }

    public static void setView(IViewPart view) {
        AbstractBurnerWorker.view = view;
    }

    /**
     * Opens a Java socket to the serial server, publishes its streams statically and logs in over
     * it. Open errors, including a port such as abc that is not a number, are only logged. The
     * login result then decides whether the socket or null is returned.
     */
    public Socket createSocketConnection(String serialServerIp, String serialPort) {
        try {
            if (serialServerIp == null) {
                Log.errorln(Messages.MESSAGE_SERIALSERVER_IP_ERROR);
                return null;
            }

            if (serialPort == null) {
                Log.errorln(Messages.MESSAGE_NUMBERFORMAT_EXCEPTION);
                return null;
            }
            socket = new Socket(serialServerIp, Integer.parseInt(serialPort));
            setSOCKET_IN(socket.getInputStream());
            setSOCKET_OUT(socket.getOutputStream());
        } catch (NumberFormatException e) {
            Log.errorln(Messages.MESSAGE_NUMBERFORMAT_EXCEPTION);
        } catch (UnknownHostException e) {
            Log.errorln(Messages.MESSAGE_UNKNOWHOST_EXCEPTION);
        } catch (IOException e) {
            Log.errorln(Messages.IO_EXCEPTION);
        }

        // true selects the Java socket streams for the login exchange.
        boolean sendUserNameAndPassWord = sendUserNameAndPassWord(burner.getBurnContext().getBoardConfig(), true);
        if (!sendUserNameAndPassWord) {
            return null;
        }

        return socket;
    }
    /**
     * Sends the reset command, except for series 7, 2 and 0 chips on a JTAG transfer.
     *
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
     public void sendResetCommand() throws IOException, ReceiveTimeOutException {
         // Series 7, 2 and 0 chips on a JTAG way get no reset. Everything else sends reset through
         // sendCommandNoReturnValue, which does not wait for a reply.
         TransferWay curTransferWay = burner.getBurnContext().getTransferWay();

         boolean isResetJtag = (FastbootView.isChipBranchSeries7()
                 || FastbootView.isChipBranchSeries2()
                 || FastbootView.isChipBranchSeries0())
                 && (curTransferWay == TransferWay.JTAG
                 || curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
         if (!isResetJtag) {
             String resetCommand = "reset";
            sendCommandNoReturnValue(resetCommand);
        }
    }

    protected boolean usbStart(TransferWay transferWay) throws ReceiveTimeOutException, IOException {
        // The base version starts nothing and reports false.
        return false;
    }

    public boolean burnByUsbNonNude() {
        // Retries opening the device with the configured VID, PID and device number for up to 60
        // s, with no pause between tries. On success the DDR init address is read through the USB
        // handle and stored when frameSetting is a UDFrameSetting.
        infoln("wait usb devices");
        long startTime = System.currentTimeMillis();
        boolean isOpenUsbSuccess = false;
        while (System.currentTimeMillis() - startTime < 60000) {
            isOpenUsbSuccess = CallLibBootromWorker.openUsbDevice(UnknownDevice.getUsbVid(), UnknownDevice.getUsbPid(),
                    BurnConfig.getUsbDeviceNumber());
            if (isOpenUsbSuccess) {
                infoln("Open USB successfully");
                break;
            }
        }
        if (!isOpenUsbSuccess) {
            infoln("timeout error Open USB failed.");
            return false;
        }
        if (frameSetting instanceof UDFrameSetting) {
            ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(
                    CallLibBootromWorker.getBootDdrAddr(CallLibBootromWorker.getUsbFd()));
        }
        return true;
    }

    protected static void setSkipBadBlockReceive(String printInfo) {
        // Keeps only chunks containing SKIP_BAD_BLOCK; null is ignored.
        if (printInfo == null || !printInfo.contains(SKIP_BAD_BLOCK)) {
            return;
        }
        skipBadBlockRecvBuffer.append(printInfo);
    }

    protected static void setErrorReceive(String printInfo) {
        // Keeps only chunks containing ERROR_INFO, which printErrorLog later checks for.
        if (printInfo == null || !printInfo.contains(ERROR_INFO)) {
            return;
        }
        errorRecvBuffer.append(printInfo);
    }

    /**
     * Prints the serial port connection result.
     * @param success
     */
    public void printBurnLog(boolean success, String portName) {
        // The delay is shown in whole seconds by integer division: 3000 ms shows 3 and 1500 ms
        // shows 1.
        if (success) {
            infoln("\n" + NLS.bind(Messages.PartitionBurner_SerialPort_Connection_Success, "'" + portName + "'"));
            infoln("****************************************************************************");
            infoln("* " + NLS.bind(Messages.serialPortWaitTimeOut, BurnConfig.getBeforeBurningDelayTime() / 1000) + "              *");
            infoln("****************************************************************************\n");
        } else {
            infoln("\n" + NLS.bind(Messages.PartitionBurner_SerialPort_Connection_Failed, "'" + portName + "'"));
            infoln("****************************************************************************");
            infoln("* " + NLS.bind(Messages.PartitionBurner_SerialPort_Connection_Failed_tip, "'" + portName + "'") + "     *");
            infoln("****************************************************************************\n");
        }
    }

    /**
     * Prints the connection-success tip unless a connect failure has been received.
     *
     * @param workName
     */
    public void printErrorLog(String workName) {
        // Reads the COM port from the local config and prints nothing once setErrorReceive has
        // collected a connect failure text.
        String portName = burner.getBurnContext().getLocalConfig().getComPort();
        if (errorRecvBuffer.toString().indexOf(ERROR_INFO) == -1) {
            infoln("\n" + NLS.bind(Messages.PartitionBurner_SerialPort_Connectioned_Success, "'" + portName + "'"));
            infoln("****************************************************************************");
            infoln(NLS.bind(Messages.PartitionBurner_SerialPort_Connection_BurnError_Tip, workName));
            infoln("****************************************************************************\n");
        }
    }
}
