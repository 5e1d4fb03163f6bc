/*
 * Returns the install location's URL path as a file-system string, removing the URL's leading
 * slash except on Linux and for paths that start with "//".
 */
package com.quanenix.platform.ui;

import org.eclipse.core.runtime.Platform;

public class ToolUtils {
	public static String getInstallPath() {
		String path = Platform.getInstallLocation().getURL().getPath();
		if (path.startsWith("//")) { //$NON-NLS-1$
			return path;
		} else if (path.startsWith("/")) { //$NON-NLS-1$
			String osName = System.getProperties().getProperty("os.name"); //$NON-NLS-1$
			// For example, "/C:/tools/app/" becomes "C:/tools/app/". Any OS name that starts with
			// neither "windows" nor "linux" is treated the same way.
			if (osName.toLowerCase().startsWith("windows")) { //$NON-NLS-1$
				path = path.substring(1);
			} else if (osName.toLowerCase().startsWith("linux")) { //$NON-NLS-1$
				return path;
			} else { // default as windows
				path = path.substring(1);
			}
		}
		return path;
	}
}
