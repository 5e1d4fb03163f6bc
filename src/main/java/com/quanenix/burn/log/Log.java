/*
 * Builds the path of one log file and opens a stream to it, and offers print helpers that all
 * write to standard output rather than to that file. The base folder depends on the run mode: on
 * the command line it is the log parent path parameter or else the jar folder, otherwise the
 * platform install location, with the file at logs/BurnTool.log beneath it.
 */
package com.quanenix.burn.log;

import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.utilitily.JarUtility;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class Log {
	/**
	 * 256 MiB, 268,435,456 bytes; the int product fits before widening to long.
	 */
	public static final long MAX_SIZE = 256*1024*1024;

	public final static String NEW_LINE = "\n";

	private static IPath getCachePath() {
		String array = "";
		if (ToolUtils.isCmdLine()) {
			String path = CmdLineParam.getLogFileParentPath();
			if (path == null) {
				path = JarUtility.getJarDir();
			}
			if (path != null) {
				// Adds a separator only when one is missing, so "/opt/tool" and "/opt/tool/" give
				// the same base.
				if (!path.endsWith(File.separator)) {
					array = path + File.separator;
				} else {
					array = path;
				}
			}
		} else {
			Location loc = Platform.getInstallLocation();
			array = loc.getURL().getFile();
		}
		return new Path(array);
	}

	public static IPath getLogFileDir() {
		return getCachePath().append(String.valueOf(File.separator))
				.append("logs");
	}

	public static IPath getLogFile() {
		return getLogFileDir().append(String.valueOf(File.separator))
				.append("BurnTool").addFileExtension("log");
	}

	/**
	 * A missing file reports length 0 and is opened for append, which creates it; past MAX_SIZE
	 * the file is truncated and writing starts over. The logs folder is not created here, so
	 * opening throws FileNotFoundException when it is absent.
	 */
	public static FileOutputStream getLog() throws FileNotFoundException {
		File file = getLogFile().toFile();
		long size = file.length();
		if (size > MAX_SIZE) {
			return new FileOutputStream(file, false);
		}

		return new FileOutputStream(file, true);
	}

	public static void print(String message) {
		System.out.print(message);
	}

	public static void println(String message) {
		print(message + NEW_LINE);
	}

	public static void info(String message) {
		print(message);
	}

	public static void infoln(String message) {
		print(message + NEW_LINE);
	}

	public static void error(String message) {
		System.out.print(message);
	}

	public static void errorln(String message) {
		// Unlike error, adds an "Error: " prefix and a line break.
		System.out.println("Error: " + message);
	}

	public static void received(String received) {
		System.out.print(received);
	}

	public static void receivedln(String received) {
		System.out.println(received);
	}

	public static void warn(String warning) {
		print(warning);
	}

	public static void warningln(String warning) {
		print(warning + NEW_LINE);
	}

	public static void returnError(String error) {
		errorln(error);
	}
}
