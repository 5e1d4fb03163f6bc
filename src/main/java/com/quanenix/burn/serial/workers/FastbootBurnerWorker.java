/*
 * Puts a boot image or programmer onto a board and then burns the boot into its flash. It drives
 * native bootrom, JTAG, USB, UDP, I2C and serial transfer libraries, then sends text commands to
 * the boot once it runs. burn is the main path: it picks a download route from the context's
 * transfer way, reads the boot's version, boot mode and block size, and hands block-aligned erase
 * and write lengths to bootBurn. The programmerDownload overloads choose which file runs first,
 * and the downloadBootAgain overloads resend the boot by TFTP, JTAG, USB, UDP or serial once
 * something is running. Methods share the static tempFileDivisionSize, the CA flag set by
 * burnByLibBootrom, the start log captured by waitBootRunCA and the configs taken from the burner
 * at construction; a CallLibBootromWorker is created and its callbacks registered before each
 * bootrom library call.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.analysis.TimeLogger;
import com.quanenix.burn.commands.CrcCommand;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.commands.INFOCommand;
import com.quanenix.burn.commands.MmcPartCommand;
import com.quanenix.burn.commands.NetCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.SerialCommand;
import com.quanenix.burn.commands.TFTPCommand;
import com.quanenix.burn.commands.UnZipCommand;
import com.quanenix.burn.commands.WriteCommand;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.JTAG_STATUS;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.devices.IAddressBurner;
import com.quanenix.burn.model.devices.IBootBurner;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.BufferedRandomAccessFile;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.GZipUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.quanenix.tftp.prefences.TFTPPreferences;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Worker holding one burn session for a single burner. Its methods block, and many of them report
 * failure by logging through returnError or warningln and returning false rather than by throwing.
 */
public class FastbootBurnerWorker extends AbstractBurnerWorker implements Modem {
    static final int TIMEOUT_XMODEM_EOT = 30000;
    static String msg_FailedToPrepareFile = "Failed to prepare File!";
    /**
     * Logged as a warning by burn and by the naked I2C burn when the version query fails;
     * initBoard reports its own text instead.
     */
    static String msg_FailedToLoadVersion = "Failed to load version info!";
    static String msg_BootBurnedSuccessfully = "Boot burned successfully.";

    /**
     * Static, so the value stored by one worker's getTempFileDivisionSize moves the unzip address
     * that every worker computes; it stays 0 until that method runs.
     */
    private static long tempFileDivisionSize = 0;
    protected static final String BLOCK_MARKED_BAD = "WARNING: block is marked as bad";

    /**
     * Set by loadVersionInfo, which stores an empty string for USB ways and the parsed text
     * otherwise; initBoard clears it first, so a failed load leaves null.
     */
    protected String version;
    protected BoardConfig boardConfig;
    protected LocalConfig localConfig;
    /**
     * Raw DDR free-info reply kept by startFastbootUdpTransferWay; the free size and the base
     * address are both parsed from it.
     */
    protected String udpDdrFreeSizeStr;
    /**
     * Whole receive buffer saved by waitBootRunCA once the start phrase appears; getBlockSize
     * parses it on CA platforms when the info command fails.
     */
    String ubootStartLog;
    protected static final int OUTPUT_PARAM_SIZE = 1;
    /**
     * Deadline of the waitBootRunCA polling loop, in milliseconds.
     */
    protected static final int TIMEMS = 10000;
    /**
     * Evaluates to 256 and is compared with the low 16 bits of a JTAG library error code to detect
     * a user cancel.
     */
    private static final int CANCEL_CODE = (64 * 4);
    /**
     * Indicate the prepared to write data
     */
    public static final String WRITEBEFORE = "writeBefore";
    /**
     * Indicate the ready to completed write data
     */
    public static final String WRITEAFTER = "writeAfter";
    /**
     * Matched case-insensitively against partition names by getNeedDownLoadSBL and getSBLFile.
     */
    private static final String PARTITION_SBL = "sbl";
    protected TimeLogger burnBootTimeLogger = new TimeLogger();
    /**
     * Brackets only the TFTP download command in tftpAndCheckCRC; the CRC round trip that may
     * follow is timed by crcLogger.
     */
    protected TimeLogger tftpTimeLogger = new TimeLogger();
    protected TimeLogger burnTimeLogger = new TimeLogger();
    protected TimeLogger waitZipTimeLogger = new TimeLogger();
    protected TimeLogger zipAndPageTimeLogger = new TimeLogger();
    protected TimeLogger unZipTimeLogger = new TimeLogger();
    protected TimeLogger eraseTimeLogger = new TimeLogger();
    protected TimeLogger spellingSparseFileLogger = new TimeLogger();
    protected TimeLogger crcLogger = new TimeLogger();
    protected TimeLogger i2cTimeLogger = new TimeLogger();
    protected TimeLogger flashTimeLogger = new TimeLogger();
    protected TimeLogger resetTimeLogger = new TimeLogger();

    /**
     * Upper bound on the attempts made by the TFTP CRC retry loop and by the JTAG CRC retry loop.
     */
    protected static final int TFTP_MAX_RETURN_COUNT = 3;

    /**
     * A null burner leaves both configs null. Most methods read the burner's context, so they need
     * a non-null burner.
     */
    public FastbootBurnerWorker(IFrameSetting frameSetting, IBurner burner) {
        super(frameSetting);
        this.burner = burner;
        if (burner != null) {
            BurnContext burnContext = burner.getBurnContext();
            localConfig = burnContext.getLocalConfig();
            boardConfig = burnContext.getBoardConfig();
        }
    }

    /**
     * <p>
     * Independent to burn mac address.
     * </p>
     * <p>
     * blocked;
     * </p>
     */
    public boolean burnMac(IProgressMonitor uimonitor, FlashType flashType, String filePath) throws IOException, ReceiveTimeOutException {
        // Sets only the client MAC on a running boot and resets it; nothing is written to flash.
        try {
            setProgressMonitor(uimonitor);
            uimonitor.beginTask("", 100);
            registerJnaFunction(uimonitor, 100);
            FastbootEvent event = getMonitor().getEvent();
            event.init(EventType.BURN);
            setFlashType(flashType);
            // Only an AbstractBurner whose device setting is an UnknownDevice may take this path.
            // Any other burner gets false before anything is downloaded, although the event has
            // already been initialised as a burn and the flash type set.
            if (!(burner instanceof AbstractBurner && burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice)) {
                return false;
            }
            // Runs the boot from filePath through the route that bootDownload(SubMonitor, String)
            // selects, using 86 of the 100 progress units.
            boolean isBootSucess = bootDownload(SubMonitor.convert(uimonitor, "", 86), filePath);
            if (!isBootSucess) {
                return false;
            }

            // The MAC comes from the board config cached at construction. Only the result of this
            // command decides success.
            NetCommand mac = NetCommand.setClientMAC(getBoardConfig().getMac());
            if (!sendCommand(mac)) {
                return false;
            } else {
                // saveenv keeps the new MAC in the boot's environment across the reset that
                // follows; neither the saveenv result nor any reply to the reset is checked.
                sendCommand("saveenv");
                sendCommandNoReturnValue("reset");
            }
            event.setSuccess(true);
            infoln(msg_BootBurnedSuccessfully);
        } finally {
            // done runs on every exit, including the early false returns above.
            uimonitor.done();
        }
        return true;
    }

