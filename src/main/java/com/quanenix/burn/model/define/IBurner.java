package com.quanenix.burn.model.define;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.devices.ITab;

import java.util.List;

/**
 * 烧写提供者
 *
 */
public interface IBurner extends IBurnable{

	/**
	 * 获取烧写器对应的界面中的选项卡，此选项卡由烧写过程中提供操作
	 * @return ITab 选项卡
	 * 
	 */
	public ITab getTab();

	
	/**
	 * 获取烧写器烧写的步骤信息，此选项供烧过进度使用
	 * @return
	 */
	public List<String> getSteps();
	
	/**
	 * 获取烧写上下文
	 * @return
	 */
	public BurnContext getBurnContext();
}
