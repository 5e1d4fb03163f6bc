/*
 * Exposes a device's burners as an array, together with its device setting.
 */
package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;

public interface IBurnerContext {

	/**
	 * 获取所有的burner
	 * @return
	 */
	public IBurner[] getBurners();
	
	public IDeviceSetting getDeviceSetting();
}
