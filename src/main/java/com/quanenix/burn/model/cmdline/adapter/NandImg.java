/*
 * Parses and checks the positional arguments of the NAND image command, and keeps each accepted
 * value in a field for later use. parseAllParameter runs the parsers in a fixed order, and each
 * later step reads state that earlier ones left behind. The chip name yields the device and its
 * flash kinds; the flash kind yields the IP handler, the burner and the page/ECC and block option
 * lists; the page/ECC index picks the FlashOption that the OOB size is then written into. Each
 * argument's position in args is the ordinal of its ENandImg constant. On failure a parser logs an
 * error, prints the valid choices and returns false.
 */
package com.quanenix.burn.model.cmdline.adapter;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.cmdline.ENandImg;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.packagers.nand.FlashOption;
import com.quanenix.burn.packagers.nand.ip.NandIP500;
import com.quanenix.burn.packagers.nand.ip.NandIP600;
import com.quanenix.burn.packagers.nand.ip.NandIP610;
import com.quanenix.burn.packagers.nand.ip.NandIP620;
import com.quanenix.burn.packagers.nand.ip.NandIPCommon;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.views.FastbootView;

import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

public class NandImg extends CommonAdapter {

    /**
     * Labels shown to the user for the block-size choices; label i here matches byte count i in
     * BLOCK_SIZE_NUMS, so the index typed on the command line selects both.
     */
    private static final String[] BLOCK_SIZE_STRS = { "128K", "256K", "512K", "1M", "2M", "4M" };

    /**
     * Returns a copy so callers cannot change the shared table.
     */
    public static String[] getBlockSizeStrs() {
        return BLOCK_SIZE_STRS.clone();
    }

    /**
     * Block sizes in bytes, parallel to BLOCK_SIZE_STRS; for example index 3 is 1 * 1024 * 1024 =
     * 1048576.
     */
    private static final int[] BLOCK_SIZE_NUMS = { 128 * 1024, 256 * 1024, 512 * 1024, 1 * 1024 * 1024, 2 * 1024 * 1024, 4 * 1024 * 1024 };

    public static int[] getBlockSizeNums() {
        return BLOCK_SIZE_NUMS.clone();
    }

    /**
     * Holds the same six byte counts, in the same order, as BLOCK_SIZE_NUMS; in this class it is
     * read only through its copying getter.
     */
    private static final int[] BLOCK_SIZE_SIZES_620 = { 128 * 1024, 256 * 1024, 512 * 1024, 1 * 1024 * 1024, 2 * 1024 * 1024, 4 * 1024 * 1024 };

    public static int[] getBlockSizeSizes620() {
        return BLOCK_SIZE_SIZES_620.clone();
    }

    /**
     * Labels parallel to BLOCK_SIZE_SIZES_620, with the same text as BLOCK_SIZE_STRS.
     */
    private static final String[] BLOCK_SIZE_STRS_620 = { "128K", "256K", "512K", "1M", "2M", "4M" };

    public static String[] getBlockSizeStrs620() {
        return BLOCK_SIZE_STRS_620.clone();
    }

    /**
     * Accepted flash kinds; checkFlash compares these names to the argument ignoring case, so
     * "Nand" and "SPINAND" both pass.
     */
    private enum EFlash {
        nand, spinand
    }

    /**
     * The numeric fileSystem argument is matched against these ordinals: 0 none, 1 yaffs, 2 ubiFs.
     * The help listing prints them in the same order.
     */
    private enum EFileSystem {
        none, yaffs, ubiFs;
    }

    /**
     * Ordinal 0 turns the randomizer off and 1 turns it on; parseRandomizer rejects other numbers.
     */
    private enum ERandomizer {
        randomizer_disabled, randomizer_enabled;
    }

    /**
     * Ordinal 0 means no fastboot and 1 means fastboot, as read by parseFastboot.
     */
    private enum EFastboot {
        un_fastboot, fastboot
    }

