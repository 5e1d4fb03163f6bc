/*
 * A burner that can also merge images, reporting progress and log output through the given
 * monitor.
 */
package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;

/**
 * 用于合并映像
 */
public interface IMergeBurner extends IBurner{

	void mergeImage(IFastbootProgressMonitor monitor);
}
