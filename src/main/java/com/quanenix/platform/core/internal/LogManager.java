/*
 * Supplies per-plugin loggers by delegating to ErrorLog's cache, so repeated requests for one
 * plugin get the same instance.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.ILog2;
import com.quanenix.platform.api.ILogManager;

import org.eclipse.core.runtime.Plugin;

public class LogManager implements ILogManager {

	@Override
	public ILog2 getLog(Plugin plugin) {
		return ErrorLog.getInstance(plugin);
	}
	
}
