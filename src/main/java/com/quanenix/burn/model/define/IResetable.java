package com.quanenix.burn.model.define;

/**
 * 需要重置接口
 *
 */
public interface IResetable {

	/**
	 * 重置
	 */
	public void reset(IFastbootProgressMonitor monitor);
	
}
