/*
 * Parses the positional arguments of the burnboot command into a chip, transfer mode, port, flash
 * type, boot file and optional programmer file, storing each in a field for later use.
 * parseAllParameter drives the per-argument parsers in a fixed order and stops at the first
 * failure, printing usage. Argument positions come from EBurnBoot ordinals and shift down by one
 * in USB mode, which has no port. Parsing also writes state outside the object: the transfer mode
 * into BurnConfig and the chip name type into FastbootView.
 */
package com.quanenix.burn.model.cmdline.adapter;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.EBurnBoot;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Inherits parseFile and convertChipName from CommonAdapter; all setters are public, so the fields
 * can also be filled without parsing.
 */
public class BootBurn extends CommonAdapter {

    private UnknownDevice device;
    private String chipName;
    private TransferWay mode;
    private String port;
    private FlashType flashType;
    private File bootFile;
    private File programmer;
    /**
     * Read only by printPortOption to list choices; this class never fills it, so it stays null
     * until setSerialPorts is called.
     */
    private List<String> serialPorts;

    /**
     * These are the accepted spellings for the mode argument; parseMode matches them
     * case-insensitively and maps each to a TransferWay, and printModeOptions lists them.
     */
    public static enum EMode {
        serial,
        jtag,
        jtagandserial,
        usb
    }

    /**
     * These are the accepted flash spellings, which parseFlash maps one-to-one onto FlashType.
     */
    public static enum EFlashType {
        nand,
        spi,
        emmc,
        ddr
    }

    /**
     * Parses in order the chip name, the mode, the port (skipped in USB mode) and the flash, then
     * the boot file and the optional programmer when isCheck is true. It returns false at the
     * first bad argument; with isCheck false it stops after the flash and leaves bootFile and
     * programmer unset.
     */
    public boolean parseAllParameter(String[] args, int paramSize, boolean isCheck) {
        if (!parseChipName(args, paramSize, EBurnBoot.chipName.ordinal())) {
            printBurnBootEg();
            return false;
        }
        if (!parseMode(args, paramSize, EBurnBoot.mode.ordinal())) {
            printBurnBootEg();
            return false;
        }
        TransferWay transferWayStr = getMode();
        // Publishes the chosen mode to BurnConfig through a static setter, so code outside this
        // object can see it.
        if (transferWayStr != null) {
            BurnConfig.setTransferway(transferWayStr);
        }
        // The default positions come from EBurnBoot: port at 3, flash at 4, boot at 5 and
        // programmer at 6.
        int flashNumber = EBurnBoot.flash.ordinal();
        int bootFileNumber = EBurnBoot.boot.ordinal();
        int programmerFileNumber = EBurnBoot.programmer.ordinal();
        // Serial, JTAG and JTAG-with-serial read a port at index 3; USB has none, so flash, boot
        // and programmer move to 3, 4 and 5.
        if (mode != TransferWay.USBBootrom) {
            if (!parsePort(args, paramSize, EBurnBoot.port.ordinal())) {
                // A missing port prints the full help, including any known serial ports, rather
                // than only the example line.
                printBurnBoot();
                return false;
            }
        } else {
            // USB模式没有port参数，后续参数位置前移一位
            flashNumber--;
            bootFileNumber--;
            programmerFileNumber--;
        }
        if (!parseFlash(args, paramSize, flashNumber)) {
            printBurnBootEg();
            return false;
        }
        // Without checking, the caller needs only chip, mode, port and flash, so the file
        // arguments are not touched.
        if (!isCheck) {
            return true;
        }
        // parseFile also requires the file to exist, so a wrong path fails here and logs its own
        // message.
        String bootFilePath = parseFile(args, paramSize, EBurnBoot.boot.name(), bootFileNumber);
        if (bootFilePath == null) {
            printBurnBootEg();
            return false;
        }
        setBootFile(new File(bootFilePath));
        // The programmer is optional. For example, in serial mode a paramSize of 5 is below index
        // 6, so parsing ends successfully with programmer left null.
        if (paramSize < programmerFileNumber) {
            return true;
        }
        String programmerFilePath = parseFile(args, paramSize, EBurnBoot.programmer.name(), programmerFileNumber);
        // A programmer argument that is empty or names a missing file is logged by parseFile, but
        // it does not fail the parse.
        if (programmerFilePath != null) {
            setProgrammer(new File(programmerFilePath));
        }
        return true;
    }

