package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

/**
 * 支持分区的烧写器
 */
public interface IPartitionBurner extends IBurner {

	/**
	 * 获取烧写文件
	 * @return
	 */
	public File getPartitionFile();
	
	/**
	 * 获取分区信息
	 * @return
	 */
	public PartitionInfo getPratitionInfo();
	
	/**
	 * 设置烧写文件
	 * @param file
	 */
	public void setPartitionFile(File file);

	/**
	 * 删除一个分区
	 * @param item
	 */
	public void remove(PartitionItem item);

	/**
	 * 设置分区表文件
	 * @param file
	 */
	public void setTableFile(File file);
	
	/**
	 * 创建映像
	 */
	public void createImage(IFastbootProgressMonitor monitor);

	/**
	 * 检查创建映像是否允许
	 * @return
	 */
	public IStatus checkCreateImage();
}
