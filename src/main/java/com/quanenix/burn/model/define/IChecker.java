package com.quanenix.burn.model.define;

/**
 * 烧写器的操作上下文，所有的烧写操作都应该实现
 * 此抽象类
 */
public interface IChecker  extends IBurner,ICheckable{

	/**
	 * 清除不好的块，如果文件系统支持
	 * @param monitor 日志输出
	 */
	public void eraseBad(IFastbootProgressMonitor monitor);
}
