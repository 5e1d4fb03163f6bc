package com.quanenix.platform.api;

import org.eclipse.core.runtime.Plugin;

/**
 * Registered as a service at core bundle start; hands out per-plugin ILog2 loggers.
 */
public interface ILogManager {
	/**
	 * get {@link ILog2} of {@link Plugin}
	 *
	 * @param plugin
	 * @return {@link ILog2}
	 */
	ILog2 getLog(Plugin plugin);
}
