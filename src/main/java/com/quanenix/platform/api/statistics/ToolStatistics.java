package com.quanenix.platform.api.statistics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.WorkbenchEncoding;

/**
 * Appends one usage record per call to <install location>/logs/<toolID>.std.
 */
public class ToolStatistics {

	private static final String STAT_FILE_EXT = ".std";
	private static final String TEXT_BRK_LEFT = "["; //$NON-NLS-1$
	private static final String TEXT_BRK_RIGHT = "]"; //$NON-NLS-1$
	private static final String TEXT_BRK_SPACE = " "; //$NON-NLS-1$
	private static final String TEXT_ENDLINE = "\r\n"; //$NON-NLS-1$
	private static final String TEXT_SEPARATOR = "|"; //$NON-NLS-1$
	private static final String TEXT_NO_PARAMS = "NULL"; //$NON-NLS-1$
	private static final String TEXT_USE_START = "USE_START"; //$NON-NLS-1$
	private static final String TEXT_USE_STILL = "USE_STILL"; //$NON-NLS-1$
	private static final String TEXT_USE_FINISH = "USE_FINISH"; //$NON-NLS-1$

	private ToolStatistics() {

	}

	public static final ToolStatistics INSTANCE = new ToolStatistics();

	/**
	 * Synchronized so concurrent callers in this JVM do not interleave lines. A null or empty
	 * toolID writes nothing.
	 */
	protected synchronized void appendFile(String toolID, String text) {
		if (toolID == null || toolID.isEmpty()) {
			// no tool id set
			return;
		}
		String path = Platform.getInstallLocation().getURL().getFile() + "logs/"; //$NON-NLS-1$
		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				// create directory error - no way to report
				return;
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append(TEXT_BRK_LEFT);
		// Each line is "[yyyy-MM-dd HH:mm:ss] text" plus CRLF, in the JVM's default time zone.
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
		sb.append(ft.format(new Date()));
		sb.append(TEXT_BRK_RIGHT);
		sb.append(TEXT_BRK_SPACE);
		sb.append(text);
		sb.append(TEXT_ENDLINE);

		char[] data = sb.toString().toCharArray();
		String filePath = path + toolID + STAT_FILE_EXT;
		file = new File(filePath);

		FileOutputStream fos = null;
		BufferedWriter bos = null;
		try {
			// Append mode keeps earlier records. The text is encoded with the workbench default
			// encoding.
			fos = new FileOutputStream(file, true);
			bos = new BufferedWriter(new OutputStreamWriter(fos,
					WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			bos.write(data);
		} catch (IOException e) {
			// just print exception
			e.printStackTrace();
		} finally {
			// Closing the writer also closes fos, and a second close on FileOutputStream does
			// nothing. fos is still closed separately because the writer can fail to construct
			// after the stream has opened, for example on an unsupported encoding.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * when tool started
	 *
	 * @param toolID
	 */
	public void logToolStart(String toolID) {
		appendFile(toolID, TEXT_USE_START);
	}

	/**
	 * when other functions of tool used except {@link #logToolStart} and
	 * {@link #logToolFinish}
	 *
	 * @param toolID
	 */
	public void logToolInUse(String toolID) {
		appendFile(toolID, TEXT_USE_STILL);
	}

	/**
	 * when tool closed
	 *
	 * @param toolID
	 */
	public void logToolFinish(String toolID) {
		appendFile(toolID, TEXT_USE_FINISH);
	}

	/**
	 * log function used within the duration of {@link #logToolStart} and
	 * {@link #logToolFinish}
	 *
	 * @param toolID
	 * @param funcId the unique id of the function
	 * @param params parameters passed in the function if any
	 */
	public void logUsage(String toolID, String funcId, String params) {
		// Builds "funcId|params". A null or empty params is written as the literal NULL, for
		// example "open|NULL".
		StringBuilder line = new StringBuilder();
		line.append(funcId)
		   .append(TEXT_SEPARATOR);
		if (params == null || params.isEmpty()) {
			line.append(TEXT_NO_PARAMS);
		}
		else {
			line.append(params);
		}
		appendFile(toolID, line.toString());
	}
}
