/*
 * Burns a file to, erases or uploads from a flash region given by a start address and a hex
 * length. The public checkBeforeBurn, checkBeforeErase and checkBeforeUpload methods return an
 * error status, a cancel status, or null when every check passes. The burn, erase and upload
 * methods then configure one shared worker and run it in an Eclipse background Job. Burn and
 * upload may first start a TFTP server on the file's folder and stop it when the job ends.
 * checkBurn stores the detected file system, which burn later passes to the worker, and
 * checkBeforeUpload stores the NAND upload option that the upload job reads.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.UploadOption;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IAddressBurner;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.AddressBurnerWorker;
import com.quanenix.burn.ui.UploadOptionDialog;
import com.quanenix.burn.ui.burners.tabs.AddressTab;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.quanenix.tftp.tool.TFTPService;

public class AddressBurner extends FastbootBurner implements IAddressBurner {
    /**
     * Set only by the NAND dialog in checkBeforeUpload and never reset, so a later non-NAND upload
     * still sees the last choice made.
     */
    private UploadOption uploadOption = null;
    private String address;
    private String length;
    private ChipID chipId;
    /**
     * Written by checkBurn after inspecting the file; burn passes it to the worker, so it is
     * current only if checkBurn ran for the same file.
     */
    private FileSystem fileSystem = FileSystem.none;
    /**
     * Created lazily by getBurnerWorker and reused by burn, erase and upload; each job closes it
     * when it finishes.
     */
    protected AddressBurnerWorker worker = null;

    public AddressBurner(BurnContext burnContext) {
        super(burnContext);
    }

    public void burn(final IFastbootProgressMonitor fastbootMonitor) {
        if (fastbootMonitor == null) {
            return;
        }
        // Marks the monitor's event as a burn before any work; the job later records success or
        // the error message on this same event.
        fastbootMonitor.getEvent().init(EventType.BURN);
        FlashType flashType = getFlashType();
        AddressBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        worker.setFlashType(flashType);
        final File file = new File(getFile());
        final TransferWay transferWay = getBurnContext().getTransferWay();
        // A TFTP server is started only when the worker says this transfer way needs the network;
        // it serves the folder that holds the file.
        if (worker.isNeedSetupNet(transferWay)) {
            File home = new File(file.getParent());
            boolean start = false;
            InetAddress address = null;
            try {
                address = InetAddress.getByName("x.x.x.x");//$NON-NLS-N$
            } catch (UnknownHostException e1) {
            }
            int port = FastbootPreferences.getInt("vendor.burn.tftp.port");
            try {
                // start stays false if the call throws, so the finally block warns both on a false
                // return and on an exception.
                start = TFTPService.TFTPSERVICE.start(home, address, ToolUtils.getPortCmd(), port);
                getTftpPreferenceValue();
            } catch (Exception e1) {
                handleTftpStartFailed();
            } finally {
                if (!start) {
                    fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
                }
            }
        }
        if (fastbootMonitor != null) {
            final FastbootEvent event = fastbootMonitor.getEvent();
            // Burning runs off the UI thread; the event is captured here so the job reports its
            // result on it.
            Job job = new Job("Burn By Address") {
                protected IStatus run(final IProgressMonitor monitor) {
                    if (fastbootMonitor != null) {
                        fastbootMonitor.begin();
                    }
                    // For I2C bootrom transfer the channel is opened first, with 52 passed as the
                    // device address that the log line reports; if opening fails the job is
                    // cancelled before the worker runs.
                    if (transferWay == TransferWay.I2CBootrom) {
                        if (!I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor)) {
                            return Status.CANCEL_STATUS;
                        }
                        worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is " + 52);
                    }
                    try {
                        // The file system comes from checkBurn and the chip is always chip0,
                        // whatever was set through setFlashId.
                        boolean burn = worker.burn(monitor, file, getFlashType(), getFileSystem(), getAddress(), getCurrentChipId());
                        event.setSuccess(burn);
                    } catch (Throwable e) {
                        monitor.setCanceled(true);
                        if (fastbootMonitor != null && fastbootMonitor.getEvent() != null) {
                            fastbootMonitor.getEvent().setMessage(e.getMessage());
                        }
                        return Status.CANCEL_STATUS;
                    } finally {
                        // Runs on both the success and the Throwable path, so the worker is
                        // released before the job returns.
                        worker.close();
                    }
                    return Status.OK_STATUS;
                }
            };
            showProgressDialog(job);
            // The listener is added before schedule so the job cannot finish before it is
            // registered; TFTP shutdown and transport close then run whatever the result.
            job.addJobChangeListener(new JobChangeAdapter() {
                public void done(final IJobChangeEvent event) {
                    shutDownTFTP(fastbootMonitor);
                    closeByTrans();
                }
            });
            job.schedule();

        }
    }

    /**
     * Lazy creation means every operation shares one worker bound to this burner.
     */
    protected AddressBurnerWorker getBurnerWorker() {
        if (worker == null) {
            worker = new AddressBurnerWorker(this);
        }
        return worker;
    }

    public IStatus checkBeforeBurn() {
        return check(EventType.BURN);
    }

    /**
     * Shared validation: flash type and file path first, then the checks for the given event type.
     * Returns null for a type other than burn, upload or erase.
     */
    protected IStatus check(final EventType type) {
        if (getFlashType() == null) {
            return error(Messages.AddressBurner_msg_please_select_the_flash_type);
        }

        // check file path
        String file = getFile();
        if (file == null || file.trim().length() == 0) {
            return error(Messages.AbstractBurner_msg_file_path_does_not_select);
        }
        // Only a burn needs the file to exist and be non-empty; for an upload the file is the
        // target, and it may not exist yet.
        if (null != type && type.name().equalsIgnoreCase("BURN")) {
            // check the existing of the file
            File theFile = new File(file);
            if (!theFile.exists()) {
                return error(Messages.AbstractBurner_msg_the_file_does_not_exist);
            } else if (0 == theFile.length()) {
                return error(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero);
            }
        }
        if (EventType.BURN == type) {
            return checkBurn();
        } else if (EventType.UPLOAD == type) {
            return checkUpload();
        } else if (EventType.ERASE == type) {
            return checkErase();
        }
        return null;
    }

    private IStatus checkErase() {
        IStatus validLocalConfig = validSerialPort();
        if (!isOK(validLocalConfig)) {
            return validLocalConfig;
        }
        // addrVaild is true when the address is missing, which is the error case.
        boolean addrVaild = getAddress() == null || getAddress().length() == 0;
        if (addrVaild) {
            return error(NLS.bind(Messages.AddressBurner_msg_please_input_address, Messages.BurnComposite_Erase_Text));
        }
        // The length is read as hex, so "10" means 16 and passes, while "0" gives 0 and fails.
        // Text that is not hex makes Long.parseLong throw NumberFormatException.
        boolean lenVaild = getLength() == null || getLength().length() == 0 || Long.parseLong(getLength(), 16) < 1;
        if (lenVaild) {
            return error(NLS.bind(Messages.AddressBurner_msg_please_input_length, Messages.BurnComposite_Erase_Text));
        }
        // A programmer file is required only on the CA platform; on other platforms an empty one
        // passes.
        boolean isVaildProgrammerFile = (getProgrammerFile() == null || getProgrammerFile().trim().equals((""))) && getBurnContext().getPlatformType() == PlatformType.CA;
        if (isVaildProgrammerFile) {
            return error(Messages.AddressBurner_No_Programmer_File);
        }
        return null;
    }

    /**
     * Validation order for upload: net config, address, hex length, 1 KB alignment, target file,
     * programmer file, overwrite confirmation, then the TFTP name length.
     */
    private IStatus checkUpload() {
        IStatus validNetConfig = validNetConfig();
        if (!isOK(validNetConfig)) {
            return validNetConfig;
        }

        boolean isVaildAddr = getAddress() == null || getAddress().length() == 0;
        if (isVaildAddr) {
            return error(NLS.bind(Messages.AddressBurner_msg_please_input_address, Messages.BurnComposite_Upload_Text));
        }

        boolean isVaildLen = getLength() == null || getLength().length() == 0 || Long.parseLong(getLength(), 16) < 1;
        if (isVaildLen) {
            return error(NLS.bind(Messages.AddressBurner_msg_please_input_length, Messages.BurnComposite_Upload_Text));
        }
        /*
         * check for 1K alignment
         */
        long uploadLen = Long.parseLong(getLength(), 16);
        // The length must be a multiple of 1024: "400" (1024) passes, while "200" (512) fails.
        if (uploadLen % (4 * 256) != 0) {
            return error(Messages.AddressBurner_msg_input_length_align);
        }
        boolean isVaildFile = getFile() == null || getFile().equals("");
        if (isVaildFile) {
            return error(NLS.bind(Messages.AddressBurner_msg_please_select_the_file_to_, Messages.BurnComposite_Upload_Text));
        }

        boolean isVaildProgrammerFile = (getProgrammerFile() == null || getProgrammerFile().trim().equals(("")))
                && getBurnContext().getPlatformType() == PlatformType.CA;
        if (isVaildProgrammerFile) {
            return error(Messages.AddressBurner_No_Programmer_File);
        }
        try {
            File file = new File(getFile());
            // If the target exists the user must confirm overwriting; declining returns
            // CANCEL_STATUS and not an error.
            if (file.exists()) {
                boolean openConfirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.FASTBOOT_CONFIRM_Title,
                        NLS.bind(Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it, file.getCanonicalPath()));
                if (!openConfirm) {
                    return Status.CANCEL_STATUS;
                }
            }
            // Here only Net transfer limits the name, to 100 bytes in the default encoding. In
            // UTF-8, for example, a 40-character Chinese name takes 120 bytes and fails.
            boolean tftpFileNameVaild = getBurnContext().getTransferWay() == TransferWay.Net
                    && file.getName().getBytes(System.getProperty("file.encoding")).length > 100;
            if (tftpFileNameVaild) {
                return error(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead);
            }
        } catch (IOException e) {
            // An IOException from getCanonicalPath or getBytes is treated the same as passing.
            return null;
        }
        return null;
    }

    /**
     * Burn checks run in order: net config, address, file, programmer file, existence, file
     * system, then the name length. Note that the length field is not needed.
     */
    private IStatus checkBurn() {
        IStatus validNetConfig = validNetConfig();
        if (!isOK(validNetConfig)) {
            return validNetConfig;
        }

        boolean isVaildAddr = getAddress() == null || getAddress().length() == 0;
        if (isVaildAddr) {
            return error(NLS.bind(Messages.AddressBurner_msg_please_input_address, Messages.BurnComposite_Burn_Text));
        }
        boolean isVaildFile = getFile() == null || getFile().trim().equals("");
        if (isVaildFile) {
            return error(NLS.bind(Messages.AddressBurner_msg_please_select_the_file_to_, Messages.BurnComposite_Burn_Text));
        }
        boolean isVaildProgrammerFile = (getProgrammerFile() == null || getProgrammerFile().trim().equals((""))) && getBurnContext().getPlatformType() == PlatformType.CA;
        if (isVaildProgrammerFile) {
            return error(Messages.AddressBurner_No_Programmer_File);
        }
        File file = new File(getFile());
        // Despite its name, fileExists is true when the path is missing or is a folder.
        boolean fileExists = !file.exists() || file.isDirectory();
        if (fileExists) {
            return error(Messages.AddressBurner_msg_file_does_not_exist_or_is_a_directory);
        }
        boolean yaffsFile = true;
        try {
            // If the file cannot be read, an error is returned and the stored file system is left
            // unchanged.
            yaffsFile = FileSystem.isYaffsFile(this, file);
        } catch (IOException e1) {
            return error(Messages.AddressBurner_msg_exception_occurs_while_reading_the_file_please_try_again);
        }
        // Stored before the SPI check below, so a rejected file still updates the file system
        // field.
        FileSystem curFileSystem = yaffsFile ? FileSystem.yaffs : FileSystem.none;
        setFileSystem(curFileSystem);
        // An SPI flash cannot take a Yaffs image, so that pairing is refused.
        boolean spiYaffs = FlashType.spi == getFlashType() && yaffsFile;
        if (spiYaffs) {
            return error(Messages.AddressBurner_msg_invalid_file_for_the_flash_is_SPI_but_the_file_is_a_Yaffs_type_file);
        }
        try {
            // Net, UsbTransNet and JTAGAndNet all apply the 100-byte name limit, because each of
            // them sends the file over TFTP.
            boolean tftpFileNameVaild = (getBurnContext().getTransferWay() == TransferWay.Net || getBurnContext().getTransferWay() == TransferWay.UsbTransNet || getBurnContext()
                    .getTransferWay() == TransferWay.JTAGAndNet)
                    && file.getName().getBytes(System.getProperty("file.encoding")).length > 100;
            if (tftpFileNameVaild) {
                return error(Messages.msg_File_name_is_too_long_please_use_a_short_name_instead);
            }
        } catch (UnsupportedEncodingException e) {
            // If the platform's default encoding is unsupported, the name-length check is skipped
            // and the burn passes.
            return null;
        }
        return null;
    }

    public IStatus checkBeforeErase() {
        return check(EventType.ERASE);
    }

    /**
     * Runs the shared checks, then refuses USB and I2C transports, and only for NAND asks how to
     * read the data.
     */
    public IStatus checkBeforeUpload() {
        IStatus upload = check(EventType.UPLOAD);
        if (!isOK(upload)) {
            return upload;
        }
        if (getBurnContext().getTransferWay() == TransferWay.USBBootrom || getBurnContext().getTransferWay() == TransferWay.USBNonNude
                || getBurnContext().getTransferWay() == TransferWay.UsbAndSerial) {
            return error(NLS.bind(Messages.AddressComposite_Current_NotSupport_Upload, "USB"));
        }

        if (getBurnContext().getTransferWay() == TransferWay.I2CBootrom || getBurnContext().getTransferWay() == TransferWay.Usb2I2c) {
            return error(NLS.bind(Messages.AddressComposite_Current_NotSupport_Upload, "I2C"));
        }
        FlashType flashType = getFlashType();
        if (FlashType.nand == flashType) {
            UploadOptionDialog optionDialog = new UploadOptionDialog(Display.getDefault().getActiveShell());
            optionDialog.setUploadOption(UploadOption.DATA_NO_OOB);
            int open = optionDialog.open();
            // JFace dialogs return 0 for OK; any other value, including a closed window, cancels
            // the upload.
            if (open != 0) {
                return new Status(IStatus.CANCEL, "com.quanenix.burn", "Upload Cancelled!");
            }
            // The chosen option later decides in the upload job whether OOB data is read as Yaffs.
            uploadOption = optionDialog.getUploadOption();
        }
        return null;
    }

    /**
     * Unlike burn and upload it starts no TFTP server, and the job is created only when both the
     * monitor and its event are non-null.
     */
    public void erase(final IFastbootProgressMonitor fastbootMonitor) {
        final AddressBurnerWorker worker = getBurnerWorker();
        final BurnContext context = getBurnContext();
        worker.setProgressMonitor(fastbootMonitor);
        worker.setFlashType(getFlashType());
        if (fastbootMonitor != null) {
            final FastbootEvent event = fastbootMonitor.getEvent();
            if (event != null) {
                Job job = new Job("Erase By Address") {
                    protected IStatus run(final IProgressMonitor monitor) {
                        if (fastbootMonitor != null) {
                            fastbootMonitor.begin();
                        }
                        if (context.getTransferWay() == TransferWay.I2CBootrom) {
                            if (!I2cCommand.I2cOpenChannelForBootrom(52, fastbootMonitor)) {
                                return Status.CANCEL_STATUS;
                            }
                            worker.infoln("\nI2C channels open success, the bit rate is " + I2cCommand.getBaudRate() + ", device address is " + 52);
                        }
                        try {
                            // The address and length strings go to the worker unparsed; checkErase
                            // has already made sure the length is hex and at least 1.
                            boolean erase = worker.erase(monitor, getAddress(), getLength());
                            event.setSuccess(erase);
                        } catch (Throwable e) {
                            monitor.setCanceled(true);
                            event.setMessage(e.getMessage());
                            return Status.CANCEL_STATUS;
                        } finally {
                            worker.close();
                        }
                        return Status.OK_STATUS;
                    }
                };
                showProgressDialog(job);
                job.addJobChangeListener(new JobChangeAdapter() {
                    public void done(final IJobChangeEvent event) {
                        // Erase closes the monitor with finish(), whereas the burn and upload
                        // listeners call shutDownTFTP.
                        fastbootMonitor.finish();
                        closeByTrans();
                    }
                });
                job.schedule();
            }
        }
    }

    public String getLength() {
        return length;
    }

    /**
     * Returns a fresh list of six localized step messages in display order.
     */
    public List<String> getSteps() {
        List<String> steps = new ArrayList<String>();
        steps.add(Messages.AddressBurner_Step_1);
        steps.add(Messages.AddressBurner_Step_2);
        steps.add(Messages.AddressBurner_Step_3);
        steps.add(Messages.AddressBurner_Step_4);
        steps.add(Messages.AddressBurner_Step_5);
        steps.add(Messages.AddressBurner_Step_6);
        return steps;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void upload(final IFastbootProgressMonitor fastbootMonitor) {
        String filePath = getFile();
        // A null path returns at once, without touching the monitor or starting TFTP.
        if (filePath == null) {
            return;
        }
        final File file = new File(filePath);

        final AddressBurnerWorker worker = getBurnerWorker();
        worker.setProgressMonitor(fastbootMonitor);
        worker.setFlashType(getFlashType());
        // The TFTP server serves the folder that will receive the uploaded file.
        File home = new File(file.getParent());
        if (fastbootMonitor != null && fastbootMonitor.getEvent() != null) {
            fastbootMonitor.getEvent().setBurner(this);
        }
        boolean start = false;
        InetAddress address = null;
        try {
            address = InetAddress.getByName("x.x.x.x");//$NON-NLS-N$
        } catch (UnknownHostException e1) {
        }
        int port = FastbootPreferences.getInt("vendor.burn.tftp.port");
        try {
            start = TFTPService.TFTPSERVICE.start(home, address, ToolUtils.getPortCmd(), port);
            getTftpPreferenceValue();
            // Records whether the TFTP port could not be taken; the exception path below also
            // marks it occupied.
            getBurnContext().setTftpOccupied(!start);
        } catch (Exception e1) {
            getBurnContext().setTftpOccupied(true);
            handleTftpStartFailed();
        } finally {
            if (!start && fastbootMonitor != null) {
                fastbootMonitor.warnln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
            }
        }
        if (fastbootMonitor != null) {
            final FastbootEvent event = fastbootMonitor.getEvent();
            Job uploadJob = new Job("Upload By Address") {
                protected IStatus run(final IProgressMonitor monitor) {
                    if (fastbootMonitor != null) {
                        fastbootMonitor.begin();
                    }
                    try {
                        FileSystem fileSystem = FileSystem.none;
                        // Only DATA_OOB maps to Yaffs; DATA_NO_OOB or an unset option (non-NAND)
                        // reads plain data.
                        if (uploadOption == UploadOption.DATA_OOB) {
                            fileSystem = FileSystem.yaffs;
                        }
                        boolean upload = worker.upload(monitor, file, fileSystem, getAddress(), getLength(), true, getCurrentChipId());
                        // The reset command is sent only after a normal return from upload; if
                        // upload throws, it is skipped.
                        worker.sendResetCommand();
                        event.setSuccess(upload);
                    } catch (Throwable e) {
                        monitor.setCanceled(true);
                        if (fastbootMonitor != null && fastbootMonitor.getEvent() != null) {
                            fastbootMonitor.getEvent().setMessage(e.getMessage());
                        }
                        return Status.CANCEL_STATUS;
                    } finally {
                        worker.close();
                    }
                    return Status.OK_STATUS;
                }
            };
            showProgressDialog(uploadJob);
            uploadJob.addJobChangeListener(new JobChangeAdapter() {
                // Stops TFTP and closes the transport after the job, whether it succeeded or was
                // cancelled.
                public void done(final IJobChangeEvent event) {
                    shutDownTFTP(fastbootMonitor);
                    closeByTrans();
                }
            });
            uploadJob.schedule();
        }
    }

    /**
     * Has an empty body, so a full erase through this burner does nothing.
     */
    public void eraseAll(IFastbootProgressMonitor monitor) {
    }

    /**
     * Always reports chip0, whatever is stored in chipId.
     */
    public ChipID getCurrentChipId() {
        return ChipID.chip0;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the value stored by setFlashId, which burn and upload do not use; they call
     * getCurrentChipId.
     */
    public ChipID getChipID() {
        return chipId;
    }

    public void setFlashId(ChipID chipId) {
        this.chipId = chipId;
    }

    /**
     * Builds a new AddressTab on every call; no instance is cached.
     */
    public ITab getTab() {
        return new AddressTab();
    }

}
