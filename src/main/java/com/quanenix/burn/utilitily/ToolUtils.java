/*
 * Collects static helpers shared by the burn tool's views and its command-line mode: OS detection,
 * install and library paths, locale, the current chip and product line, preference lookups, and
 * parsing a chip/tool XML list. Two static flags hold process-wide state. isCmdLine decides
 * whether values come from command-line sources (JarUtility, CmdMain, PreferenceConfig) or from
 * the Eclipse platform, OSGi services and FastbootPreferences, so setCmdLine should be called
 * before those lookups. XML parsing runs from getChip through getChipByProductLineId to
 * getChipByElement, each step using getElementListByName to collect child elements.
 */
package com.quanenix.burn.utilitily;

import com.quanenix.burn.Activator;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.views.CmdMain;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Tool;
import com.quanenix.platform.ui.internal.IniUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.layout.GridData;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.xml.sax.SAXException;

public class ToolUtils {
    public final static String PRODUCTLINESSTR = "Chip";
    public final static String ID = "id";
    public final static String TOOLREFNAME = "BurnTool";
    public final static String NAME = "name";
    public final static String PRODUCTIONLINE = "productionLine";
    public final static String PARAM = "param";
    public final static String TOOLREF = "Tool";
    public final static String CHIP = "Chip";
    /**
     * Holds the same text as the detail message the JVM gives an OutOfMemoryError when the heap is
     * exhausted.
     */
    public static final String JAVAHEASPACE = "Java heap space";
    public final static String ALLHOSTADDRESS = "x.x.x.x";
    /**
     * Bytes per mebibyte (1024 * 1024); the split-size preference is scaled by it, so a setting of
     * 8 gives 8388608 bytes.
     */
    public static final int SINGLESIZE = 1048576;
    /**
     * Command prefix ending in a colon, so an appended port number such as 69 makes findstr keep
     * only the netstat lines for that port, with their owning PIDs from the -o flag.
     */
    private static final String DEFAULT_TFTP_PORT_CMD = "cmd.exe /c netstat -aon|findstr :";
    /**
     * Linux counterpart: grep filters netstat's numeric list of listening TCP and UDP sockets
     * together with their processes.
     */
    private static final String DEFAULT_TFTP_PORT_LINUX_CMD = "/bin/sh -c netstat -tunlp|grep :";
    /**
     * Process-wide switch between command-line mode and running inside the Eclipse workbench; it
     * stays false until setCmdLine is called.
     */
    private static boolean isCmdLine = false;
    /**
     * A plain static flag with no logic attached in this class beyond its getter and setter.
     */
    private static boolean isSetGsl = false;
    
    /**
     * Partition names whose checked entries without a file are dropped by removeNoEarsePart; the
     * list holds only batt_nv.
     */
    private static List<String> barredEarsePartition = Arrays.asList("batt_nv");

    /**
     * Remove the checked partitions without a file that must not be erased from the list.
     *
     * @param partitionItems partition list
     * @return remains partition list
     */
    public static List<PartitionItem> removeNoEarsePart(List<PartitionItem> partitionItems) {

        // Null or empty input is returned unchanged.
        if (partitionItems == null || partitionItems.size() <= 0) {
            return partitionItems;
        }
        // No copy is made: entries are removed from the caller's own list, and that same list is
        // returned.
        List<PartitionItem> parts = partitionItems;
        for (int i = 0; i < parts.size(); i++) {
            PartitionItem part = parts.get(i);
            if (part.getName() != null && barredEarsePartition.contains(part.getName())) {
                // An entry is dropped only when all three conditions hold: its name is barred, it
                // has no file, and it is checked. For example, a checked batt_nv that has a file
                // stays.
                if (part.getFile() == null && part.isChecked()) {
                    parts.remove(i);
                }
            }
        }

        return parts;
    }

    /**
     * 获取安装路径。
     *
     * @return 安装路径。
     */
    @SuppressWarnings("restriction")
	public static String getInstallPath() {

        // In command-line mode the path is the directory of the running jar, with a trailing
        // separator added so callers can append names directly; null is returned when the
        // directory cannot be found.
        if (isCmdLine()) {
            String jarDir = JarUtility.getJarDir();
            if (jarDir != null) {
                if (!jarDir.endsWith(File.separator))
                    jarDir = jarDir.concat(File.separator);
                return jarDir;
            } else {
                Log.errorln("jar path is null.");
                return null;
            }
        }
        // Eclipse gives the install location as a URL path, which on Windows looks like /C:/tool/.
        String path = Platform.getInstallLocation().getURL().getPath();
        // A path starting with // is returned untouched.
        if (path.startsWith("//"))
            return path;
        // The leading slash is kept only on Linux; on Windows and on any other OS it is stripped,
        // so /C:/tool/ becomes C:/tool/.
        if (path.startsWith("/")) {
            String osName = System.getProperties().getProperty("os.name");
            if (osName.toLowerCase().startsWith("windows")) {
                path = path.substring(1);
            } else if (osName.toLowerCase().startsWith("linux")) {
                return path;
            } else {
                path = path.substring(1);

            }
        }
        return path;
    }

