package com.quanenix.burn.model.define;

import org.eclipse.core.runtime.IStatus;

/**
 * 代表可以进行检查
 */
public interface ICheckable {
	
	/**
	 * check
	 * @param monitor 日志输出环境
	 */
	public void check(IFastbootProgressMonitor monitor);
	
	/**
	 * 在check之前进行的判断，如果不能进行check应该返回一个错误，错误的信息会直接显示在界面上
	 * 以便提醒用户该操作无法执行，如果合适，请返回Status.OK_STATUS
	 * @return IStatus 
	 */
	public IStatus checkBeforeCheck();
}
