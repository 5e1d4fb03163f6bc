/*
 * Callback interface whose single method receives the device setting after it changes.
 */
package com.quanenix.burn.model.devices;

/**
 * 烧写设置修改监听器，该监听器用于烧写器类型发生变化时，执行烧写器的相关操作
 */
public interface IDeviceListener {

	public void deviceChanged(IDeviceSetting deviceSetting);
	
}
