package com.quanenix.burn.model.define;

/**
 * 日志信息输出，用于输出烧写过程中的文件信息
 * 这里无论是是哪种模式GUI/CMD都会走统一接口
 *
 */
public interface ILog {

	/**
	 * 正常信息
	 * @param str
	 */
	public void print(String str);
	/**
	 * The ln form of each pair ends the line; the other form does not.
	 */
	public void println(String str);
	
	/**
	 * 接受信息
	 * @param err
	 */
	public void error(String err);
	public void errorln(String err);
	
	/**
	 * 警告信息
	 * @param warning
	 */
	public void warn(String warning);
	public void warnln(String warning);
	
	/**
	 * 提示信息
	 * @param info
	 */
	public void info(String info);
	public void infoln(String info);
	
}