    /**
     * <p>
     * blocked;
     * </p>
     */
    public boolean burn(IProgressMonitor uimonitor, FlashType flashType, String filePath) throws IOException, ReceiveTimeOutException { // blocked;
        // Usage statistics and version debug info are logged only when running with the GUI, never
        // from the command line.
        if (!ToolUtils.isCmdLine()) {
            ToolStatistics.INSTANCE.logUsage("BurnTool", "Burn By Fastboot", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
            ToolStatistics.INSTANCE.logToolInUse("BurnTool");
            String versionInfo = getVersionInfo("Burn By Fastboot");
            CallLibJTAGWorker.printDebugInfo(versionInfo);
        }
        try {
            setProgressMonitor(uimonitor);
            uimonitor.beginTask("", 100);
            // registerJnaFunction is called on the whole 100-unit monitor before any transfer way
            // is chosen, so every route below runs after it.
            registerJnaFunction(uimonitor, 100);
            FastbootEvent event = getMonitor().getEvent();
            event.init(EventType.BURN);
            setFlashType(flashType);
            boolean result;
            TransferWay transferWay = burner.getBurnContext().getTransferWay();
            File file = new File(filePath);
            // Compressed UART route. initBoard brings up the boot or programmer without a file,
            // and the division size read from free DDR later separates the compressed download
            // from the address it is unzipped to.
            if (transferWay == TransferWay.Uart2Compress) {
                uimonitor.setTaskName("Init Board");
                ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
                hasFlashTypes.add(flashType);
                result = initBoard(hasFlashTypes);
                if (!result) {
                    return false;
                }
                // The returned size is ignored here; what matters is that it is stored in the
                // static tempFileDivisionSize, which unzipAddr and bootBurn read.
                getTempFileDivisionSize(transferWay);
            } else if (transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom) {
                result = burnSinglePartByI2c(uimonitor, file, "0", flashType, true, ChipID.chip0);
                if (result) {
                    event.setSuccess(true);
                    uimonitor.done();
                    return true;
                } else {
                    return false;
                }
            } else if (transferWay == TransferWay.USBNonNude) {
                result = bootromByNonNude(uimonitor);
                if (!result) {
                    return false;
                }

                result = downloadBootByUSB(uimonitor, file, transferWay);
                if (!result)
                    return false;
            } else {
                if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                    result = programmerDownload(SubMonitor.convert(uimonitor, "", 86), filePath, ((AbstractBurner) burner).getProgrammerFile(), null);
                    if (!result) {
                        returnError("Failed to download fastboot!");
                        return false;
                    }
                } else {
                    if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
                        result = bootDownload(SubMonitor.convert(uimonitor, "", 86), filePath);
                        if (!result) {
                            return false;
                        }
                    } else {
                        result = programmerDownload(SubMonitor.convert(uimonitor, "", 86), filePath, ((AbstractBurner) burner).getProgrammerFile(), null);
                        if (!result) {
                            return false;
                        }
                    }
                }
            }
            // A DDR target is only run, never burned. After a two second pause, the buffered
            // serial text plus the current reply are echoed, and success is reported without
            // touching flash.
            if (flashType == FlashType.ddr) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    warningln("Error occurs while waiting DDR run.");
                    return false;
                }
                received(serialRecvBuf + getCurReceived());
                event.setSuccess(true);
                uimonitor.done();
                deleteContent(usbsReceived);
                return true;
            }
            // The unzip address is the start address plus the division size, in bare lowercase
            // hex. For example, a start of 0x1000000 and a division size of 0x2000000 give
            // "3000000".
            String unzipAddr = Long.toHexString(tempFileDivisionSize + getHexStartAddressForInt());
            if (burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
                // The file is copied, gzipped and sent by serial to the start address. Both
                // temporary files are removed whether or not the transfer succeeded.
                File partFile = copyComFileToToolPath(uimonitor, file);
                if (partFile == null) {
                    return false;
                }
                File compressFile = GZipUtils.compress(uimonitor, partFile, false, true);
                if (compressFile == null) {
                    returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
                    return false;
                }
                result = downloadFileSerial(SubMonitor.convert(uimonitor, "", 86), compressFile, false);

                if (compressFile.exists()) {
                    FileUtils.deleteFile(compressFile);
                }
                if (partFile.exists()) {
                    FileUtils.deleteFile(partFile);
                }
                if (burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {

                    // The boot then unzips from the start address to unzipAddr, with a timeout
                    // derived from the division size.
                    UnZipCommand unZipCommand = UnZipCommand.unzip(getHexStartAddress(), unzipAddr);
                    // A failed serial download short-circuits the &&, so the unzip command is
                    // never sent.
                    result = result && sendCommand(unZipCommand.toString(), unZipCommand.calculateTimeOut(Long.toHexString(tempFileDivisionSize)));
                    if (!result) {
                        return false;
                    }
                }
                if (flashType == FlashType.ddr) {
                    // You can use this command to run the DDR init
                    sendCommandNoReturnValue("go " + unzipAddr);
                }
            }
            uimonitor.setTaskName("Loading Info");
            // Asks the running boot for its version text; USB routes skip the query and count as
            // loaded.
            boolean loadSuccess = loadVersionInfo(transferWay);
            if (!loadSuccess) {
                warningln(msg_FailedToLoadVersion);
                return false;
            }
            // The mode the boot reports must match the requested flash type. A null mode (no
            // reply, or no recognised word) is accepted rather than treated as a mismatch.
            FlashType loadBootMode = loadBootMode();
            if (flashType != loadBootMode && loadBootMode != null) {
                returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, loadBootMode.name()));
                return false;
            }
            uimonitor.worked(1);

            uimonitor.setTaskName("Burning Boot");

            // isFastboot true makes NAND return its full block size even in page mode. A result of
            // 0 means the size could not be determined, and the burn stops.
            long blockSize = getBlockSize(flashType, ChipID.chip0, true);
            if (blockSize == 0) {
                String error = "Failed to load blocksize for " + flashType.name();
                returnError(error);
                return false;
            }
            long fileSize = file.length();
            // The erase length is rounded up to whole blocks. A 300000-byte file with 131072-byte
            // blocks gives 300000 / 131072 = 2, so 3 blocks = 393216 bytes (0x60000).
            long eraseLength = fileSize;
            if (eraseLength % blockSize != 0) {
                eraseLength = (eraseLength / blockSize + 1) * blockSize;
            }
            // For eMMC the write length becomes a block count instead of a byte count, so it can
            // differ from eraseLength in unit as well as in value.
            long writeLength = getWriteLength(flashType, blockSize, fileSize);

            // Both lengths are passed as bare hex strings. On eMMC and UFS, bootBurn uses the
            // erase length only as the fallback when the write length is null.
            result = bootBurn(SubMonitor.convert(uimonitor, "", 12), flashType, Long.toHexString(eraseLength), Long.toHexString(writeLength), ChipID.chip0);
            if (!result) {
                returnError("Failed to burn boot.");
                return false;
            }
            // Judge if the chip is series 2 or series 0.
            TransferWay curTransferWay = burner.getBurnContext().getTransferWay();
            boolean isResetJtag = (FastbootView.isChipBranchSeries2() || FastbootView.isChipBranchSeries0())
                    && (curTransferWay == TransferWay.JTAG || curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
            // series 2 and series 0 boards burned by JTAG are not reset here.
            if (!isResetJtag) {
                // Sent without waiting for any reply, so success does not depend on the board
                // actually restarting.
                sendCommandNoReturnValue("reset");
            }
            event.setSuccess(true);
            infoln(msg_BootBurnedSuccessfully);
        } finally {
            // The CRC16 of the source file is printed on every exit from the try, failures
            // included.
            File file = new File(filePath);
            printCrcValue(file);
            uimonitor.done();
        }

        return true;
    }

    /**
     * Sends the file to the integer start address over the bootrom library's UDP descriptor. The
     * native call blocks, so progress moves in a single 100-unit step after it returns.
     */
    protected boolean downloadBootByUDP(IProgressMonitor uimonitor, File file) {
        StringBuilder sendCommand = new StringBuilder("\nSend command");
        infoln(sendCommand + ":\tDownloading File : " + file.getName());
        SubMonitor subProgress = SubMonitor.convert(uimonitor, "", 100);

        boolean result = CallLibBootromWorker.downloadData(CallLibBootromWorker.getUdpFd(), file.getPath(), getHexStartAddressForInt());
        subProgress.worked(100);
        if (!result) {
            returnError(Messages.ERROR_INFO_UDP_DOWNLOAD_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Downloads the boot file over USB.
     */
    protected boolean downloadBootByUSB(IProgressMonitor uimonitor, File file, TransferWay transferWay) {
        // USB counterpart of downloadBootByUDP: one blocking library call, progress in a single
        // step, and a USB-specific error message on failure.
        infoln("\nSend command:\tDownloading File : " + file.getName());
        SubMonitor subProgress = SubMonitor.convert(uimonitor, "", 100);

        boolean result = CallLibUSBWorker.downloadFileByUsb(file, getHexStartAddressForInt(), transferWay);
        subProgress.worked(100);
        if (!result) {
            returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
            return false;
        }
        return true;
    }

    /**
     * <p>
     * Blocked;
     * </p>
     */
    public boolean bootBurn(SubMonitor subProgressMonitor, FlashType flashType, String eraseLength, String writeLength, ChipID chipID) throws IOException, ReceiveTimeOutException {
        // Builds the flash command list for the boot and sends it in order, stopping at the first
        // command that fails. On raw flash, erase and write start at offset 0x0.
        String address = "0x0".toString();
        // A null write length falls back to the erase length.
        if (writeLength == null) {
            writeLength = eraseLength;
        }
        // The source in DDR is normally the download start address. The compressed UART route
        // reads from the unzip address instead, where the decompressed image was placed.
        String hexStartAddress = getHexStartAddress();
        String unzipAddr = Long.toHexString(tempFileDivisionSize + getHexStartAddressForInt());
        if (burner.getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
            hexStartAddress = unzipAddr;
        }
        FlashType flash = flashType;
        List<SerialCommand> commands = new ArrayList<SerialCommand>();
        if (flash == FlashType.emmc || flash == FlashType.ufs) { // emmc ufs command has different with the other
                                                                 // flashType
            commands.clear();
            // MmcPartCommand adds the commands keyed by WRITEBEFORE here and those keyed by
            // WRITEAFTER after the write, so the write stays between them.
            MmcPartCommand.addMmcPartConfCommand(WRITEBEFORE, commands, flash, burner);
            int commandType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcWriteCmdType();
            int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
            // On platforms other than NonCA with a non-zero write command type, emmcType 2 uses
            // the combined eMMC/UFS write, 3 the generic eMMC write with argument "1", and any
            // other value the boot-specific write. NonCA, or a type of 0, only separates 2 from
            // the rest.
            if (burner.getBurnContext().getPlatformType() != PlatformType.NonCA && commandType != 0) {
                if (emmcType == 2) {
                    commands.add(WriteCommand.writeEmmcOrUfs(flashType, hexStartAddress, "0", writeLength, burner));
                } else if (emmcType == 3) {
                    commands.add(WriteCommand.writeeMMC(flashType, hexStartAddress, "1", writeLength));
                } else {
                    commands.add(WriteCommand.bootWriteeMMC(hexStartAddress, "0", writeLength));
                }
            } else {
                if (emmcType == 2) {
                    commands.add(WriteCommand.writeEmmcOrUfs(flashType, hexStartAddress, "0", writeLength, burner));
                } else {
                    commands.add(WriteCommand.writeeMMC(flashType, hexStartAddress, "1", writeLength));
                }
            }
            MmcPartCommand.addMmcPartConfCommand(WRITEAFTER, commands, flash, burner);
        } else {
            // For SPI, the SFCommand for the chip is queued ahead of the erase and the write.
            if (flash == FlashType.spi) {
                commands.add(SFCommand.getInstance(chipID));
            }
            commands.add(EraseCommand.erase(flash, address, eraseLength));
            commands.add(WriteCommand.write(flash, hexStartAddress, address, writeLength));
        }
        // Progress is 100 units per command, so a three-command SPI list spans 300 units.
        try {
            int total = commands.size();
            subProgressMonitor.beginTask("", total * 100);
            subProgressMonitor.setTaskName("Burning Boot");
            for (int i = 0; i < commands.size(); i++) {
                SerialCommand serialCommand = commands.get(i);
                subProgressMonitor.subTask("Execute command:" + serialCommand.getCommand());
                // sendCommand waits for the boot's reply. A false result leaves the later commands
                // unsent, and the finally still finishes the monitor.
                boolean isSend = sendCommand(serialCommand);
                if (!isSend) {
                    return false;
                }
                subProgressMonitor.worked(100);
            }
        } finally {
            subProgressMonitor.done();
        }
        return true;
    }

    /**
     * True for the three JTAG transfer ways. programmerDownload(String, String) uses it to pick
     * the JTAG branch when the bootrom library is not in use.
     */
    private boolean isJTAG() {
        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isBootromByJTAG = (transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial);
        return isBootromByJTAG;
    }

    /**
     * <p>
     * Blocked;
     * </p>
     */
    public boolean bootDownload(String filePath) throws IOException { // blocked;
        // Variant that uses the worker's own monitor; it is called by initBoard,
        // programmerDownload(String, String) and the series 6 I2C path. It takes 50 units of
        // uimonitor, or none when that field is null.
        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        // The bootrom library is used only when the device supports it and the route is not JTAG.
        // JTAG routes take the JTAG library even on such devices.
        boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom() && transferWay != TransferWay.JTAGAndNet
                && transferWay != TransferWay.JTAG && transferWay != TransferWay.JTAGAndSerial;
        boolean isBootromByJTAG = (transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial);
        SubMonitor subMonitor = null;
        boolean result = false;
        if (uimonitor != null) {
            subMonitor = SubMonitor.convert(uimonitor, "", 50);
        }
        if (isSupportLibBootrom) {
            result = burnByLibBootrom(subMonitor, filePath);

        } else {
            // Neither library nor JTAG: downloadFile() is called without the filePath argument,
            // and fileList is cleared on every exit afterwards.
            if (!isBootromByJTAG) {
                try {
                    // The bootrom worker is constructed and its print and cancel callbacks
                    // registered before the transfer, the same order used before every bootrom
                    // library call in this class.
                    new CallLibBootromWorker(frameSetting, burner, subMonitor);
                    LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
                    LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
                    boolean isBootSuccess = downloadFile();
                    if (!isBootSuccess) {
                        returnError(Messages.ERROR_INFO_Failed_To_Download_File);
                        return false;
                    }
                    infoln("Boot download completed!");
                    // The started message is skipped for DDR; only the completed download is
                    // logged.
                    if (getFlashType() != DDR) {
                        infoln("Boot started successfully!");
                    }
                    result = true;
                } finally {
                    if (fileList != null) {
                        fileList = null;
                    }
                }
            } else {
                // JTAG route: previous JTAG output is cleared and the fastboot-started flag reset
                // before the library runs.
                deleteContent(jtagReceived);
                FastbootView.setFastbootStart(false);
                result = burnByJTAG(filePath);
                if (result) {
                    infoln("Boot started successfully!");
                }
            }
        }
        // With socket transfer enabled, a successful boot still fails here if no socket to the
        // board can be created.
        if (result) {
            if (CommonBurner.isSocketTransfer) {
                Socket socketConnection = ((AbstractBurner) this.burner).createSocket(this.getMonitor(), this);
                if (socketConnection == null) {
                    return false;
                }
            }
        }
        return result;
    }

    protected boolean tftpAndCheckCRC(SubMonitor subProgressMonitor, File file, boolean openTftpCrcCheck) throws IOException, ReceiveTimeOutException {
        boolean result = false;
        // this only confirm the tftp server home is same with the file
        // home.
        if (TFTPService.TFTPSERVICE.getServerDirectory() != null) {
            if (!TFTPService.TFTPSERVICE.getServerDirectory().equals(file.getParentFile())) {
                switchTFTPDownloadHome(file);
            }
        }
        // Timing covers only the TFTP command, not the CRC check that may follow.
        if (tftpTimeLogger != null) {
            tftpTimeLogger.logStart(file.getName(), file.length());
        }
        if (subProgressMonitor != null) {
            subProgressMonitor.setTaskName("Download File : " + file.getName());
        }
        TFTPCommand downloadCommand = TFTPCommand.download(file, getHexStartAddress());
        result = sendCommand(downloadCommand);
        if (tftpTimeLogger != null) {
            tftpTimeLogger.logEnd();
        }
        // CRC is checked only after a successful download; a failed download returns false
        // directly.
        if (result) {
            if (openTftpCrcCheck) {
                result = checkTFTPCrc32(subProgressMonitor, file);
            }
        }
        return result;
    }

    /**
     * Compares the CRC computed locally with the one the boot reports for the same span of DDR. A
     * mismatch or a failed send returns false so that the caller can download again.
     */
    private boolean checkTFTPCrc32(SubMonitor subProgressMonitor, File file) throws IOException, ReceiveTimeOutException {
        long fileCrcValue = CrcCommand.calculateCRC(file);
        boolean result = false;
        if (crcLogger != null) {
            crcLogger.logStart(file.getName(), file.length());
        }
        if (sendCommand(CrcCommand.sendCRCCommand(file, getHexStartAddress()))) {
            String crcReturnStr = getCurReceived();
            // The boot's reply is read from the current receive buffer right after the CRC
            // command.
            result = CrcCommand.compareFileCRC(fileCrcValue, CrcCommand.receiveCRC(crcReturnStr));
            if (!result) {
                // After a mismatch, devices with TFTP window support and the window option on
                // shrink the window by one block, never below 1. For example 4 becomes 3, and the
                // log shows 4, the size used by the failed transfer. Devices without window
                // support are forced to a window of 1.
                boolean isSupportTFTPWin = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportTFTPWin();
                if (isSupportTFTPWin) {
                    boolean isCheck = false;
                    if (ToolUtils.isCmdLine()) {
                        isCheck = PreferenceConfig.isTftpWinSizeOpen();
                    } else {
                        isCheck = FastbootPreferences.isOpenTftpWindowSize();
                    }
                    if (isCheck) {
                        if (TFTPService.getWinSizeBlockCount() > 0) {
                            if (TFTPService.getWinSizeBlockCount() > 1) {
                                TFTPService.setWinSizeBlockCount(TFTPService.getWinSizeBlockCount() - 1);
                                infoln("The current Window Size value is " + (TFTPService.getWinSizeBlockCount() + 1));
                            }
                        }
                    }
                } else {
                    TFTPService.setWinSizeBlockCount(1);
                }
                warningln("Warn:CRC check failed, TFTP download again.");

            }
        } else {
            warningln("Warn:CRC send command failed, TFTP download again.");
        }
        if (crcLogger != null) {
            crcLogger.logEnd();
        }
        return result;
    }

    /**
     * Runs the boot through the native bootrom library on the open transmission mode, and records
     * the CA type and the DDR init address the library reports.
     */
    protected boolean burnByLibBootrom(SubMonitor subProgressMonitor, String filePath) {
        try {
            int ddrOrFlash = 0;
            new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
            LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
            LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
            // Only the command line sets the frame timing from the context's timeout; the GUI
            // leaves the library setting as it is.
            if (ToolUtils.isCmdLine()) {
                CallLibBootromWorker.setTypeFrameFrequency(burner.getBurnContext().getDwTimeout());
            }
            TransferWay transferWay = burner.getBurnContext().getTransferWay();
            // NetNonNude hands the library no file path at all.
            if (transferWay == TransferWay.NetNonNude) {
                filePath = null;
            }
            if (UnknownDevice.isOpenLightDebug()) {
                initLightState();
            }
            infoln(getStartMessage());
            monitorProgress(subProgressMonitor, 1);
            boolean result = false;

            // Chip type is set before the transmission mode is opened and the download started.
            CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), FastbootView.getChipType(burner));
            if (!openTransmissionMode(transferWay, boardConfig)) {
                return false;
            }

            // 1 tells the library the target is DDR; 0 means a flash burn.
            ddrOrFlash = (getFlashType() == DDR ? 1 : 0);

            // Single-element arrays act as out parameters: the native call fills caType[0] and
            // initDdrAddr[0].
            int caType[] = new int[1];
            boolean isReboot = false;

            // Reset-before-burn comes from the GUI preferences; on the command line the library is
            // always told 0.
            if (!ToolUtils.isCmdLine()) {
                isReboot = FastbootPreferences.isResetBeforeBurn();
            }
            long initDdrAddr[] = new long[1];
            CallLibBootromWorker.setReboot(isReboot ? 1 : 0);
            result = CallLibBootromWorker.bootDownloadByLib(CallLibBootromWorker.getFd(), ddrOrFlash, filePath, caType, initDdrAddr);
            if (result) {
                String caTypeStr = "";
                // A caType of 1 marks a CA chip; any other value counts as noCA.
                // programmerDownload reads this flag after sending only the boot file, and resends
                // the boot only for CA chips.
                if (caType[0] == 1) {
                    caTypeStr = "CA";
                    isCaChipByLibBootrom = true;
                } else {
                    caTypeStr = "noCA";
                    isCaChipByLibBootrom = false;
                }
                updateCaTypeLbl(caTypeStr);
                ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
                monitorProgress(subProgressMonitor, 100);
                return result;
            } else {
                return false;
            }
        } finally {
            // The sub monitor is null when bootDownload(String) ran without a worker monitor,
            // hence the check.
            if (subProgressMonitor != null) {
                subProgressMonitor.done();
            }
        }
    }

    /**
     * Null-tolerant wrapper, so burnByLibBootrom can report progress whether or not a monitor was
     * given.
     */
    private void monitorProgress(SubMonitor subProgressMonitor, int progress) {
        if (subProgressMonitor != null) {
            subProgressMonitor.worked(progress);
        }
    }

    /**
     * JTAG boot download with a monitor, which must not be null. The last argument goes to the
     * library as its level; bootDownload(SubMonitor, String) passes the JTAG frequency.
     */
    protected boolean burnByJTAG(SubMonitor subProgressMonitor, String filePath, int level) {
        try {
            String com = burner.getBurnContext().getLocalConfig().getComPort();
            // The library receives the ordinal of the JTAG chip type derived from the chip name,
            // so the value depends on the enum's declaration order.
            int jtagChipType = FastbootView.getJtagChipTypeByChipName().ordinal();
            int ddrOrFlash = (getFlashType() == DDR ? 1 : 0);// if it is
                                                              // equal to
                                                              // 1, represent
                                                              // the flash type
                                                              // is ddr.
                                                              // otherwise it
                                                              // is flash.
            int[] errorCode = new int[1];
            long[] initDdrAddr = new long[1];
            if (FastbootView.isChipBranchSeries0()) {
                infoln("\n" + Messages.ERROR_INFO_Start_JTAG);
            }
            subProgressMonitor.worked(1);
            // The optional UART sequence for s7 chips goes out before the JTAG library opens the
            // port. If that port cannot be opened, no JTAG attempt is made.
            if (!sendCmdNoReturn()) {
                return false;
            }
            boolean result = CallLibJTAGWorker.bootDownloadByLib(jtagChipType, com, ddrOrFlash, initDdrAddr, filePath, LibJTAGByJNA.JTAG_DLL_PATH, errorCode, level);
            // On failure, the error code is turned into a message on the monitor's event, and
            // control falls through to return false.
            if (!result) {
                checkJTAGReturn(errorCode);
            } else {
                // Only series 7 marks fastboot as started here. bootDownload(SubMonitor, String)
                // sets the flag for the other chips after this returns, except for JTAGAndNet.
                if (FastbootView.isChipBranchSeries7()) {
                    FastbootView.setFastbootStart(true);
                }
                ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
                subProgressMonitor.worked(100);
                return result;
            }
        } finally {
            subProgressMonitor.done();
        }
        return false;
    }

    /**
     * Maps the JTAG library's error code onto the event message. Codes not listed leave the
     * message unchanged.
     */
    private void checkJTAGReturn(int[] errorCode) {
        // Only the low 16 bits carry the status. For example 0x10100 masks to 0x100 = 256, which
        // equals CANCEL_CODE and is handled as a user cancel.
        int error = errorCode[0]&0xffff;
        if (error == CANCEL_CODE) {
            handleCancel();
        } else if (error == JTAG_STATUS.OPENOCD_DEVICE_NOT_FOUND.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.ERROR_JTAG_OPENOCD_DEVICE_NOT_FOUND);
        } else if (error == JTAG_STATUS.SERAIL_PORT_OPEN_FAILED.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.SERAIL_PORT_OPEN_FAILED);
        } else if (error == JTAG_STATUS.SERAIL_PORT_NO_DATA.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.SERAIL_PORT_NO_DATA);
        } else if (error == JTAG_STATUS.SERAIL_PORT_BOOT_NOT_RUN.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.SERAIL_PORT_BOOT_NOT_RUN);
        } else if (error == JTAG_STATUS.BOOT_NOT_RUN.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.BOOT_NOT_RUN);
        } else if (error == JTAG_STATUS.INVALID_PARAMETER.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.INVALID_PARAMETER);
        } else if (error == JTAG_STATUS.WRONG_CHIP_ID.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.WRONG_ID);
        } else if (error == JTAG_STATUS.INVALID_BASIC.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.INVALID_BASIC);
        } else if (error == JTAG_STATUS.DOWNLOAD_FILE_FAILED.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.DOWNLOAD_FILE_FAILED);
        } else if (error == JTAG_STATUS.READ_REG_ERROR.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.READ_REG_ERROR);
        } else if (error == JTAG_STATUS.OPERATE_TIME_OUT.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.OPERATE_TIME_OUT);
        } else if (error == JTAG_STATUS.INIT_OPENOCD_FAIL.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.INIT_OPENOCD_FAIL);
        } else if (error == JTAG_STATUS.INIT_DDR_FAIL.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.INIT_DDR_FAIL);
        } else if (error == JTAG_STATUS.CRC32_VERIFY_TIMEOUT.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.CRC32_VERIFY_TIMEOUT);
        } else if (error == JTAG_STATUS.BOARD_POWER_OFF.getErrorCode()) {
            monitor.getEvent().setMessage(Messages.BOARD_POWER_OFF);
        }
    }

    /**
     * JTAG boot download without a monitor, used by bootDownload(String). The level sent to the
     * library is the context's JTAG frequency.
     */
    protected boolean burnByJTAG(String filePath) {
        // An empty path is turned into null, so the library sees the same value for both.
        if (filePath != null && filePath.isEmpty()) {
            filePath = null;
        }
        String com = burner.getBurnContext().getLocalConfig().getComPort();
        int jtagChipType = FastbootView.getJtagChipTypeByChipName().ordinal();
        int ddrOrFlash = (getFlashType() == DDR ? 1 : 0);// if it is
                                                          // equal to 1,
                                                          // represent the
                                                          // flash type is
                                                          // ddr.
                                                          // otherwise it
                                                          // is flash.
        int[] errorCode = new int[1];
        long[] initDdrAddr = new long[1];
        if (FastbootView.isChipBranchSeries0()) {
            infoln("\n" + Messages.ERROR_INFO_Start_JTAG);
        }
        if (!sendCmdNoReturn()) {
            return false;
        }
        int jtagFrequency = burner.getBurnContext().getJtagFrequency();
        boolean result = CallLibJTAGWorker.bootDownloadByLib(jtagChipType, com, ddrOrFlash, initDdrAddr, filePath, LibJTAGByJNA.JTAG_DLL_PATH, errorCode, jtagFrequency);

        if (!result) {
            checkJTAGReturn(errorCode);
        } else {
            if (FastbootView.isChipBranchSeries7()) {
                FastbootView.setFastbootStart(true);
            }
            ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);
            return result;
        }
        return false;
    }

    /**
     * For s7 JTAG chips, and only when the burn config asks for it, a fixed 12-byte sequence is
     * written to the COM port at 115200 baud and the port is closed again. Every other chip
     * returns true at once.
     */
    private boolean sendCmdNoReturn() {
        if (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.s7 && BurnConfig.isSendUartCommand()) {
            SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100);
            String comPort = burner.getBurnContext().getLocalConfig().getComPort();
            infoln("Open Uart: " + comPort);
            // Only a failure to open the port returns false; the result of sending the bytes is
            // not checked.
            boolean openComResult = CallLibBootromWorker.openSerialComm(comPort, 115200);
            if (!openComResult) {
                infoln("CreateSerialComm failed!");
                return false;
            }
            new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
            LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
            LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
            infoln("Send Uart Command");
            int[] pCmd = { 0xDE, 0xAD, 0xBE, 0xEB, 0xDE, 0xAD, 0xBE, 0xEB, 0xDE, 0xAD, 0xBE, 0xEB };
            CallLibBootromWorker.sendBytes(CallLibBootromWorker.getComFd(), convertToByte(pCmd), pCmd.length);
            infoln("Close Uart");
            // The serial descriptor is destroyed right after the send, before the caller starts
            // the JTAG library on the same COM port.
            CallLibBootromWorker.destroyDevice(CallLibBootromWorker.getComFd());
        }
        return true;
    }

    /**
     * Points the boot's UDP server port at the board config's port and saves the environment; both
     * commands share the port command's timeout.
     */
    private boolean setupUdpPort() throws IOException, ReceiveTimeOutException {
        int udpPort = this.burner.getBurnContext().getBoardConfig().getUdpPort();
        boolean result;
        NetCommand command = NetCommand.setServerPort(String.valueOf(udpPort));
        result = sendCommand(command.getCommand(), command.getTimeout());
        if (!result) {
            return false;
        }
        result = sendCommand("saveenv", command.getTimeout());
        if (!result) {
            return false;
        }
        return true;
    }

    /**
     * Only UDP on the command line is handled; every other combination returns true untouched. In
     * order, it reads free DDR info by serial, sets the network and the port, starts the boot's
     * UDP service at the free DDR base, and then opens the host UDP socket.
     */
    protected boolean startFastbootUdpTransferWay(IProgressMonitor uimonitor, TransferWay curTransferWay) throws IOException {
        if (curTransferWay != TransferWay.UDP || !ToolUtils.isCmdLine()) {
            return true;
        }
        try {
            // A receive timeout, or an empty or null reply, aborts before any network command is
            // sent.
            udpDdrFreeSizeStr = getDDRFreeParamBySerial();
        } catch (ReceiveTimeOutException e1) {
            return false;
        }
        if (udpDdrFreeSizeStr == null || udpDdrFreeSizeStr.isEmpty()) {
            return false;
        }
        try {
            NetCommand[] commands = buildNetCommands(curTransferWay);
            if (commands == null) {
                return false;
            }
            for (NetCommand command : commands) {
                if (!sendCommand(command.getCommand(), command.getTimeout())) {
                    return false;
                }
            }
            // need to setup port
            if (!setupUdpPort()) {
                return false;
            }
        } catch (ReceiveTimeOutException e) {
            return false;
        }

        // Size and base address are parsed from the same reply using the Serial keyword form. The
        // base becomes the frame setting's DDR init address.
        String ddrFreeSize = getDDRFreeParam("size:", udpDdrFreeSizeStr, TransferWay.Serial);
        String ddrFreeBaseAddr = getDDRFreeParam("baseaddr:", udpDdrFreeSizeStr, TransferWay.Serial);
        ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(parseLong(ddrFreeBaseAddr));
        String command = INFOCommand.getUDPServiceCommand(ddrFreeBaseAddr, ddrFreeSize).getCommand();
        try {
            // Errors and timeouts from this command are swallowed; whether the service started is
            // judged only by creating the UDP socket below.
            sendCommandDontCareEOTBySerial(command, TIMEOUT_SEND_FRAME);
        } catch (IOException | ReceiveTimeOutException e) {
            // Ignored.
        }
        boolean createUdpSocket = CallLibBootromWorker.createUdpSocket(burner.getBurnContext().getBoardConfig().getIp(), burner.getBurnContext().getBoardConfig().getUdpPort());
        if (!createUdpSocket) {
            return false;
        }

        return true;
    }

    /**
     * Only UsbAndSerial is handled. The boot is told by serial to start its USB fastboot service
     * in the free DDR region, then the host opens the USB device.
     */
    protected boolean startFastbootUsbTransferWay(IProgressMonitor uimonitor, TransferWay curTransferWay) throws IOException {
        if (curTransferWay != TransferWay.UsbAndSerial) {
            return true;
        }
        String ddrFreeSizeStr = null;
        boolean result;
        // A receive timeout leaves ddrFreeSizeStr null, which the next check turns into false.
        try {
            ddrFreeSizeStr = getDDRFreeParamBySerial();
            receivedln(ddrFreeSizeStr);
        } catch (ReceiveTimeOutException e) {
        }
        if (ddrFreeSizeStr == null || ddrFreeSizeStr.isEmpty()) {
            return false;
        }
        String command = null;
        // Command-line runs first send the configured USB serial number, then pause one second
        // before the fastboot command.
        if (ToolUtils.isCmdLine()) {
            command = INFOCommand.getUsbSerial(BurnConfig.getUsbSerialNumber()).getCommand();
            infoln("\nSend command:\t" + command);
            result = serialCommand(command, TIMEOUT_SEND_FRAME);
            if (!result) {
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Ignored.
            }
        }

        String ddrFreeSize = getDDRFreeParam("size:", ddrFreeSizeStr, TransferWay.Serial);
        String ddrFreeBaseAddr = getDDRFreeParam("baseaddr:", ddrFreeSizeStr, TransferWay.Serial);
        ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(parseLong(ddrFreeBaseAddr));
        command = INFOCommand.getFastboot(ddrFreeBaseAddr, ddrFreeSize).getCommand();
        infoln("\nSend command:\t" + command);
        result = serialCommandFastboot(command, TIMEOUT_SEND_FRAME);
        if (!result) {
            debugPrintln("Failed to send command frame");
            return false;
        }

        // A two second pause precedes opening USB, which is then given three seconds to appear.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // Ignored.
        }
        boolean waitForUsbOpen = CallLibUSBWorker.openUsb(uimonitor, 3 * 1000, TransferWay.UsbAndSerial, BurnConfig.getUsbSerialNumber());
        if (!waitForUsbOpen) {
            return false;
        }
        return true;
    }

    /**
     * Variant with a monitor, used by burn, burnMac, burnSinglePartByI2c and
     * programmerDownload(SubMonitor, ...). It takes the same three routes as bootDownload(String),
     * plus socket, UDP and USB setup after a library boot.
     */
    public boolean bootDownload(SubMonitor subProgressMonitor, String filePath) throws IOException {

        subProgressMonitor.beginTask("", 100);

        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();

        boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom() && transferWay != TransferWay.JTAGAndNet
                && transferWay != TransferWay.JTAG && transferWay != TransferWay.JTAGAndSerial;
        boolean isBootromByJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;

        if (isSupportLibBootrom) {
            boolean result = false;
            try {
                subProgressMonitor.setTaskName("Downloading Boot");
                // The library download reports to a 98-unit slice of the worker's uimonitor.
                // subProgressMonitor only carries the task name and is finished in the finally.
                result = burnByLibBootrom(SubMonitor.convert(uimonitor, "", 98), filePath);
                if (!result) {
                    updateLightState();
                    return false;
                }
                infoln("Boot started successfully!");
                // Each follow-up step can fail the download even though the boot has started:
                // first the socket when socket transfer is on, then UDP and USB setup, which
                // return true when their transfer way does not apply.
                if (CommonBurner.isSocketTransfer) {
                    Socket socketConnection = ((AbstractBurner) this.burner).createSocket(this.getMonitor(), this);
                    if (socketConnection == null) {
                        return false;
                    }
                }

                // If the transfer way is UDP, and the way is running in cmdline.
                result = startFastbootUdpTransferWay(uimonitor, burner.getBurnContext().getTransferWay());
                if (!result) {
                    return false;
                }
                // If the transfer way is UsbAndSerial, then use it and open it.
                result = startFastbootUsbTransferWay(uimonitor, burner.getBurnContext().getTransferWay());
                if (!result) {
                    return false;
                }
                return true;
            } finally {
                subProgressMonitor.done();
            }
        } else if (isBootromByJTAG) {
            deleteContent(jtagReceived);

            FastbootView.setFastbootStart(false);
            boolean result = false;
            int jtagFrequency = burner.getBurnContext().getJtagFrequency();
            try {
                subProgressMonitor.setTaskName("Downloading Boot");
                result = burnByJTAG(SubMonitor.convert(uimonitor, "", 98), filePath, jtagFrequency);
                if (!result) {
                    return false;
                }
                infoln("Boot started successfully!");
                // JTAGAndNet leaves fastboot marked as not started; the other JTAG ways set the
                // flag once the boot is up.
                if (transferWay != TransferWay.JTAGAndNet) {
                    FastbootView.setFastbootStart(true);
                }
                return true;
            } finally {
                subProgressMonitor.done();
            }
        } else {
            // Plain bootrom route. Unlike bootDownload(String), this passes filePath to
            // downloadFile and logs no separate download message.
            try {
                subProgressMonitor.setTaskName("Downloading Boot");
                new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
                LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
                LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
                boolean isBootSuccess = downloadFile(filePath);
                if (!isBootSuccess) {
                    returnError(Messages.ERROR_INFO_Failed_To_Download_File);
                    return false;
                }
                if (getFlashType() != DDR) {
                    infoln("Boot started successfully!");
                }
                return true;
            } finally {
                // fileList is cleared on every exit, success or failure.
                if (fileList != null) {
                    fileList = null;
                }
                subProgressMonitor.done();
            }
        }
    }

    /**
     * Chooses which file to run first from what was given; downloadBootAgain then sends the boot
     * file to whatever is running. Example with the bootrom library: an empty programmer plus a
     * boot file runs the boot. On a non-CA chip that ends the method; on a CA chip the boot is
     * then sent again.
     */
    public boolean programmerDownload(String bootFile, String programmerFile) {
        try {
            if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                // Neither file given, or NetNonNude, means the library boots with no file.
                boolean bootAndProgrammerisInVaild = (bootFile == null || bootFile.isEmpty()) && (programmerFile == null || programmerFile.isEmpty())
                        || burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude;

                if (bootAndProgrammerisInVaild) {
                    if (!bootDownload(null)) {
                        return false;
                    }
                } else {
                    boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();
                    if (programmerInvaild) {
                        if (!bootDownload(bootFile)) {
                            return false;
                        }
                        if (!this.isCaChipByLibBootrom) {
                            return true;
                        }
                    } else {
                        if (!bootDownload(programmerFile)) {
                            return false;
                        }
                    }
                }
            } else if (isJTAG()) {
                boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();
                if (programmerInvaild) {
                    if (!bootDownload(bootFile)) {
                        return false;
                    }
                    if (!this.isCaChipByLibBootrom) {
                        return true;
                    }
                } else {
                    if (!bootDownload(programmerFile)) {
                        return false;
                    }
                }
            } else {

                // Plain bootrom: when either file is given, downloadFile() is called and DDR stops
                // there. The boot's start text is then awaited in every remaining case.
                boolean bootAndProgisInVaild = (bootFile == null || bootFile.isEmpty()) && (programmerFile == null || programmerFile.isEmpty());
                if (!bootAndProgisInVaild) {
                    if (!downloadFile()) {
                        return false;
                    }
                    if (getFlashType() == DDR) {
                        return true;
                    }
                }
                // Besides waiting, waitBootRunCA stores the boot's start log, which getBlockSize
                // parses on CA platforms.
                if (!waitBootRunCA()) {
                    return false;
                }
            }

        } catch (IOException e) {
            return false;
        }
        // Reached whenever the running program may still need the boot file; with no boot file,
        // this returns true without any transfer.
        boolean isDownLoadSucess = downloadBootAgain(bootFile);
        if (!isDownLoadSucess) {
            return false;
        }
        return true;
    }

    /**
     * Resends the boot file to the running programmer by network, JTAG or serial; the network path
     * does no CRC check. A null or empty path does nothing and returns true.
     */
    private boolean downloadBootAgain(String bootFile) {
        boolean bootFileVaild = bootFile != null && !bootFile.isEmpty();
        if (bootFileVaild) {
            File bFile = new File(bootFile);
            // Boot-only burners (IBootBurner but not IAddressBurner) and checkers count as
            // serial-only and never use the network here.
            boolean isSerialOnly = burner instanceof IBootBurner && !(burner instanceof IAddressBurner) || (burner instanceof IChecker);
            boolean downloadResult = true;
            TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
            boolean needOpenNetWork = isNeedOpenNetWork(isSerialOnly, transferWay);
            if (needOpenNetWork) {
                try {
                    if (!setupNetwork(transferWay)) {
                        returnError("Failed to setup network!");
                        return false;
                    }

                    switchTFTPDownloadHome(bFile);
                    if (!sendCommand(TFTPCommand.download(bFile, getHexStartAddress()))) {
                        downloadResult = false;
                    }
                } catch (IOException e) {
                    downloadResult = false;
                } catch (ReceiveTimeOutException e) {
                    downloadResult = false;

                }
            } else if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial) {
                // Reached for JTAG and JTAGAndSerial, which use the JTAG library with CRC retries.
                // JTAGAndNet takes the network branch, or falls through to serial when the burner
                // is serial-only.
                boolean result = false;
                try {
                    result = jtagAndCheckCRC(bFile);
                } catch (IOException e) {
                } catch (ReceiveTimeOutException e) {
                }
                if (!result) {
                    returnError(Messages.FAILED_TO_DOWNLOAD_FILE_BY_JTAG);
                    return false;
                }
            } else {
                // The serial fallback gets a fresh bootrom worker and callbacks on a 100-unit
                // slice of uimonitor before the transfer.
                new CallLibBootromWorker(frameSetting, burner, SubMonitor.convert(uimonitor, "", 100));
                LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
                LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
                try {
                    if (!downloadFileSerial(bFile)) {
                        downloadResult = false;
                    }
                } catch (IOException e) {
                    downloadResult = false;
                } catch (ReceiveTimeOutException e) {
                    downloadResult = false;
                }
            }
            if (!downloadResult) {
                warningln("\nFailed to downlaod file. Please check the board status and connection, then try again.");
                return false;
            }
        }
        return true;
    }

    /**
     * TransferWay.Net, UsbTransNet, JTAGAndNet ; isSerialOnly is false; then need to open NetWork.(boot/programmer)
     */
    private boolean isNeedOpenNetWork(boolean isSerialOnly, TransferWay transferWay) {
        // Unlike the one-argument overload, NetNonNude does not count as a network way here.
        boolean needOpenNetWork = (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet) && !isSerialOnly;
        return needOpenNetWork;
    }

    /**
     * Variant with a monitor, used by burn and by the I2C path. It treats JTAG like the bootrom
     * library, and it can run the boot in place of the programmer when an SBL is pending.
     */
    public boolean programmerDownload(SubMonitor subProgressMonitor, String bootFile, String programmerFile, List<PartitionItem> parts) {
        subProgressMonitor.setTaskName("Downloading Boot");
        registerJnaFunction(subProgressMonitor, 100);
        try {
            boolean isSupportLibBootrom = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom();
            // JTAG ways are grouped with the bootrom library here, whereas
            // programmerDownload(String, String) tests JTAG separately.
            boolean isLibBootromOrJtag = isSupportLibBootrom || burner.getBurnContext().getTransferWay() == TransferWay.JTAGAndNet
                    || burner.getBurnContext().getTransferWay() == TransferWay.JTAG || burner.getBurnContext().getTransferWay() == TransferWay.JTAGAndSerial;
            if (isLibBootromOrJtag) {
                boolean bootAndProgrammerisInVaild = (bootFile == null || bootFile.isEmpty()) && (programmerFile == null || programmerFile.isEmpty())
                        || burner.getBurnContext().getTransferWay() == TransferWay.NetNonNude;

                if (bootAndProgrammerisInVaild) {
                    if (!bootDownload(subProgressMonitor, null)) {
                        return false;
                    }
                } else {
                    boolean programmerInvaild = programmerFile == null || programmerFile.isEmpty();
                    if (programmerInvaild) {
                        if (!bootDownload(subProgressMonitor, bootFile)) {
                            return false;
                        }
                        if (!this.isCaChipByLibBootrom) {
                            return true;
                        }
                    } else {
                        // When the partitions include an sbl entry with a valid file and a boot
                        // file is given, the boot runs instead of the programmer; burnSBL can then
                        // send the SBL itself.
                        boolean needDownLoadSBL = getNeedDownLoadSBL(parts);
                        if (needDownLoadSBL && bootFile != null && !bootFile.isEmpty()) {
                            if (!bootDownload(subProgressMonitor, bootFile)) {
                                return false;
                            }
                        } else {
                            if (!bootDownload(subProgressMonitor, programmerFile)) {
                                return false;
                            }
                        }
                    }
                }
            } else {
                // Plain bootrom path: when either file is given, bootFile is passed to
                // downloadFile and DDR ends there. Otherwise the boot's start text is awaited.
                boolean bootAndProgisInVaild = (bootFile == null || bootFile.isEmpty()) && (programmerFile == null || programmerFile.isEmpty());
                if (!bootAndProgisInVaild) {
                    new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
                    LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
                    LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);
                    subProgressMonitor.subTask("Downloading boot");
                    infoln("[Download File by Serial]\n" + "file = " + bootFile + "\n" + "address = " + getHexStartAddress());
                    infoln("Serial Download Command = " + bootFile);
                    if (!downloadFile(bootFile)) {
                        return false;
                    }
                    if (getFlashType() == DDR) {
                        return true;
                    }
                }

                subProgressMonitor.subTask("Waiting Boot to Run");
                if (!waitBootRunCA()) {
                    return false;
                }
            }

        } catch (IOException e) {
            return false;
        }

        // boot ddr run end
        if (getFlashType() == DDR) {
            return true;
        }

        // With an SBL pending, the boot is not sent again here; burnSBL handles the SBL and the
        // resend.
        boolean needDownLoadSBL = getNeedDownLoadSBL(parts);
        if (needDownLoadSBL) {
            return true;
        }

        subProgressMonitor.subTask("Preparing");
        boolean isDownLoadSucess = downloadBootAgain(subProgressMonitor, bootFile);
        if (!isDownLoadSucess) {
            return false;
        }
        return true;
    }

    /**
     * Runs the SBL, then resends the first partition's file as the boot when that partition is
     * checked. A non-empty programmerPath replaces the sbl partition's file. When no SBL is
     * needed, nothing is sent and true is returned.
     */
    protected boolean burnSBL(IProgressMonitor uiMonitor, List<PartitionItem> parts, String programmerPath) throws IOException, ReceiveTimeOutException {
        boolean needDownLoadSBL = getNeedDownLoadSBL(parts);
        if (needDownLoadSBL) {
            File sblFile = getSBLFile(parts);
            if (programmerPath != null && !programmerPath.isEmpty()) {
                sblFile = new File(programmerPath);
            }
            if (sblFile == null) {
                return false;
            }
            boolean result = downloadFileSerial(SubMonitor.convert(uimonitor, "", 100), sblFile, true);
            if (!result) {
                return result;
            }
            // 10000 is only the pause before reopening USB on USB bootrom ways; the wait for the
            // start text itself lasts up to 30 seconds.
            result = waitBootRun(10000);
            if (!result) {
                return false;
            }
            infoln("SBL Started successfully!");

            // The first partition is taken as the boot image. If it is unchecked the method
            // succeeds without a resend; if it is checked but has no file, the method fails.
            PartitionItem fastboot = parts.get(0);
            boolean isChecked = fastboot.isChecked();
            if (!isChecked) {
                return true;
            }
            File file = fastboot.getFile();
            if (file == null) {
                return false;
            }
            String bootFilePath = file.getPath();
            boolean isDownLoadSucess = downloadBootAgain(SubMonitor.convert(uimonitor, "", 95), bootFilePath);
            if (!isDownLoadSucess) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only on chip series that need an SBL, when the sbl entry (any case) has an existing
     * regular file. A null parts list gives false.
     */
    protected boolean getNeedDownLoadSBL(List<PartitionItem> parts) {
        if (FastbootView.isNeedDownLoadSBLSeries() && parts != null) {
            boolean hasSBL = false;
            boolean hasSBLFile = false;
            Iterator<PartitionItem> iterator = parts.iterator();
            while (iterator.hasNext()) {
                PartitionItem partitionItem = iterator.next();
                String name = partitionItem.getName();
                if (name != null && name.equalsIgnoreCase(PARTITION_SBL)) {
                    hasSBL = true;
                    File sblFile = partitionItem.getFile();
                    boolean vaildFile;
                    // A null file skips this entry without a warning and scanning continues, so a
                    // later sbl entry can still decide; hasSBL stays true either way.
                    if (sblFile == null) {
                        continue;
                    } else {
                        vaildFile = sblFile.exists() && !sblFile.isDirectory();
                    }
                    if (vaildFile) {
                        hasSBLFile = true;
                    } else if (ToolUtils.isCmdLine()) {
                        warningln(Messages.WARN_SBL_IS_NOT_SELECT_FILE);
                    } else {
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.openWarning(Display.getDefault().getActiveShell(), "BurnTool", Messages.WARN_SBL_IS_NOT_SELECT_FILE);
                            }
                        });
                    }
                    // Only the first sbl entry that has a file is considered.
                    break;
                }
            }
            return hasSBL && hasSBLFile;
        }

        return false;
    }

    /**
     * Returns the file of the first partition named sbl, or null when none matches. Every
     * partition name must be non-null here.
     */
    private File getSBLFile(List<PartitionItem> parts) {
        Iterator<PartitionItem> iterator = parts.iterator();
        while (iterator.hasNext()) {
            PartitionItem partitionItem = iterator.next();
            String name = partitionItem.getName();
            if (name.equalsIgnoreCase(PARTITION_SBL)) {
                return partitionItem.getFile();
            }
        }
        return null;
    }

    /**
     * Variant of the boot resend with a monitor. It covers network with CRC retries, JTAG, USB,
     * UDP and serial, and it has no serial-only exception for boot burners or checkers.
     */
    private boolean downloadBootAgain(SubMonitor subProgressMonitor, String bootFile) {
        boolean bootFileVaild = bootFile != null && !bootFile.isEmpty();
        if (bootFileVaild) {
            File bFile = new File(bootFile);
            boolean downloadResult = true;
            TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
            // The one-argument check also counts NetNonNude as a network way.
            boolean needOpenNetWork = isNeedOpenNetWork(transferWay);
            if (needOpenNetWork) {
                try {
                    if (!setupNetwork(transferWay)) {
                        returnError("Failed to setup network!");
                        return false;
                    }

                    switchTFTPDownloadHome(bFile);
                    boolean result = false;
                    int retransmitCount = 0;
                    // The retry loop starts from zero attempts and no previous result, so up to
                    // TFTP_MAX_RETURN_COUNT downloads are tried when CRC checking is on.
                    result = checkTftpCrcIfTrue(subProgressMonitor, bFile, result, retransmitCount);
                    if (!result) {
                        returnError(Messages.Partition_TFTP_CRC_Failed);
                        return false;
                    }
                } catch (IOException e) {
                    downloadResult = false;
                } catch (ReceiveTimeOutException e) {
                    downloadResult = false;
                }
            } else if (transferWay == TransferWay.JTAGAndSerial || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet) {
                // Reached for JTAG and JTAGAndSerial, since JTAGAndNet is caught by the network
                // branch above. An exception leaves result false and ends in the JTAG CRC error.
                boolean result = false;
                try {
                    result = jtagAndCheckCRC(bFile);
                } catch (IOException e) {
                } catch (ReceiveTimeOutException e) {
                }
                if (!result) {
                    returnError(Messages.Partition_JTAG_CRC_Failed);
                    return false;
                }
            } else if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)) {
                // The USB and UDP ways use the single-call downloaders, and their result is used
                // without any CRC check.
                downloadResult = downloadBootByUSB(subProgressMonitor, bFile, transferWay);
            } else if (transferWay == TransferWay.UDP) {
                downloadResult = downloadBootByUDP(subProgressMonitor, bFile);
            } else {
                try {
                    // The serial fallback sends through sendByXModem with a 20-unit slice of
                    // uimonitor.
                    if (!downloadFileSerial(SubMonitor.convert(uimonitor, "", 20), bFile, false)) {
                        downloadResult = false;
                    }
                } catch (IOException e) {
                    downloadResult = false;
                } catch (ReceiveTimeOutException e) {
                    downloadResult = false;
                }
            }

            if (!downloadResult) {
                warningln("\nFailed to downlaod file. Please check the board status and connection, then try again.");
                return false;
            }
        }
        return true;
    }

    /**
     * Retries TFTP downloads until one passes CRC or the attempts run out. Attempts count from
     * retransmitCount up to TFTP_MAX_RETURN_COUNT: starting at 0 allows 3 tries, at 2 only one,
     * and at 3 or more none, returning the result argument unchanged.
     */
    public boolean checkTftpCrcIfTrue(SubMonitor subProgressMonitor, File bFile, boolean result, int retransmitCount) throws IOException, ReceiveTimeOutException {
        boolean openTftpCrcCheck = true;
        boolean checkResult = result;
        int retransmitMaxCount = retransmitCount;
        // On the command line CRC checking is off for series 7 chips whatever the preference says;
        // GUI runs follow the preference alone. With checking off there is one download and no
        // CRC.
        if (ToolUtils.isCmdLine()) {
            openTftpCrcCheck = PreferenceConfig.isTftpCrcCheck() && !FastbootView.isChipBranchSeries7();
        } else {
            openTftpCrcCheck = FastbootPreferences.isOpenTftpCrcCheck();
        }
        if (openTftpCrcCheck) {
            while (retransmitMaxCount < TFTP_MAX_RETURN_COUNT) {
                infoln("tftp crc count:" + retransmitMaxCount);
                checkResult = tftpAndCheckCRC(subProgressMonitor, bFile, openTftpCrcCheck);
                if (checkResult) {
                    return checkResult;
                } else {
                    retransmitMaxCount++;
                }
            }
        } else {
            checkResult = tftpAndCheckCRC(subProgressMonitor, bFile, openTftpCrcCheck);
        }
        return checkResult;
    }

    /**
     * TransferWay.Net, UsbTransNet, JTAGAndNet, NetNonNude need to open NetWork.(boot/programmer)
     */
    private boolean isNeedOpenNetWork(TransferWay transferWay) {
        boolean needOpenNetWork = (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.NetNonNude);
        return needOpenNetWork;
    }

    /**
     * JTAG transfer governed by the same CRC switch as TFTP. A send failure returns false at once
     * without a retry; a CRC mismatch retries up to TFTP_MAX_RETURN_COUNT times and then returns
     * false.
     */
    protected boolean jtagAndCheckCRC(File partfile) throws IOException, ReceiveTimeOutException {
        boolean openTftpCrcCheck = false;
        if (ToolUtils.isCmdLine()) {
            openTftpCrcCheck = PreferenceConfig.isTftpCrcCheck() && !FastbootView.isChipBranchSeries7();
        } else {
            openTftpCrcCheck = FastbootPreferences.isOpenTftpCrcCheck();
        }
        if (openTftpCrcCheck) {
            int retransmitCount = 0;
            boolean result = false;

            while (retransmitCount < TFTP_MAX_RETURN_COUNT) {
                result = sendFileByJTAG(partfile);
                if (!result) {
                    return false;
                }
                result = checkJtagCrc32(partfile);
                if (result) {
                    return result;
                } else {
                    retransmitCount++;
                }
            }
        } else {
            return sendFileByJTAG(partfile);
        }
        return false;
    }

    /**
     * Same CRC comparison as checkTFTPCrc32 but without window adjustment. A failed CRC command
     * returns false without a warning.
     */
    protected boolean checkJtagCrc32(File partfile) throws IOException, ReceiveTimeOutException {
        boolean result = false;
        long fileCrcValue;
        fileCrcValue = CrcCommand.calculateCRC(partfile);
        if (crcLogger != null) {
            crcLogger.logStart(partfile.getName(), partfile.length());
        }
        if (sendCommand(CrcCommand.sendCRCCommand(partfile, getHexStartAddress()))) {
            String crcReturnStr = getCurReceived();
            result = CrcCommand.compareFileCRC(fileCrcValue, CrcCommand.receiveCRC(crcReturnStr));
            if (!result) {
                warningln("Warn:CRC check failed, JTAG download again.");
            }
        }
        if (crcLogger != null) {
            crcLogger.logEnd();
        }
        return result;
    }

    /**
     * A null, missing or directory file is refused before the JTAG library is called.
     */
    protected boolean sendFileByJTAG(File file) {
        boolean checkFile = file == null || !file.exists() || file.isDirectory();
        if (checkFile) {
            return false;
        }
        infoln("\nSend command:\tDownloading File by JTAG: " + file.getName());
        // Long.parseLong with radix 16 rejects a 0x prefix, so the start address string has to be
        // bare hex digits here.
        boolean result = CallLibJTAGWorker.sendFileByJtag(file.getPath(), Long.parseLong(getHexStartAddress(), 16));
        return result;
    }

    /**
     * <p>
     * ref: {@link FastbootBurnerWorker#waitBootRunCA}
     * </p>
     * <p>
     * blocked;
     * </p>
     */
    protected boolean waitBootRun(int timeMS) {
        // Waits for the boot to print its start-of-download phrase, echoing everything received in
        // the meantime. timeMS is only the pause between closing and reopening USB on USB bootrom
        // ways; the wait itself lasts up to 30 seconds.
        long startTime = System.currentTimeMillis();
        int offset = 0;
        int indexOf = -1;
        String temp = null;
        CharSequence subSequence = null;
        final StringBuilder i2csBuilder = new StringBuilder();
        final StringBuilder usbsBuilder = new StringBuilder();
        long timeout = 30000L;
        TransferWay transferWay = burner.getBurnContext().getTransferWay();
        // USB ways close the device, pause timeMS, and reopen it with the 30 second timeout. A
        // failed reopen returns false before any waiting.
        if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            CallLibUSBWorker.closeUsb(transferWay);
            sleep(timeMS);
            boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, timeout, transferWay, BurnConfig.getUsbSerialNumber());
            if (!openUsbResult) {
                return false;
            }
        }

        // Polls without sleeping until the phrase appears or 30 seconds pass.
        while (System.currentTimeMillis() - startTime < timeout) {
            temp = getTempReceive(temp, i2csBuilder, usbsBuilder, transferWay);
            if (temp != null && temp.length() > offset) {
                int len = temp.length();
                // offset marks how much has already been echoed, so each pass prints only the new
                // tail.
                subSequence = temp.subSequence(offset, len);
                offset += subSequence.length();
                // A new chunk is echoed with or without a trailing newline depending on whether it
                // contains the long fixed marker string.
                if (subSequence.toString()
                        .indexOf("\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014\u0014")
                        == -1) {
                    received(subSequence.toString());
                } else {
                    receivedln(subSequence.toString());
                }
                // The search runs over all text received so far, in lower case, so the phrase is
                // found even when it arrives split across chunks.
                indexOf = temp.toLowerCase().indexOf("start download process.");
                if (UnknownDevice.isOpenLightDebug()) {
                    // your chip type not supported tip info. but before
                    // recovery self_burn , the boot info has some different.
                    if (temp.toString().contains("*** Not upport current start mode")) {
                        // With light debugging on, the unsupported-start-mode text marks the flash
                        // and image match light as abnormal.
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                        updateLightState();
                    }
                }
                if (indexOf != -1) {
                    if (UnknownDevice.isOpenLightDebug()) {
                        readBootInfo(temp);
                    }
                    received("\n");
                    return true;
                }
            }
        }
        // Timeout path: with light debugging on, the fastboot start light is marked abnormal
        // before the error is reported.
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
            updateLightState();
        }
        returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);

        return false;
    }

    /**
     * Returns the accumulated text for the current transfer way. I2C and USB reads append to the
     * caller's builders, up to 0x100 and 0x200 bytes per call; serial and socket data come from
     * serialReceived. A read error keeps the previous text.
     */
    protected String getTempReceive(String temp, final StringBuilder i2csBuilder, final StringBuilder usbsBuilder, TransferWay transferWay) {
        String tempReceived = temp;
        if (transferWay == TransferWay.I2CBootrom) {
            try {
                receiveBytesByI2c(i2csBuilder, 0x100);
                tempReceived = i2csBuilder.toString();
            } catch (IOException e) {
            }
        } else if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            try {
                receiveBytesByUsbIgnore(usbsBuilder, 0x200, transferWay);
                tempReceived = usbsBuilder.toString();
            } catch (IOException e) {
            }
        } else {
            socketReceived();
            tempReceived = serialReceived.toString();
        }
        return tempReceived;
    }

    /**
     * <p>
     * ref: {@link FastbootBurnerWorker#waitBootRun}
     * </p>
     * <p>
     * blocked;
     * </p>
     */
    protected boolean waitBootRunCA() {

        // CA-style wait on serial data only, limited by the 10 second TIMEMS.
        long startTime = System.currentTimeMillis();
        int offset = 0;
        int indexOf = -1;
        String temp = null;
        CharSequence subSequence = null;
        // Each time new data arrives while the whole buffer contains the fixed run of spaces, one
        // 0xAA byte is sent back and the chunk is echoed with a newline; a send error returns
        // false.
        while (System.currentTimeMillis() - startTime < TIMEMS) {
            onAdataAvailable(serialReceived);
            temp = serialReceived.toString();
            if (temp.length() > offset) {
                int len = temp.length();
                subSequence = temp.subSequence(offset, len);
                offset += subSequence.length();
                if (temp.toString().indexOf("     ") == -1) {
                    received(subSequence.toString());
                } else {
                    try {
                        sendBytes(new byte[] { (byte) 0xAA });
                    } catch (IOException e) {
                        return false;
                    }
                    receivedln(subSequence.toString());
                }
            }
            // Once the phrase appears, the full buffer is kept in ubootStartLog for getBlockSize
            // to parse on CA platforms.
            indexOf = temp.toLowerCase().indexOf("start download process.");
            if (indexOf != -1) {
                ubootStartLog = temp;
                received("\n");
                return true;
            }
        }
        returnError(Messages.ERROR_INFO_Failed_To_Wait_Boot_Running);
        return false;
    }

    /**
     * Close the Usb device first, then open it.
     * 
     * @param uiMonitor
     * @param curTransferWay
     * @return
     */
    protected boolean waitOpenUsb(IProgressMonitor uiMonitor, TransferWay curTransferWay) {
        // Retries until USB opens or the monitor passed in is canceled. Each attempt may take up
        // to 30 seconds, and a failed attempt is followed by a 200 ms pause.
        CallLibUSBWorker.closeUsb(curTransferWay);
        // wait 30s TimeOut.
        while (true) {
            // Progress text and the open call use the worker's uimonitor; only the cancel check
            // reads the uiMonitor parameter.
            uimonitor.subTask("Waiting Open Usb");
            boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, 30 * 1000, curTransferWay, BurnConfig.getUsbSerialNumber());
            if (openUsbResult) {
                infoln("\nOpen Usb successfully!");
                return true;
            }
            // TO kill the loop.
            infoln("\nOpen Usb Failed!");
            if (uiMonitor.isCanceled()) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sends the bootrom frames through downloadFile() with no file argument; in burn, the USB
     * download of the image follows.
     */
    protected boolean bootromByNonNude(IProgressMonitor uimonitor) {
        boolean isBootSuccess = downloadFile();

        if (!isBootSuccess) {
            returnError(Messages.ERROR_INFO_Failed_To_Send_Start_Frame);
            return false;
        }

        if (getFlashType() != DDR) {
            infoln("Boot started successfully!");
        }
        return true;
    }

    /**
     * Builds the network setup commands, including the basic network parameters and the active ethernet interface.
     * 
     * @param transferWay
     * @return
     */
    protected NetCommand[] buildNetCommands(TransferWay transferWay) {
        // Builds the boot's network settings in fixed slots: server IP, client MAC, client IP,
        // netmask and gateway, plus an ethact slot when the preference names an interface other
        // than the first key.
        IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
        String ethactID = preferences.getString("vendor.burn.config.ethact");
        NetCommand[] commands = null;

        // Array size is 5 when there is no ethact preference or it equals getKeyEthact()[0], and 6
        // otherwise.
        if (null == ethactID) {
            commands = new NetCommand[5];
        }

        if (null != ethactID) {
            if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
                commands = new NetCommand[5];
            }
        }
        if (null != ethactID) {
            if (!ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
                commands = new NetCommand[6];
            }
        }

        // The TFTP server IP preference wins when it is non-empty; otherwise the local config's
        // server IP is used.
        String serverIp = TFTPPreferences.getPRETFTPSERVERIP();
        if (commands != null) {
            // if the value is not null and not empty.
            if (serverIp != null && !serverIp.isEmpty()) {
                commands[0] = NetCommand.setServerIP(serverIp);
            } else {
                commands[0] = NetCommand.setServerIP(localConfig.getServerIp());
            }
            // UsbTransNet sends an empty MAC instead of the board's.
            if (transferWay == TransferWay.UsbTransNet) {
                commands[1] = NetCommand.setClientMAC("");
            } else {
                commands[1] = NetCommand.setClientMAC(getBoardConfig().getMac());
            }
            commands[2] = NetCommand.setClientIP(getBoardConfig().getIp());
            commands[3] = NetCommand.setClientNetMask(getBoardConfig().getSubnetMask());
            commands[4] = NetCommand.setClientGateway(getBoardConfig().getGateway());

            // Keys 1 to 4 map to ethact values "0" to "3"; a preference equal to getKeyEthact()[2]
            // yields six commands ending with ethact 1. An unrecognised key drops the sixth slot
            // and returns the first five commands.
            if (ethactID != null) {
                if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
                    return commands;
                }
                if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[1])) {
                    commands[5] = NetCommand.setEthact("0");
                } else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[2])) {
                    commands[5] = NetCommand.setEthact("1");
                } else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[3])) {
                    commands[5] = NetCommand.setEthact("2");
                } else if (ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[4])) {
                    commands[5] = NetCommand.setEthact("3");
                } else {
                    return Arrays.copyOf(commands, 5);
                }
            } else {
                return commands;
            }
        }
        return commands;
    }

    /**
     * Sends the network setup to the running boot and clears the start-network flag on success. An
     * IOException returns false; a receive timeout propagates to the caller.
     */
    protected boolean setupNetwork(TransferWay transferWay) throws ReceiveTimeOutException {
        try {
            // USB-based Ethernet ways send usb start before any network command; if it fails, the
            // error reports that this way is not supported.
            if (transferWay == TransferWay.UsbTransNet || burner.getBurnContext().isUsbToEthernet()) {
                String usbTransNetCmd = "usb start";
                if (!sendCommand(usbTransNetCmd)) {
                    // may be set environment variable fail.
                    returnError(Messages.Fastboot_NotSupportUsbTransNetWay);
                    return false;
                }
            }

            NetCommand[] commands = buildNetCommands(transferWay);
            if (commands == null) {
                return false;
            }

            for (NetCommand command : commands) {
                if (!sendCommand(command)) {
                    return false;
                }
            }
            // When the portConfigurable property reads true (in any case), the boot's TFTP
            // destination port is set to CrcCommand's TFTP port; a missing or other value leaves
            // it alone.
            String portConfigurable = PropertiesUtility.queryForString("portConfigurable");
            if (portConfigurable != null) {
                boolean configurable = Boolean.valueOf(portConfigurable);
                if (configurable) {
                    int port = CrcCommand.getTFTPPort();
                    String changePortCommand = "setenv tftpdstp " + String.valueOf(port);
                    if (!sendCommand(changePortCommand)) {
                        return false;
                    }
                }
            }

        } catch (IOException e) {
            return false;
        }
        FastbootView.setStartNetwork(false);
        return true;
    }

    /**
     * Asks the boot for its boot mode and matches words in the reply in the order nand, spi, emmc,
     * so a reply containing both spi and emmc yields spi. No match, a failed send or an
     * IOException returns null.
     */
    public FlashType loadBootMode() throws ReceiveTimeOutException {
        try {
            if (!sendCommand(INFOCommand.getBootmode())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        String strCurrentLog = getCurReceived().toLowerCase();
        if (strCurrentLog.indexOf("nand") > -1) {
            return FlashType.nand;
        } else if (strCurrentLog.indexOf("spi") > -1) {
            return FlashType.spi;
        } else if (strCurrentLog.indexOf("emmc") > -1) {
            return FlashType.emmc;
        }
        return null;
    }

    /**
     * Fixed sizes come first: series 7 always uses 4096 and eMMC 512, NAND and SPI are queried
     * from the boot, and other types give 0. For NAND, the page size is returned instead of the
     * block size when page mode is on and isFastboot is false.
     */
    public long getBlockSize(FlashType type, ChipID chipID, boolean isFastboot) {

        long chipSize = getConstantsBlockSize(type);
        if (chipSize >= 0) {
            return chipSize;
        }

        try {
            // The raw info reply is kept through setStrNandInfo before the sizes are parsed from
            // it.
            if (sendCommand(INFOCommand.info(type))) {
                String curReceived = getCurReceived();
                setStrNandInfo(curReceived);
                long blockSize = WorkerUtility.ReceiveHelper.getBlockSize(curReceived);
                if (FlashType.nand == type) {

                    setPageSize(WorkerUtility.ReceiveHelper.getPageSize(curReceived));
                    setNandBlockSize(blockSize);

                    if (isPage() && !isFastboot) {
                        return getPageSize();
                    }
                    return getNandBlockSize();
                } else if (FlashType.spi == type) {
                    setSpiBlockSize(blockSize);
                    return getSpiBlockSize();
                } else {
                    return 0;
                }
            } else {
                // CA may return CA type , block size is start log from boot
                if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
                    // When the info command fails, non-CA platforms give 0. CA platforms parse
                    // ubootStartLog instead, which only waitBootRunCA sets.
                    return 0;
                }
                setStrNandInfo(ubootStartLog);
                long blockSize = WorkerUtility.ReceiveHelper.getBlockSize(ubootStartLog);
                if (FlashType.nand == type) {
                    setPageSize(WorkerUtility.ReceiveHelper.getPageSize(ubootStartLog));
                    setNandBlockSize(blockSize);
                    if (isPage() && !isFastboot) {
                        return getPageSize();
                    }
                    return getNandBlockSize();
                } else if (FlashType.spi == type) {
                    setSpiBlockSize(blockSize);
                    return getSpiBlockSize();
                } else {
                    return 0;
                }
            }
        } catch (IOException e) {
            // Transfer errors and timeouts both yield 0, the value callers treat as failure.
            return 0;
        } catch (ReceiveTimeOutException e) {
            return 0;
        }
    }

    /**
     * A result of -1 tells getBlockSize to ask the boot; 0 means there is no size for that type.
     * On series 7, the 4096 value is also cached as the NAND or SPI block size.
     */
    private long getConstantsBlockSize(FlashType type) {
        long sectorSize = 512;
        if (FastbootView.isChipBranchSeries7()) {
            sectorSize = 4096;
            if (FlashType.nand == type) {
                setNandBlockSize(sectorSize);
            } else if (FlashType.spi == type) {
                setSpiBlockSize(sectorSize);
            }
            return 4096;
        }
        if (type == FlashType.emmc) {
            return 512;
        }
        if (FlashType.nand == type || FlashType.spi == type) {
            return -1;
        }
        return 0;
    }

    /**
     * Rounds the file up to whole blocks, except on eMMC, which uses a block count. 1000 bytes
     * with 512-byte blocks give 1024 bytes elsewhere and (1000 + 511) / 512 = 2 blocks on eMMC.
     * blockSize must be non-zero, or the long division throws ArithmeticException.
     */
    public long getWriteLength(FlashType flashType, long blockSize, long fileSize) {
        long writeLength = 0;
        if (fileSize % blockSize != 0) {
            writeLength = blockSize * (fileSize / blockSize + 1);
        } else {
            writeLength = fileSize;
        }

        if (flashType == FlashType.emmc) {
            // for eMMC the write length is given as a count of blocks.
            writeLength = (fileSize + blockSize - 1) / blockSize;
        }
        return writeLength;
    }

    /**
     * Non-positive times return immediately; an interrupt ends the sleep early without being
     * reported.
     */
    private void sleep(int timeMS) {
        if (timeMS < 1) {
            return;
        }
        try {
            Thread.sleep(timeMS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * print the fresh part of the buffer.
     * 
     * @param offset
     *            , the index that we have printed , {@link StringBuffer#length()}
     * @return the current buffer length
     */
    protected int printBuffer(int offset) {
        // Pulls pending data into serialReceived, echoes the part from offset onward, and returns
        // the new length for the next call.
        onAdataAvailable(serialReceived);
        int index = offset;
        // A negative offset counts as 0; an offset at or beyond the length prints nothing.
        if (index < 0) {
            index = 0;
        }
        int length = serialReceived.length();
        if (length > index) {
            received(serialReceived.substring(index, length));
        }
        return length;
    }

    /**
     * download the file to the address from {@link FastbootBurnerWorker#getHexStartAddress()}
     * 
     * @param file
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    protected boolean downloadFileSerial(File file) throws IOException, ReceiveTimeOutException {
        // Logs the canonical path and the start address, then hands only the path to downloadFile.
        infoln("[Download File by Serial]\n" + "file = " + file.getCanonicalPath() + "\n" + "address = " + getHexStartAddress());
        infoln("Serial Download Command = " + file.getCanonicalPath());
        return downloadFile(file.getCanonicalPath());
    }

    /**
     * <p>
     * download the file to the address from {@link FastbootBurnerWorker#getHexStartAddress()}
     * </p>
     * <p>
     * blocked;
     * </p>
     * 
     * @param subProgressMonitor
     * @param file
     * @param isSbl
     * @return
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    protected boolean downloadFileSerial(SubMonitor subProgressMonitor, File file, boolean isSbl) throws IOException, ReceiveTimeOutException {
        // isSbl is only logged. The data goes to the integer start address through sendByXModem,
        // and done runs on every exit.
        try {
            subProgressMonitor.beginTask("", 100);
            subProgressMonitor.subTask("Serial File Transfer");
            infoln("[Download File by Serial]\n" + "file = " + file.getCanonicalPath() + "\n" + "address = " + getHexStartAddress());
            infoln("Serial Download Command = " + file.getCanonicalPath());
            infoln("                    length=" + file.length());
            infoln("                    isSBL=" + isSbl);
            return sendByXModem(getHexStartAddressForInt(), file.getCanonicalPath());
        } finally {
            subProgressMonitor.done();
        }
    }

    /**
     * Moves pending data into serialReceived; waitBootRun relies on it for serial and socket ways.
     */
    public void socketReceived() {
        onAdataAvailable(serialReceived);
    }

    /**
     * Socket mode replaces any open socket descriptor (-1 means none) with a new
     * serial-port-server connection and logs in with the board credentials. Otherwise a single
     * attempt is made on the COM descriptor.
     */
    public boolean sendByXModem(int bootDdrAddr, String fileName) throws IOException {
        if(this.boardConfig.isSocket()){
            long socketFd = CallLibBootromWorker.getSocketFd();
            if (socketFd != -1) {
                CallLibBootromWorker.destroyDevice(socketFd);
            }
            boolean isSuccess = CallLibBootromWorker.createSerialPortServer(this.boardConfig.getSerialServerIp(), this.boardConfig.getSerialServerPort());
            if (!isSuccess) {
                infoln("Create serial port server failed.");
                return false;
            }
            // get the create serial port server fd.
            socketFd = CallLibBootromWorker.getSocketFd();
            infoln("Create serial port server success." + socketFd);
            // send username and password
            if(!sendUserNameAndPassWord(this.boardConfig, false)){
                return false;
            }
            // RETY_TIMES bounds the download attempts; the connection and login are set up only
            // once, before them.
            for (int i = 0; i < RETY_TIMES; i++) {

                isSuccess = CallLibBootromWorker.downloadData(socketFd, fileName, bootDdrAddr);
                if (isSuccess) {
                    return true;
                }
            }
            return false;
        }else{
            return CallLibBootromWorker.downloadData(CallLibBootromWorker.getComFd(), fileName, bootDdrAddr);
        }
    }

    /**
     * Table-driven CRC-16, most significant bit first, starting from 0. Each byte is combined with
     * the top byte of the running value to pick a table entry, which is XORed into the value
     * shifted left by 8.
     */
    public static int crc_16(byte[] data) {
        int crc = 0;
        int d;
        for (int counter = 0; counter < data.length; counter++) {
            d = data[counter] & 0xFF;
            // Bits above 16 pile up in the int but are masked out of the index and out of the
            // result; an empty array gives 0.
            crc = (crc << 8) ^ crc16_table[((crc >> 8) ^ d) & 0xff];
        }
        return crc & 0xFFFF;
    }

    /**
     * fastboot upload file
     * 
     * @param subProgressMonitor
     * @param file
     * @param hexAddress
     * @param hexLength
     * @return
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    protected boolean upload(SubMonitor subProgressMonitor, File file, String hexAddress, String hexLength) throws IOException, ReceiveTimeOutException {
        // Length and address are parsed as hex ints, so a value above 7FFFFFFF throws
        // NumberFormatException.
        int length = Integer.parseInt(hexLength, 16);
        int adress = Integer.parseInt(hexAddress, 16);
        infoln("Download :\t" + file.getCanonicalPath());
        // All three receive buffers are emptied before the transfer starts.
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        return updateloadFile(getHexStartAddressForInt(), adress, length, file.getCanonicalPath());
    }

    /**
     * USB ways report no version and succeed with an empty string.
     */
    public boolean loadVersionInfo(TransferWay transferWay) {
        if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)) {
            version = "";
        } else {
            // An exception during the send is ignored and parsing still runs on the current reply,
            // so only a false send or a null parse fails.
            try {
                if (!sendCommand(INFOCommand.getVersion())) {
                    return false;
                }
            } catch (IOException e) {
            } catch (ReceiveTimeOutException e) {
            }

            version = WorkerUtility.ReceiveHelper.getVersion(getCurReceived());
            if (version == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called for its side effect of caching SPI or NAND sizes; other flash types do nothing.
     */
    private void loadBlockSizes(FlashType flash, ChipID chipID, boolean isFastboot) {
        if (flash == FlashType.spi) {
            getBlockSize(FlashType.spi, chipID, isFastboot);
        }
        if (flash == FlashType.nand) {
            getBlockSize(FlashType.nand, chipID, isFastboot);
        }
    }

    /**
     * Burns one file over I2C: the file is copied, gzipped and streamed in 124-byte frames, then
     * the board is told to write it to startAddress (parsed as hex) and is polled until done. For
     * I2CBootrom with isNakedBurn, the boot is run and burned through boot commands instead,
     * returning before any I2C transfer.
     */
    protected boolean burnSinglePartByI2c(final IProgressMonitor uimonitor, File file, String startAddress, final FlashType flashType, boolean isNakedBurn, ChipID chipID)
            throws IOException, ReceiveTimeOutException {
        boolean result = true;
        long startAddr = Long.parseLong(startAddress, 16);
        if (!file.exists()) {
            returnError(NLS.bind(Messages.PartitionBurnerWork_I2c_Not_Exist, "File"));
            return false;
        }
        if (burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom) {
            if (isNakedBurn) {
                if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
                    result = bootDownload(SubMonitor.convert(uimonitor, "", 86), file.getPath());
                    if (!result) {
                        return false;
                    }
                } else {
                    result = programmerDownload(SubMonitor.convert(uimonitor, "", 86), file.getPath(), ((AbstractBurner) burner).getProgrammerFile(), null);
                    if (!result) {
                        return false;
                    }
                }

                if (flashType == FlashType.ddr) {
                    infoln(msg_BootBurnedSuccessfully);
                    // after the DDR is run, U-Boot won't return any
                    // value, so we can't get return value like "Start
                    // download process.", we just wait here.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        warningln("Error occurs while waiting DDR run.");
                        return false;
                    }
                    received(getCurReceived());
                    uimonitor.done();
                    return true;
                }
                // The naked burn mirrors burn: version and mode check, block size, erase and write
                // lengths, bootBurn and reset, then the I2C channels are closed.
                uimonitor.setTaskName("Loading Info");
                boolean loadSuccess = loadVersionInfo(burner.getBurnContext().getTransferWay());
                if (loadSuccess) {
                    FlashType loadBootMode = loadBootMode();
                    if (flashType != loadBootMode && loadBootMode != null) {
                        returnError(NLS.bind(Messages.ERROR_INFO_Invalid_Mode_And_RealMode, loadBootMode.name()));
                        return false;
                    }
                    uimonitor.worked(1);

                    uimonitor.setTaskName("Burning Boot");

                    // isFastboot false makes a NAND in page mode yield its page size, so both
                    // lengths round to pages rather than blocks.
                    long blockSize = getBlockSize(flashType, ChipID.chip0, false);
                    if (blockSize == 0) {
                        String error = "Failed to load blocksize for " + flashType.name();
                        returnError(error);
                        return false;
                    }
                    long fileSize = file.length();
                    long eraseLength = fileSize;
                    if (eraseLength % blockSize != 0) {
                        eraseLength = ((eraseLength / blockSize) + 1) * (long) blockSize;
                    }
                    long writeLength = 0;
                    if (fileSize % blockSize != 0) {
                        writeLength = blockSize * ((fileSize / blockSize) + 1);
                    } else {
                        writeLength = fileSize;
                    }

                    result = bootBurn(SubMonitor.convert(uimonitor, "", 12), flashType, Long.toHexString(eraseLength), Long.toHexString(writeLength), ChipID.chip0);
                    if (!result) {
                        returnError("Failed to burn boot.");
                        return false;
                    }
                    infoln(msg_BootBurnedSuccessfully);

                    sendCommandNoReturnValue("reset");

                    I2cCommand.I2cCloseChannel();
                    infoln("\nI2C channels were closed successfully.");
                    return true;
                } else {
                    warningln(msg_FailedToLoadVersion);
                    return false;
                }
            }
            // After boot if upgrade, we can't get the loadVersionInfo,
            // so we judge the chip by the branch.
            if (FastbootView.isChipBranchSeries6()) {
                // Series 6 over I2CBootrom runs the boot first only to read the version and block
                // sizes. CA platforms go on with a warning if the version is missing, and the
                // channel is closed before it is reopened below.
                if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
                    result = bootDownload(null);
                } else {
                    result = programmerDownload(null, ((AbstractBurner) burner).getProgrammerFile());
                }
                if (!result) {
                    returnError("Failed to Download Boot!");
                    return false;
                }

                boolean loadVersionInfo = loadVersionInfo(burner.getBurnContext().getTransferWay());
                if (loadVersionInfo) {
                    loadBlockSizes(flashType, ChipID.chip0, false);
                } else if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
                    loadBlockSizes(flashType, ChipID.chip0, false);
                    warningln("Warning: Failed to load version info!");
                } else {
                    returnError("Failed to load version info!");
                    return false;
                }
                I2cCommand.I2cCloseChannel();
            }
        }
        // Every path that is not a naked burn opens the I2C channel here and fails if it cannot.
        boolean isI2cOpen = I2cCommand.I2cOpenChannel();
        if (isI2cOpen) {
            infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is 0x" + Integer.toHexString(I2cCommand.getDeviceAddress()));
        } else {
            return false;
        }
        int i2cDelay = FastbootPreferences.getI2cDelay();
        // The temporary copy and the gzip file are removed through closeI2cAndDeleteTempFile on
        // the failure and success exits below.
        File partFile = copyComFileToToolPath(uimonitor, file);
        if (partFile == null) {
            return false;
        }
        // zip file
        File compressFile = GZipUtils.compress(uimonitor, partFile, false, true);
        if (compressFile == null) {
            returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
            return false;
        }

        long compressFileLen = compressFile.length();

        BufferedRandomAccessFile inFile = null;
        try {
            inFile = new BufferedRandomAccessFile(compressFile, "r");
            // The upgrade starts with the compressed length cast to int.
            result = I2cCommand.sendUpgradeStart((int) compressFileLen, true);
            if (!result) {
                closeI2cAndDeleteTempFile(compressFile, partFile);
                return result;
            }

            // the file is sent in frames of 124 bytes
            int dataCount = (int) ((compressFileLen + 124 - 1) / 124);
            int dataSpace = (int) compressFileLen % 124;

            uimonitor.setTaskName("Downloading File");
            uimonitor.beginTask("Burn the " + file.getName(), dataCount);
            uimonitor.setTaskName("Downloading File");
            infoln("\n[Download File by I2c]");
            infoln("file = " + compressFile.getCanonicalPath());
            infoln("address = " + startAddr);
            infoln("fileLength = " + compressFileLen);
            int totalOffset = 0;
            double rateLast = 0;
            int total = (int) compressFileLen;
            byte[] data = new byte[124];
            int upgradeIndex = 0;
            if (dataCount == 0) {
                int readLen = inFile.read(data, 0, data.length);
                if (readLen != data.length) {
                    return false;
                }
                result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
                if (!result) {
                    closeI2cAndDeleteTempFile(compressFile, partFile);
                    return result;
                }
                upgradeIndex++;
            } else {
                for (int j = 0; j < dataCount; j++) {
                    // if it is stop by user.
                    if (uimonitor.isCanceled()) {
                        // A user cancel stops the stream only when handleCancel returns true.
                        boolean handleCancel = handleCancel();
                        if (handleCancel) {
                            closeI2cAndDeleteTempFile(compressFile, partFile);
                            if (partFile.exists()) {
                                FileUtils.deleteFile(partFile);
                            }
                            return false;
                        }
                    }
                    int len = 0;
                    if (j == dataCount - 1) {
                        if (dataSpace == 0) {
                            len = 124;
                        } else {
                            len = dataSpace;
                            // A short last frame is read into a fresh zeroed buffer, so the full
                            // 124-byte frame that is sent has zeros after the real bytes instead
                            // of leftovers from the previous frame.
                            data = new byte[124];
                        }
                    } else {
                        len = 124;
                    }
                    int read = inFile.read(data, 0, len);
                    if (read < 0) {
                        System.out.println("Read Error");
                    }
                    // The frame index wraps from 255 back to 0.
                    if (upgradeIndex == 256) {
                        upgradeIndex = 0;
                    }
                    result = I2cCommand.sendUpgradeRun(upgradeIndex, data);
                    if (!result) {
                        closeI2cAndDeleteTempFile(compressFile, partFile);
                        if (partFile.exists()) {
                            FileUtils.deleteFile(partFile);
                        }
                        return result;
                    }
                    // Every tenth non-zero index, such as 10 and 20, polls the upgrade status with
                    // the I2C delay; a status of -1 aborts.
                    if (upgradeIndex != 0 && upgradeIndex % 10 == 0) {
                        int status = I2cCommand.sendGetUpgradeStatus(i2cDelay, monitor);
                        if (status == -1) {
                            closeI2cAndDeleteTempFile(compressFile, partFile);
                            returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
                            return false;
                        }
                    }
                    upgradeIndex++;
                    totalOffset += len;
                    received("#");

                    // A percentage line is printed each time progress grows by a whole percent,
                    // except at 100, which is printed once after the loop.
                    double temp = (totalOffset * 100.0) / total;
                    if (temp - rateLast >= 1 && (int) temp != 100) {
                        receivedln(" ---- " + (int) temp + "%");
                        rateLast = temp;
                    }
                    uimonitor.worked(1);
                }
            }
        } catch (Exception e) {
            closeI2cAndDeleteTempFile(compressFile, partFile);
            return false;
        } finally {
            if (inFile != null) {
                inFile.close();
            }
        }
        receivedln(" ---- 100%");

        // The finish frame carries the target address and chip. checkUpgradeStatus then waits for
        // the flash write within the I2C timeout preference.
        result = I2cCommand.sendUpgradeFinish((int) startAddr, chipID);
        if (!result) {
            closeI2cAndDeleteTempFile(compressFile, partFile);
            return result;
        }
        int waitWriteTimeout = FastbootPreferences.getI2cTimeout();
        result = checkUpgradeStatus(file, waitWriteTimeout, i2cDelay);
        if (!result) {
            closeI2cAndDeleteTempFile(compressFile, partFile);
            return result;
        }
        closeI2cAndDeleteTempFile(compressFile, partFile);
        return true;
    }

    /**
     * Deletes the gzip file and the copied source when they exist; null arguments are allowed. The
     * I2C channel is not touched.
     */
    protected void closeI2cAndDeleteTempFile(File compressFile, File comFatherFile) {
        if (compressFile != null && compressFile.exists()) {
            FileUtils.deleteFile(compressFile);
        }
        if (comFatherFile != null && comFatherFile.exists()) {
            FileUtils.deleteFile(comFatherFile);
        }
    }

    /**
     * Polls the upgrade status until 1 (success), -1 (failure) or the timeout. A status of 0 or
     * any other value keeps polling. Buffered serial text is echoed before returning.
     */
    protected boolean checkUpgradeStatus(File file, long timeout, int i2cDelay) {
        long oldTime = System.currentTimeMillis();
        // Starting at 0 makes the first loop test pass, so at least one status poll happens.
        long currentTime = 0;
        boolean burnSuccess = false;
        int status;
        receivedln("Write data to flash...");
        onAdataAvailable(serialReceived);
        while (currentTime - oldTime < timeout) {
            status = I2cCommand.sendGetUpgradeStatus(i2cDelay, monitor);
            if (status == -1) {
                returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Fail);
                onAdataAvailable(serialReceived);
                if (serialReceived != null && serialReceived.length() > 0) {
                    receivedln(serialReceived.toString());
                }
                return false;
            } else if (status != 0) {
                if (status == 1) {
                    receivedln("The " + file.getName() + " burning successfully.");
                    burnSuccess = true;
                    break;
                }
            }
            currentTime = System.currentTimeMillis();
        }
        if (serialReceived != null && serialReceived.length() > 0) {
            receivedln(serialReceived.toString());
        }
        if (!burnSuccess) {
            returnError(Messages.PartitionBurnerWork_I2c_Upgrade_Write_Flash_Timeout);
        }
        return burnSuccess;
    }

    /**
     * <p>
     * Downloads the boot or the programmer, loads the version info and sets up the network when the transfer way needs
     * it.
     * </p>
     * <p>
     * blocked;
     * </p>
     * 
     * @param hasFlashTypes
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    public boolean initBoard(ArrayList<FlashType> hasFlashTypes) throws IOException, ReceiveTimeOutException {
        // Brings up the boot without a file (NonCA) or through the programmer (other platforms),
        // then loads the version and, for network ways, sets up the network.
        boolean result;

        debugPrintln("InitBoard Start");
        if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
            result = bootDownload(null);
            if (result == false) {
                return false;
            }

        } else {
            result = programmerDownload(null, ((AbstractBurner) burner).getProgrammerFile());
            if (result == false) {
                return false;
            }
        }

        // version is cleared first so that a value left from an earlier run cannot pass the check
        // below.
        version = null;

        boolean loadVersionInfo = loadVersionInfo(burner.getBurnContext().getTransferWay());
        if (loadVersionInfo == false || version == null) {
            // CA platforms continue with only a warning; other platforms fail.
            if (burner.getBurnContext().getPlatformType() == PlatformType.CA) {
                warningln("Warning: Failed to load version info!");
            } else {
                returnError("Failed to load version info!");
                return false;
            }
        }
        TransferWay transferWay = this.burner.getBurnContext().getTransferWay();
        // network transfer ways need the network to be set up.
        if (isNeedSetupNet(transferWay)) {
            // The setup result is not checked, though a receive timeout from it still propagates.
            setupNetwork(transferWay);
        }

        return true;
    }

    /**
     * Same four ways as the one-argument isNeedOpenNetWork.
     */
    public boolean isNeedSetupNet(TransferWay transferWay) {
        boolean result = transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.NetNonNude || transferWay == TransferWay.JTAGAndNet;
        return result;
    }

    /**
     * Serves the file's directory through the TFTP service. A stopped service is started on the
     * configured address and the preference port before the directory is set; a running one only
     * gets the new directory.
     */
    protected void switchTFTPDownloadHome(File file) {
        if (file == null) {
            return;
        }
        // A file argument is replaced by its parent directory.
        if (file.isFile()) file = file.getParentFile();

        if (!TFTPService.TFTPSERVICE.isStart()) {
            InetAddress address = null;
            try {
                // If the address cannot be resolved, address stays null and the start call
                // receives null.
                address = InetAddress.getByName("x.x.x.x");
            } catch (UnknownHostException e1) {
            }
            int port = FastbootPreferences.getInt("vendor.burn.tftp.port");
            try {
                boolean result = TFTPService.TFTPSERVICE.start(file, address, ToolUtils.getPortCmd(), port);
                if (!result) {
                    warningln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
                }
                if (file.isDirectory()) {
                    TFTPService.TFTPSERVICE.setServerDirectory(file);
                    infoln("\tTftp server Download Home switched to <" + file.getCanonicalPath() + ">");
                }
            } catch (IOException e) {
            }
        } else if (file.isDirectory()) {
            TFTPService.TFTPSERVICE.setServerDirectory(file);
        }
    }

    /**
     * Copies the file into the tool install path, or keeps its own path when the TFTP path is occupied.
     * 
     * @param uiMonitor
     * @param file
     * @return the copied file
     */
    protected File copyComFileToToolPath(IProgressMonitor uiMonitor, File file) {
        // When TFTP is occupied, the target path is the file's own path; otherwise it is the same
        // name in the install directory. A failed copy is reported as low disk space and returns
        // null. The callers here delete the returned file when they finish.
        String partFilePath = null;
        String toolPath = null;
        if (burner.getBurnContext().isTftpOccupied()) {
            partFilePath = file.getPath();
        } else {
            toolPath = ToolUtils.getInstallPath();
            partFilePath = toolPath + File.separator + file.getName();
        }
        File partFile = new File(partFilePath);
        boolean copy = FileUtils.copy(uiMonitor, file, partFile);
        if (!copy) {
            returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW, partFile));
            return null;
        }

        return partFile;
    }

    /**
     * print the file crc value.
     */
    public void printCrcValue(File file) {
        // Prints the CRC16 in lowercase hex without padding; a read error prints nothing.
        if (file == null) {
            return;
        }
        try {
            long crcValue = CrcCommand.calculateCRC16(file);
            infoln("\nCRC: " + file.getName() + " 0x" + Long.toHexString(crcValue));
        } catch (IOException e) {

        }
    }

    /**
     * Computes the size used to split the temporary file from the free DDR size.
     */
    protected long getTempFileDivisionSize(TransferWay curTransferWay) throws IOException, ReceiveTimeOutException {
        // Chooses how much DDR separates the compressed download from its unzip target, and stores
        // it in the static field shared by all workers.
        String ddrFreeSizeStr = getDDRFreeParam();
        long ddrFreeSize = parseLong(getDDRFreeParam("size:", ddrFreeSizeStr, curTransferWay));
        String ddrInitSize = getHexStartAddress();
        // remove the 0x prefix, or will throw NumberFormatException when do
        // Long.parseLong()
        if (ddrInitSize.startsWith("0x")) {
            ddrInitSize = ddrInitSize.substring(ddrInitSize.indexOf("0x") + "0x".length());
        }
        // Free size 0 uses the TFTP split preference. Above twice 0x2000000, half of what lies
        // above the start address is used; below that, the whole free size; and exactly 0x4000000
        // or 0x4000001 gives 0x2000000.
        long preferemcesSplitFileSize = ToolUtils.getTftpSplitFileSize();
        if (ddrFreeSize == 0) {
            // can't get the ddr size from programmer,may need use the fastboot
            // mode to burn,use ToolUtils.getTftpSplitFileSize as a default value
            this.tempFileDivisionSize = preferemcesSplitFileSize;
        } else if (ddrFreeSize / 2 > 0x02000000) {
            // Example: a free size of 0x10000000 and a start of 0x1000000 give (0x10000000 -
            // 0x1000000) / 2 = 0x7800000.
            tempFileDivisionSize = (ddrFreeSize - Long.parseLong(ddrInitSize, 16)) / 2;
        } else if (ddrFreeSize / 2 < 0x02000000) {
            tempFileDivisionSize = ddrFreeSize;
        } else {
            tempFileDivisionSize = 0x02000000;
        }
        return tempFileDivisionSize;
    }

    /**
     * Board config captured at construction; null when the worker was built without a burner.
     */
    public BoardConfig getBoardConfig() {
        return this.boardConfig;
    }
}