    /**
     * 获取当前语言。
     *
     * @return 当前语言。
     */
    public static Locale getCurrentLocale() {
        // The osgi.nl launcher setting wins; when it is empty, the JVM default locale's string,
        // such as en_US, is used instead.
        String nl = IniUtils.getIniConfiguration("osgi.nl");
        if (nl.length() == 0) {
            nl = Locale.getDefault().toString();
        }
        // Only en_US and zh_CN map to the shared Locale constants, which lets callers compare them
        // by identity; anything else returns the JVM default.
        if (nl.equals(Locale.US.toString())) {
            return Locale.US;
        } else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
            return Locale.SIMPLIFIED_CHINESE;
        } else {
            return Locale.getDefault();
        }
    }

    public static String getChipNameType() {
        return FastbootView.getCurrentChipNameType();
    }

    /**
     * 获取当前芯片名称。
     *
     * @return 当前芯片名称。
     */
    public static String getChipName() {
        // Command-line mode asks CmdMain. Otherwise the current device comes from the
        // IDeviceManager OSGi service, and an empty string is returned when no such service is
        // registered.
        if (isCmdLine()) {
            return CmdMain.getChipName();
        }
        
		BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<?> sreference = null;
		sreference = bundleContext.getServiceReference(IDeviceManager.class);
		if(null == sreference) {
			return "";
		} else {
			IDeviceManager deviceManager = (IDeviceManager) bundleContext.getService(sreference);
			return deviceManager.getCurrentDevice();
		}
    }

    /**
     * Get the full path of lib burn Rom.
     *
     * @return libbootrom path
     */
    public static String getLibbootromPath() {
        String osName = System.getProperties().getProperty("os.name");
        String path = "";
        // Built on getInstallPath, so on Windows the result looks like
        // C:/tool/Resources/Common/dll64/libburn.dll; every non-Windows OS gets libburn.so
        // instead.
        String installPath = getInstallPath() +
        		"Resources" + File.separator +
        		"Common" + File.separator +
        		"dll64" + File.separator;

        if (osName.toLowerCase(Locale.ENGLISH).startsWith("windows")) {
            path = installPath + "libburn.dll";
        } else {
            path = installPath + "libburn.so";
        }
        return path;
    }

    /**
     * Set the width hint depending on the OS.
     *
     * @param gridData layout data to update
     * @param windowsWidth width used on non-Linux systems
     * @param linuxWidth width used on Linux
     */
    public static void setWidthForOS(GridData gridData, int windowsWidth, int linuxWidth) {
        if (isLinux()) {
            gridData.widthHint = linuxWidth;
        } else {
            gridData.widthHint = windowsWidth;
        }
    }
	public static ProductLine.PRODUCTLINE getProductLine() {
		// The chip name keys an UnknownDevice lookup of its TYPE property.
		String ChinName = getChipName();
		UnknownDevice properties = new UnknownDevice(ChinName);
		String type = properties.queryForString("TYPE");
		// A missing TYPE defaults to STB. STB and CAM match case-insensitively, so cam gives CAM,
		// and every other value becomes TV.
		if (type == null) {
			return ProductLine.PRODUCTLINE.STB;
		} else if (type.equalsIgnoreCase(ProductLine.PRODUCTLINE.STB.toString())) {
			return ProductLine.PRODUCTLINE.STB;
		} else if (type.equalsIgnoreCase(ProductLine.PRODUCTLINE.CAM.toString())) {
			return ProductLine.PRODUCTLINE.CAM;
		} else {
			return ProductLine.PRODUCTLINE.TV;
		}
    }
    
    public static long getTftpSplitFileSize() {
        // The preference is in mebibytes and is scaled to bytes. It is read from PreferenceConfig
        // in command-line mode and from the workbench preference vendor.burn.tftp.split.fileSize
        // otherwise.
        if (ToolUtils.isCmdLine()) {
            return PreferenceConfig.getTftpSplitFileSize() * SINGLESIZE;
        }

        return FastbootPreferences.getInt("vendor.burn.tftp.split.fileSize") * SINGLESIZE;
    }

    /**
     * Get the command for finding the port of tftp.
     */
	public static String getPortCmd() {
		String osName = System.getProperties().getProperty("os.name");
		// Windows gets the cmd.exe pipeline; Linux and any unrecognised OS get the /bin/sh one.
		if (osName.toLowerCase().startsWith("windows")) {
			return DEFAULT_TFTP_PORT_CMD;
		}
		if (osName.toLowerCase().startsWith("linux")) {
			return DEFAULT_TFTP_PORT_LINUX_CMD;
		}
		return DEFAULT_TFTP_PORT_LINUX_CMD;
	}

    public static boolean isJTagTransferMode(TransferWay transferWay) {
        // True for plain JTAG and for its combinations with network or serial transfer; any other
        // way, including null, gives false.
        return transferWay == TransferWay.JTAG
                || transferWay == TransferWay.JTAGAndNet
                || transferWay == TransferWay.JTAGAndSerial;
    }

    public static boolean isLinux() {
        String osName = System.getProperties().getProperty("os.name");
        // Matches os.name by prefix, ignoring case, so Linux gives true while Windows 10 or Mac OS
        // X give false.
        if (osName.toLowerCase().startsWith("linux")) {
            return true;
        }
        return false;
    }

    public static boolean isDebugOn() {
        // The debug setting comes from PreferenceConfig in command-line mode and from the
        // workbench preferences otherwise.
        if (isCmdLine()) {
            return PreferenceConfig.isDebugPrint();
        }

        return FastbootPreferences.isDebugOn();
    }

    public static boolean isCmdLine() {
        return isCmdLine;
    }

    public static void setCmdLine(boolean isCmdLine) {
        // Set this before using getInstallPath, getChipName, getTftpSplitFileSize or isDebugOn,
        // since each of them branches on the flag at call time.
        ToolUtils.isCmdLine = isCmdLine;
    }
    
    public static List<Chip> getChip(String pathName) {
    	// Same as getChipByProductLineId; the argument is the file path of the chip XML.
    	return getChipByProductLineId(pathName);
    }

	public static List<Chip> getChipByProductLineId(String pathName) {
		File file = new File(pathName);
		@SuppressWarnings("deprecation")
		SAXReader reader = new SAXReader();
		try {
			// Rejects any DOCTYPE declaration, so the XML cannot pull in external entities. If the
			// parser does not support this feature, the exception is ignored and parsing goes on
			// without it.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e2) {
		}
		Document doc = null;
		try {
			// An unreadable or malformed file leaves doc null, which yields an empty list rather
			// than an exception.
			doc = reader.read(file);
		} catch (DocumentException e1) {
		}
		ArrayList<Chip> chips = new ArrayList<Chip>();
		if (doc == null) {
			return chips;
		}
		Element root = doc.getRootElement();
		// Only direct Chip children of the root are read, as in <root><Chip id="a" name="b"
		// productionLine="c"><Tool id="t" param="p"/></Chip></root>.
		List<Element> productLines = getElementListByName(CHIP, root);
		if (productLines == null) {
			return chips;
		}
		getChipByElement(chips, productLines);
		return chips;
	}

	private static void getChipByElement(ArrayList<Chip> chips, List<Element> productLines) {
		for (Element element : productLines) {
			if (element == null) {
				continue;
			}
			Chip chip = new Chip();
			// dom4j returns null for a missing attribute, and that null is stored on the Chip as
			// is.
			String chipId = element.attributeValue(ID);
			String chipName = element.attributeValue(NAME);
			String productLineId = element.attributeValue(PRODUCTIONLINE);
			chip.setId(chipId);
			chip.setName(chipName);
			chip.setProductionLine(productLineId);
			// Each direct Tool child becomes a Tool carrying its id and param. A Chip with no Tool
			// children is still added, with an empty tool list.
			List<Element> toolRefList = getElementListByName(TOOLREF, element);
			if (toolRefList == null) {
				continue;
			}
			ArrayList<Tool> tools = new ArrayList<Tool>();
			for (Element toolRef : toolRefList) {
				String toolRefId = toolRef.attributeValue(ID);
				Tool tool = new Tool();
				String toolRefParam = toolRef.attributeValue(PARAM);
				tool.setParam(toolRefParam);
				tool.setId(toolRefId);
				tools.add(tool);
			}
			chip.setToolList(tools);
			chips.add(chip);
		}
	}

	private static List<Element> getElementListByName(String elementName, Element element) {
		// Returns null only for null arguments; otherwise it returns a new list, which is empty
		// when no direct child has that name.
		if (elementName == null || element == null) {
			return null;
		}
		List<Element> elementList = new ArrayList<Element>();
		// elementIterator walks direct children only, not deeper descendants.
		Iterator<Element> i = element.elementIterator(elementName);
		while (i.hasNext()) {
			elementList.add(i.next());
		}
		return elementList;
	}

	public static boolean isSetGsl() {
		return isSetGsl;
	}

	public static void setSetGsl(boolean isSetGsl) {
		ToolUtils.isSetGsl = isSetGsl;
	}
}
