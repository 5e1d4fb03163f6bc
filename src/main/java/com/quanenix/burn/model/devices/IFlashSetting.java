/*
 * Looks up flash types in two ways. It lists them, or their names, for a given burner, and it
 * finds one either by name alone or by burner and text.
 */
package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.define.IBurner;

/**
 * Flash配置
 */
public interface IFlashSetting {

	/**
	 * 获取当前设置的所有flahs类型
	 * @return
	 */
	public FlashType[] getFlashTypes(IBurner burner);

	
	/**
	 * 获取所有的flash名字
	 * @return
	 */
	public String[] getFlashNames(IBurner burner);
	
	/**
	 * 根据名字查找flash
	 * @param name
	 * @return
	 */
	public FlashType findFlashType(String name);

	public FlashType findFlashType(IBurner burner,String text);
}