    /**
     * Upper-cases the name (for example "abc" becomes "ABC") and accepts it only if an
     * UnknownDevice built from it reports itself valid. Needs paramSize to be at least
     * chipNameNumber. On success it stores both the name and the device.
     */
    public boolean parseChipName(String[] args, int paramSize, int chipNameNumber) {
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.chipName.name()));
            return false;
        }
        if (paramSize >= chipNameNumber) {
            String chipName = args[chipNameNumber];
            boolean result = chipName == null || chipName.isEmpty();
            if (result) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.chipName.name()));
                return false;
            }
            String upperCaseChipName = convertChipName(chipName);
            UnknownDevice device = new UnknownDevice(upperCaseChipName);
            if (!device.isValid()) {
                Log.errorln(Messages.FastbootView_Unsupported_Device);
                return false;
            }
            // The setter is static, so this chip type is visible across the process and not only
            // in this adapter; it is set only after the device passes isValid.
            FastbootView.setCurrentChipNameType(device.getChipNameType());
            setChipName(upperCaseChipName);
            setDevice(device);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.chipName.name()));
        return false;
    }

    /**
     * Maps the mode text case-insensitively, for example "USB" to TransferWay.USBBootrom; empty or
     * unknown text logs an error, lists the valid modes and returns false.
     */
    public boolean parseMode(String[] args, int paramSize, int modeNumber) {
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.mode.name()));
            printModeOptions();
            return false;
        }
        if (paramSize >= modeNumber) {
            String modeStr = args[modeNumber];
            if (modeStr == null || modeStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.mode.name()));
                printModeOptions();
                return false;
            } else if (modeStr.equalsIgnoreCase(EMode.serial.name())) {
                setMode(TransferWay.Serial);
            } else if (modeStr.equalsIgnoreCase(EMode.jtag.name())) {
                setMode(TransferWay.JTAG);
            } else if (modeStr.equalsIgnoreCase(EMode.jtagandserial.name())) {
                setMode(TransferWay.JTAGAndSerial);
            } else if (modeStr.equalsIgnoreCase(EMode.usb.name())) {
                setMode(TransferWay.USBBootrom);
            } else {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, EBurnBoot.mode.name()));
                printModeOptions();
                return false;
            }
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.mode.name()));
        printModeOptions();
        return false;
    }

    /**
     * Stores the port text as given, with no check that the port exists, unlike the file
     * arguments.
     */
    public boolean parsePort(String[] args, int paramSize, int portNumber) {
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.port.name()));
            return false;
        }
        if (paramSize >= portNumber) {
            String portStr = args[portNumber];
            if (portStr == null || portStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.port.name()));
                return false;
            }
            setPort(portStr);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.port.name()));
        return false;
    }

    /**
     * Follows the same pattern as parseMode: a case-insensitive match, so "EMMC" gives
     * FlashType.emmc, and any other text fails after listing the options.
     */
    public boolean parseFlash(String[] args, int paramSize, int flashNumber) {
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.flash.name()));
            printFlashOptions();
            return false;
        }
        if (paramSize >= flashNumber) {
            String flashStr = args[flashNumber];
            if (flashStr == null || flashStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, EBurnBoot.flash.name()));
                printFlashOptions();
                return false;
            } else if (flashStr.equalsIgnoreCase(EFlashType.nand.name())) {
                setFlashType(FlashType.nand);
            } else if (flashStr.equalsIgnoreCase(EFlashType.spi.name())) {
                setFlashType(FlashType.spi);
            } else if (flashStr.equalsIgnoreCase(EFlashType.emmc.name())) {
                setFlashType(FlashType.emmc);
            } else if (flashStr.equalsIgnoreCase(EFlashType.ddr.name())) {
                setFlashType(FlashType.ddr);
            } else {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, EBurnBoot.flash.name()));
                printFlashOptions();
                return false;
            }
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, EBurnBoot.flash.name()));
        printFlashOptions();
        return false;
    }

    private void printModeOptions() {
        Log.println("mode:");
        EMode[] eModes = EMode.values();
        for (EMode eMode : eModes) {
            Log.println(eMode.name());
        }
    }

    /**
     * Prints only the header when serialPorts is null or empty.
     */
    private void printPortOption() {
        Log.println("Input Port:");
        if (serialPorts != null && serialPorts.size() > 0) {
            for (String serialPort : serialPorts) {
                Log.println(serialPort);
            }
        }
    }

    private void printFlashOptions() {
        Log.println("Flash:");
        EFlashType[] eFlashTypes = EFlashType.values();
        for (EFlashType eFlashType : eFlashTypes) {
            Log.println(eFlashType.name());
        }
    }

    private void printBootOption() {
        Log.println("Input Boot file:");
    }

    private void printProgrammerOption() {
        Log.println("Input Programmer file:(Options)");
    }

    /**
     * Static, so the usage example prints without an instance; the second line is a filled-in
     * example using serial mode and emmc flash.
     */
    public static void printBurnBootEg() {
        Log.println("burntoolcli.jar --burnboot  <chipName>   <mode>  <port>  <flash>       <boot>                 [programmer]         ");
        Log.println("burntoolcli.jar --burnboot  chipName  serial   COM0     emmc    image/fastboot.bin   image/advca_programmer.sig ");
    }

    /**
     * Prints the full help: the example, then the choices for each argument in argument order.
     */
    public void printBurnBoot() {
        printBurnBootEg();
        printModeOptions();
        printPortOption();
        printFlashOptions();
        printBootOption();
        printProgrammerOption();
    }

    public UnknownDevice getDevice() {
        return device;
    }

    public void setDevice(UnknownDevice device) {
        this.device = device;
    }

    public String getChipName() {
        return chipName;
    }

    public void setChipName(String chipName) {
        this.chipName = chipName;
    }

    public TransferWay getMode() {
        return mode;
    }

    public void setMode(TransferWay mode) {
        this.mode = mode;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public FlashType getFlashType() {
        return flashType;
    }

    public void setFlashType(FlashType flashType) {
        this.flashType = flashType;
    }

    public File getBootFile() {
        return bootFile;
    }

    public void setBootFile(File bootFile) {
        this.bootFile = bootFile;
    }

    public File getProgrammer() {
        return programmer;
    }

    public void setProgrammer(File programmer) {
        this.programmer = programmer;
    }

    public List<String> getSerialPorts() {
        return serialPorts;
    }

    public void setSerialPorts(List<String> serialPorts) {
        this.serialPorts = serialPorts;
    }

}
