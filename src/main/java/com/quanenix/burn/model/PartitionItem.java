/*
 * Represents one row of an XML partition table and reads and writes whole tables. load parses a
 * file with dom4j and turns each Part element into an item through convert. convert resolves the
 * flash type, file system, addresses and selected file relative to the table's folder. toString
 * renders an item back as one Part element, and getFileContent and save wrap those elements in the
 * Partition_Info root.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PartitionItem {
	public static final String PART = "Part";
	private static final String att_Sel = "Sel";
	private static final String att_PartitionName = "PartitionName";
	private static final String att_FlashType = "FlashType";
	private static final String att_FileSystem = "FileSystem";
	private static final String att_Start = "Start";
	private static final String att_Length = "Length";
	private static final String att_SelectFile = "SelectFile";

	private static final String BLANK = " ";
	/**
	 * Pieces used to build attribute text in the form name="value".
	 */
	private static final String VALUE_START = "=\"";
	private static final String VALUE_END = "\"";
	private static final String att_ChipID = "ChipID";
	/**
	 * Default programmer image looked up in the table's folder when no path is given.
	 */
	private static final String PROGRAMMER_FILE = "programmer.bin";
	private boolean checked;// 是否选中
	private String name;
	private FlashType flashType = FlashType.nand;
	private FileSystem fileSystem = FileSystem.none;
	private long start;
	/**
	 * -1 stands for a Length of "-" in the table; convert reads it that way and toString writes it
	 * back that way.
	 */
	private long length;
	private File file;

	private ChipID chipID;
	private File newTempFile;
	private boolean isInAllinone = false;
	private int allinoneFileIndex = -1;

	public File getFile() {
		return file;
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	public FlashType getFlashType() {
		return flashType;
	}

	public long getLength() {
		return length;
	}

	public String getName() {
		return name;
	}

	public long getStart() {
		return start;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public ChipID getChipID() {
		return chipID;
	}

	public void setChipID(ChipID chipID) {
		this.chipID = chipID;
	}

	public File getNewTempFile() {
		return newTempFile;
	}

	public void setNewTempFile(File newTempFile) {
		this.newTempFile = newTempFile;
	}

	public boolean isInAllinone() {
		return isInAllinone;
	}

	public void setInAllinone(boolean isInAllinone) {
		this.isInAllinone = isInAllinone;
	}

	public int getAllinoneFileIndex() {
		return allinoneFileIndex;
	}

	public void setAllinoneFileIndex(int allinoneFileIndex) {
		this.allinoneFileIndex = allinoneFileIndex;
	}

	/**
	 * 加载Partition分区表
	 * 
	 * @param file
	 * @return
	 * @throws DocumentException
	 */
	public static PartitionInfo load(File file, boolean xmlPathDefault) throws DocumentException {
		// A missing file or a directory yields an empty PartitionInfo with no programmer file
		// rather than an error. Malformed XML throws DocumentException from read.
		PartitionInfo info = new PartitionInfo();
		List<PartitionItem> results = info.getChildren();
		if (file.exists() && file.isFile()) {
			// Relative file names in the table are resolved against this folder.
			File home = new File(file.getParent());// xml所在文件夹
			SAXReader reader = new SAXReader();
			try {
				// Turns off external entities and external DTD loading so only the given file is
				// parsed; a parser that lacks these features leaves them as they are.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			Document document = reader.read(file);
			Element root = document.getRootElement();
			String programmerFileStr = root.attributeValue(PartitionInfo.att_ProgrammerFile);
			// With no ProgrammerFile attribute, getNewFile tries programmer.bin in the table's
			// folder.
			File programmerFile = getNewFile(home, xmlPathDefault, programmerFileStr);
			if (programmerFile != null) {
				info.setProgrammerFile(programmerFile);
			}
			// Only direct children of the root are read. Elements that convert rejects (not Part,
			// or Sel outside 0 and 1) are skipped, but other bad attributes throw out of load.
			Iterator<?> parent = root.elementIterator();
			while (parent.hasNext()) {
				Element part = (Element) parent.next();
				PartitionItem partitionItem = convert(part, home, xmlPathDefault);
				if (partitionItem == null) {
					continue;
				}
				results.add(partitionItem);
			}
			return info;
		}
		return info;
	}

	public final String toString() {
		// Formats the item as one self-closing Part line ending in a newline. Start and length go
		// through convertUnit, a length of -1 is written as "-", and a null name, flash type, file
		// system or file becomes an empty value. If the file's canonical path fails, the whole
		// result is the empty string.
		StringBuilder sb = new StringBuilder();
		try {
			sb// 
					.append("<")// <Part Sel="1" PartitionName="env" FlashType="spi" FileSystem="none" Start="170000" Length="60000" SelectFile="..."/>
					.append(PART)//
					.append(BLANK)//
					.append(att_Sel)//
					.append(VALUE_START)//
					.append(isChecked() ? "1" : "0")//
					.append(VALUE_END)//
					.append(BLANK)//
					.append(att_PartitionName)//
					.append(VALUE_START)//
					.append(getName() == null ? "" : getName())//
					.append(VALUE_END)//
					.append(BLANK)//
					.append(att_FlashType)//
					.append(VALUE_START)//
					.append(getFlashType() == null ? "" : getFlashType().name())//
					.append(VALUE_END)//
					.append(BLANK)//
					.append(att_FileSystem)//
					.append(VALUE_START)//
					.append(getFileSystem() == null ? "" : getFileSystem().name())//
					.append(VALUE_END)//
					.append(BLANK)//
					.append(att_Start)//
					.append(VALUE_START)//
					.append(WorkerUtility.ReceiveHelper.convertUnit(getStart()))//
					.append(VALUE_END)//
					.append(BLANK)//
					.append(att_Length)//
					.append(VALUE_START)//
					.append(getLength() == -1 ? "-" : WorkerUtility.ReceiveHelper.convertUnit(getLength()))//
					.append(VALUE_END)//
					.append(BLANK)//
					.append(att_SelectFile)//
					.append(VALUE_START)//
					.append(getFile() == null ? "" : getFile().getCanonicalPath())//
					.append(VALUE_END);
		} catch (IOException e) {
			return "";
		}
		sb.append("/>\n");
		return sb.toString();
	}

	public static PartitionItem convert(Element part, File home, boolean xmlPathDefault) {
		// The tag name is matched without regard to case.
		if (part != null && part.getName().equalsIgnoreCase(PartitionItem.PART)) {// 判断name值是否为指定的值
			String sel = part.attributeValue(PartitionItem.att_Sel);
			// Sel must parse as an integer, so missing or non-numeric text throws
			// NumberFormatException; values other than 0 or 1 drop the row.
			int parseInt = Integer.parseInt(sel);
			if (parseInt != 0 && parseInt != 1) {
				return null;
			}
			PartitionItem item = new PartitionItem();
			item.setChecked(parseInt == 1);
			String partitionName = part.attributeValue(PartitionItem.att_PartitionName);// 分区名称
			// Names are lower-cased, so ENV and env load the same; a missing name throws
			// NullPointerException.
			item.setName(partitionName.toLowerCase());
			String strFlashType = part.attributeValue(PartitionItem.att_FlashType);// flashtype
			conversionName(strFlashType, item);
			String strFileSystem = part.attributeValue(PartitionItem.att_FileSystem);// filesystem
			// Lower-cased before valueOf, so an unknown file system name throws
			// IllegalArgumentException.
			FileSystem fileSystem = FileSystem.valueOf(strFileSystem.toLowerCase());
			item.setFileSystem(fileSystem);
			String strStart = part.attributeValue(PartitionItem.att_Start);// 起始地址
			long convert = WorkerUtility.ReceiveHelper.convertToNumber(strStart);
			item.setStart(convert);
			String strLength = part.attributeValue(PartitionItem.att_Length);// 分区大小
			// A missing Length throws NullPointerException here; "-" maps to -1.
			if (!strLength.equals("-")) {
				long length = WorkerUtility.ReceiveHelper.convertToNumber(strLength);
				item.setLength(length);
			} else {
				item.setLength(-1);
			}
			String strSelectFile = part.attributeValue(PartitionItem.att_SelectFile);// 选择的文件
			// When SelectFile is absent, getNewFile returns home/programmer.bin, so the item gets
			// that path.
			File newFile = getNewFile(home, xmlPathDefault, strSelectFile);
			if (newFile != null) {
				item.setFile(newFile);
			} else if (strSelectFile != null) {
				File selectFile = new File(strSelectFile);
				if (ToolUtils.isCmdLine() && selectFile != null && selectFile.exists() && selectFile.isFile()) {
					item.setFile(selectFile);
				}
			}
			
			String strChipID = part.attributeValue(PartitionItem.att_ChipID);// 选择的芯片
			// A value N is looked up as the constant "chip"+N, and valueOf throws
			// IllegalArgumentException if there is none; an absent or empty value gives chip0.
			if (strChipID != null && !strChipID.isEmpty()) {
				ChipID chipID = ChipID.valueOf("chip" + strChipID);
				item.setChipID(chipID);
			} else {
				item.setChipID(ChipID.chip0);
			}
			return item;
		}
		return null;
	}

	private static void conversionName(String strFlashType, PartitionItem item) {
		// Maps the display labels "spi nand/nand" and "spi nor" back to nand and spi, so tables
		// may hold either form; any other text is lower-cased and must name a constant.
		if (strFlashType.equalsIgnoreCase(FlashType.nandName)) {
			strFlashType = FlashType.nand.name();
		} else if (strFlashType.equalsIgnoreCase(FlashType.spiName)) {
			strFlashType = FlashType.spi.name();
		}
		FlashType flashType = FlashType.valueOf(strFlashType.toLowerCase());
		item.setFlashType(flashType);
	}

	/**
	 * 获取文件
	 * 
	 * @param home
	 * @param xmlPathDefault
	 * @param strSelectFile
	 * @return
	 */
	private static File getNewFile(File home, boolean xmlPathDefault, String strSelectFile) {
		File newFile = null;
		// With no path given, this returns home/programmer.bin whenever home is a directory,
		// whether or not that file exists; otherwise it returns null.
		if (strSelectFile == null) {
			if (home.isDirectory()) {
				String path = home.getPath() + File.separator + PROGRAMMER_FILE;
				newFile = new File(path);
				if (newFile.exists()) {
					return newFile;
				}
			}

			return newFile;
		}

		// Finds the last separator, checking backslash first; a path that uses only forward
		// slashes is caught by the second search.
		int lastIndexOf = strSelectFile.lastIndexOf("\\");
		if (lastIndexOf == -1) {
			lastIndexOf = strSelectFile.lastIndexOf("/");
		}
		String newPath = null;
		String filePath = "";
		try {
			filePath = home.getCanonicalPath();
		} catch (IOException e) {
			// If home's canonical path fails, null is returned.
			return newFile;
		}

		// Three cases with home /t. "boot.bin" gives /t/boot.bin, and "./img/boot.bin" gives
		// /t/img/boot.bin. "C:\out\boot.bin" gives /t/boot.bin when xmlPathDefault is set and
		// stays unchanged otherwise.
		if (lastIndexOf == -1 && strSelectFile.trim().length() != 0) {
			newPath = filePath + "/" + strSelectFile;
			newFile = new File(newPath);
		} else if (strSelectFile.startsWith("./")) {
			strSelectFile = filePath + "/" + strSelectFile.substring("./".length());
			newPath = strSelectFile;
			newFile = new File(newPath);
		} else {
			newPath = strSelectFile;
			if (xmlPathDefault) {
				strSelectFile = strSelectFile.substring(lastIndexOf + 1);
				newPath = filePath + "/" + strSelectFile;
				newFile = new File(newPath);
			} else {
				newFile = new File(strSelectFile);
			}
		}
		// An empty attribute would otherwise resolve to home itself, which exists, so a length of
		// zero forces null; any path that does not exist also yields null.
		if (newFile != null && (!newFile.exists() || strSelectFile.length() == 0)) {
			newFile = null;
		}
		return newFile;
	}

	/**
	 * 利用传入的PartitionItem与自身对比，判断内容是否相同
	 * 
	 * @param arg
	 * @return true 相同，false不相同
	 */
	public boolean partitionItemEquals(PartitionItem arg) {
		// Compares checked state, flash type, file system, start, length and file; the name, chip
		// ID, temp file and allinone fields are not compared. A null arg throws
		// NullPointerException.
		if (arg == this) {
			return true;
		}
		if (checked != arg.isChecked()) { // 对比是否选中
			return false;
		}
		if (arg.getFlashType() != flashType) {
			return false;
		}
		if (arg.getFileSystem() != fileSystem) {
			return false;
		}
		if (arg.getStart() != getStart()) {
			return false;
		}
		if (arg.getLength() != getLength()) {
			return false;
		}
		File file = arg.getFile();
		if ((file == null && this.file != null) || (file != null && this.file == null)) {
			return false;
		}
		// Two null files, or the same File object, match here; otherwise canonical paths are
		// compared ignoring case, and a path error counts as unequal.
		if (file == this.file) {
			return true;
		}
		try {
			if (file.getCanonicalPath().equalsIgnoreCase(this.file.getCanonicalPath())) {
				return true;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	public static String getFileContent(List<PartitionItem> children) {
		// Builds the same header and item lines that save writes, but the root carries no
		// ProgrammerFile attribute.
		StringBuilder sbStringBuilder = new StringBuilder();
		sbStringBuilder.append("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n");
		sbStringBuilder.append("<").append(PartitionInfo.PARTITION_INTO).append(">\n");
		for (PartitionItem item : children) {
			sbStringBuilder.append(item.toString());
		}
		sbStringBuilder.append("</").append(PartitionInfo.PARTITION_INTO).append(">\n");
		return sbStringBuilder.toString();
	}

	public static void save(File tableFile, PartitionInfo partitionInfo) {

		// Encodes every piece as GB2312 so the bytes match the declared encoding. I/O errors are
		// caught and not rethrown, and the stream is closed in finally in every case.
		OutputStream out = null;
		try {
			out = new FileOutputStream(tableFile);
			out.write("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n".getBytes("GB2312"));
			File programmerFile = partitionInfo.getProgrammerFile();
			String fileStr = "";
			if (programmerFile != null) {
				// getPath keeps the File's own form rather than a canonical path; load resolves it
				// again through getNewFile.
				fileStr = programmerFile.getPath();
			}
			String PartitionInfoStr = "<" + PartitionInfo.PARTITION_INTO + " " + PartitionInfo.att_ProgrammerFile + "=\"" + fileStr + "\">\n";
			out.write(PartitionInfoStr.getBytes("GB2312"));
			for (PartitionItem item : partitionInfo.getChildren()) {
				out.write(item.toString().getBytes("GB2312"));
			}
			out.write(("</" + PartitionInfo.PARTITION_INTO + ">\n").getBytes("GB2312"));
		} catch (FileNotFoundException e) {
			// TODO 防止爆炸
		} catch (IOException e) {
			// TODO 防止爆炸
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
