package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.AlgorithmType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;

import java.io.File;

import org.eclipse.swt.widgets.Text;

/**
 * 需要check sum 的烧写器
 */
public interface ICheckSumBurner extends IBurner{

	/**
	 * 计算check sum 并显示到界面
	 */
	void checkSum(IFastbootProgressMonitor monitor,File file, Text t,AlgorithmType type);
}
