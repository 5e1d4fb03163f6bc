package com.quanenix.burn.model.devices;

/**
 * UI适配者
 */
public interface IUIAdapterable {

	/**
	 * 设置UI适配器
	 * @param adapter
	 */
	public void setUIAdapter(IUIAdapter adapter);
	
	/**
	 * 获取UI操作适配器
	 * @return
	 */
	public IUIAdapter getUIAdapter();
}
