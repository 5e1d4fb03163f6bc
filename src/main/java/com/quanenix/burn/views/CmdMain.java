/*
 * Command-line entry point that parses the arguments, loads burn and preference configuration and
 * runs one command: burning partitions from an XML table or a single image, burning a boot image,
 * running burnmac, erasing, building NAND or eMMC images, or splitting large partition images into
 * compressed pieces with a new XML table. main first scans for -lp and prepares the log directory.
 * It then parses the option pairs after the command into a CmdLineParam and dispatches on args[0];
 * the handler's returned code becomes the process exit status. Handlers record the current command
 * and chip in static fields that other code can read. The burning handlers read settings through
 * BurnConfig's static accessors after loadBurnConfig has constructed a BurnConfig and copied those
 * settings into the device's BurnContext. Burners run only after checkStatus accepts their
 * pre-burn check, and they all use the one command-line progress monitor.
 */
package com.quanenix.burn.views;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.model.cmdline.CmdType;
import com.quanenix.burn.model.cmdline.SplitImgParam;
import com.quanenix.burn.model.cmdline.adapter.BootBurn;
import com.quanenix.burn.model.cmdline.adapter.EmmcImg;
import com.quanenix.burn.model.cmdline.adapter.Erase;
import com.quanenix.burn.model.cmdline.adapter.NandImg;
import com.quanenix.burn.model.cmdline.adapter.SplitImg;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.burners.FastbootBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.monitor.CmdMonitor;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.ip.NandIPCommon;
import com.quanenix.burn.serial.workers.SerialHelper;
import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.sparse.SparseHeader;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.GZipUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Holds only static state apart from the lazily created progress monitor; main builds one instance
 * and passes it to the handlers that need the monitor or checkCmdType.
 */
public class CmdMain {

	/**
	 * Printed at startup and by --version.
	 */
	private static final String VERSION = "5.6.12";

	/**
	 * Index in args of the first option name; args[0] is always the command.
	 */
	private static final int EXTRA_START = 1;
	/**
	 * Step between option names scanned by parseExtraParam; with 1 every position from EXTRA_START
	 * on is tried as a name, so a value that matches an option name is also parsed as that option.
	 */
	private static int EXTRA_COUNT = 1;
	/**
	 * Command being run, set first by each handler and exposed through getCurCmdType; it stays
	 * null if main exits before dispatch, and --burnmac records burnboot.
	 */
	private static CmdType curCmdType = null;
	/**
	 * Chip chosen for the current command, set from parsed options or burn.config by the handlers
	 * and by loadBurnConfig.
	 */
	private static String chipName = null;

	/**
	 * Number of PartitionItems built from a single -b burn file in getListByBurnFilePath.
	 */
	private static final int PARTITIONITEM_LENGHT_BY_ONE_IMAGE = 2;
	/**
	 * Lower bound, in M, that half the DDR size must exceed in getTempDivisionSize.
	 */
	private static final int FILE_BLOCK_SIZE_32 = 32;
	/**
	 * One MiB in bytes; it scales the DDR-derived piece size, sets the 32 MiB copy-only threshold
	 * and is half the copy buffer in createTempFile.
	 */
	private static final int FILE_UNIT_SIZE = 1024 * 1024;
	/**
	 * KiB and GiB below are used only by convertUnit.
	 */
	private static final int FILE_UNIT_SIZE_K = 1024;
	private static final int FILE_UNIT_SIZE_G = 1024 * 1024 * 1024;

	/**
	 * Cached monitor returned by getProgressMonitor; null until first requested.
	 */
	private IFastbootProgressMonitor progressMonitor;

	/**
	 * BurnToolCLI <cmd> [OPTION]
	 *
	 * @param args
	 *            parameter of input
	 */
	public static void main(String[] args) {
		// With no arguments only the usage is printed; System.exit ends the process here, so
		// nothing below runs.
		if (args == null || args.length == 0) {
			help();
			System.exit(BurnStatus.PARAM_ERROR.getErrorCode());
		}
		Log.println("BurnToolCLI Version: " + VERSION);
		ToolUtils.setCmdLine(true);
		CmdLineParam cmdLineParam = new CmdLineParam();
		CmdMain cmdMain = new CmdMain();
		// The -lp scan runs before Log is asked for its directory, so any parent path it stores on
		// CmdLineParam is already set when the log directory and file are resolved below.
		if (!parseLogFileParentPath(args, cmdLineParam)) {
			System.exit(BurnStatus.PARAM_ERROR.getErrorCode());
		}
		File dir = Log.getLogFileDir().toFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = Log.getLogFile().toFile();
		// An existing log file larger than 256 MiB (268435456 = 256 × 1024 × 1024 bytes) is
		// deleted at startup.
		if (file.exists() && file.length() > 268435456L) { // 256M
			FileUtils.deleteFile(file);
		}
		// Publishes the resolved log directory so it can be read through
		// System.getProperty("logFileParentPath").
		System.setProperty("logFileParentPath", Log.getLogFileDir().toString());
		// Options are parsed into cmdLineParam before dispatch, so handlers receive the -x, -p,
		// -c, -b, -m and other values already checked.
		if (!parseExtraParam(args, cmdLineParam)) {
			System.exit(BurnStatus.PARAM_ERROR.getErrorCode());
		}

		// Any nonzero result is used as the exit status; otherwise the process exits with 0.
		int result = parseFirstParam(args, cmdLineParam, cmdMain);
		if (result != 0) {
			System.exit(result);
		}
		System.exit(0);
	}

	public static CmdType getCurCmdType() {
		return curCmdType;
	}

	public static void setCurCmdType(CmdType CurCmdType) {
		CmdMain.curCmdType = CurCmdType;
	}

	public static String getChipName() {
		return chipName;
	}

	public static void setChipName(String name) {
		chipName = name;
	}