    /**
     * Set by parseChipName only after the chip passes every check. parseFlash reads its IP
     * versions and BurnContext, so it must run after a successful chip parse.
     */
    private UnknownDevice device;
    /**
     * Flash kinds the chip offers, filled by parseChipName and read only for help output; each
     * successful chip parse appends to it, so parsing twice lists entries twice.
     */
    private ArrayList<String> flashList = new ArrayList<String>();
    private String chipName;
    private String flash;
    private String inputFile;
    /**
     * The page size/ECC choice picked in parsePageAndEcc; parseOobSize writes the OOB size into
     * this same object, so it must be set first.
     */
    private FlashOption flashOption;
    // fastboot Setting
    private boolean fastboot;
    // FileSystem Setting
    private FileSystem fileSystem;
    // Randomizer Setting
    private boolean randomizer;

    /**
     * Block size in bytes taken from BLOCK_SIZE_NUMS, not the index the user typed.
     */
    private int block;
    /**
     * Handler for the chosen IP version; null when the version has no handler, in which case
     * parsePageAndEcc and parseBlock fail at once.
     */
    private NandIPCommon nandIp;
    /**
     * Text of each available page size/ECC option, in the order the IP handler returns them. A
     * user's index into this list is later used on that handler's option array, so both must keep
     * the same order.
     */
    private ArrayList<String> optionList;
    private ArrayList<String> blockList;
    /**
     * Built in parseFlash from the device's BurnContext and passed to the IP handler whenever the
     * available options are queried.
     */
    private CommonBurner burnBurner;
    /**
     * Private copy of the command-line arguments, indexed by ENandImg ordinals.
     */
    private final String[] args;
    /**
     * Highest valid index into args; an argument at ordinal n exists only when paramSize >= n.
     * With an empty array it is -1, so every such test fails.
     */
    private final int paramSize;

    /**
     * Cloning means later changes to the caller's array do not affect parsing; a null array throws
     * NullPointerException here.
     */
    public NandImg(String[] args) {
        this.args = args.clone();
        paramSize = args.length - 1;
    }

    /**
     * Runs the parsers in dependency order and stops at the first failure. A bad chip name or
     * flash kind prints only the usage lines and a hint, because the page/ECC and block lists that
     * the full help shows are built by those two steps. Later failures print the whole help
     * through printNandImg, which by then can list those choices.
     */
    public boolean parseAllParameter() {
        if (!parseChipName()) {
            printNandImgEg();
            Log.println(Messages.NAND_IMG_GET_PAGESIZE_AND_BLOCK);
            return false;
        }
        if (!parseFlash()) {
            printNandImgEg();
            Log.println(Messages.NAND_IMG_GET_PAGESIZE_AND_BLOCK);
            return false;
        }
        if (!parseInputFile()) {
            printNandImg();
            return false;
        }
        if (!parseFastboot()) {
            printNandImg();
            return false;
        }
        if (!parsePageAndEcc()) {
            printNandImg();
            return false;
        }
        if (!parseOobSize()) {
            printNandImg();
            return false;
        }
        if (!parseFileSystem()) {
            printNandImg();
            return false;
        }
        if (!parseRandomizer()) {
            printNandImg();
            return false;
        }
        if (!parseBlock()) {
            printNandImg();
            return false;
        }

        return true;
    }

