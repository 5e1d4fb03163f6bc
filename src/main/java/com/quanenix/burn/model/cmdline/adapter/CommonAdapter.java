/*
 * Shared helpers for command-line adapters: reading a file-path argument by its position and
 * converting chip names to upper case.
 */
package com.quanenix.burn.model.cmdline.adapter;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.utilitily.FileUtils;

import org.eclipse.osgi.util.NLS;

public class CommonAdapter {

	/**
	 * A four-space indent string available to subclasses.
	 */
	protected final static String BLANK = "    ";

	public final static int FASTBOOT_START = 0;
	public final static int UNFASTBOOT_START = 1;
	public final static int NONSUPPORT = -1;

	/**
	 * 检查参数并获取参数
	 * 
	 * @param args
	 *            命令行数组
	 * @param paramSize
	 *            命令行数组长度
	 * @param paramName
	 *            参数名称
	 * @param index
	 *            参数在命令行数组的位置
	 * @return 参数的值
	 */
	public String parseFile(String[] args, int paramSize, String paramName, int index) {
		if (args == null) {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, paramName));
			return null;
		}
		// Returns the path only when the argument is present, non-empty and exists on disk. Every
		// failure logs a reason naming the parameter or the path and returns null, so callers test
		// the result for null.
		if (paramSize >= index) {
			String inputFile = args[index];
			if (inputFile != null && !inputFile.isEmpty()) {
				if (!FileUtils.isExists(inputFile)) {
					Log.errorln(NLS.bind(Messages.CMD_PARAMETER_FilePath_IsNotExist, inputFile));
					return null;
				}
				return inputFile;
			} else {
				Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, paramName));
				return null;
			}
		} else {
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, paramName));
			return null;
		}
	}

	/**
	 * Null passes through as null; otherwise the name is upper-cased with the default locale, so
	 * "abc" becomes "ABC".
	 */
	public static String convertChipName(String chipName) {
		if (chipName == null) {
			return null;
		}
		return chipName.toUpperCase();
	}

}