	/**
	 * Walks adjacent argument pairs after the command and hands each (name, value) pair to the
	 * three option parsers in turn; the first failure stops parsing and returns false.
	 */
	private static boolean parseExtraParam(String[] args, CmdLineParam cmdLineParam) {
		if (args[0] == null) {
			return true;
		}
		if (cmdLineParam == null) {
			Log.errorln(Messages.MESSAGE_EXTRA_PARAMETER_EMPTY);
			return false;
		}
		// extraParam is the last valid index and the loop stops before it, so args[index + 1]
		// always exists. Example: args {"--burn", "-x", "a.xml"} gives extraParam 2, so only index
		// 1 is visited, with name -x and value a.xml.
		int extraParam = args.length - 1;
		int index = EXTRA_START;
		// With only the command present there are no pairs to parse.
		if (extraParam < EXTRA_START) {
			return true;
		}
		for (; index < extraParam; index += EXTRA_COUNT) {
			String argsName = args[index];
			String argsValue = args[index + 1];
			if (argsName == null || argsValue == null) {
				Log.errorln(Messages.MESSAGE_UNEXPECTED_NULL);
				return false;
			}

			// Each parser ignores names it does not own, so calling all three for every pair is
			// harmless; parseCmdParam runs first and rejects an empty -n, -m or -t value before
			// the others are tried.
			if (!parseCmdParam(args, cmdLineParam, index, extraParam)) {
				return false;
			}
			if (!parseCommandParam(args, cmdLineParam, index)) {
				return false;
			}
			if (!parseParam(args, cmdLineParam, index, extraParam)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles -dt, -s and -u; -s and -u each read two values starting at index + 1.
	 */
	private static boolean parseParam(String[] args, CmdLineParam cmdLineParam, int index, int extraParam) {
		String argsName = args[index];
		String argsValue = args[index + 1];
		if (argsName.equalsIgnoreCase("-dt")) {
			if (argsValue.isEmpty()) {
				Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
				return false;
			}
			// Stored as given; no numeric check is made here.
			cmdLineParam.setBeforeBurningDelayTime(argsValue);
		}
		if (argsName.equalsIgnoreCase("-s")) {
			if (argsValue.isEmpty()) {
				Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
				return false;
			}
			if (!parseCmdSocketParam(args, cmdLineParam, index, argsValue, extraParam)) {
				return false;
			}

		}
		if (argsName.equalsIgnoreCase("-u")) {
			if (argsValue.isEmpty()) {
				Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
				return false;
			}
			if (!parseCmdUserNameParam(args, cmdLineParam, index, argsValue, extraParam)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scans every adjacent pair, args[0] included, for -lp and stores its value statically on
	 * CmdLineParam; if -lp appears more than once the last one wins. Only null or empty values are
	 * rejected.
	 */
	private static boolean parseLogFileParentPath(String[] args, CmdLineParam cmdLineParam) {
		for (int index = 0; index < args.length - 1; index++) {
			if (index == args.length - 1) {
				return true;
			}
			String argsName = args[index];
			String argsValue = args[index + 1];
			if (argsName == null || argsValue == null) {
				Log.errorln(Messages.MESSAGE_UNEXPECTED_NULL);
				return false;
			}
			if (argsName.equalsIgnoreCase("-lp")) {
				if (argsValue.isEmpty()) {
					Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
					return false;
				}
				CmdLineParam.setLogFileParentPath(argsValue);
			}
		}
		return true;
	}

	/**
	 * Handles -n, -t and -m. For mode serial, net or NetNonNude the following arguments are
	 * positional: -m serial <port> [baud], and for the net modes parseCmdNetParam also reads the
	 * values at index + 3 to index + 7.
	 */
	private static boolean parseCmdParam(String[] args, CmdLineParam cmdLineParam, int index, int extraParam) {
		String argsName = args[index];
		String argsValue = args[index + 1];
		if (argsName.equalsIgnoreCase("-n")) {
			if (argsValue.isEmpty()) {
				Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
				return false;
			}
			cmdLineParam.setChipName(argsValue);
		}
		if (argsName.equalsIgnoreCase("-m")) {
			if (argsValue.isEmpty()) {
				Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
				return false;
			}
			cmdLineParam.setMode(argsValue);
			// Mode names are compared case-insensitively; any other mode is stored without reading
			// further arguments.
			if (argsValue.equalsIgnoreCase("serial") || argsValue.equalsIgnoreCase("net")
					|| argsValue.equalsIgnoreCase("NetNonNude")) {
				// extraParam < index + 2 means args[index + 2] would be past the end. Example:
				// args {"-b", "-m", "serial"} has extraParam 2 and index 1, so 2 < 3 and the port
				// is reported missing.
				if (extraParam < index + 2) {
					Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, "serialPort"));
					return false;
				}
				String serialPort = args[index + 2];
				if (serialPort == null || serialPort.isEmpty()) {
					Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, "serialPort"));
					return false;
				}
				cmdLineParam.setSerialPort(serialPort);
				// The value after the port, when present, is stored as the baud rate without
				// validation.
				if (extraParam >= index + 3) {
					String baud = args[index + 3];
					cmdLineParam.setBaud(baud);
				}
				if (!parseCmdNetParam(args, cmdLineParam, index, argsValue, extraParam)) {
					return false;
				}
			}

		}
		if (argsName.equalsIgnoreCase("-t")) {
			if (argsValue.isEmpty()) {
				Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
				return false;
			}
			cmdLineParam.setChipType(argsValue);
		}
		return true;
	}

	/**
	 * Reads -s <serverIp> <serverPort>: the ip is the pair's own value at index + 1 and the port
	 * is the next argument. Both must be non-empty, and socket mode is switched on only after both
	 * pass.
	 */
	private static boolean parseCmdSocketParam(String[] args, CmdLineParam cmdLineParam, int index, String argsValue,
			int extraParam) {
		if (extraParam < index + 2) {
			Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, "serialServerIp orserialServerPort"));
			return false;
		}
		String serialServerIp = args[index + 1];
		String serialServerPort = args[index + 2];
		if (!checkValid(serialServerIp)) {
			return false;
		}
		if (!checkValid(serialServerPort)) {
			return false;
		}
		cmdLineParam.setSocket(true);
		cmdLineParam.setSerialServerIp(serialServerIp);
		cmdLineParam.setSerialServerPort(serialServerPort);
		return true;
	}

