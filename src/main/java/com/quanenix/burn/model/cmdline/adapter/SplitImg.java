/*
 * Parses and checks the arguments of the image-split command: a partition XML path, a DDR size and
 * an output directory. parseAllParameter runs three parsers in a fixed order: XML, then DDR size,
 * then output. Each parser reads the argument whose index is the ordinal of the matching
 * SplitImgParam constant and stores its result through a setter. The first failure stops the chain
 * and prints a usage example, and fields set by earlier parsers keep their values. Callers then
 * read the results through the getters.
 */
package com.quanenix.burn.model.cmdline.adapter;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.cmdline.SplitImgParam;

import java.io.File;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;

public class SplitImg extends CommonAdapter {
    private String xmlPath;
    private String outputPath;
    private List<PartitionItem> partitionList;
    long ddrSize;

    /**
     * Returns true only if all three parsers succeed; paramSize is compared against each
     * parameter's ordinal to decide whether that argument is present.
     */
    public boolean parseAllParameter(final String args[], final int paramSize) {
        if (!parseXmlPath(args, paramSize)) {
            printSplitImgEg();

            return false;
        }

        if (!parseDdrSize(args, paramSize)) {
            printSplitImgEg();

            return false;
        }

        if (!parseOutputFile(args, paramSize)) {
            printSplitImgEg();

            return false;
        }
        return true;
    }

    /**
     * Accepts a decimal or 0x/0X-prefixed hexadecimal value; an unparsable value logs
     * CMD_PARAMETER_IsNull and leaves ddrSize unchanged.
     */
    private boolean parseDdrSize(final String args[], final int paramSize) {
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, SplitImgParam.ddrSize.name()));

            return false;
        }

        if (paramSize >= SplitImgParam.ddrSize.ordinal()) {
            final String ddrSize = args[SplitImgParam.ddrSize.ordinal()];

            final Long size = toDdrSize(ddrSize);
            if (size == null) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, SplitImgParam.ddrSize.name()));

                return false;
            }

            setDdrSize(size);

            return true;
        }

        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, SplitImgParam.ddrSize.name()));

        return false;
    }

    /**
     * An explicit output path must be non-empty and name an existing directory; otherwise it falls
     * back to the XML file's parent directory.
     */
    private boolean parseOutputFile(final String args[], final int paramSize) {
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, SplitImgParam.outputFile.name()));

            return false;
        }

        if (paramSize >= SplitImgParam.outputFile.ordinal()) {
            final String outputFilePath = args[SplitImgParam.outputFile.ordinal()];

            boolean result = (outputFilePath == null) || outputFilePath.isEmpty();
            if (result) {
                Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, SplitImgParam.outputFile.name()));

                return false;
            }

            final File file = new File(outputFilePath);
            // isDirectory is false for a missing path too, so the directory must already exist.
            if (!file.isDirectory()) {
                Log.errorln(NLS.bind(Messages.SplitImg_msg_the_path_can__be_a_directory, file.getName()));

                return false;
            }

            setOutputPath(outputFilePath);

            return true;
        }

        //the output path can be default to the source xml path
        final String xmlPath = args[SplitImgParam.xmlPath.ordinal()];

        // This fallback fails without logging anything when the XML argument is null or empty.
        if (xmlPath == null || xmlPath.isEmpty()) {
            return false;
        }

        // For example, "image/emmc_partitions.xml" gives the output path "image"; a bare file name
        // has no parent, so getParent returns null and that null is stored.
        File file = new File(xmlPath);
        final String outFilePath = file.getParent();

        setOutputPath(outFilePath);

        return true;
    }

    /**
     * Succeeds only for an existing regular file that loads into at least one partition; on
     * success both xmlPath and partitionList are set.
     */
    private boolean parseXmlPath(final String args[], final int paramSize) {
        if (args == null) {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, SplitImgParam.xmlPath.name()));

            return false;
        }

        if (paramSize >= SplitImgParam.xmlPath.ordinal()) {
            final String xmlPath = args[SplitImgParam.xmlPath.ordinal()];

            // A null argument returns false without a log message, unlike the other failure paths.
            if (xmlPath == null) {
                return false;
            }

            final File file = new File(xmlPath);

            if (file.exists() && file.isFile()) {
                try {
                    final PartitionInfo partitionInfo = PartitionItem.load(file, true);

                    final List<PartitionItem> partitionList = partitionInfo.getChildren();

                    // A document that parses but has no partition children is reported as a load
                    // failure, the same as a DocumentException.
                    if ((partitionList == null) || partitionList.size() <= 0) {
                        Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));

                        return false;
                    }

                    setXmlPath(xmlPath);
                    setPartitionList(partitionList);

                    return true;
                } catch (final DocumentException e) {
                    Log.errorln(NLS.bind(Messages.MESSAGE_FAILED_To_LOAD_FILE, file.getName()));

                    return false;
                }
            }

            Log.errorln(NLS.bind(Messages.ERROR_CURRENT_XML_PATH_NOT_FOUND, xmlPath));

            return false;
        }

        Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, SplitImgParam.xmlPath.name()));

        return false;
    }

    /**
     * Returns null instead of throwing, so callers can treat bad input and missing input alike.
     * For example, "0x10000" is parsed as base 16 giving 65536, "4096" gives 4096, and "0x" or
     * "abc" give null.
     */
    private static Long toDdrSize(final String value) {
        if (value == null) {
            return null;
        }
        try {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                return Long.parseLong(value.substring(2), 16);
            }
            return Long.parseLong(value);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Prints the argument order followed by a sample invocation.
     */
    private static void printSplitImgEg() {
        Log.println("burntoolcli.jar --splitimg  <xmlPath>                  <ddrSize>             <outputFile>          ");
        Log.println("burntoolcli.jar --emmcimg  image/emmc_partitions.xml    0x10000               image/split  ");
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(final String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public List<PartitionItem> getPartitionList() {
        return partitionList;
    }

    public void setPartitionList(final List<PartitionItem> partitionList) {
        this.partitionList = partitionList;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(final String outputPath) {
        this.outputPath = outputPath;
    }

    public long getDdrSize() {
        return ddrSize;
    }

    public void setDdrSize(final long ddrSize) {
        this.ddrSize = ddrSize;
    }
}
