/*
 * Adapts a Plugin's Eclipse ILog to ILog2, tagging each status it writes with the plugin's bundle
 * symbolic name. getInstance keeps one instance per Plugin in a static map, so callers passing the
 * same plugin share the logger and ID captured at construction. Each log method writes only when
 * both of these were obtained; otherwise the call does nothing.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.ILog2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class ErrorLog implements ILog2 {
	
	private static Map<Plugin, ErrorLog> map = new HashMap<Plugin, ErrorLog>();

	private ILog logger = null;
	private String pluginID = null;
		
	private ErrorLog(Plugin plugin) {
		// Any failure here, such as a null plugin or bundle, leaves one or both fields null, which
		// turns the log methods into no-ops instead of failing the caller.
		try {
			logger = plugin.getLog();
			pluginID = plugin.getBundle().getSymbolicName();
		} catch (Exception e) {
		}
	}
	
	public static ILog2 getInstance(Plugin plugin) {
		ILog2 errorLog = map.get(plugin);
		
		if (errorLog == null) {
			ErrorLog created = new ErrorLog(plugin);
			map.put(plugin, created);
			errorLog = created;
		}
		
		return errorLog;
	}
	
	@Override
	public void logCancel(String message) {
		if (logger != null && pluginID != null)
			logger.log(new Status(IStatus.CANCEL, pluginID, message));
	}
	
	@Override
	public void logError(String message, Throwable exception) {
		// Errors are the only level that carries the throwable, with a plugin-specific code of 0.
		if (logger != null && pluginID != null)
			logger.log(new Status(IStatus.ERROR, pluginID, 0, message, exception));
	}
	
	@Override
	public void logInfo(String message) {
		if (logger != null && pluginID != null)
			logger.log(new Status(IStatus.INFO, pluginID, message));
	}
	
	@Override
	public void logOk(String message) {
		if (logger != null && pluginID != null)
			logger.log(new Status(IStatus.OK, pluginID, message));
	}
	
	@Override
	public void logWarning(String message) {
		if (logger != null && pluginID != null)
			logger.log(new Status(IStatus.WARNING, pluginID, message));
	}
	
}
