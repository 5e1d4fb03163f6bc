package com.quanenix.burn.model.define;

import org.eclipse.core.runtime.IStatus;

/**
 * 表示可擦除
 *
 */
public interface IErasable {

	/**
	 * 擦除
	 * @param monitor 日志输出
	 * 
	 */
	void erase(IFastbootProgressMonitor monitor);
	
	/**
	 * 擦除所有
	 * @param monitor
	 */
	void eraseAll(IFastbootProgressMonitor monitor);
	
	/**
	 * 擦除之前的检查，如果可以擦除请返回Status.OK_STATUS，否则返回错误，
	 * 错误信息将被简单显示在界面上，如果合适，请返回Status.OK_STATUS，
	 * 如果无需检查直接返回Status.OK_STATUS
	 * @return
	 */
	public IStatus checkBeforeErase();
}
