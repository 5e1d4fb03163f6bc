/*
 * Builds the shell command that lists ports with netstat, choosing Windows or Linux syntax from
 * the os.name system property.
 */
package org.quanenix.tftp.utilitily;

public class ToolUtils {

	public static String getPortCmd(){ 
    	String cmd;
		String osName = System.getProperties().getProperty("os.name");
		if (osName.toLowerCase().startsWith("windows")) {// 获取windows终端命令
			cmd = "cmd.exe /c netstat -aon|findstr :";
		} else if (osName.toLowerCase().startsWith("linux")) {// 获取linux终端命令
			cmd = "/bin/sh -c netstat -tunlp|grep :";
		} else {
			cmd = "cmd.exe /c netstat -aon|findstr :";
		}
		
		return cmd;
    }
}
