/*
 * Looks up file systems in two ways. It lists them, or their names, for a given burner, and it
 * finds one either by name alone or by burner and text.
 */
package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.FileSystem;
import com.quanenix.burn.model.define.IBurner;

/**
 * 文件系统配置
 */
public interface IFileSystemSetting {

	/**
	 * 获取当前设置的所有文件系统
	 * @return
	 */
	public FileSystem[] getFileSystems(IBurner burner);

	
	/**
	 * 获取所有的文件系统名字
	 * @return
	 */
	public String[] getFileSystemNames(IBurner burner);
	
	/**
	 * 根据名字查找文件系统
	 * @param name
	 * @return
	 */
	public FileSystem findFileSystem(String name);

	public FileSystem findFileSystem(IBurner burner,String text);
}
