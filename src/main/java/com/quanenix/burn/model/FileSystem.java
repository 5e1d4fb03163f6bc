/*
 * Fixed set of named file-system constants; the private constructor makes the static fields the
 * only instances, so identity comparison suffices. Burner-specific lists come as display names or
 * as constants, valueOf maps a name back to a constant, and yaffs images are detected from their
 * first eight bytes together with the burner's file system setting.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IFileSystemSetting;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.burners.PartitionBurner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FileSystem {
	public static final FileSystem none = new FileSystem("none");
	public static final FileSystem yaffs = new FileSystem("yaffs");
	public static final FileSystem ext3 = new FileSystem("ext3/4");
	public static final FileSystem TAT32 = new FileSystem("fat32");
	public static final FileSystem squashFs = new FileSystem("squashfs");
	public static final FileSystem ubiFs = new FileSystem("ubifs");
	public static final FileSystem f2fs = new FileSystem("f2fs");
	public static final FileSystem erofs = new FileSystem("erofs");
	private static final String YAFFSHEAD = "YFSS!V10";

	private static FileSystem[] items = { none, yaffs, ext3, TAT32, squashFs,ubiFs, f2fs, erofs };

	private String fileName;

	private FileSystem(String name) {
		fileName = name;
	}

	public String name() {
		return fileName;
	}

	/**
	 * Returns seven names in a new array; ubifs, present in items, is not among them.
	 */
	public static String[] getItems() {
		return new String[] { none.name(), yaffs.name(), ext3.name(),
				TAT32.name(), squashFs.name(), f2fs.name(), erofs.name() };
	}

	/**
	 * Matches with instanceof, so subclasses of a burner type get its list, while
	 * getFileSystems(Class) compares exact classes and gives subclasses the full list. The three
	 * lists match those in the same order.
	 */
	public static String[] getItems(IBurner burner) {
		if (burner instanceof CommonBurner) {
			return new String[] { none.name(), yaffs.name(), ubiFs.name(), ext3.name(),
					TAT32.name(), squashFs.name(), f2fs.name(), erofs.name() };
		} else if (burner instanceof EmmcBurner) {
			return new String[] { none.name(), ext3.name(), TAT32.name(),
					squashFs.name(), f2fs.name(), erofs.name()};
		} else if (burner instanceof PartitionBurner) {
			return new String[] { none.name(), yaffs.name(), ubiFs.name(), squashFs.name() };
		}
		return getItems();
	}

	/**
	 * 判断下载的文件是否是yaffs文件 依据：1）文件头部是YAFFSHEAD 2）烧写器的文件系统设置中包含yaffs
	 * 
	 * @param burner
	 * @param file
	 */
	public static boolean isYaffsFile(IBurner burner, File file)
			throws IOException {
		// The header is read first, so an unreadable file throws IOException even when burner is
		// null. A yaffs header alone is not enough: the burner's file system setting must also
		// list yaffs.
		if (isYaffsFile(file)) {
			if (burner == null)
				return false;
			BurnContext burcon = burner.getBurnContext();
			if (burcon == null)
				return false;
			IDeviceSetting iDeviceSetting = burcon.getDeviceSetting();
			if (iDeviceSetting == null)
				return false;
			IFileSystemSetting fsSetting = iDeviceSetting.getFileSystemSetting();
			FileSystem[] fileSystems = fsSetting.getFileSystems(burner);
			List<FileSystem> fileSystemList = Arrays.asList(fileSystems);
			if (fileSystemList.contains(FileSystem.yaffs))
				return true;
		}

		return false;
	}

	/**
	 * 判断下载的文件是否是yaffs文件
	 * 
	 * @throws IOException
	 */
	private static boolean isYaffsFile(File file) throws IOException {
		// A single read must return all 8 bytes; an empty file (read gives -1) or a shorter one
		// yields false.
		byte[] szYaffsMark = new byte[8];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			int readLength = fis.read(szYaffsMark);
			if (readLength != 8) {
				return false;
			}
			// Decoded with the file.encoding system property, then compared with YAFFSHEAD.
			String str = new String(szYaffsMark,
					System.getProperty("file.encoding"));
			if (str.startsWith(YAFFSHEAD)) {
				return true;
			}
		} finally {
			// Close errors are ignored so they cannot replace the result or an earlier exception.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	public static FileSystem[] getFileSystems(Object burner) {
		// Dispatches on the runtime class, so burner must be non-null.
		Class<? extends Object> class1 = burner.getClass();
		return getFileSystems(class1);
	}

	public static FileSystem[] getFileSystems(Class<?> cls) {
		if (cls == CommonBurner.class) {
			return new FileSystem[] { none, yaffs, ubiFs, ext3, TAT32,
					squashFs, f2fs, erofs };
		} else if (cls == EmmcBurner.class) {
			return new FileSystem[] { none, ext3, TAT32, squashFs, f2fs,
					erofs };
		} else if (cls == PartitionBurner.class) {
			return new FileSystem[] { none, yaffs, ubiFs, squashFs };
		}
		// A clone, so callers cannot alter the shared items array.
		return items.clone();
	}

	/**
	 * Case-insensitive match on display names, e.g. "FAT32" gives TAT32; "ext3" and "ext4" alone
	 * also map to ext3, and null or unknown names give null.
	 */
	public static FileSystem valueOf(String str) {
		if (str == null)
			return null;
		for (int i = 0; i < items.length; i++) {
			if (str.equalsIgnoreCase(items[i].name())) {
				return items[i];
			}
		}
		if (str.equalsIgnoreCase("ext3") || str.equalsIgnoreCase("ext4") ||
			str.equalsIgnoreCase("ext3/4")) {
			return ext3;
		}
		return null;
	}

	public static FileSystem[] values() {
		return items.clone();
	}
}
