package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.PartitionItem;

/**
 * UI操作
 */
public interface IUIAdapter {
	
	/**
	 * 关闭串口选择
	 */
	public void disableSerialSelection();
	
	/**
	 * 启动串口选择
	 */
	public void enableSerialSelection();
	
	/**
	 * 关闭所有重设按钮
	 */
	public void disableReloadButton();
	
	/**
	 * 启动所有重设按钮
	 */
	public void enableReloadButton();
	
	/**
	 * 关闭服务器选择
	 */
	public void disableServerIPSelection();
	
	/**
	 * 启动服务器选择
	 */
	public void enableServerIPSelection();
	
	/**
	 * 关闭本地文件路径更改
	 */
	public void disableLocalChange();
	
	/**
	 * 启动本地文件路径更改
	 */
	public void enableLocalChange();
	
	/**
	 * 关闭板子变更
	 */
	public void disableBoradChange();
	
	/**
	 * 开启板子变更
	 */
	public void enableBoradChange();
	
	/**
	 * 突出显示分区页码
	 * @param part 分区信息
	 */
	public void highLight(PartitionItem part);
}