    /**
     * Reads the chip name, converts it with convertChipName and builds an UnknownDevice from the
     * result. Rejects empty names, invalid devices, and chips whose NAND and SPI NAND IP versions
     * are both outside the set checkNandSupport knows. A version of -1 marks that flash kind as
     * absent, so only kinds with a real version are added to flashList.
     */
    public boolean parseChipName() {
        if (paramSize >= ENandImg.chipName.ordinal()) {
            String chipName = args[ENandImg.chipName.ordinal()];
            boolean result = chipName == null || chipName.isEmpty();
            if (result) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.chipName.name()));
                return false;
            }

            String upperCaseChipName = convertChipName(chipName);
            UnknownDevice device = new UnknownDevice(upperCaseChipName);
            if (!device.isValid()) {
                Log.errorln(Messages.FastbootView_Unsupported_Device);
                return false;
            } else {
                // Shared static state in FastbootView is updated here, even if the IP version
                // check below then rejects the chip.
                FastbootView.setCurrentChipNameType(device.getChipNameType());
            }

            // checkNandSupport returns true for an unknown version, so the chip is refused only
            // when both versions are unknown; for example nand 600 with spinand -1 passes because
            // 600 is known.
            if (checkNandSupport(device, device.getNandIPVer()) && checkNandSupport(device, device.getSpinandIPVer())) {
                Log.errorln(Messages.NandImage_DoNotSupport);
                return false;
            }

            if (device.getNandIPVer() != -1) {
                flashList.add(EFlash.nand.name());
            }
            if (device.getSpinandIPVer() != -1) {
                flashList.add(EFlash.spinand.name());
            }

            setChipName(upperCaseChipName);
            setDevice(device);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.chipName.name()));
        return false;
    }

    /**
     * Returns true when nandIPVer is none of 500, 600, 610, 611 or 620, that is when the version
     * is not recognised, so -1 yields true. The device argument is not read.
     */
    public boolean checkNandSupport(UnknownDevice device, int nandIPVer) {
        boolean isSupportNand = nandIPVer != 500 && nandIPVer != 600 && nandIPVer != 610 && nandIPVer != 611 && nandIPVer != 620;
        return isSupportNand;
    }

    /**
     * Checks the flash kind and picks the IP handler. Then builds the burner and the page/ECC and
     * block option lists that later parsers and the help output read. When the chip offers only
     * one flash kind, that kind's IP is used whatever the argument names, though the argument text
     * is still stored as flash. Fails when the BurnContext or the chosen handler is null.
     */
    public boolean parseFlash() {
        if (paramSize >= ENandImg.flash.ordinal()) {
            String flashStr = args[ENandImg.flash.ordinal()];
            if (flashStr == null || !checkFlash(flashStr)) {
                return false;
            } else {
                // get NandIPCommon
                NandIPCommon nandIp = null;
                int nandIPVer = device.getNandIPVer();
                int spinandIPVer = device.getSpinandIPVer();
                // Only when both IP versions exist does the argument decide between them; e.g.
                // versions 610 and 620 with "spinand" choose the 620 handler in SPINand mode.
                boolean isAllSupport = nandIPVer != -1 && spinandIPVer != -1;
                if (isAllSupport) {
                    if (flashStr.equalsIgnoreCase("Nand")) {
                        nandIp = chooseNandVersion("Nand", nandIPVer);
                    } else if (flashStr.equalsIgnoreCase("SPINand")) {
                        nandIp = chooseNandVersion("SPINand", spinandIPVer);
                    }
                } else {
                    if (nandIPVer != -1) {
                        nandIp = chooseNandVersion("Nand", nandIPVer);
                    } else if (spinandIPVer != -1) {
                        nandIp = chooseNandVersion("SPINand", spinandIPVer);
                    } else {
                        // Both versions are -1 here, so chooseNandVersion logs the unsupported
                        // message and returns null, and the null check below then fails this step.
                        nandIp = chooseNandVersion("Nand", nandIPVer);
                    }
                }
                setFlash(flashStr);
                setNandIp(nandIp);

                // Nothing below is set on failure, so optionList and blockList stay null and the
                // help prints its error text for them instead of choices.
                BurnContext burnContext = device.getBurnContext();
                if (burnContext != null && nandIp != null) {
                    burnBurner = new CommonBurner(burnContext);
                    optionList = getPageSizeEccType(burnBurner, nandIp);
                    blockList = getblockLists(nandIp);
                } else {
                    Log.errorln("BurnContext is null!");
                    return false;
                }

                return true;
            }
        }
        // Reached only when the flash argument is absent; a value that is present but bad returns
        // false above without this message.
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.flash.name()));
        printFlashOptions(flashList);
        return false;
    }

    /**
     * Accepts the path only if it is non-empty and FileUtils reports that it exists; this step
     * does not open or read the file.
     */
    public boolean parseInputFile() {
        if (paramSize >= ENandImg.inputFile.ordinal()) {
            String inputFile = args[ENandImg.inputFile.ordinal()];
            if (inputFile == null || inputFile.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.inputFile.name()));
                return false;
            }
            if (!FileUtils.isExists(inputFile)) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_FilePath_IsNotExist, inputFile));
                return false;
            }
            setInputFile(inputFile);
            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.inputFile.name()));
        return false;
    }

    /**
     * Integer.parseInt converts the value, so text such as " 1" or "yes" is rejected. The code
     * maps 0 to false and 1 to true.
     */
    public boolean parseFastboot() {
        if (paramSize >= ENandImg.fastboot.ordinal()) {
            String fastbootStr = args[ENandImg.fastboot.ordinal()];
            if (fastbootStr == null || fastbootStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.fastboot.name()));
                printFastbootOptions();
                return false;
            }

            try {
                int fastboot = Integer.parseInt(fastbootStr);
                if (fastboot == EFastboot.un_fastboot.ordinal()) {
                    setFastboot(false);
                } else if (fastboot == EFastboot.fastboot.ordinal()) {
                    setFastboot(true);
                } else {
                    Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fastboot.name()));
                    printFastbootOptions();
                    return false;
                }
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fastboot.name()));
                printFastbootOptions();
                return false;
            }

            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.fastboot.name()));
        printFastbootOptions();
        return false;
    }

    /**
     * Needs parseFlash to have run, because it reads nandIp, optionList and burnBurner. The index
     * is checked against optionList and then used on a fresh getAvailableOptions array; e.g. with
     * three options "2" selects the third FlashOption and "3" is refused. A non-numeric value
     * fails without printing the choices, unlike a missing or out-of-range one.
     */
    public boolean parsePageAndEcc() {
        if (nandIp == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.flash.name()));
            return false;
        }

        if (paramSize >= ENandImg.pageSizeEccType.ordinal()) {
            String pageSizeEccTypeStr = args[ENandImg.pageSizeEccType.ordinal()];
            if (pageSizeEccTypeStr == null || pageSizeEccTypeStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.pageSizeEccType.name()));
                printPageEccOptions(optionList);
                return false;
            }

            int pageSizeEccType = 0;
            try {
                pageSizeEccType = Integer.parseInt(pageSizeEccTypeStr);
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.pageSizeEccType.name()));
                return false;
            }

            if (!checkPageSizeEccType(optionList, pageSizeEccType)) {
                printPageEccOptions(optionList);
                return false;
            }

            // The index was checked against optionList, which came from an earlier
            // getAvailableOptions call, so this array needs at least as many entries for
            // options[pageSizeEccType] to stay in range.
            FlashOption[] options = nandIp.getAvailableOptions(burnBurner);
            if (options != null) {
                // The chosen object itself is kept, so parseOobSize changes this instance.
                FlashOption flashOption = options[pageSizeEccType];
                setFlashOption(flashOption);
                // Stores the list already held in optionList, so the field does not change.
                setOptionList(optionList);
            } else {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IS_NULL, "FlashOption"));
                return false;
            }

            return true;
        }

        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.pageSizeEccType.name()));
        printPageEccOptions(optionList);
        return false;
    }

    /**
     * Accepts any integer, including zero or negative values, and writes it straight into the
     * FlashOption chosen by parsePageAndEcc. That step must succeed first, since flashOption
     * starts out null.
     */
    public boolean parseOobSize() {
        if (paramSize >= ENandImg.oobsize.ordinal()) {
            String oobsizeStr = args[ENandImg.oobsize.ordinal()];
            if (oobsizeStr == null || oobsizeStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.oobsize.name()));
                return false;
            }

            try {
                int oobSize = Integer.parseInt(oobsizeStr);
                FlashOption flashOption = getFlashOption();
                flashOption.setOOBSize(oobSize);
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.oobsize.name()));
                return false;
            }

            return true;
        }

        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.oobsize.name()));
        return false;
    }

    /**
     * Maps the number to FileSystem through the EFileSystem ordinals, e.g. "2" becomes
     * FileSystem.ubiFs. Any other number or non-numeric text fails and prints the three choices.
     */
    public boolean parseFileSystem() {
        if (paramSize >= ENandImg.fileSystem.ordinal()) {
            String fileSystemStr = args[ENandImg.fileSystem.ordinal()];
            if (fileSystemStr == null || fileSystemStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.fileSystem.name()));
                printFileSystemOptions();
                return false;
            }

            try {
                int fileSystem = Integer.parseInt(fileSystemStr);
                if (fileSystem == EFileSystem.none.ordinal()) {
                    setFileSystem(FileSystem.none);
                } else if (fileSystem == EFileSystem.yaffs.ordinal()) {
                    setFileSystem(FileSystem.yaffs);
                } else if (fileSystem == EFileSystem.ubiFs.ordinal()) {
                    setFileSystem(FileSystem.ubiFs);
                } else {
                    Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fileSystem.name()));
                    printFileSystemOptions();
                    return false;
                }
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.fileSystem.name()));
                printFileSystemOptions();
                return false;
            }

            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.fileSystem.name()));
        printFileSystemOptions();
        return false;
    }

    /**
     * Same pattern as parseFastboot: 0 stores false, 1 stores true, and anything else fails and
     * prints the choices.
     */
    public boolean parseRandomizer() {
        if (paramSize >= ENandImg.randomizer.ordinal()) {
            String randomizerStr = args[ENandImg.randomizer.ordinal()];
            if (randomizerStr == null || randomizerStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.randomizer.name()));
                printRandomizerOptions();
                return false;
            }

            try {
                int randomizer = Integer.parseInt(randomizerStr);
                if (randomizer == ERandomizer.randomizer_disabled.ordinal()) {
                    setRandomizer(false);
                } else if (randomizer == ERandomizer.randomizer_enabled.ordinal()) {
                    setRandomizer(true);
                } else {
                    Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.randomizer.name()));
                    printRandomizerOptions();
                    return false;
                }
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.randomizer.name()));
                printRandomizerOptions();
                return false;
            }

            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.randomizer.name()));
        printRandomizerOptions();
        return false;
    }

    /**
     * Takes an index into blockList and stores the matching byte count from BLOCK_SIZE_NUMS; e.g.
     * "5" gives "4M", 4 * 1024 * 1024 = 4194304. When parseFlash builds blockList it holds the six
     * BLOCK_SIZE_STRS labels, so the range test also keeps the BLOCK_SIZE_NUMS lookup in range.
     */
    public boolean parseBlock() {
        if (nandIp == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.flash.name()));
            return false;
        }

        if (paramSize >= ENandImg.block.ordinal()) {
            String blockStr = args[ENandImg.block.ordinal()];
            if (blockStr == null || blockStr.isEmpty()) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.block.name()));
                printBlockOptions(blockList);
                return false;
            }

            try {
                int block = Integer.parseInt(blockStr);
                if (block < 0 || block > blockList.size() - 1) {
                    Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.block.name()));
                    printBlockOptions(blockList);
                    return false;
                }

                setBlock(BLOCK_SIZE_NUMS[block]);
                // Stores the list already held, leaving the field as it was.
                setBlockList(blockList);
            } catch (NumberFormatException e) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.block.name()));
                printBlockOptions(blockList);
                return false;
            }

            return true;
        }
        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, ENandImg.block.name()));
        printBlockOptions(blockList);
        return false;
    }

    /**
     * Maps an IP version to its handler: 500, 600, 610 and 620 each have one, and any other value
     * logs the unsupported message and returns null. The typeIp text, "Nand" or "SPINand", is
     * passed to the handler to record which flash path is selected.
     */
    private NandIPCommon chooseNandVersion(String typeIp, int nandIPVer) {
        NandIPCommon nandSet = null;
        if (nandIPVer == 500) {
            nandSet = new NandIP500();
        } else if (nandIPVer == 600) {
            nandSet = new NandIP600();
        } else if (nandIPVer == 610) {
            nandSet = new NandIP610();
        } else if (nandIPVer == 620) {
            nandSet = new NandIP620();
        } else {
            Log.errorln(Messages.NandImage_DoNotSupport);
        }
        if (nandSet != null) {
            nandSet.setCurSelectedNandWay(typeIp);
        }
        return nandSet;
    }

    /**
     * Turns each available FlashOption into its toString text, keeping the handler's order so that
     * list index and array index agree. A null option array gives an empty list, which then makes
     * every page/ECC index invalid.
     */
    private ArrayList<String> getPageSizeEccType(CommonBurner burnBurner, NandIPCommon nandIp) {
        ArrayList<String> optionList = new ArrayList<String>();
        FlashOption[] options = nandIp.getAvailableOptions(burnBurner);
        if (options != null) {
            for (FlashOption flashOption : options) {
                optionList.add(flashOption.toString());
            }
        }
        return optionList;
    }

    /**
     * Offers the same six block labels for every IP handler; a null handler gives an empty list.
     */
    private ArrayList<String> getblockLists(NandIPCommon nandIp) {
        ArrayList<String> blockList = new ArrayList<String>();
        if (nandIp == null) {
            return blockList;
        }

        for (int i = 0; i < BLOCK_SIZE_STRS.length; i++) {
            blockList.add(BLOCK_SIZE_STRS[i]);
        }
        return blockList;
    }

    /**
     * Accepts an index from 0 to size - 1; with an empty list size - 1 is -1, so every index
     * fails. A null list fails without logging anything.
     */
    private boolean checkPageSizeEccType(ArrayList<String> optionLists, int pageSizeEccType) {
        if (optionLists == null) {
            return false;
        }

        if (pageSizeEccType < 0 || pageSizeEccType > optionLists.size() - 1) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.pageSizeEccType.name()));
            return false;
        }
        return true;
    }

    /**
     * Empty input and names outside EFlash both log an error and print the chip's flash kinds.
     */
    private boolean checkFlash(String flashStr) {
        boolean result = flashStr == null || flashStr.isEmpty();
        if (result) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, ENandImg.flash.name()));
            printFlashOptions(flashList);
            return false;
        }

        EFlash[] eFlashs = EFlash.values();
        for (EFlash eFlash : eFlashs) {
            if (eFlash.name().equalsIgnoreCase(flashStr)) {
                return true;
            }
        }

        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, ENandImg.flash.name()));
        printFlashOptions(flashList);
        return false;
    }

    /**
     * Prints the usage lines and then the choices for each argument in argument order. The
     * page/ECC and block sections show the lists built by parseFlash, or an error message when
     * those are still null or empty.
     */
    public void printNandImg() {
        printNandImgEg();
        printFlashOptions(flashList);
        printInputFileOption();
        printFastbootOptions();
        printPageEccOptions(optionList);
        printOobSizeOption();
        printFileSystemOptions();
        printRandomizerOptions();
        printBlockOptions(blockList);
    }

    /**
     * Static, so it can be called without an instance; prints the argument order and one filled-in
     * example.
     */
    public static void printNandImgEg() {
        Log.println("burntoolcli.jar --nandimg  <chipName>  <flash> <inputFile>  <fastboot> <pagesize/ecctype> <oobsize> <fileSystem> <randomizer> <block>");
        Log.println("burntoolcli.jar --nandimg  chipName   nand  In_2k4b.yaffs     0              0             64          1            0         0   ");
    }

    /**
     * Falls back to printing nand with a hint when no flash kinds are known, e.g. before the chip
     * name has been parsed.
     */
    private void printFlashOptions(ArrayList<String> flashList) {
        Log.println("Flash:");
        if (flashList != null && flashList.size() > 0) {
            for (String flash : flashList) {
                Log.println(flash);
            }
        } else {
            Log.println(EFlash.nand.name());
            Log.errorln(Messages.NAND_IMG_GET_FLASH);
        }
    }

    /**
     * Prints only a heading, as the input path has no fixed choices.
     */
    private void printInputFileOption() {
        Log.println("Input file:");
    }

    /**
     * Prints each option beside its index, which is the number the user must pass; null entries
     * are skipped but keep their index.
     */
    private void printPageEccOptions(ArrayList<String> optionList) {
        Log.println("PageSize/EccType:");
        if (optionList != null && optionList.size() > 0) {
            for (int i = 0; i < optionList.size(); i++) {
                String option = optionList.get(i);
                if (option != null) {
                    Log.println(i + "    " + option);
                }
            }
        } else {
            Log.errorln(Messages.NAND_IMG_GET_PAGESIZE_AND_BLOCK);
        }
    }

    /**
     * Prints only a heading, as any integer is accepted for the OOB size.
     */
    private void printOobSizeOption() {
        Log.println("Chip OOB size:");
    }

    /**
     * Prints each value beside its ordinal, which is the number parseFileSystem expects.
     */
    private void printFileSystemOptions() {
        Log.println("FileSystem:");
        EFileSystem[] eFileSystems = EFileSystem.values();
        for (EFileSystem eFileSystem : eFileSystems) {
            Log.println(eFileSystem.ordinal() + "    " + eFileSystem.name());
        }
    }

    private void printRandomizerOptions() {
        Log.println("Randomizer:");
        ERandomizer[] eRandomizers = ERandomizer.values();
        for (ERandomizer eRandomizer : eRandomizers) {
            Log.println(eRandomizer.ordinal() + "    " + eRandomizer.name());
        }
    }

    /**
     * Prints each value beside its ordinal, which is the number parseFastboot expects.
     */
    private void printFastbootOptions() {
        Log.println("Fastboot:");
        EFastboot[] efastboots = EFastboot.values();
        for (EFastboot eFastboot : efastboots) {
            Log.println(eFastboot.ordinal() + "    " + eFastboot.name());
        }
    }

    /**
     * Prints each label beside its index, the number parseBlock reads; an empty or null list
     * prints an error instead.
     */
    private void printBlockOptions(ArrayList<String> blockLists) {
        Log.println("block:");
        if (blockLists != null && blockLists.size() > 0) {
            for (int i = 0; i < blockLists.size(); i++) {
                String block = blockLists.get(i);
                if (block != null) {
                    Log.println(i + "    " + block);
                }
            }
        } else {
            Log.errorln(Messages.NAND_IMG_GET_PAGESIZE_AND_BLOCK);
        }
    }

    public String getChipName() {
        return chipName;
    }

    public void setChipName(String chipName) {
        this.chipName = chipName;
    }

    public String getFlash() {
        return flash;
    }

    public void setFlash(String flash) {
        this.flash = flash;
    }

    public String getInputFile() {
        return inputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public FlashOption getFlashOption() {
        return flashOption;
    }

    public void setFlashOption(FlashOption flashOption) {
        this.flashOption = flashOption;
    }

    /**
     * Null until parseFileSystem succeeds.
     */
    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public boolean isRandomizer() {
        return randomizer;
    }

    public void setRandomizer(boolean randomizer) {
        this.randomizer = randomizer;
    }

    public NandIPCommon getNandIp() {
        return nandIp;
    }

    public void setNandIp(NandIPCommon nandIp) {
        this.nandIp = nandIp;
    }

    /**
     * Block size in bytes, 0 until parseBlock succeeds.
     */
    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public ArrayList<String> getOptionList() {
        return optionList;
    }

    public void setOptionList(ArrayList<String> optionList) {
        this.optionList = optionList;
    }

    public ArrayList<String> getBlockList() {
        return blockList;
    }

    public void setBlockList(ArrayList<String> blockList) {
        this.blockList = blockList;
    }

    public UnknownDevice getDevice() {
        return device;
    }

    public void setDevice(UnknownDevice device) {
        this.device = device;
    }

    public ArrayList<String> getFlashList() {
        return flashList;
    }

    /**
     * Replacing the list changes what printFlashOptions shows; parseChipName appends to whatever
     * list is set here.
     */
    public void setFlashList(ArrayList<String> flashList) {
        this.flashList = flashList;
    }

    public boolean isFastboot() {
        return fastboot;
    }

    public void setFastboot(boolean fastboot) {
        this.fastboot = fastboot;
    }

}
