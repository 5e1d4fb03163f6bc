package com.quanenix.burn.model.define;

import org.eclipse.core.runtime.IStatus;

/**
 * 烧写的抽象类
 */
public interface IBurnable {

	/**
	 * 烧写前检查
	 * @return
	 */
	public IStatus checkBeforeBurn();
	
	/**
	 * 烧写
	 * @param monitor
	 */
	public void burn(IFastbootProgressMonitor monitor);
	
	/**
	 * 烧写
	 * @param monitor 
	 * @param serial 序列号，如果为null将使用默认序列号
	 */
	public void burn(IFastbootProgressMonitor monitor,String serial);
	
}