	/**
	 * Reads -u <userName> <password>; the user name must be non-empty, while the password is only
	 * checked for null, so an empty password is accepted.
	 */
	private static boolean parseCmdUserNameParam(String[] args, CmdLineParam cmdLineParam, int index, String argsValue,
			int extraParam) {
		if (extraParam < index + 2) {
			Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, "username orpassword"));
			return false;
		}
		String userName = args[index + 1];
		String passWord = args[index + 2];
		if (!checkValid(userName)) {
			return false;
		}
		if (passWord == null) {
			Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, "password"));
			return false;
		}
		cmdLineParam.setUserName(userName);
		cmdLineParam.setPassWord(passWord);
		return true;
	}

	/**
	 * Handles the path options -x, -p, -c and -b; each must name an existing regular file or
	 * parsing fails. -x is also loaded at once so its partition list is ready for
	 * getPartitionList.
	 */
	private static boolean parseCommandParam(String[] args, CmdLineParam cmdLineParam, int index) {
		String argsName = args[index];
		String argsValue = args[index + 1];

		if (argsName.equalsIgnoreCase("-x")) {
			File file = new File(argsValue);
			if (file.exists() && file.isFile()) {
				cmdLineParam.setXmlPath(argsValue);
				try {
					// The second argument is true here, while loadPartitionList takes it from the
					// xmlPathDefault property.
					PartitionInfo partitionInfo = PartitionItem.load(file, true);
					List<PartitionItem> partitionLists = partitionInfo.getChildren();
					// An XML that yields no partitions is reported with the same not-found message
					// as a missing file.
					if (partitionLists != null && partitionLists.size() > 0) {
						cmdLineParam.setPartitionList(partitionLists);
					} else {
						Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, file.getCanonicalPath()));
						return false;
					}
				} catch (DocumentException | IOException e) {
					Log.errorln(Messages.UanbleParseXml);
					return false;
				}
			} else {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, argsValue));
				return false;
			}
		} else if (argsName.equalsIgnoreCase("-p")) {
			File file = new File(argsValue);
			if (file.exists() && file.isFile()) {
				cmdLineParam.setProgrammerPath(argsValue);
			} else {
				// -p and -c reuse the XML-not-found message for a missing file.
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, argsValue));
				return false;
			}
		} else if (argsName.equalsIgnoreCase("-c")) {
			File file = new File(argsValue);
			if (file.exists() && file.isFile()) {
				cmdLineParam.setBurnConfigPath(argsValue);
			} else {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, argsValue));
				return false;
			}
		} else if (argsName.equalsIgnoreCase("-b")) {
			File file = new File(argsValue);
			if (file.exists() && file.isFile()) {
				cmdLineParam.setBurnFilePath(argsValue);
			} else {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_BURN_FILE_PATH_NOT_FOUND, argsValue));
				return false;
			}
		}

		return true;

	}

	/**
	 * For the net modes reads five positional values after -m <mode> <port>: server ip, board ip,
	 * net mask, gateway ip and TFTP port, at index + 3 through index + 7. All five must be
	 * non-empty, and none is stored unless every one passes.
	 */
	private static boolean parseCmdNetParam(String[] args, CmdLineParam cmdLineParam, int index, String argsValue,
			int extraParam) {
		if (argsValue.equalsIgnoreCase("NetNonNude") || argsValue.equalsIgnoreCase("net")) {
			// Needs index + 7 to be a valid index. Example: with -m at index 1, args must hold at
			// least 9 entries (extraParam 8).
			if (extraParam < index + 7) {
				Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER,
						"serverIp orboardIp or netMask or gatewayIp or tftpPort"));
				return false;
			}
			String serverIp = args[index + 3];
			String boardIp = args[index + 4];
			String netMask = args[index + 5];
			String gatewayIp = args[index + 6];
			String tftpPort = args[index + 7];
			if (!checkValid(serverIp)) {
				return false;
			}
			if (!checkValid(boardIp)) {
				return false;
			}
			if (!checkValid(netMask)) {
				return false;
			}
			if (!checkValid(gatewayIp)) {
				return false;
			}
			if (!checkValid(tftpPort)) {
				return false;
			}
			cmdLineParam.setServerIp(serverIp);
			cmdLineParam.setBoardIp(boardIp);
			cmdLineParam.setNetMask(netMask);
			cmdLineParam.setGatewayIp(gatewayIp);
			cmdLineParam.setTftpPort(tftpPort);
		}

		return true;

	}

	/**
	 * Shared non-empty check; it logs the bad value itself, so callers only return false.
	 */
	private static boolean checkValid(String argsValue) {
		if (argsValue == null || argsValue.isEmpty()) {
			Log.errorln(NLS.bind(Messages.ERROR_COMMAND_PARAMETER, argsValue));
			return false;
		}
		return true;
	}

	/**
	 * Dispatches on args[0], matched case-insensitively against a long and a short form. Help and
	 * version print and then return the success code; the other commands return their handler's
	 * code, and an unknown command returns PARAM_ERROR.
	 */
	private static int parseFirstParam(String[] args, CmdLineParam cmdLineParam, CmdMain cmdMain) {
		String cmdType = args[0];
		if (cmdType == null) {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}
		if (cmdMain.checkCmdType(cmdType, "--help", "-h")) {
			setCurCmdType(CmdType.help);
			help();
		} else if (cmdMain.checkCmdType(cmdType, "--version", "-v")) {
			setCurCmdType(CmdType.version);
			printVersion();
		} else if (cmdMain.checkCmdType(cmdType, "--burn", "-b")) {
			return burn(cmdLineParam, cmdMain);
		} else if (cmdMain.checkCmdType(cmdType, "--burnboot", "-bb")) {
			return burnBoot(args, cmdMain, cmdLineParam);
		} else if (cmdMain.checkCmdType(cmdType, "--erase", "-er")) {
			return erase(args, cmdMain, cmdLineParam);
		} else if (cmdMain.checkCmdType(cmdType, "--nandimg", "-n")) {
			return makeNandImage(args, cmdMain, cmdLineParam);
		} else if (cmdMain.checkCmdType(cmdType, "--emmcimg", "-e")) {
			return makeEmmcImage(args, cmdMain, cmdLineParam);
		} else if (cmdMain.checkCmdType(cmdType, "--splitimg", "-s")) {
			return splitImage(args, cmdMain, cmdLineParam);
		} else if (cmdMain.checkCmdType(cmdType, "--burnmac", "--bm")) {
			// burnMac throws IOException from resolving canonical paths, which is mapped here to
			// IOEXCEPTION_ERROR.
			try {
				return burnMac(args, cmdMain, cmdLineParam);
			} catch (IOException e) {
				return BurnStatus.IOEXCEPTION_ERROR.getErrorCode();
			}
		} else {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}
		return BurnStatus.SUCCESS.getErrorCode();
	}

	private boolean checkCmdType(String cmdType, String fullCmdName, String shortCmdName) {
		return (cmdType.equalsIgnoreCase(fullCmdName) || cmdType.equalsIgnoreCase(shortCmdName));
	}

	/**
	 * Builds a NAND image from one input file. NandImg parses the whole argument array, the input
	 * is wrapped in a single checked nand partition, and NandIPCommon.make writes the image into
	 * the input file's directory.
	 */
	private static int makeNandImage(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
		setCurCmdType(CmdType.nandimg);
		NandImg nandImg = new NandImg(args);
		boolean parseResult = nandImg.parseAllParameter();
		if (!parseResult) {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}

		setChipName(nandImg.getChipName());
		NandIPCommon nandIp = nandImg.getNandIp();
		String inputFile = nandImg.getInputFile();
		boolean isFastboot = nandImg.isFastboot();
		FlashOption flashOption = nandImg.getFlashOption();
		FileSystem fileSystem = nandImg.getFileSystem();
		boolean isSelectRandom = nandImg.isRandomizer();
		int blockSize = nandImg.getBlock();
		PartitionItem item = new PartitionItem();
		item.setChecked(true);
		item.setFlashType(FlashType.nand);
		item.setFileSystem(fileSystem);
		item.setFile(new File(inputFile));
		if (isFastboot) {
			item.setStart(0L);
		} else {
			item.setStart(1L);
		}
		// Only the load result of the preference config is used here; a failure aborts before any
		// image is made.
		PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		List<PartitionItem> partitions = new ArrayList<PartitionItem>();
		partitions.add(item);
		CmdMonitor cmdMonitor = new CmdMonitor();
		IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
		String outputDir = new File(inputFile).getParent();
		try {
			// Only ArrayIndexOutOfBoundsException is mapped to MAKE_NAND_IMAGE_FAILED; other
			// runtime exceptions propagate out of main.
			nandIp.make(outputDir, flashOption, partitions, blockSize, isSelectRandom, monitor, cmdMonitor);
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.errorln("Throws ArrayIndexOutOfBoundsException exception.");
			return BurnStatus.MAKE_NAND_IMAGE_FAILED.getErrorCode();
		}
		return 0;
	}

	/**
	 * Runs --burn: loads burn.config into a BurnContext, checks preference.config, resolves the
	 * partition list, optionally attaches a programmer, then burns either as compressed split
	 * images or directly, as BurnConfig.isSplit selects.
	 */
	private static int burn(CmdLineParam cmdLineParam, CmdMain cmdMain) {
		setCurCmdType(CmdType.burn);
		// Passing null keeps the chip named in burn.config.
		BurnContext burnContext = loadBurnConfig(cmdLineParam, null);
		if (burnContext == null) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		// Records the burn.config chip again; loadBurnConfig has already set the same name because
		// it was given null.
		setChipName(BurnConfig.getChipName());
		List<PartitionItem> partitionList = getPartitionList(cmdLineParam);
		if (partitionList == null) {
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		// Read after getPartitionList, so when the list comes from burn.config's XML, the
		// programmer path may already have been replaced by loadPartitionList with the one
		// declared in that XML.
		String programmerPath = cmdLineParam.getProgrammerPath();
		boolean isBurnProgrammar = BurnConfig.isBurnProgrammer();
		File programmerFile = null;
		// The programmer is sent only when burn.config enables it and the file exists; otherwise
		// the burn goes on without one and nothing is logged.
		if (programmerPath != null && isBurnProgrammar) {
			programmerFile = new File(programmerPath);
			if (!programmerFile.exists()) {
				programmerFile = null;
			}
		}
		boolean isBurnSplit = BurnConfig.isSplit();
		if (isBurnSplit) {
			return cmdMain.burnZipByXML(partitionList, burnContext, programmerFile);
		} else {
			return cmdMain.burnByXML(partitionList, burnContext, programmerFile);
		}

	}

	/**
	 * Burns the partitions as compressed split images through CommonBurner.burnZip. An empty list,
	 * or a failed or cancelled pre-burn check, returns LOAD_FILE_FAILED; only the empty list is
	 * logged here.
	 */
	private int burnZipByXML(List<PartitionItem> partitionList, BurnContext burnContext, File programmerFile) {
		if (partitionList.size() > 0) {
			CommonBurner commonBurner = new CommonBurner(burnContext);
			ToolUtils.removeNoEarsePart(partitionList);
			commonBurner.setChildren(partitionList);
			if (programmerFile != null) {
				try {
					commonBurner.setProgrammerFile(programmerFile.getCanonicalPath());
				} catch (IOException e) {

					return BurnStatus.IOEXCEPTION_ERROR.getErrorCode();
				}
			}
			if (checkStatus(commonBurner.checkBeforeBurn())) {
				IFastbootProgressMonitor monitor = getProgressMonitor();
				monitor.getEvent().setBurner(commonBurner);
				return commonBurner.burnZip(monitor, commonBurner.getBurnerWorker());
			}
		} else {
			Log.errorln(Messages.UanbleParseXml);
		}
		return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
	}

	/**
	 * Picks the partition source in this order: an XML given with -x (already loaded by
	 * parseCommandParam), then a single image given with -b, then the XML path from burn.config
	 * loaded through loadPartitionList. Returns null when the chosen source yields no list.
	 */
	private static List<PartitionItem> getPartitionList(CmdLineParam cmdLineParam) {
		List<PartitionItem> partitionList = null;

		String xmlPath = cmdLineParam.getXmlPath();

		if (xmlPath != null) {
			// Records the -x path in BurnConfig so BurnConfig.getXmlPath reports the command-line
			// XML.
			BurnConfig.setXmlPath(cmdLineParam.getXmlPath());
			partitionList = cmdLineParam.getPartitionList();
			if (partitionList == null) {
				Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, xmlPath));
				return null;
			}
		} else if (cmdLineParam.getBurnFilePath() != null) {
			return getListByBurnFilePath(cmdLineParam);
		} else {
			xmlPath = BurnConfig.getXmlPath();
			partitionList = loadPartitionList(cmdLineParam, xmlPath);
			if (partitionList == null) {
				return null;
			}
		}

		return partitionList;
	}

	/**
	 * Turns one image file into two checked partitions backed by the same file: the first, named
	 * fastboot, at offset 0, and the second directly after it. Each length is the smallest
	 * multiple of 1024 strictly above the file size.
	 */
	private static List<PartitionItem> getListByBurnFilePath(CmdLineParam cmdLineParam) {
		List<PartitionItem> partitionList = new ArrayList<PartitionItem>();
		File file = new File(cmdLineParam.getBurnFilePath());
		try {
			FileUtils.checkFilePath(file);
		} catch (IOException e) {
			Log.errorln(NLS.bind(Messages.AddressBurner_msg_file_does_not_exist_or_is_a_directory,
					cmdLineParam.getBurnFilePath()));
			return null;
		}
		if (file.length() == 0L) {
			Log.errorln(NLS.bind(Messages.AbstractBurner_msg_the_file_size_must_be_nonzero,
					cmdLineParam.getBurnFilePath()));
			return null;
		}
		// Padding up to the next 1024 boundary; a size already on a boundary still gets a full
		// 1024. Example: 1500 bytes gives 1500 % 1024 = 476, padding 548, length 2048 and second
		// start 2048; 2048 bytes gives padding 1024, length 3072 and second start 3072.
		long complementsLenth = 1024L - file.length() % 1024L;
		for (int i = 0; i < PARTITIONITEM_LENGHT_BY_ONE_IMAGE; i++) {
			PartitionItem partitionItem = new PartitionItem();
			if (i == 0) {
				partitionItem.setName("fastboot");
				partitionItem.setStart(0L);
			} else {
				// For i = 1 this is the file length plus padding, equal to the first item's
				// length, so the two items sit back to back.
				partitionItem.setStart(file.length() * i + complementsLenth);
			}
			partitionItem.setChecked(true);
			partitionItem.setLength(file.length() + complementsLenth);
			partitionItem.setFile(file);
			partitionList.add(partitionItem);
		}
		return partitionList;
	}

	/**
	 * Runs --burnboot. BootBurn parses the arguments against the serial ports found at this
	 * moment, and the burn config is loaded and patched with the parsed port and transfer mode. A
	 * FastbootBurner then burns the boot file, with an optional programmer and flash type, once
	 * its pre-burn check passes.
	 */
	private static int burnBoot(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
		setCurCmdType(CmdType.burnboot);
		int paramSize = args.length - 1;
		BootBurn bootBurn = new BootBurn();
		List<String> listSerialPorts = SerialHelper.getSerialPorts();
		bootBurn.setSerialPorts(listSerialPorts);
		// The third argument is true here and false for --burnmac, the only parsing difference
		// between the two commands.
		boolean parseResult = bootBurn.parseAllParameter(args, paramSize, true);
		if (!parseResult) {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}

		setChipName(bootBurn.getChipName());
		// On a missing or invalid burn config this call exits the process with -1 instead of
		// returning.
		BurnContext burnContext = loadAndCheckBurnConfig(bootBurn, cmdLineParam);
		PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		File bootFile = bootBurn.getBootFile();
		File programmer = bootBurn.getProgrammer();
		FastbootBurner fastbootBurner = new FastbootBurner(burnContext);
		try {
			if (programmer != null) {
				fastbootBurner.setProgrammerFile(programmer.getCanonicalPath());
			}
			if (bootFile != null) {
				fastbootBurner.setFile(bootFile.getCanonicalPath());
			}
		} catch (IOException e) {
			return BurnStatus.IOEXCEPTION_ERROR.getErrorCode();
		}
		FlashType flashType = bootBurn.getFlashType();
		if (flashType != null) {
			fastbootBurner.setFlashType(flashType);
		}

		if (checkStatus(fastbootBurner.checkBeforeBurn())) {
			IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
			monitor.getEvent().setBurner(fastbootBurner);
			return fastbootBurner.burnCmdLine(monitor);
		}
		// A failed or cancelled pre-burn check is reported as PARAM_ERROR.
		return BurnStatus.PARAM_ERROR.getErrorCode();

	}

	/**
	 * Runs --erase in the same way as --burnboot, but the partitions come from the Erase options
	 * when given, otherwise from getPartitionList, and the work is done by earseByXML.
	 */
	private static int erase(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
		setCurCmdType(CmdType.erase);
		int paramSize = args.length - 1;
		Erase earse = new Erase();
		List<String> listSerialPorts = SerialHelper.getSerialPorts();
		earse.setSerialPorts(listSerialPorts);
		boolean parseResult = earse.parseAllEarseParameter(args, paramSize, cmdLineParam);
		if (!parseResult) {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}

		setChipName(earse.getChipName());
		BurnContext burnContext = loadAndCheckEarseConfig(earse, cmdLineParam);
		PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		List<PartitionItem> partitionList = earse.getPartitionList();
		if (partitionList == null) {
			partitionList = getPartitionList(cmdLineParam);
			if (partitionList == null) {
				return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
			}
		}
		// Only the programmer named in the erase options is used; the -p path stored in
		// cmdLineParam is not consulted here.
		File programmerFile = earse.getProgrammer();
		return cmdMain.earseByXML(partitionList, burnContext, programmerFile);
	}

	/**
	 * Loads the burn config for the chip BootBurn parsed and exits with -1 on failure. It then
	 * overrides the COM port and transfer way with the parsed values and the JTAG frequency with
	 * burn.config's board value, reading BurnConfig's static values only after loadBurnConfig has
	 * constructed it.
	 */
	private static BurnContext loadAndCheckBurnConfig(BootBurn bootBurn, CmdLineParam cmdLineParam) {
		BurnContext burnContext = loadBurnConfig(cmdLineParam, bootBurn.getChipName());
		if (burnContext == null) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
			System.exit(-1);
		}
		LocalConfig localConfig = burnContext.getLocalConfig();
		String comPort = bootBurn.getPort();
		TransferWay mode = bootBurn.getMode();
		if (localConfig != null) {
			// Unlike the erase variant, the port and mode are applied without a null check.
			localConfig.setComPort(comPort);
		}
		burnContext.setTransferWay(mode);
		burnContext.setJtagFrequency(BurnConfig.getBoardConfig().getFrequency());
		return burnContext;
	}

	/**
	 * Same as loadAndCheckBurnConfig for --erase, except that the port and transfer way are
	 * applied only when the erase options supplied them, the JTAG frequency is left alone, and the
	 * chip name falls back to burn.config's when none is recorded yet.
	 */
	private static BurnContext loadAndCheckEarseConfig(Erase earse, CmdLineParam cmdLineParam) {
		BurnContext burnContext = loadBurnConfig(cmdLineParam, earse.getChipName());
		if (burnContext == null) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "burn.config"));
			System.exit(-1);
		}
		LocalConfig localConfig = burnContext.getLocalConfig();
		String comPort = earse.getPort();
		TransferWay mode = earse.getMode();
		if (localConfig != null && comPort != null) {
			localConfig.setComPort(comPort);
		}
		if (mode != null) {
			burnContext.setTransferWay(mode);
		}
		if (getChipName() == null) {
			setChipName(BurnConfig.getChipName());
		}

		return burnContext;
	}

	/**
	 * Runs --burnmac like --burnboot, but it records burnboot as the command type, skips the
	 * pre-burn check and calls burnMacCmdLine. IOException from resolving canonical paths is
	 * thrown to parseFirstParam.
	 */
	private static int burnMac(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) throws IOException {

		setCurCmdType(CmdType.burnboot);
		int paramSize = args.length - 1;
		BootBurn bootBurn = new BootBurn();
		List<String> listSerialPorts = SerialHelper.getSerialPorts();
		bootBurn.setSerialPorts(listSerialPorts);
		boolean isResult = bootBurn.parseAllParameter(args, paramSize, false);
		if (!isResult) {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}
		setChipName(bootBurn.getChipName());
		BurnContext burnContext = loadAndCheckBurnConfig(bootBurn, cmdLineParam);
		PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		FlashType flashType = bootBurn.getFlashType();
		File bootFile = bootBurn.getBootFile();
		File programmer = bootBurn.getProgrammer();
		FastbootBurner fastbootBurner = new FastbootBurner(burnContext);
		if (programmer != null) {
			fastbootBurner.setProgrammerFile(programmer.getCanonicalPath());
		}
		if (bootFile != null) {
			fastbootBurner.setFile(bootFile.getCanonicalPath());
		}
		if (flashType != null) {
			fastbootBurner.setFlashType(flashType);
		}
		IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
		monitor.getEvent().setBurner(fastbootBurner);
		return fastbootBurner.burnMacCmdLine(monitor);
	}

	/**
	 * Splits the images of an XML partition table into pieces compressed by GZipUtils that fit in
	 * half the board's DDR, and writes a matching <name>_split.xml to the output directory. Only
	 * tables containing eMMC, UFS or SSD partitions are processed; otherwise the call returns
	 * success after at most copying programmer.bin.
	 */
	private static int splitImage(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
		setCurCmdType(CmdType.splitimg);
		int paramSize = args.length - 1;
		SplitImg splitimg = new SplitImg();
		boolean parseResult = splitimg.parseAllParameter(args, paramSize);
		if (!parseResult) {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}
		List<PartitionItem> partitionList = splitimg.getPartitionList();
		String outputPath = splitimg.getOutputPath();
		File programe = null;
		// The XML path is taken from args at the position given by SplitImgParam.xmlPath's
		// ordinal.
		File fileXml = new File(args[SplitImgParam.xmlPath.ordinal()]);
		// A programmer.bin beside the XML is copied to the output directory; a copy failure is
		// ignored.
		programe = new File(fileXml.getParent() + File.separator + "programmer.bin");
		if (programe.exists()) {
			File newFile = new File(splitimg.getOutputPath() + File.separator + programe.getName());
			try {
				org.apache.commons.io.FileUtils.copyFile(programe, newFile);
			} catch (IOException e) {
			}
		}
		SAXReader reader = new SAXReader();
		Document oldDocument = null;
		try {
			oldDocument = reader.read(fileXml);
		} catch (DocumentException e) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST, fileXml.getName()));
		}
		if (oldDocument == null) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST, fileXml.getName()));
			return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
		}
		Element root = oldDocument.getRootElement();
		// 创建 split xml
		Document newDoc = DocumentHelper.createDocument();
		String programmerFile = root.attributeValue("ProgrammerFile");
		// The new root keeps only the ProgrammerFile attribute of the old root; its children are
		// rebuilt below.
		Element partitionInfo = newDoc.addElement("Partition_Info");
		partitionInfo.addAttribute("ProgrammerFile", programmerFile);

		List<Element> oldChildElements = root.elements();
		// dom4j's elements() list is backed by the element, so adding to newChildElements appends
		// children to Partition_Info, and get(size - 1) in the split helpers sees the piece added
		// just before.
		List<Element> newChildElements = partitionInfo.elements();
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(partitionList);
		boolean hasEmmcFlash = isHasFlash(hasFlashTypes, FlashType.emmc) || isHasFlash(hasFlashTypes, FlashType.ufs)
				|| isHasFlash(hasFlashTypes, FlashType.ssd);
		if (hasEmmcFlash) {
			// Piece size in bytes. Example: ddrSize 512 gives 256 × 1048576 = 268435456 bytes;
			// ddrSize 64 gives a half of 32, which is not above 32, so 0 and a PARAM_ERROR.
			long tempFileDivisionSize = getTempDivisionSize(splitimg.getDdrSize()) * FILE_UNIT_SIZE;
			if (tempFileDivisionSize == 0) {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, "ddrSize"));
				return BurnStatus.PARAM_ERROR.getErrorCode();
			}
			// partitionList and the old XML children are paired by index, so both must list the
			// same partitions in the same order.
			for (int i = 0; i < partitionList.size(); i++) {
				PartitionItem item = partitionList.get(i);
				Element ele = oldChildElements.get(i);
				File file = item.getFile();
				// Unchecked partitions and missing files keep their original element unchanged.
				if (file == null || !file.exists() || !item.isChecked()) {
					// 不勾选或址不存在则直接添加
					newChildElements.add((Element) ele.clone());
					continue;
				}
				long filePartSize = file.length();
				// Files under 32 MiB are neither split nor compressed; they are copied to the
				// output directory unless already there, and keep their original element.
				if (filePartSize < 32 * FILE_UNIT_SIZE) {
					// 文件小于 32M 则直接添加
					if (!file.getParent().equalsIgnoreCase(splitimg.getOutputPath())) {
						File newFile = new File(splitimg.getOutputPath() + File.separator + file.getName());
						try {
							org.apache.commons.io.FileUtils.copyFile(file, newFile);
						} catch (IOException e) {
							Log.errorln(NLS.bind(Messages.FASTBOOT_ERROR_Title, "copy file"));
							return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
						}
					}
					newChildElements.add((Element) ele.clone());
					continue;
				}
				FileSystem fileSystem = item.getFileSystem();
				// Sparse handling needs both a file system that supports sparse images and an
				// actual Android sparse file.
				boolean isSparse = SparseFileAgent.isSparse(fileSystem) && SparseFileAgent.isAndroidSparseFile(file);
				// Above the piece size the file is split: sparse images through SparseFileAgent,
				// raw files into consecutive byte ranges by createTempFile.
				if (filePartSize > tempFileDivisionSize) {
					boolean result = true;
					try {
						if (isSparse) {
							result = createSparseTempFile(tempFileDivisionSize, outputPath, ele, newChildElements, item);
						} else {
							result = createTempFile(i, file, tempFileDivisionSize, result, outputPath, ele,
									newChildElements, item.getStart());
						}

					} catch (IOException e) {
						Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, "split"));
						return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
					}
					if (!result) {
						Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, "split"));
						return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
					}
				} else {
					// A file that fits in one piece is copied to <output>/<index><name> and the
					// copy is compressed; the index prefix keeps partitions whose files share a
					// name apart.
					String partFilePath = outputPath + File.separator + i + file.getName();
					File partFile = new File(partFilePath);
					boolean copy = FileUtils.copy(null, file, partFile);
					if (!copy) {
						Log.errorln(NLS.bind(Messages.FASTBOOT_ERROR_Title, "copy file"));
						return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
					}
					Element newEle = (Element) ele.clone();
					if (isSparse) {
						RandomAccessFile inFile = null;
						try {
							inFile = new RandomAccessFile(file, "r");
							// The sparse header is read from the start of the source file; only a
							// read result of -1 (empty file) is rejected, so a shorter header is
							// still parsed.
							byte[] sparseHeaderData = new byte[28];
							inFile.seek(0L);
							int read = inFile.read(sparseHeaderData);
							if (read < 0) {
								Log.errorln(NLS.bind(Messages.FASTBOOT_ERROR_Title,
										"Cannot read sparse header, file format error."));
								return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
							}
							final SparseHeader sparseHeader = new SparseHeader();
							sparseHeader.fromBytes(sparseHeaderData);
							// Expanded image size, block size times block count. Example: blk_sz
							// 4096 and total_blks 25600 give 104857600 bytes (100 MiB), passed to
							// compress as the size the piece needs when burned.
							long tempFileBurnNeedSize = sparseHeader.blk_sz * sparseHeader.total_blks;
							File zipTempFile = GZipUtils.compress(partFile, true, tempFileBurnNeedSize, true, 0L,
									item.getStart());
							if (zipTempFile == null) {
								return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
							}
							// The element is a clone of the original with SelectFile set to the
							// compressed file's name.
							newEle.addAttribute("SelectFile", zipTempFile.getName());

							newChildElements.add(newEle);
							if (partFile != null && partFile.exists()) {
								FileUtils.deleteFile(partFile);
							}
						} catch (Exception e) {
							Log.errorln(NLS.bind(Messages.FASTBOOT_ERROR_Title, "split"));
							return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
						} finally {
							if (inFile != null) {
								try {
									inFile.close();
								} catch (IOException e) {
								}
							}

						}
					} else {
						// Raw images are compressed with the file's own length as the burn size
						// and a zero offset.
						File zipTempFile = GZipUtils.compress(partFile, true, file.length(), false, 0L, item.getStart());
						if (zipTempFile == null) {
							return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
						}
						newEle.addAttribute("SelectFile", zipTempFile.getName());
						newChildElements.add(newEle);
					}
					// Any remaining uncompressed copy is deleted, and a failure to delete ends the
					// command.
					if (partFile != null && partFile.exists()) {
						boolean isDelete = FileUtils.deleteFile(partFile);
						if (!isDelete) {
							Log.errorln(NLS.bind(Messages.FASTBOOT_ERROR_Title, "delete file"));
							return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
						}
					}
				}
			}
			// The split XML is written only after every partition has succeeded; any earlier
			// failure returns without writing it.
			if (!writeXml(newDoc, outputPath, fileXml)) {
				return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
			}
		}
		return BurnStatus.SUCCESS.getErrorCode();
	}

	/**
	 * Half of the DDR size (in M), or 0 when that half is not above 32.
	 */
	private static long getTempDivisionSize(long ddrFreeSize) {
		// Example: 100 gives 50; 64 gives 0 because 32 is not above 32; integer division makes 65
		// give 32 and therefore 0 as well.
		if (ddrFreeSize / 2L > FILE_BLOCK_SIZE_32) {
			return ddrFreeSize / 2L;
		}
		return 0L;
	}

	/**
	 * Writes doc pretty-printed in UTF-8 as <name>_split.xml in path, where name is the old file
	 * name up to its first ".xml" in any case. Example: Board.XML becomes Board_split.xml. The
	 * name must contain .xml, since indexOf otherwise returns -1 and substring throws.
	 */
	private static boolean writeXml(Document doc, String path, File oldFile) {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		int index = oldFile.getName().toLowerCase().indexOf(".xml");
		String name = oldFile.getName().substring(0, index);
		File newFile = new File(
				path + File.separator + name + "_split" + ".xml");
		XMLWriter writer = null;
		try {
			// openOutputStream creates missing parent directories and replaces an existing file.
			writer = new XMLWriter(org.apache.commons.io.FileUtils.openOutputStream(newFile), format);
			writer.write(doc);
		} catch (IOException e) {
			Log.errorln(NLS.bind(Messages.ERROR_GENERATE_XML, e));
			return false;
		} finally {
			if (writer != null) {
				try {
					// Closing the writer also closes the stream opened above; a close failure is
					// ignored.
					writer.close();
				}
				catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Cuts a raw image into consecutive pieces of at most tempFileDivisionSize bytes and
	 * compresses each. For every piece it appends a cloned element with its Length and, from the
	 * second piece on, a Start chained from the previous element. Returns false as soon as one
	 * compression fails; otherwise result, which enters as true, is returned unchanged.
	 */
	private static boolean createTempFile(int partIndex, File file, long tempFileDivisionSize, boolean result,
			String path, Element ele, List<Element> newChildElements, long partStart)
			throws FileNotFoundException, IOException {
		FileInputStream inputStream = null;
		int tempTimes = 0;
		try {
			if (file != null && file.exists() && file.isFile()) {
				inputStream = new FileInputStream(file);
				// Copies through a 2 MiB buffer; each read is trimmed so a piece never exceeds
				// tempFileDivisionSize.
				byte[] buffer = new byte[FILE_UNIT_SIZE * 2];
				long totalLength = file.length();
				long startAddrOffset = 0;
				while (result && totalLength > 0) {
					File partfile = null;
					long partLength = 0;
					try {
						int read = -1;
						// Piece files are named <partIndex><name>.part<n> with n counting from 0;
						// tempTimes is incremented here, so after this line it equals the number
						// of pieces started.
						String partFilePath = path + File.separator + partIndex + file.getName() + ".part" + tempTimes++;
						partfile = new File(partFilePath);
						// A failed createNewFile only prints a message; openOutputStream below
						// still creates or truncates the file.
						boolean createNewFile = partfile.createNewFile();
						if (!createNewFile) {
							System.out.println("Failed to create file " + partfile.getName() + "");
						}
						OutputStream outputtream = null;
						try {
							outputtream = org.apache.commons.io.FileUtils.openOutputStream(partfile);
							// Example: with a 33 MiB piece size the first sixteen reads take 2 MiB
							// each, leaving 1 MiB, so the next read asks for exactly 1 MiB and the
							// piece ends at 33 MiB.
							int length = (int) Math.min(tempFileDivisionSize, buffer.length);
							while (partLength < tempFileDivisionSize && result
									&& (read = inputStream.read(buffer, 0, length)) > 0) {
								outputtream.write(buffer, 0, read);
								partLength = partLength + read;
								if (tempFileDivisionSize - partLength < buffer.length) {
									length = (int) (tempFileDivisionSize - partLength);
								} else {
									length = buffer.length;
								}
							}
						} finally {
							if (outputtream != null) {
								outputtream.close();
							}
						}
						// The piece's byte offset within the source file and the partition's start
						// are both passed to compress.
						File zipTempFile = GZipUtils.compress(partfile, true, partLength, false, startAddrOffset,
								partStart);
						if (zipTempFile == null) {
							return false;
						}
						Element newEle = (Element) ele.clone();
						long start = 0;
						// Length is written with convertUnit, so 256 MiB becomes 256M.
						newEle.addAttribute("Length", convertUnit(partLength));
						// The first piece keeps the Start cloned from the original element; later
						// pieces start where the previous one ended. Example: a 600 MiB file cut
						// at 256 MiB in a partition starting at 1M yields Lengths 256M, 256M and
						// 88M with Starts 1M, 257M and 513M.
						if (tempTimes > 1) {
							Element preEle = newChildElements.get(newChildElements.size() - 1);
							// The previous Length and Start are parsed back from their unit
							// strings with convertToNumber.
							long len = WorkerUtility.ReceiveHelper.convertToNumber(preEle.attributeValue("Length"));
							long preStart = WorkerUtility.ReceiveHelper.convertToNumber(preEle.attributeValue("Start"));
							start = len + preStart;
							newEle.addAttribute("Start", convertUnit(start));
						}
						newEle.addAttribute("SelectFile", zipTempFile.getName());
						newChildElements.add(newEle);
						startAddrOffset += partLength;
						totalLength -= partLength;
					} finally {
						// Each piece file is deleted after compression, or when anything in its
						// step fails.
						if (partfile != null && partfile.exists()) {
							FileUtils.deleteFile(partfile);
						}
					}
				}
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return result;
	}

	/**
	 * Splits a sparse image through SparseFileAgent into pieces sized for ddrUsableSize and
	 * compresses each with its running offset. It appends cloned elements whose Length is the
	 * piece's burn size and whose Start, from the second piece on, follows the previous element.
	 * An empty piece list returns false.
	 */
	private static boolean createSparseTempFile(long ddrUsableSize, String outputPath, Element ele,
			List<Element> newChildElements, PartitionItem partitionItem) throws FileNotFoundException, IOException {
		List<PartitionItem> partitionItemList = SparseFileAgent.getSparseFileXmlList(ddrUsableSize, partitionItem);
		if (partitionItemList.size() == 0) {
			return false;
		}
		File tmpFile = null;
		long offset = 0;
		long partStart = partitionItem.getStart();
		try {
			for (int i = 0; i < partitionItemList.size(); i++) {
				PartitionItem item = partitionItemList.get(i);
				long fileBurnNeedSize = item.getLength();
				// Each piece item from SparseFileAgent carries its own temporary file and burn
				// length.
				tmpFile = item.getFile();
				File zipTempFile = GZipUtils.compress(tmpFile, true, fileBurnNeedSize, true, offset, partStart);
				if (zipTempFile == null) {
					return false;
				}
				Element newEle = (Element) ele.clone();
				newEle.addAttribute("SelectFile", zipTempFile.getName());
				newEle.addAttribute("Length", convertUnit(fileBurnNeedSize));
				if (i >= 1) {
					Element preEle = newChildElements.get(newChildElements.size() - 1);
					long len = WorkerUtility.ReceiveHelper.convertToNumber(preEle.attributeValue("Length"));
					long preStart = WorkerUtility.ReceiveHelper.convertToNumber(preEle.attributeValue("Start"));
					long start = len + preStart;
					newEle.addAttribute("Start", convertUnit(start));
				}
				newChildElements.add(newEle);
				// offset sums the burn lengths of earlier pieces. Example: with pieces of 200M and
				// 150M, the second is compressed with offset 209715200.
				offset += fileBurnNeedSize;
				if (!FileUtils.deleteFile(tmpFile)) {
					Log.warningln(NLS.bind(Messages.FileDeleteFailed, tmpFile));
				}
			}
		} finally {
			// The last piece file is deleted again in finally, which also covers an early return
			// after a failed compression.
			if (!FileUtils.deleteFile(tmpFile)) {
				Log.warningln(NLS.bind(Messages.FileDeleteFailed, tmpFile));
			}
		}

		return true;
	}

	private static boolean isHasFlash(ArrayList<FlashType> hasFlashTypes, FlashType curFlashType) {
		for (FlashType flashType : hasFlashTypes) {
			if (flashType == curFlashType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs --emmcimg: EmmcImg parses the arguments and supplies the partitions, device and output
	 * path. An EmmcBurner built on the device's BurnContext then writes the image once
	 * checkCreateImage returns null.
	 */
	private static int makeEmmcImage(String[] args, CmdMain cmdMain, CmdLineParam cmdLineParam) {
		setCurCmdType(CmdType.emmcimg);
		int paramSize = args.length - 1;
		EmmcImg emmcImg = new EmmcImg();
		boolean parseResult = emmcImg.parseAllParameter(args, paramSize);
		if (!parseResult) {
			return BurnStatus.PARAM_ERROR.getErrorCode();
		}

		setChipName(emmcImg.getChipName());
		PreferenceConfig preferenceConfig = new PreferenceConfig(cmdLineParam);
		if (!preferenceConfig.isLoadResult()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, "preference.config"));
			// Unlike most handlers, a preference.config load failure here exits the process with
			// -1.
			System.exit(-1);
		}

		List<PartitionItem> partitionList = emmcImg.getPartitionList();
		UnknownDevice device = emmcImg.getDevice();
		String outputPath = emmcImg.getOutputPath();
		// With no device from EmmcImg the command does nothing and still returns 0.
		if (device != null) {
			BurnContext burnContext = device.getBurnContext();
			EmmcBurner emmcBurner = new EmmcBurner(burnContext);
			emmcBurner.setChildren(partitionList);
			if (emmcBurner.checkCreateImage() == null) {
				IFastbootProgressMonitor monitor = cmdMain.getProgressMonitor();
				monitor.getEvent().setBurner(emmcBurner);
				emmcBurner.setEmmcImgOutPath(outputPath);
				return emmcBurner.createImageCmdLine(monitor);
			} else {
				return BurnStatus.NULL_POINTER_ERROR.getErrorCode();
			}
		}
		return 0;
	}

	/**
	 * Loads the partition table at xmlPath, using the xmlPathDefault property as the second
	 * argument of PartitionItem.load, and stores the list on cmdLineParam. When the XML names a
	 * programmer file, cmdLineParam's programmer path is replaced with its canonical path. Returns
	 * null after logging when the file, the property or the partitions are missing, or the XML
	 * cannot be parsed.
	 */
	private static List<PartitionItem> loadPartitionList(CmdLineParam cmdLineParam, String xmlPath) {
		List<PartitionItem> partitionLists = null;
		try {
			File file = new File(xmlPath);
			if (!file.exists() || !file.isFile()) {
				Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, xmlPath));
				return null;
			}
			String xmlPathDefault = PropertiesUtility.queryForString("xmlPathDefault");
			if (xmlPathDefault == null || xmlPathDefault.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_READ_KEY, "xmlPathDefault"));
				return null;
			}
			// Boolean.valueOf yields true only for "true" in any case after trimming; any other
			// value gives false.
			PartitionInfo partitionInfo = PartitionItem.load(file, Boolean.valueOf(xmlPathDefault.trim()));
			partitionLists = partitionInfo.getChildren();
			File programmerFile = partitionInfo.getProgrammerFile();
			if (programmerFile != null) {
				try {
					cmdLineParam.setProgrammerPath(partitionInfo.getProgrammerFile().getCanonicalPath());
				} catch (IOException e) {
					// A programmer path that cannot be resolved is logged but does not stop
					// loading.
					Log.errorln(Messages.UanbleParseXml);
				}
			}
			if (partitionLists != null && partitionLists.size() > 0) {
				cmdLineParam.setPartitionList(partitionLists);
			} else {
				Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));
				return null;
			}
		} catch (DocumentException e) {
			Log.errorln(Messages.UanbleParseXml);
			return null;
		}

		return partitionLists;
	}

	/**
	 * Burns the partitions directly with CommonBurner.commonBurn; it mirrors burnZipByXML, with
	 * the list returned by removeNoEarsePart as the children.
	 */
	private int burnByXML(List<PartitionItem> partitionList, BurnContext burnContext, File programmerFile) {
		if (partitionList.size() > 0) {
			CommonBurner commonBurner = new CommonBurner(burnContext);
			List<PartitionItem> parts = ToolUtils.removeNoEarsePart(partitionList);
			commonBurner.setChildren(parts);
			if (programmerFile != null) {
				try {
					commonBurner.setProgrammerFile(programmerFile.getCanonicalPath());
				} catch (IOException e) {

					return BurnStatus.IOEXCEPTION_ERROR.getErrorCode();
				}
			}
			if (checkStatus(commonBurner.checkBeforeBurn())) {
				IFastbootProgressMonitor monitor = getProgressMonitor();
				// The burner is registered on the shared monitor's event before burning starts.
				monitor.getEvent().setBurner(commonBurner);
				return commonBurner.commonBurn(monitor, commonBurner.getBurnerWorker());
			}
		} else {
			Log.errorln(Messages.UanbleParseXml);
		}
		return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
	}

	/**
	 * Erases through CommonBurner.erase with the full list; removeNoEarsePart is not applied on
	 * this path.
	 */
	private int earseByXML(List<PartitionItem> partitionList, BurnContext burnContext, File programmerFile) {
		if (partitionList.size() > 0) {
			CommonBurner commonBurner = new CommonBurner(burnContext);
			commonBurner.setChildren(partitionList);
			if (programmerFile != null) {
				try {
					commonBurner.setProgrammerFile(programmerFile.getCanonicalPath());
				} catch (IOException e) {

					return BurnStatus.IOEXCEPTION_ERROR.getErrorCode();
				}
			}
			if (checkStatus(commonBurner.checkBeforeBurn())) {
				IFastbootProgressMonitor monitor = getProgressMonitor();
				monitor.getEvent().setBurner(commonBurner);
				return commonBurner.erase(monitor, commonBurner.getBurnerWorker());
			}
		} else {
			Log.errorln(Messages.UanbleParseXml);
		}
		return BurnStatus.LOAD_FILE_FAILED.getErrorCode();
	}

	/**
	 * Cancellation is detected by identity with Status.CANCEL_STATUS and fails without logging;
	 * null or an OK status passes, and any other status logs its message and fails.
	 */
	private static boolean checkStatus(IStatus status) {
		if (status == Status.CANCEL_STATUS) {
			return false;
		}
		boolean valid = (status == null || status.isOK());
		if (!valid) {
			Log.errorln(status.getMessage());
		}
		return valid;
	}

	/**
	 * @return BurnContext
	 */
	private static BurnContext loadBurnConfig(CmdLineParam cmdLineParam, String chipName) {
		// Constructing BurnConfig loads burn.config, whose values are then read through static
		// accessors. Returns null when loading fails or the chip is unsupported.
		BurnConfig burnConfig = new BurnConfig(cmdLineParam);
		if (!burnConfig.isLoadResult()) {
			return null;
		}
		String deviceName = BurnConfig.getChipName();
		// A chip parsed from the command overrides the one in burn.config, and the chosen name is
		// recorded in chipName.
		if (chipName != null) {
			deviceName = chipName;
		}
		setChipName(deviceName);
		Log.println("The current select chip: " + deviceName);
		UnknownDevice ud = null;
		// For chips of branch series 5 a generic UnknownDevice is used without checking the name;
		// otherwise the named device must be valid.
		if (FastbootView.isChipBranchSeries5()) {
			ud = new UnknownDevice();
		} else {
			ud = new UnknownDevice(deviceName);
			if (!ud.isValid()) {
				Log.errorln(Messages.FastbootView_Unsupported_Device);
				return null;
			}
		}
		LocalConfig localConfig = ud.getBurnContext().getLocalConfig();
		BoardConfig boardConfig = ud.getBurnContext().getBoardConfig();
		// Copies the host-side and board-side connection settings from burn.config into the
		// device's own context, which is what the burners receive.
		localConfig.setComPort(BurnConfig.getLocalConfig().getComPort());
		localConfig.setServerIp(BurnConfig.getLocalConfig().getServerIp());
		localConfig.setRemoteTftpServer(BurnConfig.getLocalConfig().isRemoteTftpServer());
		localConfig.setRemoteTftpServerDir(BurnConfig.getLocalConfig().getRemoteTftpServerDir());
		boardConfig.setSocket(BurnConfig.getBoardConfig().isSocket());
		boardConfig.setSerialServerIp(BurnConfig.getBoardConfig().getSerialServerIp());
		boardConfig.setSerialServerPort(BurnConfig.getBoardConfig().getSerialServerPort());
		boardConfig.setIp(BurnConfig.getBoardConfig().getIp());
		boardConfig.setGateway(BurnConfig.getBoardConfig().getGateway());
		boardConfig.setSubnetMask(BurnConfig.getBoardConfig().getSubnetMask());
		boardConfig.setMac(BurnConfig.getBoardConfig().getMac());
		boardConfig.setGeneratorMAC(BurnConfig.getBoardConfig().isGeneratorMAC());
		boardConfig.setUdpPort(BurnConfig.getBoardConfig().getUdpPort());
		boardConfig.setUserName(BurnConfig.getBoardConfig().getUserName());
		boardConfig.setPassWord(BurnConfig.getBoardConfig().getPassWord());
		ud.getBurnContext().setTransferWay(BurnConfig.getTransferway());
		ud.getBurnContext().setDwTimeout(BurnConfig.getDwTimeout());
		ud.getBurnContext().setJtagFrequency(BurnConfig.getBoardConfig().getFrequency());
		ud.getBurnContext().setUsbToEthernet(BurnConfig.isUSBToEthernet());
		// Sets TFTPService's USB-to-Ethernet flag through its static setter, true when the
		// transfer way is UsbTransNet or burn.config enables USB-to-Ethernet.
		TFTPService.setUsb2EtherNet(BurnConfig.getTransferway() == TransferWay.UsbTransNet
				|| BurnConfig.isUSBToEthernet());
		return ud.getBurnContext();
	}

	/**
	 * print help information
	 */
	private static void help() {
		CmdMain.printBurnByXml();
		Log.println("");
		BootBurn.printBurnBootEg();
		Log.println("");
		Erase.printEarseBootEg();
		Log.println("");
		NandImg.printNandImgEg();
		Log.println(Messages.NAND_IMG_GET_PAGESIZE_AND_BLOCK);
		EmmcImg.printEmmcImgEg();
		Log.println("");
		Log.println("");
		Log.println("general options:");
		Log.println("--help    | -h    usage message");
		Log.println("--version | -v    version number and copyright");
		Log.println(
				"--burn    | -b    this command will burn image to the flash according to the partition table xmlPath.");
		Log.println("                  first of all, you need to configure the burn.config file.");
		Log.println(
				"--burnboot| -bb   This command is used to burn fastboot.");
		Log.println("--nandimg | -n    the commands is used to create nand image.");
		Log.println("--emmcimg | -e    the commands is used to create emmc image.");
	}

	/**
	 * print version information
	 */
	private static void printVersion() {
		Log.println(Messages.MESSAGE_BURN_VERSION_NAME + VERSION);
	}

	/**
	 * print burnByXml help
	 */
	private static void printBurnByXml() {
		Log.println("burntoolcli.jar --burn [-x xmlPath] [-p programmerPath]");
		Log.println(Messages.MESSAGE_BURN_BURN_BY_XML);
		Log.println(Messages.MESSAGE_BURN_BURN_NOTICE);
	}

	/**
	 * Lazily returns the shared command-line monitor constant; every handler in one run gets the
	 * same object and sets the event's burner on it before use.
	 */
	private IFastbootProgressMonitor getProgressMonitor() {
		if (progressMonitor == null) {
			progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
		}
		return progressMonitor;
	}

	/**
	 * Formats a byte count with the largest unit that divides it exactly: G, M, K, or b for plain
	 * bytes. Example: 268435456 gives 256M, 3072 gives 3K, 1536 gives 1536b, and 0 gives 0G.
	 */
	private static String convertUnit(long bits) {
		String result = null;
		if (bits % FILE_UNIT_SIZE_G == 0) {
			result = (bits / FILE_UNIT_SIZE_G) + "G";
		} else if (bits % FILE_UNIT_SIZE == 0) {
			result = (bits / FILE_UNIT_SIZE) + "M";
		} else if (bits % FILE_UNIT_SIZE_K == 0) {
			result = (bits / FILE_UNIT_SIZE_K) + "K";
		} else {
			result = bits + "b";
		}
		return result;
	}

}
