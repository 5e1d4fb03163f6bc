package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.BurnContext;

/**
 * 用于描述烧写器的上下文
 * 执行单独烧写的所需要的所有配置
 */
public interface IDeviceSetting {
	
	/**
	 * 获取显示名称
	 * @return
	 */
	String getName();
	
	/**
	 * 获取烧写器边框
	 * @return
	 */
	public IFrameSetting getFrameSetting();
	
	/**
	 * 所有的烧写器
	 * @return
	 */
	public IBurnerContext getBurnerContext();
	
	/**
	 * 所有的烧写环境设置
	 * @return
	 */
	public BurnContext getBurnContext();
	
	/**
	 * flash列表
	 * @return
	 */
	public IFlashSetting getFlashSetting();
	
	/**
	 * 文件系统列表
	 * @return
	 */
	public IFileSystemSetting getFileSystemSetting();
}
