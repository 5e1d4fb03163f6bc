/*
 * Works out, once from the properties, which file systems each kind of burner may offer, and
 * answers lookups by burner type or by name. init grows one list step by step. It snapshots the
 * list into the partition array, then into the merge array and into either the common or the
 * command-line array, and then rebuilds the list for eMMC. getFileSystems picks the array by mode
 * and burner interface, and the name lookups search that array or every FileSystem constant.
 */
package com.quanenix.burn.model.devices.unknown;

import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.IFileSystemSetting;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.IPartitionBurner;
import com.quanenix.burn.utilitily.ToolUtils;

import java.util.ArrayList;

public class UDFileSystemSetting implements IFileSystemSetting {
    /**
     * Set in init and handed out as clones by the getters below.
     */
    FileSystem[] fileSystemsForPartitionBurner;
    FileSystem[] fileSystemsForEmmcBurner;
    FileSystem[] fileSystemsForMerge;
    FileSystem[] fileSystemsForCommonBurner;
    FileSystem[] fileSystemsForCmdLine;

    private UDFileSystemSetting() {
    }

    public static UDFileSystemSetting build(UDProperties properties) {
        UDFileSystemSetting fileSystemSetting = new UDFileSystemSetting();
        if (fileSystemSetting.init(properties)) {
            return fileSystemSetting;
        } else {
            return null;
        }
    }

    private boolean init(UDProperties properties) {
        if (properties == null) {
            return false;
        }
        ArrayList<FileSystem> fsList = new ArrayList<FileSystem>();

        // The list is cumulative, so the partition set is a prefix of the merge set. For example,
        // YAFFS=1 and TYPE=CAM with no other flags give none, yaffs, ubiFs for partitions and
        // none, yaffs, ubiFs, f2fs, erofs for merging.
        fsList.add(FileSystem.none);
        Integer yaffs = properties.queryForInteger("YAFFS");
        if (yaffs != null && yaffs.intValue() == 1) {
            fsList.add(FileSystem.yaffs);
        }
        Integer squashfs = properties.queryForInteger("SQUASHFS");
        if (squashfs != null && squashfs.intValue() == 1) {
            fsList.add(FileSystem.squashFs);
        }
        String boardType = properties.queryForString("TYPE");
        if (null != boardType) {
            // Board type is compared with exact case here.
            if (boardType.equals("STB") || boardType.equals("CAM")) {
                fsList.add(FileSystem.ubiFs);
            }
        }
        fileSystemsForPartitionBurner = new FileSystem[fsList.size()];
        fsList.toArray(fileSystemsForPartitionBurner);

        Integer ext = properties.queryForInteger("EXT");
        if (ext != null && ext.intValue() == 1) {
            fsList.add(FileSystem.ext3);
        }
        Integer fat32 = properties.queryForInteger("FAT32");
        if (fat32 != null && fat32.intValue() == 1) {
            fsList.add(FileSystem.TAT32);
        }
        fsList.add(FileSystem.f2fs);
        fsList.add(FileSystem.erofs);
        fileSystemsForMerge = new FileSystem[fsList.size()];
        fsList.toArray(fileSystemsForMerge);

        // Only one of the two arrays is filled, decided by the mode at init time; the other stays
        // null.
        if (ToolUtils.isCmdLine()) {
            fileSystemsForCmdLine = new FileSystem[fsList.size()];
            fsList.toArray(fileSystemsForCmdLine);
        } else {
            fileSystemsForCommonBurner = new FileSystem[fsList.size()];
            fsList.toArray(fileSystemsForCommonBurner);
        }

        // The eMMC list starts over, so yaffs and ubiFs never appear in it, and squashFs comes
        // after f2fs and erofs.
        fsList.clear();
        fsList.add(FileSystem.none);
        if (ext != null && ext.intValue() == 1) {
            fsList.add(FileSystem.ext3);
        }
        fsList.add(FileSystem.f2fs);
        fsList.add(FileSystem.erofs);
        if (squashfs != null && squashfs.intValue() == 1) {
            fsList.add(FileSystem.squashFs);
        }
        fileSystemsForEmmcBurner = new FileSystem[fsList.size()];
        fsList.toArray(fileSystemsForEmmcBurner);

        return true;
    }

    @Override
    public FileSystem[] getFileSystems(IBurner burner) {
        // In command-line mode every burner gets the command-line array, before any type test is
        // made.
        if (ToolUtils.isCmdLine()) {
            return getFileSystemsForCmdLine();
        }
        // Order matters: a burner implementing several of these interfaces gets the first match,
        // and one implementing none gets every FileSystem constant.
        if (burner instanceof ICommonBurner) {
            return getFileSystemsForCommonBurner();
        } else if (burner instanceof IEmmcBurner) {
            return getFileSystemsForEmmcBurner();
        } else if (burner instanceof IMergeBurner) {
            return getFileSystemsForMerge();
        } else if (burner instanceof IPartitionBurner) {
            return getFileSystemsForPartitionBurner();
        } else {
            return FileSystem.values();
        }
    }

    @Override
    public String[] getFileSystemNames(IBurner burner) {
        FileSystem[] fileSystems = getFileSystems(burner);
        // Names come from the enum constant names, so they match what findFileSystem compares
        // against.
        String[] result = new String[fileSystems.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = fileSystems[i].name();
        }
        return result;
    }

    @Override
    public FileSystem findFileSystem(String name) {
        FileSystem[] values = FileSystem.values();
        for (FileSystem fileSystem : values) {
            if (fileSystem.name().equalsIgnoreCase(name)) {
                return fileSystem;
            }
        }
        return null;
    }

    @Override
    public FileSystem findFileSystem(IBurner burner, String name) {
        // Same search limited to the burner's allowed set, so a valid name outside that set yields
        // null.
        FileSystem[] values = getFileSystems(burner);
        for (FileSystem fileSystem : values) {
            if (fileSystem.name().equalsIgnoreCase(name)) {
                return fileSystem;
            }
        }
        return null;
    }

    public FileSystem[] getFileSystemsForPartitionBurner() {
        return fileSystemsForPartitionBurner.clone();
    }

    public FileSystem[] getFileSystemsForEmmcBurner() {
        return fileSystemsForEmmcBurner.clone();
    }

    public FileSystem[] getFileSystemsForMerge() {
        return fileSystemsForMerge.clone();
    }

    public FileSystem[] getFileSystemsForCommonBurner() {
        return fileSystemsForCommonBurner.clone();
    }

    public FileSystem[] getFileSystemsForCmdLine() {
        return fileSystemsForCmdLine.clone();
    }
}
