/*
 * Burns, erases and uploads flash on a target board by address, by sending console commands and
 * moving data over the transfer way set in the burn context. The public burn, erase and upload
 * methods each log usage, bind the progress monitor and bring the board up, through bootrom with
 * USBNonNude or through initBoard and startFastbootUsbTransferWay otherwise. Next they load block
 * sizes, may set up the network, and send flash commands. burnFile checks alignment, works out the
 * write and erase lengths, and hands off to burnSmallFile or burnLargeFile. downloadFileByTrans
 * and uploadByTrans choose serial, compressed serial, USB, UDP, JTAG or TFTP. The static
 * tempFileDivisionSize and usbStartNumber are shared by every instance between these calls.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.CrcCommand;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.MWCommand;
import com.quanenix.burn.commands.NetCommand;
import com.quanenix.burn.commands.ReadCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.TFTPCommand;
import com.quanenix.burn.commands.UnZipCommand;
import com.quanenix.burn.commands.WriteCommand;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.model.struct.XmodelParameter;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.GZipUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.quanenix.tftp.prefences.TFTPPreferences;
import org.quanenix.tftp.tool.TFTPService;

public class AddressBurnerWorker extends FastbootBurnerWorker {

	/**
	 * 0x2000000 bytes is 32 MiB.
	 */
	public static int FILE_PART_SIZE_32 = 0x2000000;
	
	/**
	 * Timeout given to sendCommand for the client-MAC and saveenv commands in sendCommandToSetMac.
	 */
	private static final int COMMAND_TIMEOUT = 5000;
	
	/**
	 * 临时文件的分割大小，需要设置默认值
	 */
    private static long  tempFileDivisionSize = 0;
    
    /**
     * Shared by all instances: setupNetwork adds one after each full success, and usbStart parses
     * the Ethernet device count from the board only while this is still 0.
     */
    private static int   usbStartNumber       = 0;

	/**
	 * Supplies the client MAC, IP, netmask and gateway for the network commands, and the
	 * generator-MAC flag checked before the MAC is set.
	 */
	protected final BoardConfig board;

	/**
	 * Gives the TFTP server IP when running from the command line, or when the TFTP preference has
	 * no server IP.
	 */
	private final LocalConfig local;
	
	/**
	 * Reported by burnLargeFile when the flash address reached after a part goes past start plus
	 * the erase length. getRealBurnLength forces that case by returning eraseLength + 1 when the
	 * board prints an attempt error.
	 */
	static String  BurntLengthGreaterEraseLength = "Burning Failed.\nReal burnt length is greater than the erase length,if prints ERROR: Attempt to write not aligned." 
			+ " it may be bad blocks. Please modify the length of the partitionif prints ERROR: Attempt write beyond end of device." + " Please reduced the length of the partition.";



	/**
	 * The frame setting of the burner's device setting goes to the superclass. The local and board
	 * configs are cached from the burn context for later network and MAC commands.
	 */
	public AddressBurnerWorker(IBurner burner) {
		super(burner.getBurnContext().getDeviceSetting().getFrameSetting(),
				burner);
		this.burner = burner;
		
		BurnContext burnContext = burner.getBurnContext();
		this.local = burnContext.getLocalConfig();
		this.board = burnContext.getBoardConfig();
	}

	/**
	 * There are three paths, and the finally block runs after each one, including early returns,
	 * so the CRC is printed and the monitor finished every time. startAddress is read as base-16
	 * text, so "100000" is flash address 0x100000.
	 */
	public boolean burn(IProgressMonitor uimonitor, File file,
			FlashType flashType, FileSystem fileSystem, String startAddress,
			ChipID chipID) throws IOException {
		
		ToolStatistics.INSTANCE.logUsage("BurnTool","Burn By Address",
				"ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		
		String versionInfo = getVersionInfo("Burn By Address");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		try {
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("Burn Address", 100);
			final FastbootEvent event = this.getMonitor().getEvent();
			event.init(EventType.BURN);
			this.getMonitor().begin();
			SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "",
					100);

			final TransferWay transferWay = getBurner().getBurnContext()
					.getTransferWay();

			// Both I2C transfer ways burn the whole file as one part through burnSinglePartByI2c
			// and skip all board set-up below.
			if (transferWay == TransferWay.Usb2I2c
					|| transferWay == TransferWay.I2CBootrom) {

				return this.burnSinglePartByI2c(uimonitor, file, startAddress,
						flashType, false, chipID);
			}

			// USBNonNude boots through the bootrom and downloads the boot over USB itself, instead
			// of going through initBoard.
			if (transferWay == TransferWay.USBNonNude) {
				boolean result = bootromByNonNude(uimonitor);
				if (!result) {
					return false;
				}
				
				result = downloadBootByUSB(uimonitor, file, transferWay);
				if (!result) {
					return false;
				}
				
				uimonitor.setTaskName("Burning " + file.getName());
				
				ArrayList<FlashType> hasFlashTypes = new ArrayList<>();
				hasFlashTypes.add(flashType);
				
				boolean loadVersionInfo = this.loadVersionInfo(transferWay);
				// Missing version info stops the burn on any platform except CA, which only warns.
				// Block sizes are loaded before burnFile on both paths.
				if(!loadVersionInfo || version == null) {
					if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
						this.returnError("Failed to load version info!");
						return false;
					} else {
						this.loadBlockSizes(hasFlashTypes, chipID, false);
						this.warningln("Warning: Failed to load version info!");
					}
				}
				this.loadBlockSizes(hasFlashTypes, chipID, false);
				result = this.burnFile(subProgressMonitor, file,
						fileSystem, flashType,
						Long.parseLong(startAddress, 16), chipID);												
				event.setSuccess(result);
				if (result) {
					this.infoln("\nAddress burnt successfully.");
				} else {
					this.returnError("\nFailed to burn by address!");
				}
				// The MAC command and the reset are sent whether or not the burn succeeded.
				this.sendCommandToSetMac();
				String resetCommand = "reset";
				this.sendCommandNoReturnValue(resetCommand);
				return result;
			}

			uimonitor.setTaskName("Init Board");
			this.registerJnaFunction(uimonitor,100);			
			final ArrayList<FlashType> hasFlashTypes = new ArrayList<>();
			hasFlashTypes.add(flashType);
			// initBoard gets isBurn = true, so when burning at address 0 on chip0 with no
			// programmer file, the burned file is itself booted.
			boolean result = initBoard(hasFlashTypes, true);
			if (!result) {
				return false;
			}
			
			result = startFastbootUsbTransferWay(uimonitor, transferWay);
			if (!result) {
				return result;
			}
			
			// Block sizes must be known before burnFile, which fails when the block size for the
			// flash type is not positive.
			this.loadBlockSizes(hasFlashTypes, ((AddressBurner) this.burner).getCurrentChipId(), false);
			if (transferWay == TransferWay.Uart2Compress) {
				// With Uart2Compress the compressed part is sent to the DDR start and unzipped to
				// the DDR start plus this division size, which burnSmallFile and burnLargeFile
				// read from the static field.
				tempFileDivisionSize = getTempFileDivisionSize(transferWay);
			} else if(this.isNeedSetupNet(transferWay)) {				
				result = this.setupNetwork(transferWay);
				if (!result) {
					this.returnError("Failed to setup network!");
					return false;
				}
			}
			uimonitor.setTaskName("Burning " + file.getName());
			
			result = this.burnFile(subProgressMonitor, file,
					fileSystem, flashType,
					Long.parseLong(startAddress, 16), chipID);

			event.setSuccess(result);
			if (result) {
				this.infoln("\nAddress burnt successfully.");
			} else {
				this.returnError("\nFailed to burn by address!");
			}

			sendCommandToSetMac();
			// On chip branch series 2 or 0 over any JTAG way, no reset is sent after the burn.
			boolean isResetJtag = (FastbootView.isChipBranchSeries2() || FastbootView.isChipBranchSeries0())
					&& (transferWay == TransferWay.JTAG
							|| transferWay == TransferWay.JTAGAndNet
							|| transferWay == TransferWay.JTAGAndSerial);
			if (!isResetJtag) {
				String resetCommand = "reset";
				this.sendCommandNoReturnValue(resetCommand);	
			}			
			return result;
		} catch (ReceiveTimeOutException e) {
			this.returnError("\nConnection Interrupted, please try again.\n");
			return false;
		} finally {
			printCrcValue(file);
			uimonitor.done();
		}

	}

	/**
	 * Only in command-line mode, and only when the board config asks for a generated MAC, the
	 * client-MAC command is sent and then saveenv, so that the board keeps the value. Nothing is
	 * sent when getAthactCommand gives null.
	 */
	protected void sendCommandToSetMac() throws IOException, ReceiveTimeOutException {
		if (ToolUtils.isCmdLine()) {
			if(board != null && board.isGeneratorMAC()) {
				NetCommand athactCommand = getAthactCommand();
				if(athactCommand == null) {
					return;
				}
				this.sendCommand(athactCommand.getCommand(), COMMAND_TIMEOUT);
				String changePortCommand = "saveenv";
				this.sendCommand(changePortCommand, COMMAND_TIMEOUT);	
			}
		}				   
	}
		
	/**
	 * Burns a file at the given flash address; the address must be block
	 * aligned and the write length is padded up to a whole block.
	 */
	protected boolean burnFile(SubMonitor subProgressMonitor, File file,
								FileSystem fileSystem, FlashType flashType, long start, ChipID chipID)
			throws IOException, ReceiveTimeOutException {
		// The alignment unit is the SPI block size for SPI. Otherwise it is the NAND block size,
		// or the page size when page mode is on and the start is not 0.
		long blockSize = 0L;
		
		if (flashType == FlashType.spi) {
			blockSize = getSpiBlockSize();
		} else {
			blockSize = getNandBlockSize();
			if (isPage() && start != 0) {
				blockSize = getPageSize();
			}
		}
		
		if (blockSize <= 0L) {
			final String error = "Failed to get blocksize for the Flash \t"
					+ flashType.name();
			this.returnError(error);
			return false;
		}
		// For example, with a block size of 0x20000, start 0x100000 leaves remainder 0 and passes,
		// while start 0x110000 leaves 0x10000 and is rejected.
		if (start % blockSize != 0L) {
			final String error = "Address is not block aligned!\nBlock size:\t" + blockSize;
			this.returnError(error);
			return false;
		}
		
		// The caller's fileSystem argument is replaced here. Yaffs is chosen only when
		// FileSystem.isYaffsFile reports it for this file; otherwise the file system is none.
		fileSystem = FileSystem.none;
		if (FileSystem.isYaffsFile(this.burner, file)) {
			fileSystem = FileSystem.yaffs;
		}
		
		long fileSize = file.length();
		long writeLength = 0L;
		// For example, a 0x30001-byte file with a 0x10000 block gives 0x30001 / 0x10000 = 3, so
		// the write length is 4 * 0x10000 = 0x40000.
		if (fileSize % blockSize != 0) {
			// pad up to a whole block
			writeLength = blockSize * (fileSize / blockSize + 1);
		} else {
			writeLength = fileSize;
		}
		
		AddressBurner addressBurner = null;
		if (this.getBurner() instanceof AddressBurner) {
			addressBurner = (AddressBurner) this.getBurner();
		}
		// The erase length is never less than the write length. A hex length on the AddressBurner
		// can only enlarge it: "80000" against a write length of 0x40000 erases 0x80000.
		long eraseLength = writeLength;
		if (addressBurner != null && addressBurner.getLength() != null) {
			long length = Long.parseLong(addressBurner.getLength(), 16);
			eraseLength = Math.max(length, eraseLength);
		}
		
		// In page mode at a non-zero start, the erase length is rebuilt from the file size in
		// whole NAND blocks, which replaces any length taken from the burner above.
		if(start != 0 && isPage()) {
			long nandBlockSize = getNandBlockSize();
			if(fileSize % nandBlockSize != 0) {
				eraseLength = nandBlockSize * (fileSize / nandBlockSize + 1);
			} else {
				eraseLength = fileSize;
			}			
		}
		// Yaffs images are written at their exact size, with no padding to a block.
		if (FileSystem.yaffs == fileSystem) 
			writeLength = fileSize;		
		
		long filePartSize = FastbootPreferences.getUsbSpliteFileSize();

		if (FileSystem.yaffs == fileSystem) {
			long[] yaffsPageandOOBSize = this.getYaffsPageandOOBSize();
			long ulPageSize = yaffsPageandOOBSize[0];
			long ulOOBSize = yaffsPageandOOBSize[1];
			if (0 == ulPageSize || 0 == ulOOBSize) {
				returnError("Failed to get yaffs block size!");
				return false;
			}
			
			writeLength = fileSize;
			// Yaffs parts hold whole blocks, each grown by its OOB bytes. For a 0x1000000
			// preference size, a 0x20000 block, a 0x800 page and 0x40 OOB: 128 blocks of 0x20000 +
			// 64 * 0x40 = 0x21000 each, so a part is 0x1080000 bytes.
			filePartSize = FastbootPreferences.getUsbSpliteFileSize()  / blockSize * (blockSize + blockSize / ulPageSize * ulOOBSize);

		}

		// An empty file gives a write length of 0 and fails here without sending anything or
		// printing any error.
		if(writeLength == 0)
			return false;
		
		// Progress is measured against the erase length, not the file size.
		getMonitor().updateLength(eraseLength);
		// check length and write a small file or a large file part by part.
		if (writeLength > filePartSize) {
			return this.burnLargeFile(subProgressMonitor, file, fileSystem,
					flashType, filePartSize, start, eraseLength, writeLength, chipID);
		} else {
			return this.burnSmallFile(subProgressMonitor, file, fileSystem,
					flashType, start, eraseLength, writeLength, chipID);
		}
	}

	/**
	 * Splits the file into numbered part files, each no larger than filePartSize. An SPI flash is
	 * probed once, then the whole range is erased once. For each part the DDR buffer is set, the
	 * part is downloaded, unzipped for Uart2Compress and written at the current flash address. The
	 * address then advances by the real or nominal part length. For example, a 70 MiB file with 32
	 * MiB parts gives 70 / 32 + 1 = 3 tasks, so the monitor gets 3 * 100 + 5 ticks.
	 */
	protected boolean burnLargeFile(SubMonitor subProgressMonitor, File file,
			FileSystem fileSystem, FlashType flashType, long filePartSize,
			long start, long eraseLength, long adjustedTotalWriteLength, ChipID chipID)
			throws IOException, ReceiveTimeOutException {
		// 1.write section part by part:
		final int tasks = (int) (file.length() / filePartSize + 1);
		subProgressMonitor.beginTask(
				"",
				tasks * 100 + 5);
		FileInputStream inputStream = null;
		boolean result = true;
		try {
			if (flashType == FlashType.spi) {
				result = this.sendCommand(SFCommand.getInstance(chipID));
				if (!result) {
					return result;
				}
			}

			// erase the whole target range before writing the parts
			EraseCommand eraseCommand = EraseCommand.erase(flashType,
					Long.toHexString(start), Long.toHexString(eraseLength));
			result = this.sendCommand(eraseCommand);
			subProgressMonitor.worked(5);

			if (!result) {
				return result;
			}

			boolean fileVaild = file.exists() && file.isFile();
			if (fileVaild) {
				// The stream is opened once and shared by every call to writeBufferToPartFile, so
				// each part continues where the last one stopped.
				inputStream = new FileInputStream(file);
			}

			// 传输分区内容
			int times = 0;
			long address = start;
			long totalLength = file.length();
			while (result && totalLength > 0) {
				File partfile = null;
				int partLength = 0;
				try {
					// The part file goes next to the source file when the TFTP context is
					// occupied, and under the install path otherwise. Its name is the file name
					// plus ".part" and the part index.
					String partFilePath = getBurner().getBurnContext().isTftpOccupied() ? 
							file.getPath() + ".part" + times : ToolUtils.getInstallPath() + File.separator + file.getName() + ".part" + times;
					partfile = new File(partFilePath);
					boolean isCreate = FileUtils.isCreateNewFile(partfile);
					if(!isCreate) {
						this.returnError(NLS.bind(Messages.AddressBurnerWorker_PartFile_Create_Failed, partfile.getPath()));
						return false;
					}
					// The TFTP server root is pointed at the part file's folder, so that the board
					// can fetch the part by its name.
					this.switchTFTPDownloadHome(partfile.getParentFile());

					partLength = writeBufferToPartFile(filePartSize, inputStream, result, partfile, partLength);
					totalLength -= partLength;

					subProgressMonitor.worked(5);

					// A short part is the last one, and its write length becomes the padded total
					// modulo the part size. For example, a 0x40F0000-byte file with a 0x20000
					// block pads to 0x4100000; with 0x2000000 parts the last read of 0xF0000 is
					// written as 0x100000.
					if(partLength < filePartSize) {
						partLength = (int) (adjustedTotalWriteLength % filePartSize);
					}
					
					// The flash write reads from the DDR start, except with Uart2Compress, where
					// it reads from the unzip target at the DDR start plus tempFileDivisionSize.
					String ddrAddress = this.getHexStartAddress();
					String unzipAddr = Long.toHexString(tempFileDivisionSize + this.getHexStartAddressForInt());
					if (this.getBurner().getBurnContext()
							.getTransferWay() == TransferWay.Uart2Compress) {
						ddrAddress = unzipAddr;
					}

					subProgressMonitor.setTaskName("Sending MW command.");
					// Before each download, an mw command covers the part length at the DDR start,
					// which is the buffer that the write command reads for the padded tail.
					MWCommand memsetCommand = MWCommand.mwAddress(
							this.getHexStartAddress(),
							Long.toHexString(partLength));
					result = this.sendCommand(memsetCommand);
					subProgressMonitor.worked(2);

					WriteCommand writeCommand = this.getWriteCommand(fileSystem, flashType, times, address, partLength, ddrAddress);
					long readFileLen = 0L;
					XmodelParameter xmodelPar = new XmodelParameter(file.length(), readFileLen);
					result = downloadFileByTrans(subProgressMonitor, result, xmodelPar, partfile, 90);
					if(!result) {
						return result;
					}
					readFileLen += partfile.length();

					result = unzipForUart2Compress(unzipAddr, writeCommand);
					if(!result) {
						return result;
					}

					// 写flash
					result = this.sendCommand(writeCommand);
					int burnCount = 1;
					// The write is sent again as long as the board's reply reports a block marked
					// bad. burnCount only numbers the warning messages.
					result = checkBlockFlash(subProgressMonitor, result, writeCommand, burnCount);

					// The next flash address comes from the board-reported length on yaffs or
					// NAND, which can include skipped bad blocks, and from filePartSize otherwise.
					// A negative result means the length could not be parsed.
					address = handleRealBurnLen(fileSystem, flashType,
							filePartSize, address, eraseLength);
					if (address < 0) {
						return false;
					}
					// The written data ran past the erased range. An attempt error reported by
					// getRealBurnLength always lands here, because it adds eraseLength + 1.
					if(start + eraseLength < address ) {
						this.returnError(BurntLengthGreaterEraseLength);
						return false;
					}
					
					subProgressMonitor.worked(5);
					times++;
				} finally {
					// Each part file is deleted as soon as its iteration ends, early returns
					// included.
					FileUtils.deleteFile(partfile);
				}
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException e) {
					// nothing to do.
				}
			}
			subProgressMonitor.done();
		}
		return result;
	}

	/**
	 * Copies up to filePartSize bytes from the shared stream in chunks of up to 2 MiB, and stops
	 * early at end of stream. It returns partLength plus the bytes copied. With a 5 MiB part size
	 * the reads are 2, 2 and 1 MiB. When result is false or the stream is null, nothing is copied,
	 * but the part file is still created empty.
	 */
	protected int writeBufferToPartFile(long filePartSize, FileInputStream inputStream, boolean result,
			File partfile, int partLength)
			throws FileNotFoundException, IOException {
		int partLen = partLength;
		int read;
		byte[] buffer = new byte[2 * 1024 * 1024];
		OutputStream outputtream = null;
		try {
			outputtream = new FileOutputStream(partfile);
			int length = (int) Math.min(filePartSize,buffer.length);
			while (inputStream != null && partLen < filePartSize && result && (read = inputStream.read(buffer, 0, length)) > 0) {
				outputtream.write(buffer, 0, read);
				partLen += read;
				// Each read is limited to what is left of the part, so the part never goes over
				// filePartSize.
				length = ((filePartSize - partLen) < buffer.length) ? (int) (filePartSize-partLen) : buffer.length;				
			}
		} finally {					
			if(outputtream != null) {
				try {
					outputtream.close();
				} catch (IOException ex) {
				
				}	
			}
		}
		return partLen;
	}

	/**
	 * Builds the flash write from DDR to the part's address, with all values in hex. Yaffs uses
	 * writeYaffs for the first part and writeYaffsuc for every later part; other file systems use
	 * a plain write.
	 */
	private WriteCommand getWriteCommand(FileSystem fileSystem,
			FlashType flashType, int times, 
			long address, int partLength, String ddrAddress) {
		WriteCommand writeCommand = WriteCommand.write(flashType,
				ddrAddress, Long.toHexString(address),
				Long.toHexString(partLength));
		if (fileSystem == FileSystem.yaffs) {
			if (0 == times) {
				writeCommand = WriteCommand.writeYaffs(flashType,
						ddrAddress, Long.toHexString(address),
						Long.toHexString(partLength));
			} else {
				writeCommand = WriteCommand.writeYaffsuc(flashType,
						ddrAddress, Long.toHexString(address),
						Long.toHexString(partLength));
			}
		}
		return writeCommand;
	}

	private long handleRealBurnLen(FileSystem fileSystem, FlashType flashType,
			long filePartSize, long address, long eraseLength) {
		// isYaffs is also true for any NAND flash, whatever the file system.
		boolean isYaffs = fileSystem == FileSystem.yaffs || FlashType.nand == flashType;
		if(isYaffs) {
			long realBurnLength = this.getRealBurnLength(eraseLength);
			if (realBurnLength == -1) {
				this.returnError("Failed to get real burt length.");
				return -1;
			}
			// The board sent no length line, so only a warning is printed and the address is
			// advanced by 0.
			if(realBurnLength == 0) {
				this.infoln("Warning:BurnTool didn't receive the real burning length from the board, so please try" +
						" to use the release version of the boot");
			}
			address += realBurnLength;
		} else {
			address += filePartSize;
		}
		return address;
	}

	private boolean checkBlockFlash(SubMonitor subProgressMonitor,
			boolean result, WriteCommand writeCommand, int burnCount)
			throws IOException, ReceiveTimeOutException {
		// The loop runs only while the write fails and the latest reply contains the bad-block
		// warning. Any other failure leaves the loop with false.
		while(!result) {
			String returnString = this.getCurReceived();
			if (!returnString.contains("WARNING: block is marked as bad")) {
				break;
			}							
			this.warningln("A block is marked as bad block, burning the file again,the current is "
							+ "the " + burnCount + " times");
			subProgressMonitor.setTaskName("Writing...");
			result = this.sendCommand(writeCommand);
			burnCount++;
		}
		return result;
	}

	private boolean unzipForUart2Compress(String unzipAddr,
			WriteCommand writeCommand) throws IOException,
			ReceiveTimeOutException {
		// The compressed part at the DDR start is unzipped to unzipAddr. The timeout is worked out
		// from tempFileDivisionSize in hex.
		if (this.getBurner().getBurnContext().getTransferWay() == TransferWay.Uart2Compress) {
			UnZipCommand unZipCommand = UnZipCommand.unzip(
					this.getHexStartAddress(), unzipAddr);
			return this
					.sendCommand(
							unZipCommand.toString(),
							unZipCommand.calculateTimeOut(
									Long.toHexString(tempFileDivisionSize)));
		}
		return true;
	}

	/**
	 * Chooses the download by transfer way. Serial sends the part as it is. Uart2Compress first
	 * gzips it to a temporary file, which is deleted after sending. USB ways and UDP load it at
	 * the DDR start through native libraries. JTAG loads it and checks its CRC. Any other non-I2C
	 * way uses TFTP. I2C ways send nothing and return the result passed in.
	 */
	protected boolean downloadFileByTrans(SubMonitor subProgressMonitor, boolean result,
										  XmodelParameter xmodelPar, File partfile, int progressWork) throws IOException,
			ReceiveTimeOutException {
		subProgressMonitor.setTaskName("Downloading File : "
				+ partfile.getName());
		
		TransferWay transferWay = this.getBurner().getBurnContext().getTransferWay();
		boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
		boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
		if (transferWay == TransferWay.Serial) {
			// The serial progress is drawn from the uimonitor field rather than from
			// subProgressMonitor.
			result = this.downloadFileSerial(SubMonitor.convert(uimonitor, "",
					progressWork), partfile, false);
		} else if (transferWay == TransferWay.Uart2Compress) {
			File compressFile = GZipUtils.compress(uimonitor, partfile, false, true);
			// A null from compression is reported as low disk space for this part.
			if(compressFile == null) {
				this.returnError(NLS.bind(Messages.ERROR_INFO_DISK_SPACE_LOW,partfile));
				return false;
			}
			result = this.downloadFileSerial(SubMonitor.convert(
					subProgressMonitor, "", progressWork),
					compressFile, false);
			if(compressFile.exists()) {
				FileUtils.deleteFile(compressFile);
			}				
		} else if (!isI2C) {
			if (isUSB) {
				this.infoln("\nSend command:\tDownloading File : "
						+ partfile.getName());
				result = CallLibUSBWorker.downloadFileByUsb(partfile,
						this.getHexStartAddressForInt(), transferWay);
				subProgressMonitor.worked(progressWork);
				if (!result) {
					this.returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
					return false;
				}
			} else if (transferWay == TransferWay.UDP) {
				StringBuilder info = new StringBuilder("\n");
				info.append("Send command:\t");
				this.infoln(info.toString() + "Downloading File : " + partfile.getName());
				String path = partfile.getPath();
				result = CallLibBootromWorker.downloadData(
						CallLibBootromWorker.getUdpFd(), path,
						this.getHexStartAddressForInt());
				if (!result) {
					this.returnError(Messages.ERROR_INFO_UDP_DOWNLOAD_FAILED);
					return false;
				}
			} else if (transferWay == TransferWay.JTAG
					|| transferWay == TransferWay.JTAGAndSerial) {
				result = jtagAndCheckCRC(partfile);
				subProgressMonitor.worked(progressWork);
				if (!result) {
					this.returnError(Messages.FAILED_TO_DOWNLOAD_FILE_BY_JTAG);
					return false;
				}
			}else {
				boolean openTftpCrcCheck = true;
				if (ToolUtils.isCmdLine()) {
					// The TFTP CRC switch is read from the command-line config in command-line
					// mode and from the preferences otherwise.
					openTftpCrcCheck = PreferenceConfig.isTftpCrcCheck();
				} else {
					openTftpCrcCheck = FastbootPreferences.isOpenTftpCrcCheck();
				}					
				if (openTftpCrcCheck) {
					int retransmitCount = 0;
					// With the CRC check on, the TFTP transfer is tried up to 3 times until one
					// passes; with it off, it is tried only once.
					while (retransmitCount < 3) {
						result = this.tftpAndCheckCRC(subProgressMonitor, partfile,
								openTftpCrcCheck);	
						if(result) {
							break;
						}
						retransmitCount++;
					}
				} else {
					result = this.tftpAndCheckCRC(subProgressMonitor, partfile,
							openTftpCrcCheck);				
				}
				subProgressMonitor.worked(progressWork);
				if (!result) {
					this.returnError(Messages.Partition_TFTP_CRC_Failed);
					return false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Burns a file that fits into a single transfer part: transfers it,
	 * erases the target range and writes it to flash.
	 */
	protected boolean burnSmallFile(SubMonitor subProgressMonitor, File file,
			FileSystem fileSystem, FlashType flashType, long address, long eraseLength, long writeLength, ChipID chipID)
			throws IOException, ReceiveTimeOutException {
		// The file is moved to DDR before the erase. The order is mw, download, SPI probe, erase,
		// unzip for Uart2Compress, then write. When the file is missing, the erase still runs but
		// nothing is downloaded or written.
		subProgressMonitor.beginTask("", 100);
		try {
			boolean result = true;
			String hexAddress = Long.toHexString(address);
			final String hexWriteLength = Long.toHexString(writeLength);
			final String hexEraseLength = Long.toHexString(eraseLength);
			EraseCommand eraseCommand = EraseCommand.erase(flashType,
					hexAddress, hexEraseLength);
			
			// Like burnLargeFile, Uart2Compress writes from the unzip target, not from the DDR
			// start where the compressed data lands.
			String ddrAddress = getHexStartAddress();  
			
			String unzipAddr = Long.toHexString(tempFileDivisionSize + this.getHexStartAddressForInt());
			if (this.getBurner().getBurnContext()
					.getTransferWay() == TransferWay.Uart2Compress) {
				ddrAddress = unzipAddr;
			}

			WriteCommand writeCommand = WriteCommand.write(flashType, ddrAddress,
					hexAddress, hexWriteLength);
			// A small yaffs file is always written with writeYaffs, since it is the only part.
			if (fileSystem == FileSystem.yaffs) {
				writeCommand = WriteCommand.writeYaffs(flashType,
						ddrAddress, hexAddress, hexWriteLength);
			}

			boolean validFile = file != null && file.exists() && file.isFile();
			if (validFile) {
				subProgressMonitor.setTaskName("Sending MW command.");				
				MWCommand memsetCommand = MWCommand.mwAddress(
						this.getHexStartAddress(), hexWriteLength);
				result = this.sendCommand(memsetCommand);
				subProgressMonitor.worked(2);

				if (result) {
					subProgressMonitor.setTaskName("Downloading File : " + file.getName());
					XmodelParameter xmodelPar = new XmodelParameter(file.length(), 0L);
					result = downloadFileByTrans(subProgressMonitor,result, xmodelPar, file, 95);
					if (!result) {
						return result;
					}	
				}
			}

			if (result) {
				if (flashType == FlashType.spi) {
					result = this.sendCommand(SFCommand.getInstance(chipID));
					subProgressMonitor.worked(1);
				}
			}
			if (result) {
				subProgressMonitor.setTaskName("Erasing...");
				result = this.sendCommand(eraseCommand);
			}
			subProgressMonitor.worked(1);
			// write the transferred file to flash.
			if (result && validFile) {
				// 解压缩
				if (this.getBurner().getBurnContext()
						.getTransferWay() == TransferWay.Uart2Compress) {
					UnZipCommand unZipCommand = UnZipCommand.unzip(
							this.getHexStartAddress(), unzipAddr);
					result = this
							.sendCommand(unZipCommand.toString(),
									unZipCommand.calculateTimeOut(
											Long.toHexString(tempFileDivisionSize)));
				}				
				subProgressMonitor.setTaskName("Writing...");				
				if (result) {
					result = this.sendCommand(writeCommand);
				}
			}
			int burnCount = 1;
			// The same bad-block rewrite loop as for large parts. When validFile is false the
			// write never ran, so the loop uses the erase result and only reads the last reply.
			result = checkBlockFlash(subProgressMonitor, result, writeCommand, burnCount);
			return result;
		} finally {
			subProgressMonitor.done();
		}
	}

	public IBurner getBurner() {
		return burner;
	}

	@Override
	protected String getStartMessage() {
		return super.getStartMessage();
	}

	/**
	 * Uses the worker's own flash type.
	 */
	protected boolean initSpi(ChipID chipId) throws IOException, ReceiveTimeOutException {

		return initSpi(getFlashType(), chipId);

	}

	/**
	 * Only SPI flash needs the SF probe with the chip ID; other flash types return true without
	 * sending anything.
	 */
	protected boolean initSpi(FlashType flashType, ChipID ChipId) throws IOException, ReceiveTimeOutException {

		boolean bRet = true;

		if (flashType == FlashType.spi) {
			bRet = this.sendCommand(SFCommand.getInstance(ChipId));
		}

		return bRet;

	}

	/**
	 * Does nothing when no file is given or the TFTP service is not running. A file is replaced by
	 * its parent folder, and only an existing folder becomes the server directory. A failure to
	 * resolve the path only drops the log line.
	 */
	@Override
	public void switchTFTPDownloadHome(File file) {
		if (file == null)
			return;
		if (!TFTPService.TFTPSERVICE.isStart())
			return;
		if (file.isFile())
			file = file.getParentFile();
		if (file.isDirectory()) {
			TFTPService.TFTPSERVICE.setServerDirectory(file);
			try {
				this.infoln("\tTftp server Download Home switched to <"
						+ file.getCanonicalPath() + ">");
			} catch (final IOException e) {

			}
		}
	}

	/**
	 * Reads flash into the DDR start and then moves it into file. With needStartBoot false, the
	 * board is expected to be up already and block sizes are not loaded. address and length are
	 * hex strings passed straight into the read command, and length is parsed as base 16 for the
	 * transfer; text that cannot be parsed makes the upload fail.
	 */
	public boolean upload(IProgressMonitor uimonitor, File file,
			FileSystem uploadFileSystem, String address, String length, boolean needStartBoot, ChipID chipId)
			throws IOException {
		
		ToolStatistics.INSTANCE.logUsage("BurnTool","Upload By Address",
				"ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");

		String versionInfo = getVersionInfo("Upload By Address");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		
		this.registerJnaFunction(uimonitor,100);
		
		try {
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("", 100);
			final FastbootEvent event = this.getMonitor().getEvent();
			event.init(EventType.UPLOAD);
			uimonitor.setTaskName("Init Board");
			FlashType flashType = this.getFlashType();
			final ArrayList<FlashType> hasFlashTypes = new ArrayList<>();
			hasFlashTypes.add(flashType);
			final TransferWay transferWay = getBurner().getBurnContext()
					.getTransferWay();
			boolean result = true;
			if (needStartBoot) {
				// initBoard gets isBurn = false, so the boot replacement for address 0 does not
				// apply to an upload.
				if (!this.initBoard(hasFlashTypes, false)) {
					final String error = "Failed to initialize the board!";
					this.returnError(error);
					return false;
				}
				if(this.isNeedSetupNet(transferWay)) {
					result = this.setupNetwork(transferWay);
					if (!result) {
						this.returnError("Failed to setup network!");
						return false;
					}
				}
			}
			result = startFastbootUsbTransferWay(uimonitor, transferWay);
			if (!result) {
				return result;
			}
			if (needStartBoot) {
				this.loadBlockSizes(hasFlashTypes, ((AddressBurner) this.burner).getCurrentChipId(), false);
			}
			uimonitor.worked(5);
			
			ReadCommand readCommand = null;
			if (FileSystem.yaffs != uploadFileSystem) {
				readCommand = ReadCommand.read(flashType,
						this.getHexStartAddress(), address, length);
			} else {
				readCommand = ReadCommand.readYaffs(flashType,
						this.getHexStartAddress(), address, length);
				// Only this local copy is cleared after the yaffs read is chosen.
				uploadFileSystem = null;
			}

			boolean bRet = true;

			bRet = this.initSpi(flashType, chipId);
			uimonitor.setTaskName("Reading Content");
			if (bRet)
				bRet = this.sendCommand(readCommand);
			uimonitor.worked(10);
			uimonitor.setTaskName("Uploading Content");
			if (bRet) {
				try {
					bRet = this.uploadByTrans(uimonitor, Long.parseLong(length, 16), file);
				} catch (NumberFormatException e) {
					bRet = false;
				}
			}
			event.setSuccess(bRet);
			if (bRet) {
				this.infoln("Uploaded successfully by Address.");
			} else {
				this.returnError("Failed to upload by Address!");
			}

			return bRet;
		} catch (ReceiveTimeOutException e) {
			this.returnError("\nConnection Interrupted, please try again.\n");
			return false;
		} finally {
			uimonitor.done();
		}

	}

	/**
	 * Chooses the dump by transfer way. Serial and Uart2Compress use the serial upload, JTAG dumps
	 * through the JTAG library, and any way not covered by the checks uses a TFTP upload. I2C and
	 * the USB bootrom ways report that upload is unsupported and return false. USBNonNude is
	 * caught by the USB check first, so it never reaches the USB upload, even when
	 * isSupportUsbNonNude accepts it.
	 */
	protected boolean uploadByTrans(IProgressMonitor uiMonitor,
			long length, File tmpFile) throws IOException,
			ReceiveTimeOutException {
		boolean result = false;
		
		TransferWay transferWay = this.getBurner().getBurnContext()
				.getTransferWay();
		boolean isSerial = transferWay == TransferWay.Serial || transferWay == TransferWay.Uart2Compress;
		boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
		boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude;
		boolean isUsbAndSerial = transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay);
		boolean isOnlyJTAG = transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;
		if (isSerial) {
			this.infoln("\nSend command:\tDumping File by Serial: " + tmpFile.getName());
			result = this.upload(
					SubMonitor.convert(uimonitor, "", 98), 
					tmpFile, this.getHexStartAddress(),
					Long.toHexString(length));
		} else if (isI2C) {
			this.returnError(NLS.bind(Messages.ERROR_INFO_Cur_TransferMode_NoSupport_Upload, "I2C"));
		} else if (isUSB) { 	
			this.returnError(NLS.bind(Messages.ERROR_INFO_Cur_TransferMode_NoSupport_Upload, "USB"));
			return false;
		} else if (isUsbAndSerial) {
			this.infoln("\nSend command:\tDumping File by USB: " + tmpFile.getName());
			result = CallLibUSBWorker.uploadFileByUsb(tmpFile,
					this.getHexStartAddressForInt(), (int) length, transferWay);
		} else if (isOnlyJTAG) {
			this.infoln("\nSend command:\tDumping File by JTAG: " + tmpFile.getName());
			result = CallLibJTAGWorker.dumpFileByJtag(tmpFile.getPath(), this.getHexStartAddressForInt(), length);	
		} else {
			// The TFTP server directory is switched to the target file's folder before the board
			// is told to upload into it.
			this.switchTFTPDownloadHome(tmpFile);

			TFTPCommand uploadCommand = TFTPCommand.upload(tmpFile,
					this.getHexStartAddress(), Long.toHexString(length));

			result = this.sendCommand(uploadCommand);
		}
		return result;
	}
	
	/**
	 * Retries the delete every millisecond for up to 2 seconds, and prints a warning after each
	 * failed try while the file still exists. A null file returns at once.
	 */
	protected void deleteTempFile(final File file) {
		final long startTime = System.currentTimeMillis();
		final long outTime = 2 * 1000;
		while (file != null && !file.delete()
				&& System.currentTimeMillis() - startTime < outTime) {
			try {
				Thread.sleep(1);
				if (file != null && file.exists()) {
					this.warning(NLS.bind(Messages.AddressBurnerWorker_PartFile_Delete_Failed, file.getCanonicalPath()));
				}
			} catch (final InterruptedException e) {
				// nothing.
			} catch (IOException e) {
				// nothing.
			}
		}
	}

	/**
	 * The message is stored on the monitor's event when a monitor exists, and is always printed as
	 * a warning.
	 */
	protected void setMessage(final String mesg) {
		if (this.getMonitor() != null) {
			this.getMonitor().getEvent().setMessage(mesg);
		}
		this.warningln(mesg);
	}

	/**
	 * Parses the length the board really wrote, including skipped bad blocks, from the last reply.
	 * It returns eraseLength + 1 on an attempt error, 0 when no length line is found, -1 when the
	 * number cannot be parsed, and the decimal value otherwise. For example, "len_incl_bad is
	 * 4325376\r\n" gives 4325376.
	 */
	protected long getRealBurnLength(long eraseLength) {
		String strBurnInfo = this.getCurReceived();
		if (strBurnInfo.indexOf("ERROR: Attempt") != -1 || strBurnInfo.indexOf("RRR: Attempt") != -1) {
			// the board reported a write error: return a length beyond the erase length
			return eraseLength + 1;
		}
		
		/*
		 * the board reports the real length as "len_incl_bad is <length>"
		 */
		strBurnInfo = strBurnInfo.replaceAll("[EOT]", "").trim();
		if (strBurnInfo.length() == 0)
			return 0L;
		int beginIndex;
		int endIndex;
		final String FLAG = "len_incl_bad is ";

		beginIndex = strBurnInfo.indexOf(FLAG);

		// When the last reply has no length line, the bad-block buffer is searched instead and is
		// emptied whether or not the flag is found.
		if (beginIndex == -1) {
			String strPrintInfo = skipBadBlockRecvBuffer.toString().trim();
			deleteContent(skipBadBlockRecvBuffer);
			beginIndex = strPrintInfo.indexOf(FLAG);
			if (beginIndex == -1) {
				return 0L;
			}
			strBurnInfo = strPrintInfo;
		}

		beginIndex += FLAG.length();
		endIndex = strBurnInfo.indexOf("\r\n", beginIndex);
		if (endIndex == -1) {
			// the trailing line break was trimmed off
			endIndex = strBurnInfo.length();
		}
		String strRealBurnLength = strBurnInfo.substring(beginIndex, endIndex);
		long parseLong = -1;
		try {
			parseLong = Long.parseLong(strRealBurnLength);
		} catch (Exception e) {
			parseLong = -1;
			this.warningln("Failed to parse to number from '"
					+ strRealBurnLength + "'.");
		}
		return parseLong;
	}

	/**
	 * Page and OOB sizes are parsed from the NAND info text. A negative value from either one
	 * gives {0, 0}, which burnFile treats as a failure to get the yaffs block size.
	 */
	long[] getYaffsPageandOOBSize() throws IOException,
			ReceiveTimeOutException {
		String strNandInfo = getStrNandInfo();
		final long pageSize = WorkerUtility.ReceiveHelper
				.getPageSize(strNandInfo);
		final long oobSize = WorkerUtility.ReceiveHelper
				.getOobSize(strNandInfo);
		if (pageSize < 0 || oobSize < 0) {
			return new long[] { 0, 0 };
		}
		return new long[] { pageSize, oobSize };
	}
	
    /**
     * Boots the board by one of three paths. Devices that support LibBootrom load the programmer
     * file through programmerDownload. Otherwise NonCA platforms use bootDownload and others use
     * programmerDownload. When burning at address "0" on chip0 with no programmer file, the burned
     * file itself is booted. Then version info is reloaded; missing version info fails except on
     * CA. The network result here is ignored, and burn and upload call setupNetwork again. If this
     * first call succeeded, usbStartNumber is already above 0 by then.
     */
    public boolean initBoard(final ArrayList<FlashType> hasFlashTypes, boolean isBurn) throws IOException, ReceiveTimeOutException {

        this.debugPrintln("InitBoard Start");

        if(((UnknownDevice) (UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()){
            
            
            boolean result=programmerDownload(null, ((AbstractBurner)burner).getProgrammerFile());
            
            if(!result){
                this.returnError("Failed to download fastboot!");
                return false;
            }

        } else {

				String programmerFile = ((AbstractBurner)burner).getProgrammerFile();
				String file = ((AddressBurner) burner).getFile();
				String address = ((AddressBurner) burner).getAddress();
				ChipID chipID = ((AddressBurner) burner).getChipID();
				boolean isReplaceBoot = isBurn && address != null
						&& address.equals("0") && programmerFile == null
						&& chipID != null && chipID == ChipID.chip0;
				if (isReplaceBoot) {
					programmerFile = file;
				}

				if (burner.getBurnContext().getPlatformType() == PlatformType.NonCA) {
					if (!bootDownload(programmerFile)) {
						return false;
					}
				} else {
					if (!programmerDownload(null, programmerFile)) {
						return false;
					}
				}

        }

        // The version is cleared first, so a stale value from an earlier run cannot pass the check
        // below.
        version = null;
        boolean loadVersionInfo = this.loadVersionInfo(burner.getBurnContext().getTransferWay());
        if(!loadVersionInfo || version == null) {
        	if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
				this.returnError("Failed to load version info!");
				return false;
			} else {
				this.warningln("Warning: Failed to load version info!");
			}
        }
        TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		if (this.isNeedSetupNet(transferWay)) {			
			this.setupNetwork(transferWay);
		}
        return true;
    }
    	
	/**
	 * Sets the SPI and NAND block sizes for every flash type that the device setting lists for
	 * this burner. Other flash types are skipped.
	 */
	protected void loadBlockSizes(ChipID chipID) {

		final FlashType[] flashTypes = getBurner().getBurnContext()
				.getDeviceSetting().getFlashSetting().getFlashTypes(getBurner());

		for (final FlashType flash : flashTypes) {
			if (flash == FlashType.spi) {
				this.setSpiBlockSize(getBlockSize(FlashType.spi, chipID, false));
			} else if (flash == FlashType.nand) {
				this.setNandBlockSize(getBlockSize(FlashType.nand, chipID, false));
			}
		}

	}
	
	/**
	 * Only SPI and NAND entries call getBlockSize, and the returned size is not used here. A null
	 * list does nothing.
	 */
	protected void loadBlockSizes(final ArrayList<FlashType> hasFlashTypes, ChipID chipID, boolean isFastboot) {

		if (hasFlashTypes == null)
			return;
		for (final FlashType flash : hasFlashTypes) {
			if (flash == FlashType.spi) {
				this.getBlockSize(FlashType.spi, chipID, isFastboot);
			} else if (flash == FlashType.nand) {
				this.getBlockSize(FlashType.nand, chipID, isFastboot);
			}
		}
	}

	/**
	 * Boots the board the same way as burn, then erases length bytes at address; both values are
	 * hex strings. In page mode the page size is the unit whatever the address, while burnFile
	 * uses it only for a non-zero start. For example, with a 0x10000 unit, address "20000" and
	 * length "30000" pass, while length "18000" is rejected.
	 */
	public boolean erase(IProgressMonitor uimonitor, String address,
			String length) throws IOException {
		
		ToolStatistics.INSTANCE.logUsage("BurnTool","Erase By Address",
				"ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		
		String versionInfo = getVersionInfo("Erase By Address");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		
		try {
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("", 100);
			this.getMonitor().getEvent().init(EventType.ERASE);
			uimonitor.setTaskName("Init Board");
			this.registerJnaFunction(uimonitor,100);
			
			long blockSize = 0L;
			FlashType flashType =  this.getFlashType();
			final ArrayList<FlashType> hasFlashTypes = new ArrayList<>();
			hasFlashTypes.add(flashType);
			boolean result = true;
			TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
			// USBNonNude boots only through the bootrom here and skips the USB boot download that
			// burn does.
			if (transferWay == TransferWay.USBNonNude) {
				result = bootromByNonNude(uimonitor);
				if(!result) {
					return false;
				}
				boolean loadVersionInfo = this.loadVersionInfo(burner.getBurnContext().getTransferWay());
				if(!loadVersionInfo || version == null) {
					if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
						this.returnError("Failed to load version info!");
						return false;
					} else {
						this.loadBlockSizes(hasFlashTypes, ((AddressBurner) this.burner).getCurrentChipId(), false);
						this.warningln("Warning: Failed to load version info!");
					}					
				}
				this.loadBlockSizes(hasFlashTypes, ((AddressBurner) this.burner).getCurrentChipId(), false);
			} else {
				result = this.initBoard(hasFlashTypes, false);
				if (!result) {
					return false;
				}
			}
			result = startFastbootUsbTransferWay(uimonitor, transferWay);
			if (!result) {
				return result;
			}
			if(transferWay != TransferWay.USBNonNude) {
				this.loadBlockSizes(hasFlashTypes, ((AddressBurner) this.burner).getCurrentChipId(), false);
			}
			if (this.getFlashType() == FlashType.spi) {
				blockSize = this.getSpiBlockSize();
			} else {
				blockSize = this.getNandBlockSize();
				if (isPage()) {
					blockSize = getPageSize();
				}
			}

			long addr =Long.parseLong(address, 16);
			if (addr % blockSize != 0L) {
				final String error = "Address is not block aligned!\nBlock size:\t" + blockSize;
				this.returnError(error);
				return false;
			}
			long len = Long.parseLong(length, 16);
			if(len % blockSize != 0L) {
				final String error = "Length is not block aligned!\nBlock size:\t" + blockSize;
				this.returnError(error);
				return false;
			}
			
			uimonitor.worked(20);
			if (flashType == FlashType.spi)
				result = this.sendCommand(SFCommand.getInstance(((AddressBurner) this.burner)
						.getCurrentChipId()));
			if (result)
				result = this.sendCommand(EraseCommand.erase(flashType,
						address, length));

			if (result) {
				this.infoln("Flash erased successfully!");
				transferWay = getBurner().getBurnContext().getTransferWay();
				// As in burn, chip branch series 2 or 0 over JTAG gets no reset after the erase.
				boolean isResetJtag = (FastbootView.isChipBranchSeries2() || FastbootView.isChipBranchSeries0())
						&& (transferWay == TransferWay.JTAG
								|| transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial);
				if (!isResetJtag) {
					String resetCommand = "reset";
					this.sendCommandNoReturnValue(resetCommand);	
				}						
			} else {
				this.returnError("Failed to Erase Flash by address!");
			}
			return result;

		} catch (ReceiveTimeOutException e) {
			this.returnError("\nConnection Interrupted, please try again.\n");
			return false;
		} finally {
			uimonitor.done();
		}

	}
    
    /**
     * Builds the network commands in this order: server IP, client MAC (empty for UsbTransNet),
     * IP, netmask and gateway. ethactID equal to the first key gives 5 commands. Keys 1 to 4 add
     * setEthact "0" to "3" as a sixth command. Any other value gives a 6-slot array cut back to
     * the first 5.
     */
    @Override
    protected NetCommand[] buildNetCommands(TransferWay transferWay) {   
		NetCommand[] commands = null; 
		
		String ethactID = null;
		
		if (!ToolUtils.isCmdLine()) {
			IPreferenceStore preferences = FastbootPreferences.getPreferenceStore();
			ethactID = preferences.getString("vendor.burn.config.ethact");
		} else {
			// String.valueOf never gives null, so on the command line at least 5 commands are
			// always built.
			ethactID = String.valueOf(PreferenceConfig.getCmdEthact());
		}
		
		if( ethactID == null) { 
		   commands = new NetCommand[5];
		} 
		
		if( ethactID != null && ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
			commands = new NetCommand[5];
		}	
		
		if( ethactID != null && !ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0])) {
			commands = new NetCommand[6];
		}
		  
		if (commands != null) {
			   commands[0] = getFirstElement(commands);
			  if (transferWay == TransferWay.UsbTransNet) {
			      commands[1] = NetCommand.setClientMAC("");  					
			  } else { 
			      commands[1] = NetCommand.setClientMAC(board.getMac()); 				
			   }
			   commands[2] = NetCommand.setClientIP(board.getIp());
			   commands[3] = NetCommand.setClientNetMask(board.getSubnetMask());
			   commands[4] = NetCommand.setClientGateway(board.getGateway());	  
			   
			   if( ethactID != null) {
				   if( ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[0]) ) {
					   return commands;
				   }else if(ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[1])){
					   commands[5] = NetCommand.setEthact("0");
				   }else if(ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[2])) {
					   commands[5] = NetCommand.setEthact("1"); 
				   }else if(ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[3])) {
					   commands[5] = NetCommand.setEthact("2");
				   }else if(ethactID.equalsIgnoreCase(NetCommand.getKeyEthact()[4])) {
					   commands[5] = NetCommand.setEthact("3");
				   }else {
					   return Arrays.copyOf(commands, 5);
				   }
			   }
		 }
		
		 return commands;
    }
    
    /**
     * Builds a client-MAC command from the board's MAC. String.valueOf never gives null, so this
     * returns null only when board is null.
     */
    protected NetCommand getAthactCommand() {
    	String ethactID = null;
    	ethactID = String.valueOf(PreferenceConfig.getCmdEthact());
    	NetCommand netCommand=null;
    	if (ethactID != null && board != null) {
    		netCommand = NetCommand.setClientMAC(board.getMac());
    		return netCommand;
    	}
    	return netCommand;
    }
    
    /**
     * Fills slot 0 with the server IP and returns it. In the GUI a non-empty TFTP server IP
     * preference wins over the local config; on the command line the local config is always used.
     */
    private NetCommand getFirstElement(NetCommand[] netCommand) {
    	if (!ToolUtils.isCmdLine()) {
			String serverIp = TFTPPreferences.getPRETFTPSERVERIP();
			if (serverIp != null && !serverIp.isEmpty()) {
				netCommand[0] = NetCommand.setServerIP(serverIp);
			} else {
				netCommand[0] = NetCommand.setServerIP(local.getServerIp());
			}								    		
    	} else {
    		netCommand[0] = NetCommand.setServerIP(local.getServerIp());
    	}
    	return netCommand[0];
    }
  
    @Override
    protected boolean setupNetwork(TransferWay transferWay) throws ReceiveTimeOutException {
        try {
        		boolean result = usbStart(transferWay);
        	    if(!result) {
        	    	return false;
				}
        		NetCommand[] commands = buildNetCommands(transferWay);
				if (commands == null)
					return false;

				for (final NetCommand command : commands) {
					result = this.sendCommand(command);
					if (!result)
						return false;
				}
				// re-adjust the port.
				String portConfigurable = PropertiesUtility.queryForString("portConfigurable");
				if (portConfigurable != null && Boolean.valueOf(portConfigurable)) {				
					int port = CrcCommand.getTFTPPort();					
					final String changePortCommand = "setenv tftpdstp " + String.valueOf(port);				
					result = this.sendCommand(changePortCommand);
					if (!result)
						return false;
					
				}
		} catch (IOException e) {
			return false;
		}
		FastbootView.setStartNetwork(false);
		usbStartNumber++;
        return true;
    }
    
    @Override
	protected boolean usbStart(TransferWay transferWay)
			throws ReceiveTimeOutException, IOException {
    	// Only UsbTransNet, or a context marked as USB to Ethernet, sends "usb start"; every other
    	// way returns true at once.
    	boolean isUsbToEthernet = this.getBurner().getBurnContext().isUsbToEthernet();
	    if (transferWay == TransferWay.UsbTransNet || isUsbToEthernet) {
			String usbTransNetCmd = "usb start";
			if (!this.sendCommand(usbTransNetCmd)) {
				this.returnError(Messages.Fastboot_NotSupportUsbTransNetWay);
				return false;
			}
			// The device count is checked only before any network setup has succeeded. The two
			// characters before the flag text are trimmed and parsed: "  1 Ethernet Device(s)
			// found" gives 1 and passes, while a count of 0, a non-number or a missing flag line
			// fails.
			if(usbStartNumber == 0) {
				String returnStr = this.getCurReceived();
				String[] split = returnStr.split("\r\n");
				boolean foundFlag = false;
				loop1:for (String line : split) {
					if(line.contains("Ethernet Device(s) found")) {
						foundFlag = true;
						int flagIndex = line.indexOf("Ethernet Device(s) found");
						String usb2ethCountStr = "";
						if(flagIndex >= 2) {
							usb2ethCountStr = line.substring(flagIndex - 2, flagIndex).trim();
							try {
								int usb2ethCount = Integer.parseInt(usb2ethCountStr);
								if(usb2ethCount > 0) {
									break loop1;
								} else {
									this.returnError(Messages.Burner_NotFoundUsb2EthPort);
									return false;
								}
							} catch (NumberFormatException e) {
								this.returnError(Messages.Burner_NotFoundUsb2EthPort);
								return false;
							}
						} else {
							this.returnError(Messages.Burner_NotFoundUsb2EthPort);
							return false;
						}
					}
				}
				if(!foundFlag) {
					this.returnError(Messages.Burner_NotFoundUsb2EthPort);
					return false;
				}
			}
	    }				
		return true;
	}
    
	/**
	 * Turns milliseconds into hours, minutes and seconds, and drops whole days through the modulo.
	 * Zero parts are left out, and the parts are joined with no separator. For example, 3723000 ms
	 * gives 1, 2 and 3 with their unit words, and anything under one second gives an empty string.
	 */
	protected String calculateBurnTotalTime(long burnTotalTime) {
		StringBuilder burnTotalTimeStr = new StringBuilder();
		long hours = burnTotalTime % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
		long minutes = burnTotalTime % (1000 * 60 * 60) / (1000 * 60);
		long seconds = burnTotalTime % (1000 * 60) / (1000);
		if(hours != 0) {
			burnTotalTimeStr.append(hours);
			burnTotalTimeStr.append(" ");
			burnTotalTimeStr.append(Messages.AbstractBurner_BurnTotalTime_hours);
		}
		if(minutes != 0) {
			burnTotalTimeStr.append(minutes);
			burnTotalTimeStr.append(" ");
			burnTotalTimeStr.append(Messages.AbstractBurner_BurnTotalTime_minutes);
		}
		if(seconds != 0) {
			burnTotalTimeStr.append(seconds);
			burnTotalTimeStr.append(" ");
			burnTotalTimeStr.append(Messages.AbstractBurner_BurnTotalTime_seconds);
		}
		return burnTotalTimeStr.toString();
	}
}
